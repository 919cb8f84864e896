package com.telvabex.vahs.calfbook.sync.converters;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.Photo;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts Photo rows. Only the owning event's server id is uploaded.
 */
public class PhotoConverter extends SyncableEntityConverter<Photo> {
    private static final String TAG = "PhotoConverter";
    private final CalfBookSQLiteHelper helper;

    public PhotoConverter(CalfBookSQLiteHelper helper) throws SQLException {
        super(helper);
        this.helper = helper;
    }

    @Override
    protected Class<Photo> getClazz() {
        return Photo.class;
    }

    @Override
    public void updateEntityFromJSONPass1(Photo photo, JSONObject body) throws JSONException, SQLException {
        Dao<Photo, Long> updateDao = helper.getCachedSqlExceptionDao(getClazz());
        // The event server id is read from the serverId key. received is required and sets the
        // download flag.
        photo.setEvent(new Event(updateDao.queryRawValue("SELECT _id FROM event WHERE server_id=?", body.getString("serverId"))));
        photo.setDownload(body.getBoolean("received"));
    }

    @Override
    protected void updateJSONFromEntity(Dao<Photo, Long> updateDao, JSONObject body, Photo photo) throws JSONException, SQLException {
        // The event must already have a server id. Calling longValue() on a null lookup throws
        // NullPointerException.
        body.put("eventId", CalfBookHelper.queryRawValueOrNull(updateDao, "SELECT server_id FROM event WHERE _id=?", Long.toString(photo.getEvent().getId())).longValue());
    }
}
