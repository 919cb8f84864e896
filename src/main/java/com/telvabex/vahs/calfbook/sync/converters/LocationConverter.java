/*
 * Maps Location rows to and from sync JSON as three plain values, type, name and premiseId, with
 * no foreign keys to translate, so neither direction touches the database. A null value removes
 * its key from the body, and JSONWrapper reads a missing key back as null.
 */
package com.telvabex.vahs.calfbook.sync.converters;

import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Location;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationConverter extends SyncableEntityConverter<Location> {
    public LocationConverter(CalfBookSQLiteHelper helper) throws SQLException {
        super(helper);
    }

    @Override
    protected Class<Location> getClazz() {
        return Location.class;
    }

    @Override
    protected void updateJSONFromEntity(Dao<Location, Long> updateDao, JSONObject body, Location location) throws JSONException {
        body.put("type", location.getType());
        body.put("name", location.getName());
        body.put("premiseId", location.getPremiseId());
    }

    @Override
    public void updateEntityFromJSONPass1(Location location, JSONObject body) throws JSONException {
        JSONWrapper json = new JSONWrapper(body);
        location.setType(json.getString("type"));
        location.setName(json.getString("name"));
        location.setPremiseId(json.getString("premiseId"));
    }
}
