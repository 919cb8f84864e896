/*
 * Converts protocols between local records and sync JSON. Pass 1 copies the name and type and
 * resolves the diagnosis server id to a local row. Pass 2 brings the protocol's product links into
 * line with the productIdList server ids, deleting links no longer listed and creating missing
 * ones. Outgoing JSON carries only the fields the base class writes.
 */
package com.telvabex.vahs.calfbook.sync.converters;

import android.util.Log;

import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Diagnosis;
import com.telvabex.vahs.calfbook.db.Product;
import com.telvabex.vahs.calfbook.db.Protocol;
import com.telvabex.vahs.calfbook.db.ProtocolProduct;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolConverter extends SyncableEntityConverter<Protocol> {
    private static final String TAG = "ProtocolConverter";

    public ProtocolConverter(CalfBookSQLiteHelper helper) throws SQLException {
        super(helper);
        // The base class keeps its DAO private, so the helper is kept here for the lookups in both
        // passes.
        this.helper = helper;
    }

    @Override
    protected Class<Protocol> getClazz() {
        return Protocol.class;
    }

    @Override
    public void updateEntityFromJSONPass1(Protocol protocol, JSONObject jsonObject) throws JSONException, SQLException {
        JSONWrapper json = new JSONWrapper(jsonObject);

        protocol.setName(jsonObject.getString("name"));
        protocol.setType(jsonObject.getString("type"));

        Dao<Diagnosis,Long> dao = helper.getCachedSqlExceptionDao(Diagnosis.class);
        // A null or absent diagnosisId gives null without a query. An id with no matching local
        // diagnosis also gives null, after a logged warning, so either way the protocol ends up
        // with no diagnosis.
        Long diagnosisId = !jsonObject.isNull("diagnosisId") ? queryRawValueOrNull(dao, "SELECT _id FROM diagnosis WHERE server_id=?", jsonObject.getString("diagnosisId")) : null;
        protocol.setDiagnosis(diagnosisId != null ? new Diagnosis(diagnosisId) : null);
    }

    @Override
    public void updateEntityFromJSONPass2(Protocol protocol, JSONObject jsonObject, Map<Long, Long> recordIdMap) throws JSONException, SQLException {
        // Holds the local ids of the products the server lists. Entries are removed as existing
        // links are matched, so whatever is left at the end is the set of links to create.
        List<Long> productIdList = new ArrayList<Long>();
        Dao<ProtocolProduct,Long> dao = helper.getCachedSqlExceptionDao(ProtocolProduct.class);
        if (!jsonObject.isNull("productIdList")) {
            JSONArray array = jsonObject.getJSONArray("productIdList");
            for (int i = 0; i < array.length(); i++) {
                String productIdListItem = array.getString(i);
                // The lookup throws when no product has that server id. The item is logged and
                // skipped, so the rest of the list still gets linked.
                try {
                    long productId = dao.queryRawValue("SELECT _id FROM product WHERE server_id=?", productIdListItem);
                    productIdList.add(productId);
                } catch (SQLException e) {
                    Log.w(TAG, "Product not found for protocol with product_server_id="+productIdListItem);
                }
            }
        }
        // For example, existing links to products 3 and 5 against listed products 5 and 7: the
        // link to 3 is deleted, 5 is dropped from the list, and a link to 7 is created below.
        Collection<ProtocolProduct> protocolProducts = protocol.getProducts();
        if (protocolProducts != null) {
            for (ProtocolProduct protocolProduct : protocolProducts) {
                long productId = protocolProduct.getProduct().getId();
                if (!productIdList.contains(productId)) {
                    dao.delete(protocolProduct); // product has been removed
                } else {
                    // productId is a primitive long, so it is boxed and remove(Object) takes out
                    // the matching value rather than the element at an index.
                    productIdList.remove(productId); // product already linked, do nothing
                }
            }
        }
        for (Long productId : productIdList) { // insert missing products
            dao.create(new ProtocolProduct(protocol, new Product(productId)));
        }
    }

    @Override
    protected void updateJSONFromEntity(Dao<Protocol, Long> dao, JSONObject jsonObject, Protocol entity) throws JSONException, SQLException {

    }

    private CalfBookSQLiteHelper helper;

    /**
     * Turns a failed single-value query into null with a logged warning, so callers can treat a
     * missing row as no reference.
     */
    private Long queryRawValueOrNull(Dao<?,Long> dao, String query, String... params)  {
        Long id = null;
        try {
            id = dao.queryRawValue(query, params);
        } catch (SQLException e) {
            Log.w(TAG, "No result found for query: ["+query+"] Args: ["+ Arrays.toString(params) +"]");
        }
        return id;
    }
}
