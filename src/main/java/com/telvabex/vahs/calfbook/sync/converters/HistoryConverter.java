/*
 * Converts History records, each a change to one field of an animal, into sync JSON and back.
 * Before writing, it confirms the animal has a server id. It then resolves old and new ids for
 * fields that point at another table, URL-encodes the new value, and attaches the related event's
 * server id when one exists. Reading stores the ids from the body directly in the old and new
 * server-id fields. It also links the animal and, if found locally, the event.
 */
package com.telvabex.vahs.calfbook.sync.converters;

import android.util.Log;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.History;
import com.j256.ormlite.dao.Dao;

import java.net.URLEncoder;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryConverter extends SyncableEntityConverter<History> {
    private static final String TAG = "HistoryConverter";
    private final CalfBookSQLiteHelper helper;

    public HistoryConverter(CalfBookSQLiteHelper helper) throws SQLException {
        super(helper);
        this.helper = helper;
    }

    @Override
    protected Class<History> getClazz() {
        return History.class;
    }

    @Override
    protected void updateJSONFromEntity(Dao<History, Long> updateDao, JSONObject body, History history) throws JSONException, SQLException {
        /* Work up the relationship from the other direction, so we know if the entity is orphaned */
        Long animalId = CalfBookHelper.queryRawValueOrNull(updateDao, "SELECT server_id FROM animal WHERE _id=?", Long.toString(history.getAnimal().getId()));
        if (animalId == null) {
            Log.i(TAG, "Orphaned history detected");
            body.put("deleted", true);
            return;
        }

        String table = null;
        String field = history.getField();
        Long oldId = history.getOldServerId();
        Long newId = history.getNewServerId();
        // Only herd, group and location values refer to rows, and herd or group ids live in the
        // management table. Any other field leaves table null and sends the stored server ids
        // unchanged. field must be non-null.
        if (field.equals("herd") || field.equals("group"))
            table = "management";
        else if (field.equals("location"))
            table = "location";

        if (table != null) {
            // Server ids already stored are preferred; a local id is translated only when no
            // server id was recorded. table is always one of the two literals above.
            if (oldId == null && history.getOldId() != null)
                oldId = CalfBookHelper.queryRawValueOrNull(updateDao, "SELECT server_id FROM " + table + " WHERE _id=?", Long.toString(history.getOldId()));
            if (newId == null && history.getNewId() != null)
                newId = CalfBookHelper.queryRawValueOrNull(updateDao, "SELECT server_id FROM " + table + " WHERE _id=?", Long.toString(history.getNewId()));
        }

        body.put("date", history.getDate().getTime());
        body.put("field", field);
        body.put("oldId", oldId);
        body.put("newId", newId);
        body.put("oldValue", history.getOldValue());
        try {
            if (history.getNewValue() != null)
                body.put("newValue", URLEncoder.encode(history.getNewValue(), "UTF8"));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
            body.put("newValue", history.getNewValue());
        }
        body.put("animalId", animalId);
        if (history.getEvent() != null) {
            Long serverId = CalfBookHelper.queryRawValueOrNull(updateDao, "SELECT server_id FROM event WHERE _id=?", Long.toString(history.getEvent().getId()));
            // While the event has no server id, eventId is left out of the body.
            if (serverId != null)
                body.put("eventId", serverId);
        }
    }

    @Override
    public void updateEntityFromJSONPass1(History history, JSONObject body) throws JSONException, SQLException {
        Dao<History, Long> updateDao = helper.getCachedSqlExceptionDao(getClazz());
        JSONWrapper json = new JSONWrapper(body);
        history.setDate(json.getDate("date"));
        history.setField(json.getString("field"));
        history.setOldServerId(json.getLong("oldId"));
        history.setNewServerId(json.getLong("newId"));
        history.setOldValue(json.getString("oldValue"));
        history.setNewValue(json.getString("newValue"));
        history.setAnimal(new Animal(updateDao.queryRawValue("SELECT _id FROM animal WHERE server_id=?", body.getString("animalId"))));

        Long id = body.isNull("eventId") ? null : CalfBookHelper.queryRawValueOrNull(updateDao, "SELECT _id FROM event WHERE server_id=?", json.getString("eventId"));
        history.setEvent(id == null ? null : new Event(id));
    }
}
