/*
 * Maps EventProduct rows, which link an event to a product with a quantity and price, to and from
 * sync JSON, translating both foreign keys between local and server ids. The outbound side checks
 * the parent event first and flags the row deleted when that event has no server id. The inbound
 * side requires both eventId and productId to match local rows.
 */
package com.telvabex.vahs.calfbook.sync.converters;

import android.util.Log;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.EventProduct;
import com.telvabex.vahs.calfbook.db.Product;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class EventProductConverter extends SyncableEntityConverter<EventProduct> {
    private static final String TAG = "EventProductConverter";
    private final CalfBookSQLiteHelper helper;

    public EventProductConverter(CalfBookSQLiteHelper helper) throws SQLException {
        super(helper);
        this.helper = helper;
    }

    @Override
    protected Class<EventProduct> getClazz() {
        return EventProduct.class;
    }

    @Override
    protected void updateJSONFromEntity(Dao<EventProduct, Long> updateDao, JSONObject body, EventProduct eventProduct) throws JSONException, SQLException {
        /* Work up the relationship from the other direction, so we know if the entity is orphaned */
        Long eventId = CalfBookHelper.queryRawValueOrNull(updateDao, "SELECT server_id FROM event WHERE _id=?",
                Long.toString(eventProduct.getEvent().getId()));
        // Only the parent event decides orphan status; the product id is looked up afterwards with
        // queryRawValue and is not checked the same way.
        if (eventId == null) {
            Log.i(TAG, "Orphaned event product detected");
            body.put("deleted", true);
            return;
        }

        body.put("eventId", eventId);
        body.put("productId", updateDao.queryRawValue("SELECT server_id FROM product WHERE _id=?",
                Long.toString(eventProduct.getProduct().getId())));
        body.put("quantity", eventProduct.getQuantity());
        body.put("price", eventProduct.getPrice());
    }

    @Override
    public void updateEntityFromJSONPass1(EventProduct eventProduct, JSONObject body) throws JSONException, SQLException {
        Dao<EventProduct, Long> updateDao = helper.getCachedSqlExceptionDao(getClazz());
        JSONWrapper json = new JSONWrapper(body);
        // body.getString throws JSONException when eventId or productId is missing, so both keys
        // are required here.
        eventProduct.setEvent(new Event(updateDao.queryRawValue("SELECT _id FROM event WHERE server_id=?", body.getString("eventId"))));
        eventProduct.setProduct(new Product(updateDao.queryRawValue("SELECT _id FROM product WHERE server_id=?", body.getString("productId"))));
        eventProduct.setQuantity(json.getInt("quantity"));
        eventProduct.setPrice(json.getBigDecimal("price"));
    }
}
