/*
 * Applies the server's configuration JSON to the local Config entity. Unlike the entity
 * converters, it has a single step and its own constructor.
 */
package com.telvabex.vahs.calfbook.sync.converters;

import android.util.Log;

import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Config;
import com.telvabex.vahs.calfbook.db.Management;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigConverter {

    private static final String TAG = "ConfigConverter";

    private final CalfBookSQLiteHelper mHelper;

    public ConfigConverter(CalfBookSQLiteHelper helper) {
        mHelper = helper;
    }

    public void updateJSONFromEntity(JSONObject json, Config entity) throws JSONException {
    }

    /**
     * Most fields change only when their key is present. globalMessage and the calf group are read
     * only when serverLatestAppVersion is present, and farmMessage only with farmName. The sync
     * state "ss" is always applied.
     */
    public void updateEntityFromJSON(Config entity, JSONObject json) throws JSONException, SQLException {
        JSONWrapper jsonWrapper = new JSONWrapper(json);

        if (!json.isNull("locked")) entity.setLocked(json.getBoolean("locked"));

        if (!json.isNull("herdId")) {
            String herdId = json.getString("herdId");
            try {
                final Dao<Management, Long> dao = mHelper.getCachedSqlExceptionDao(Management.class);
                // A herd server id with no matching management row of type "herd" makes
                // queryRawValue throw. That is logged and the previous herd is kept.
                Long id = dao.queryRawValue("SELECT _id FROM management WHERE type=? AND server_id=?", "herd", herdId);
                entity.setHerd(new Management(id, "herd"));
            } catch (SQLException e) {
                Log.w(TAG, "Herd not found");
            }
        }

        if (!json.isNull("serverLatestAppVersion")) {
            entity.setServerLatestAppVersion(jsonWrapper.getInt("serverLatestAppVersion"));
            entity.setGlobalMessage(jsonWrapper.getString("globalMessage"));

            if (!json.isNull("calfGroupId")) {
                String calfGroupId = json.getString("calfGroupId");
                try {
                    final Dao<Management, Long> dao = mHelper.getCachedSqlExceptionDao(Management.class);
                    // The lookup is the same as for the herd but filtered to type "group". A miss
                    // keeps the old calf group.
                    Long id = dao.queryRawValue("SELECT _id FROM management WHERE type=? AND server_id=?", "group", calfGroupId);
                    entity.setCalfGroup(new Management(id, "group"));
                } catch (SQLException e) {
                    Log.w(TAG, "Calf group not found");
                }
            }
        }

        if (!json.isNull("farmName")) {
            entity.setFarmName(jsonWrapper.getString("farmName"));
            entity.setFarmMessage(jsonWrapper.getString("farmMessage"));
        }

        entity.setSyncState(jsonWrapper.getLong("ss"));

    }

}
