/*
 * Converts Animal rows to and from server JSON. Outgoing, updateJSONFromEntity turns every local
 * link into a server id using raw lookups. Incoming, the work is split into two passes that the
 * sync manager runs in order. Pass 1 sets scalar fields and links to herd, location, group and
 * breed rows. Pass 2, run once every animal in the batch has a row, sets dam, foster dam and sire,
 * and reconciles the subgroup join rows. A link that cannot be resolved is cleared on import and
 * left out on export.
 */
package com.telvabex.vahs.calfbook.sync.converters;

import android.util.Log;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.AnimalSubgroup;
import com.telvabex.vahs.calfbook.db.Breed;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Location;
import com.telvabex.vahs.calfbook.db.Management;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimalConverter extends SyncableEntityConverter<Animal> {

    private static final String TAG = "AnimalConverter";

    /**
     * Kept so that both passes can fetch cached DAOs for Animal and AnimalSubgroup.
     */
    private final CalfBookSQLiteHelper helper;

    public AnimalConverter(CalfBookSQLiteHelper helper) throws SQLException {
        super(helper);
        this.helper = helper;
    }

    @Override
    protected Class<Animal> getClazz() {
        return Animal.class;
    }

    /**
     * Each link is sent as the linked row's server_id, looked up by local _id. When a lookup
     * throws, for example because the linked row is gone, only that key is left out and the rest
     * of the JSON is still built.
     */
    @Override
    public void updateJSONFromEntity(Dao<Animal, Long> dao, JSONObject json, Animal entity) throws JSONException, SQLException {

        // Tags, status, herd, location and group are sent only while the animal has no server id,
        // that is, on its first upload. Later uploads never send these fields.
        if (entity.getServerId() == null) // Don't supply tags when update from server
        {
            json.put("cciaTag", entity.getCciaTag());
            json.put("dangleTag", entity.getDangleTag());
            json.put("danglePrefix", entity.getDanglePrefix());
            json.put("dangleNumber", entity.getDangleNumber());
            json.put("dangleSuffix", entity.getDangleSuffix());
            json.put("status", entity.getStatus());

            if (entity.getHerd() != null) {
                try {
                    // management holds herds, groups and subgroups alike, so the lookup by _id
                    // alone is enough here. Import filters the same table by type.
                    json.put("herdId", dao.queryRawValue("SELECT server_id FROM management WHERE _id=?", Long.toString(entity.getHerd().getId())));
                } catch (SQLException e) { // if herd no longer exists, then ignore
                    Log.i(TAG, "Herd not found, must have been deleted.");
                }
            }

            if (entity.getLocation() != null) {
                try {
                    json.put("locationId", dao.queryRawValue("SELECT server_id FROM location WHERE _id=?", Long.toString(entity.getLocation().getId())));
                } catch (SQLException e) { // if location no longer exists, then ignore
                    Log.i(TAG, "Location not found, must have been deleted.");
                }
            }

            if (entity.getGroup() != null) {
                try {
                    json.put("groupId", dao.queryRawValue("SELECT server_id FROM management WHERE _id=?", Long.toString(entity.getGroup().getId())));
                } catch (SQLException e) { // if group no longer exists, then ignore
                    Log.i(TAG, "Group not found, must have been deleted.");
                }
            }
        }
        
        json.put("dnaTag", entity.getDnaTag());
        json.put("otherTag", entity.getOtherTag());
        json.put("tatoo", entity.getTatoo());
        json.put("brand", entity.getBrand());

        if (entity.getDam() != null) {
            try {
                // A parent that already has a server id (above 0) is sent as damId. Otherwise its
                // local _id goes out as damClientId, which pass 2 reads back as a local _id.
                // Foster dam and sire below follow the same rule.
                long damServerId = dao.queryRawValue("SELECT server_id FROM animal WHERE _id=?", Long.toString(entity.getDam().getId()));
                if (damServerId > 0) {
                    json.put("damId", damServerId);
                } else {
                    json.put("damClientId", entity.getDam().getId());
                }
            } catch (SQLException e) { // if dam no longer exists, then ignore
                Log.i(TAG, "Dam not found, must have been deleted.");
            }
        }

        if (entity.getFosterDam() != null) {
            try {
                long fosterDamServerId = dao.queryRawValue("SELECT server_id FROM animal WHERE _id=?", Long.toString(entity.getFosterDam().getId()));
                if (fosterDamServerId > 0) {
                    json.put("fosterDamId", fosterDamServerId);
                } else {
                    json.put("fosterDamClientId", entity.getFosterDam().getId());
                }
            } catch (SQLException e) { // if foster dam no longer exists, then ignore
                Log.i(TAG, "Foster dam not found, must have been deleted.");
            }
        }

        if (entity.getSire() != null) {
            try {
                long sireServerId = dao.queryRawValue("SELECT server_id FROM animal WHERE _id=?", Long.toString(entity.getSire().getId()));
                if (sireServerId > 0) {
                    json.put("sireId", sireServerId);
                } else {
                    json.put("sireClientId", entity.getSire().getId());
                }
            } catch (SQLException e) { // if sire no longer exists, then ignore
                Log.i(TAG, "Sire not found, must have been deleted.");
            }
        }

        // Collects the server ids of the animal's subgroups and skips any whose lookup throws. The
        // key is omitted entirely when none remain, which pass 2 treats as "no subgroups".
        List<Long> serverIdList = new ArrayList<Long>();
        for (AnimalSubgroup animalSubgroup : entity.getSubgroups()) {
            try {
                serverIdList.add(dao.queryRawValue("SELECT server_id FROM management WHERE _id=?", Long.toString(animalSubgroup.getSubgroup().getId())));
            } catch (SQLException e) { // if subgroup no longer exists, then ignore
                Log.i(TAG, "Subgroup not found, must have been deleted.");
            }
        }
        if (!serverIdList.isEmpty()) {
            json.put("subgroupIdList", new JSONArray(serverIdList));
        }

        if (entity.getBreed() != null) {
            try {
                json.put("breedId", dao.queryRawValue("SELECT server_id FROM breed WHERE _id=?", Long.toString(entity.getBreed().getId())));
            } catch (SQLException e) { // if breed no longer exists, then ignore
                Log.i(TAG, "Breed not found, must have been deleted.");
            }
        }

        json.put("gender", entity.getGender());
        json.put("colour", entity.getColour());
        // birthDate is sent as milliseconds since the epoch. birthDateISO receives the Date object
        // itself, and both keys hold null when there is no birth date.
        json.put("birthDate", entity.getBirthDate() == null ? null : entity.getBirthDate().getTime());
        json.put("birthDateISO", entity.getBirthDate() == null ? null : entity.getBirthDate());
        json.put("birthDateActual", entity.isBirthDateActual());
        json.put("birthWeight", entity.getBirthWeight());
        json.put("birthWeightActual", entity.isBirthWeightActual());
        json.put("calvingEase", entity.getCalvingEase());
        json.put("other1", entity.getOther1());
        json.put("other2", entity.getOther2());
        json.put("other3", entity.getOther3());
    }

    /**
     * Overwrites every scalar field from the JSON. Links to herd, location, group and breed are
     * resolved by server id to local _id. A link that is absent or unmatched sets it to null, so
     * an import can clear a link.
     */
    @Override
    public void updateEntityFromJSONPass1(Animal entity, JSONObject json) throws JSONException, SQLException {
        JSONWrapper jsonWrapper = new JSONWrapper(json);
        final Dao<Animal, Long> dao = helper.getCachedSqlExceptionDao(getClazz());

        entity.setCciaTag(jsonWrapper.getString("cciaTag"));
        entity.setDangleTag(jsonWrapper.getString("dangleTag"));
        entity.setDanglePrefix(jsonWrapper.getString("danglePrefix"));
        entity.setDangleNumber(jsonWrapper.getString("dangleNumber"));
        entity.setDangleSuffix(jsonWrapper.getString("dangleSuffix"));
        entity.setDnaTag(jsonWrapper.getString("dnaTag"));
        entity.setOtherTag(jsonWrapper.getString("otherTag"));
        entity.setTatoo(jsonWrapper.getString("tatoo"));
        entity.setBrand(jsonWrapper.getString("brand"));

        Long id = null;
        // Herd and group both live in management, so the type column ("herd", "group") keeps a
        // server id from matching a row of the other kind.
        if (!json.isNull("herdId")) {
            id = CalfBookHelper.queryRawValueOrNull(dao, "SELECT _id FROM management WHERE type=? AND server_id=?", "herd", json.getString("herdId"));
        }
        // Only the id and type are filled in, as a reference to the row that already exists.
        entity.setHerd(id == null ? null : new Management(id, "herd"));

        id = null;
        if (!json.isNull("locationId")) {
            id = CalfBookHelper.queryRawValueOrNull(dao, "SELECT _id FROM location WHERE server_id=?", json.getString("locationId"));
        }
        entity.setLocation(id == null ? null : new Location(id));

        id = null;
        if (!json.isNull("groupId")) {
            id = CalfBookHelper.queryRawValueOrNull(dao, "SELECT _id FROM management WHERE type=? AND server_id=?", "group", json.getString("groupId"));
        }
        entity.setGroup(id == null ? null : new Management(id, "group"));

        id = null;
        if (!json.isNull("breedId")) {
            id = CalfBookHelper.queryRawValueOrNull(dao, "SELECT _id FROM breed WHERE server_id=?", json.getString("breedId"));
        }
        entity.setBreed(id == null ? null : new Breed(id));

        entity.setGender(jsonWrapper.getString("gender"));
        entity.setColour(jsonWrapper.getString("colour"));
        entity.setBirthDate(jsonWrapper.getDate("birthDate"));
        entity.setBirthDateActual(jsonWrapper.getBoolean("birthDateActual"));
        entity.setBirthWeight(jsonWrapper.getBigDecimal("birthWeight"));
        entity.setBirthWeightActual(jsonWrapper.getBoolean("birthWeightActual"));
        entity.setCalvingEase(jsonWrapper.getShort("calvingEase"));
        entity.setOther1(jsonWrapper.getString("other1"));
        entity.setOther2(jsonWrapper.getString("other2"));
        entity.setOther3(jsonWrapper.getString("other3"));
        entity.setStatus(jsonWrapper.getString("status"));
    }

    /**
     * Runs after all of the batch's animals are stored. updatedServerIds maps server id to local
     * _id for this batch, so a calf can link to a dam created in the same sync.
     */
    @Override
    public void updateEntityFromJSONPass2(Animal entity, JSONObject json, Map<Long, Long> updatedServerIds) throws JSONException, SQLException {

        final Dao<Animal, Long> dao = helper.getCachedSqlExceptionDao(Animal.class);
        JSONWrapper jsonWrapper = new JSONWrapper(json);

        Long id = null;
        if (!json.isNull("damId")) {
            // The map is tried first and the database second. For example, damId 55 with a map
            // entry 55→12 gives dam _id 12 without a query. A damId found in neither leaves the
            // dam null.
            id = updatedServerIds.get(jsonWrapper.getLong("damId"));
            if (id == null) {
                id = CalfBookHelper.queryRawValueOrNull(dao, "SELECT _id FROM animal WHERE server_id=?", json.getString("damId"));
            }
        } else if (!json.isNull("damClientId")) {
            // The id is taken as a local _id without a lookup.
            id = json.getLong("damClientId");
        }
        entity.setDam(id == null ? null : new Animal(id));

        id = null;
        if (!json.isNull("fosterDamId")) {
            id = updatedServerIds.get(jsonWrapper.getLong("fosterDamId"));
            if (id == null) {
                id = CalfBookHelper.queryRawValueOrNull(dao, "SELECT _id FROM animal WHERE server_id=?", json.getString("fosterDamId"));
            }
        } else if (!json.isNull("fosterDamClientId")) {
            id = json.getLong("fosterDamClientId");
        }
        entity.setFosterDam(id == null ? null : new Animal(id));

        id = null;
        if (!json.isNull("sireId")) {
            id = updatedServerIds.get(jsonWrapper.getLong("sireId"));
            if (id == null) {
                id = CalfBookHelper.queryRawValueOrNull(dao, "SELECT _id FROM animal WHERE server_id=?", json.getString("sireId"));
            }
        } else if (!json.isNull("sireClientId")) {
            id = json.getLong("sireClientId");
        }
        entity.setSire(id == null ? null : new Animal(id));

        // Resolves the incoming subgroup server ids to local management ids, dropping any that
        // match nothing. It then reconciles them with the stored join rows so the stored set ends
        // up equal to the list.
        List<Long> localSubgroupIdList = new ArrayList<Long>();
        Dao<AnimalSubgroup, Long> tagDao = helper.getCachedSqlExceptionDao(AnimalSubgroup.class);
        if (!json.isNull("subgroupIdList")) {
            JSONArray jsonArray = json.getJSONArray("subgroupIdList");
            for (int index = 0; index < jsonArray.length(); index++) {
                id = CalfBookHelper.queryRawValueOrNull(dao, "SELECT _id FROM management WHERE type=? AND server_id=?", "subgroup", jsonArray.getString(index));
                if (id != null)
                    localSubgroupIdList.add(id);
            }
        }

        Collection<AnimalSubgroup> entitySubgroupCollection = entity.getSubgroups();
        if (entitySubgroupCollection != null) {
            for (AnimalSubgroup animalSubgroup : entitySubgroupCollection) {
                long entitySubgroupId = animalSubgroup.getSubgroup().getId();
                // For example, stored subgroups {3, 4} and incoming {4, 7}: 3 is deleted, 4 is
                // kept and taken off the list, and 7 is created below. A missing subgroupIdList
                // gives an empty list, so every stored join row is deleted.
                if (localSubgroupIdList.contains(entitySubgroupId)) { // keep existing tag if still in list
                    localSubgroupIdList.remove(entitySubgroupId); // don't create again
                } else { // remove tag if not in list
                    tagDao.delete(animalSubgroup);
                }
            }
        }

        // Create any remaining new tags that are in list but not in existing tags in database
        for (long tagId : localSubgroupIdList) {
            // Each remaining id gets a new join row linking this animal to that subgroup.
            tagDao.create(new AnimalSubgroup(entity, new Management(tagId, "subgroup")));
        }
    }
}
