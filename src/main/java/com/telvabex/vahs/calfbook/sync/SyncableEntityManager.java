/*
 * Merges server changes into the local database for one SyncableEntity subtype and manages its
 * dirty and deleted flags after an upload. update runs its work in three steps over one list of
 * server JSON. Step 1 writes server ids onto rows this client created and takes those items out of
 * the list. Step 2 creates, updates or deletes the remaining rows using a converter's first pass.
 * Step 3 runs the converter's second pass to set links. A map from server id to local _id carries
 * what steps 1 and 2 learn into step 3. getDirty and clearSyncFlags let the outgoing side pick up
 * flagged rows and then reset them.
 */
package com.telvabex.vahs.calfbook.sync;

import android.accounts.Account;
import android.util.Log;

import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.SyncableEntity;
import com.telvabex.vahs.calfbook.sync.converters.SyncableEntityConverter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncableEntityManager {

    private static final String TAG = "SyncableEntityManager";

// ============================================ UPDATE =======================================================

    /**
     * @return - list of database rows for the given sub-class of SyncableEntity that have
     *         had the dirty flag set
     */
    public static <T extends SyncableEntity> List<T> getDirty(CalfBookSQLiteHelper helper, Account account, Class<T> clazz) throws SQLException {
        // Selects every row of this type whose dirty column is true, straight from the database,
        // so the list reflects the current stored state.
        Dao<T, Long> dao = helper.getCachedSqlExceptionDao(clazz);
        return dao.queryForEq("dirty", true);
    }

    /**
     * Static and synchronized on the class, so two merges never run at once, whatever the entity
     * type. updatedJson is changed in place: entries handled in step 1 are removed from it. The
     * return value is the newest sync marker seen, and it is never below lastSyncMarker.
     */
    public static synchronized <T extends SyncableEntity> long update(CalfBookSQLiteHelper helper, final List<JSONObject> updatedJson, final long lastSyncMarker, final Class<T> clazz, final SyncableEntityConverter<T> converter) throws SQLException, JSONException {

        Log.d(TAG, "SYNC Start Update: " + clazz.getSimpleName());

        final Dao<T, Long> dao = helper.getCachedSqlExceptionDao(clazz);
        // Maps a server id to a local _id. Step 1 fills it with client-created rows and step 2
        // with rows it updates or creates. Pass 2 of the converter reads it to resolve links
        // between items in the same batch.
        final Map<Long, Long> clientSeverIdMap = new HashMap<Long, Long>();
        try {
            // ============= Step 1: Assign server ids to items created on this client =============

            long syncMarker = dao.callBatchTasks(
                    new Callable<Long>() {
                        public Long call() throws Exception {
                            // The marker is the maximum of lastSyncMarker and every item's
                            // lastModified. For example, a start of 100 with items at 120 and 90
                            // returns 120. It is worked out here, before step 1 removes any item,
                            // so client-created items count too.
                            long syncMarker = lastSyncMarker;
                            Long serverId;
                            Long clientId;

                            Iterator<JSONObject> iterator = updatedJson.iterator();

                            // setup sync marker
                            while (iterator.hasNext()) {
                                JSONObject json = iterator.next();

                                // Track new sync marker
                                long jsonSyncMarker = json.isNull("lastModified") ? -1 : json.getLong("lastModified");
                                if (jsonSyncMarker > syncMarker) syncMarker = jsonSyncMarker;

                                // A clientId means the server is echoing a row that was first
                                // created on this device. That row already exists locally under
                                // that _id and only needs its server id.
                                if (!json.isNull("clientId")) { // Item created on this client, now known to the server
                                    serverId = json.getLong("serverId");
                                    clientId = json.getLong("clientId");
                                    // Keep track of id's that have been modified
                                        clientSeverIdMap.put(serverId, clientId);
                                    Log.i(TAG, "Setting server_id to " + serverId + " for _id " + clientId);
                                    // Builds the table name from the class's simple name, as the
                                    // other raw queries here do. Removing the item from the shared
                                    // iterator means step 2 and the caller no longer see it, so
                                    // step 2 neither duplicates nor overwrites this row.
                                    dao.executeRaw("UPDATE " + clazz.getSimpleName() + " SET server_id=? WHERE _id=?", Long.toString(serverId), Long.toString(clientId));
                                    // Only needed to set the server_id, no further processing
                                    iterator.remove();
                                }
                            }

                            // update sync
                            return syncMarker;
                        }

                    }
            );

            // ============= Step 2: Handle Updates/Deletions from Other Users =============

            dao.callBatchTasks(
                    new Callable<Void>() {
                        @Override
                        public Void call() throws SQLException, JSONException {
                            List<EntityJSONHolder> entitiesCreated = new ArrayList<EntityJSONHolder>();

                            Iterator<JSONObject> iterator = updatedJson.iterator();

                            while (iterator.hasNext()) {
                                JSONObject json = iterator.next();

                                // An absent or null "deleted" counts as not deleted.
                                boolean deleted = !json.isNull("deleted") && json.getBoolean("deleted");
                                Long serverId = json.isNull("serverId") ? null : json.getLong("serverId");
                                // Every remaining item must carry a serverId, because it is the
                                // only key that matches a local row. A missing one aborts the
                                // whole batch.
                                if (serverId == null) throw new JSONException("JSON object missing required serverId field");

                                // Check if exist in database
                                Long id = lookupLocalId(dao, serverId, clazz);

                                // Update/delete existing entities from other users
                                if (id != null) {
                                    // A local row already holds this server id, so it is either
                                    // removed or overwritten.
                                    T entity = dao.queryForId(id);
                                    if (deleted) { // delete in database
                                        Log.d(TAG, "Deleting entity: " + entity.toString());
                                        dao.delete(entity);
                                    } else { // update existing item in database
                                        Log.d(TAG, "Updating entity: " + entity.toString());
                                        // Pass 1 sets plain fields and simple links. The server id
                                        // is set again afterwards so that pass 1 cannot leave it
                                        // unset. Links to other items in this batch wait for pass
                                        // 2, because their rows may not exist yet.
                                        converter.updateEntityFromJSONPass1(entity, json);
                                        // Ensure server id is set
                                        entity.setServerId(serverId);
                                        dao.update(entity);
                                        // Finish on pass 2
                                        entitiesCreated.add(new EntityJSONHolder<T>(entity, json, false));
                                        // Records the local _id so that later items in pass 2 can
                                        // link to this row.
                                        clientSeverIdMap.put(serverId, entity.getId());
                                    }
                                } else if (!deleted) {

                                    // No update needed for deleting non-existing entity
                                    T entity;
                                    try {
                                        // A new row needs a public no-argument constructor. Any
                                        // failure becomes a RuntimeException, which ends the
                                        // merge.
                                        entity = clazz.newInstance();
                                    } catch (Exception e) {
                                        throw new RuntimeException("Failed to create instance of class " + clazz.getSimpleName());
                                    }
                                    entity.setServerId(serverId);
                                    // A row that came from the server starts clean, so getDirty
                                    // does not pick it up and send it back.
                                    entity.setDirty(false);
                                    converter.updateEntityFromJSONPass1(entity, json);
                                    Log.d(TAG, "Creating entity: " + entity.toString());
                                    // create assigns the local _id that the map records next. A
                                    // deleted item with no local row falls past this branch and is
                                    // ignored.
                                    dao.create(entity);
                                    // Finish on pass 2
                                    entitiesCreated.add(new EntityJSONHolder<T>(entity, json, true));
                                    clientSeverIdMap.put(serverId, entity.getId());

                                }
                            }

                            // ============= Step 3: Now that have ids for everything, update all items for link fields =============

                            for (EntityJSONHolder<T> entityJSONHolder : entitiesCreated) {
                                // Runs only after every item has a row and a map entry, so pass 2
                                // can resolve server ids from this batch to local ids and then
                                // save the links.
                                T entity = entityJSONHolder.getEntity();
                                converter.updateEntityFromJSONPass2(entity, entityJSONHolder.getJSON(), clientSeverIdMap);
                                dao.update(entity);
                            }

                            return null;
                        }
                    }
            );

            // The marker comes from step 1 and is returned only when both batches finish. A
            // failure in either batch throws before it is returned.
            Log.d(TAG, "SYNC End Update: " + clazz.getSimpleName());

            // update sync
            return syncMarker;

        } catch (Exception e) {
            // SQLException reaches the caller unchanged. Any other exception, including a
            // JSONException from the callables, reaches it wrapped in a RuntimeException.
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Returns the local _id of the row holding this server id, or null if there is none.
     */
    public static <T extends SyncableEntity> Long lookupLocalId(Dao<T, Long> dao, long serverId, Class<T> clazz) throws SQLException {
        try {
            // A query with no row throws an SQLException whose cause's message contains "No result
            // found". That case is returned as null, and every other SQL error is rethrown.
            return dao.queryRawValue("SELECT _id FROM " + clazz.getSimpleName() + " WHERE server_id=?", String.valueOf(serverId));
        } catch (SQLException e) {
            // Throw message when no rows found - treat as function returning null
            if (e.getCause().getMessage().contains("No result found")) return null;
            else throw e;
        }
    }

    // ====================== Client Tracking Methods =====================

    public static <T extends SyncableEntity> void clearSyncFlags(CalfBookSQLiteHelper helper, final List<T> dirtyEntities, final Class<T> clazz) {
        // Runs after the listed entities have been sent. Each one marked deleted has its row
        // removed for good. Each one that is only dirty has its flag cleared. All of this runs in
        // one batch on an exception-free DAO.
        final RuntimeExceptionDao<T, Long> dao = helper.getCachedDao(clazz);
        Log.d(TAG, "*** Clearing Sync-related Flags");
        dao.callBatchTasks(
                new Callable<Void>() {
                    public Void call() throws Exception {
                        for (T entity : dirtyEntities) {
                            if (entity.isDeleted()) {
                                Log.d(TAG, "Deleting entity: " + Long.toString(entity.getId()));
                                dao.delete(entity);
                            } else if (entity.isDirty()) {
                                Log.d(TAG, "Clearing dirty flag for: " + entity.toString());
                                // Re-reads the row rather than saving the passed-in copy. Only the
                                // dirty flag changes, so any column edited since that copy was
                                // taken keeps its stored value.
                                T updateEntity = dao.queryForSameId(entity);
                                updateEntity.setDirty(false);
                                dao.update(updateEntity);
                            }
                        }
                        return null;
                    }
                }
        );
    }

    /**
     * Pairs an entity from step 2 with the JSON it came from, so pass 2 can read the link fields.
     * newEntity is true only for rows created in that step.
     */
    private static class EntityJSONHolder<T extends SyncableEntity> {
        private final T entity;
        private final JSONObject json;
        private final boolean newEntity;

        public EntityJSONHolder(T entity, JSONObject json, boolean newEntity) {
            this.entity = entity;
            this.json = json;
            this.newEntity = newEntity;
        }

        public T getEntity() {
            return entity;
        }

        public JSONObject getJSON() {
            return json;
        }

        public boolean isNewEntity() {
            return newEntity;
        }
    }

}
