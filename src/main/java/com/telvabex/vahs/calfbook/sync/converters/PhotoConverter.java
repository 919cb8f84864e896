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
        // The event server id is read from the eventId key, as it is sent. received is required and
        // sets the download flag.
        photo.setEvent(new Event(updateDao.queryRawValue("SELECT _id FROM event WHERE server_id=?", body.getString("eventId"))));
        photo.setDownload(body.getBoolean("received"));
    }

    @Override
    protected void updateJSONFromEntity(Dao<Photo, Long> updateDao, JSONObject body, Photo photo) throws JSONException, SQLException {
        // A photo whose event has no server id (or is gone) is orphaned and sent with only the
        // deleted flag.
        Long eventId = CalfBookHelper.queryRawValueOrNull(updateDao, "SELECT server_id FROM event WHERE _id=?", Long.toString(photo.getEvent().getId()));
        if (eventId == null) {
            body.put("deleted", true);
            return;
        }
        body.put("eventId", eventId.longValue());
    }
}
