/*
 * Fills a Diagnosis from server JSON: its name, its type and an entry flag, all set in pass 1.
 */
package com.telvabex.vahs.calfbook.sync.converters;

import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Diagnosis;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosisConverter extends SyncableEntityConverter<Diagnosis> {

    private static final String TAG = "DiagnosisConverter";

    private final CalfBookSQLiteHelper helper;

    public DiagnosisConverter(CalfBookSQLiteHelper helper) throws SQLException {
        super(helper);
        this.helper = helper;
    }

    @Override
    protected Class<Diagnosis> getClazz() {
        return Diagnosis.class;
    }

    @Override
    protected void updateJSONFromEntity(Dao<Diagnosis, Long> tDao, JSONObject json, Diagnosis entity) throws JSONException, SQLException {
    }

    @Override
    public void updateEntityFromJSONPass1(Diagnosis entity, JSONObject json) throws JSONException, SQLException {
        JSONWrapper jsonWrapper = new JSONWrapper(json);
        // name and type are read with plain JSONObject.getString, which throws a JSONException
        // when a key is missing. That aborts the batch, unlike the wrapper-read entryFlag.
        entity.setName(json.getString("name"));
        entity.setType(json.getString("type"));
        entity.setEntryFlag(jsonWrapper.getBoolean("entryFlag"));
    }
}
