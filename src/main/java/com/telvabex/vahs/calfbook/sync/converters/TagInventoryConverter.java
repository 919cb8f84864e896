/*
 * Maps tag inventory records to and from sync JSON, where cciaTag is their only field beyond the
 * base ones: written out after the ids the base class adds, and read back in pass 1.
 */
package com.telvabex.vahs.calfbook.sync.converters;

import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.TagInventory;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class TagInventoryConverter extends SyncableEntityConverter<TagInventory> {

    public TagInventoryConverter(CalfBookSQLiteHelper helper) throws SQLException {
        super(helper);
    }

    @Override
    protected Class<TagInventory> getClazz() {
        return TagInventory.class;
    }

    @Override
    protected void updateJSONFromEntity(Dao<TagInventory, Long> dao, JSONObject jsonObject, TagInventory entity) throws JSONException {
        // Reached only for records not flagged deleted; deleted ones send just their ids and the
        // deleted flag.
        jsonObject.put("cciaTag", entity.getCciaTag());
    }

    @Override
    public void updateEntityFromJSONPass1(TagInventory tagInventory, JSONObject jsonObject) throws JSONException {
        tagInventory.setCciaTag(new JSONWrapper(jsonObject).getString("cciaTag"));
    }
}
