package com.telvabex.vahs.calfbook.sync.converters;

import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.SyncableEntity;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for per-entity converters. Each one owns a DAO for the entity class returned by getClazz().
 */
public abstract class SyncableEntityConverter<T extends SyncableEntity> {

    private final Dao<T,Long> mDao;

    public SyncableEntityConverter(CalfBookSQLiteHelper helper) throws SQLException {
        // getClazz() runs here before subclass fields are set, so it must return a constant and
        // must not touch subclass state.
        mDao = helper.getCachedSqlExceptionDao(getClazz());
    }

    protected abstract Class<T> getClazz();

    public void updateJSONFromEntity(JSONObject jsonObject, T entity) throws JSONException, SQLException {
        jsonObject.put("clientId", entity.getId());
        jsonObject.put("serverId", entity.getServerId());
        // A deleted entity is sent as ids plus the deleted flag only. The subclass fields are not
        // written for it.
        if (entity.isDeleted()) {
            jsonObject.put("deleted", true);
        } else {
            updateJSONFromEntity(mDao, jsonObject, entity);
        }
    }

    protected abstract void updateJSONFromEntity(Dao<T,Long> dao, JSONObject jsonObject, T entity) throws JSONException, SQLException;

    /**
     * Pass 1: For updating simple reference data and fields that do not rely on any other associations being present.
     */
    public abstract void updateEntityFromJSONPass1(T entity, JSONObject jsonObject) throws JSONException, SQLException;

    /**
     * Pass 2: For updating linked fields and fields that depend on data previously updated outside of the entity.
     */
    public void updateEntityFromJSONPass2(T entity, JSONObject jsonObject, Map<Long, Long> recordIdMap) throws JSONException, SQLException {
        /* default implementation is a no-op */
    }
}
