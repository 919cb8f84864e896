/*
 * Maps Management rows to and from sync JSON as just name and type, with no ids to translate and
 * no database access. A null value leaves its key out of the body, and the reader then takes that
 * key as null.
 */
package com.telvabex.vahs.calfbook.sync.converters;

import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Management;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagementConverter extends SyncableEntityConverter<Management> {
    public ManagementConverter(CalfBookSQLiteHelper helper) throws SQLException {
        super(helper);
    }

    @Override
    protected Class<Management> getClazz() {
        return Management.class;
    }

    @Override
    protected void updateJSONFromEntity(Dao<Management, Long> updateDao, JSONObject body, Management management) throws JSONException {
        body.put("name", management.getName());
        body.put("type", management.getType());
    }

    @Override
    public void updateEntityFromJSONPass1(Management management, JSONObject body) throws JSONException {
        JSONWrapper json = new JSONWrapper(body);
        management.setName(json.getString("name"));
        management.setType(json.getString("type"));
    }
}
