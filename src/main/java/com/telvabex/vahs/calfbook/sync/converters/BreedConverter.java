/*
 * Maps a breed's name between the local Breed row and server JSON. No links are involved, so only
 * pass 1 is overridden.
 */
package com.telvabex.vahs.calfbook.sync.converters;

import com.telvabex.vahs.calfbook.db.Breed;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class BreedConverter extends SyncableEntityConverter<Breed> {

    public BreedConverter(CalfBookSQLiteHelper helper) throws SQLException {
        super(helper);
    }

    @Override
    protected Class<Breed> getClazz() {
        return Breed.class;
    }

    @Override
    protected void updateJSONFromEntity(Dao<Breed, Long> tDao, JSONObject json, Breed entity) throws JSONException {
        json.put("name", entity.getName());
    }

    @Override
    public void updateEntityFromJSONPass1(Breed entity, JSONObject json) throws JSONException {
        JSONWrapper jsonWrapper = new JSONWrapper(json);
        // The name is read through JSONWrapper, the same reader the other converters use for
        // optional string fields.
        entity.setName(jsonWrapper.getString("name"));
   }

}
