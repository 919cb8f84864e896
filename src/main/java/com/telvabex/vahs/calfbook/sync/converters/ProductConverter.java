/*
 * Reads Product rows from sync JSON. The outbound method writes no product fields into the body,
 * so product values are only filled in from JSON here.
 */
package com.telvabex.vahs.calfbook.sync.converters;

import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Product;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductConverter extends SyncableEntityConverter<Product> {
    public ProductConverter(CalfBookSQLiteHelper helper) throws SQLException {
        super(helper);
    }

    @Override
    protected Class<Product> getClazz() {
        return Product.class;
    }

    @Override
    public void updateEntityFromJSONPass1(Product product, JSONObject body) throws JSONException {
        JSONWrapper json = new JSONWrapper(body);
        product.setName(json.getString("name"));
        product.setSite(json.getString("site"));
        product.setUnits(json.getString("units"));
        // withdrawal and baseWeight are read straight from the JSONObject, so they must be present
        // and numeric or JSONException is thrown. The other fields may be missing.
        product.setWithdrawal(body.getInt("withdrawal"));
        product.setBaseWeight(body.getInt("baseWeight"));
        product.setUnitsBase(json.getBigDecimal("unitsBase"));
        product.setPrice(json.getBigDecimal("price"));
        product.setAntibiotic(json.getBoolean("antibiotic"));
    }

    @Override
    protected void updateJSONFromEntity(Dao<Product, Long> updateDao, JSONObject body, Product product) throws JSONException {
    }
}
