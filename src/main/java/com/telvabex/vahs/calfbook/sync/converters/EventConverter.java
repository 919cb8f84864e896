/*
 * Converts Event rows to and from the JSON bodies exchanged during sync. On the way out, local
 * foreign keys are replaced with server ids; on the way in, server ids are replaced with local
 * ids. updateJSONFromEntity looks up the owning animal first. If that animal has no server id, it
 * sends only a deleted flag; otherwise it writes every field plus the resolved diagnosis,
 * destination and animal ids. updateEntityFromJSONPass1 reverses that mapping through JSONWrapper,
 * so absent or null keys become null fields, or false for flags.
 */
package com.telvabex.vahs.calfbook.sync.converters;

import android.util.Log;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Diagnosis;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.Location;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class EventConverter extends SyncableEntityConverter<Event> {
    private static final String TAG = "EventConverter";
    /**
     * Kept so the inbound pass can fetch its own cached DAO; the outbound pass uses the DAO its
     * caller passes in.
     */
    private final CalfBookSQLiteHelper helper;

    public EventConverter(CalfBookSQLiteHelper helper) throws SQLException {
        super(helper);
        this.helper = helper;
    }

    @Override
    protected Class<Event> getClazz() {
        return Event.class;
    }

    @Override
    protected void updateJSONFromEntity(Dao<Event, Long> updateDao, JSONObject body, Event event) throws JSONException, SQLException {
        /* Work up the relationship from the other direction, so we know if the entity is orphaned */
        Long animalId = CalfBookHelper.queryRawValueOrNull(updateDao, "SELECT server_id FROM animal WHERE _id=?", Long.toString(event.getAnimal().getId()));
        // A null here means no server id was found for the event's animal, so the event cannot be
        // linked on the server. event.getAnimal() itself must be non-null, or the lookup above
        // throws.
        if (animalId == null) {
            Log.i(TAG, "Orphaned event detected");
            body.put("deleted", true);
            return;
        }

        // Dates travel as epoch milliseconds, which JSONWrapper.getDate turns back into a Date; a
        // null date throws here.
        body.put("date", event.getDate().getTime());
        body.put("type", event.getType());
        if (event.getDiagnosis() != null)
            body.put("diagnosisId", updateDao.queryRawValue("SELECT server_id FROM diagnosis WHERE _id=?", Long.toString(event.getDiagnosis().getId())));
        body.put("protocolName", event.getProtocolName());
        body.put("weight", event.getWeight());
        // Only a true value is written; the reader treats a missing key as false, so both cases
        // round-trip.
        if (event.isWeightActual())
            body.put("weightActual", true);
        body.put("bodyScore", event.getBodyScore());
        body.put("temperature", event.getTemperature());
        body.put("pregStage", event.getPregStage());
        body.put("pregStatus", event.getPregStatus());
        body.put("postMortem", event.getPostMortem());
        body.put("castrate", event.getCastrate());
        body.put("dehorn", event.getDehorn());
        body.put("price", event.getPrice());
        if (event.getDestination() != null)
            try {
                // If this lookup fails, the failure is logged and destinationId is left out. A
                // failed diagnosis lookup above instead propagates its SQLException.
                body.put("destinationId", updateDao.queryRawValue("SELECT server_id FROM location WHERE _id=?", Long.toString(event.getDestination().getId())));
            } catch (SQLException e) {
                Log.i(TAG, "Destination not found, must have been deleted.");
            }
        body.put("comment", event.getComment());
        body.put("animalId", animalId);
    }

    @Override
    public void updateEntityFromJSONPass1(Event event, JSONObject body) throws JSONException, SQLException {
        Dao<Event, Long> updateDao = helper.getCachedSqlExceptionDao(getClazz());
        JSONWrapper json = new JSONWrapper(body);
        event.setDate(json.getDate("date"));
        event.setType(json.getString("type"));
        Long id = null;
        if (!body.isNull("diagnosisId"))
            id = CalfBookHelper.queryRawValueOrNull(updateDao, "SELECT _id FROM diagnosis WHERE server_id=?", body.getString("diagnosisId"));
        event.setDiagnosis(id == null ? null : new Diagnosis(id));
        event.setProtocolName(json.getString("protocolName"));
        event.setWeight(json.getInt("weight"));
        event.setWeightActual(json.getBoolean("weightActual"));
        event.setBodyScore(json.getShort("bodyScore"));
        event.setTemperature(json.getBigDecimal("temperature"));
        event.setPregStage(json.getBigDecimal("pregStage"));
        event.setPregStatus(json.getBoolean("pregStatus"));
        event.setPostMortem(json.getBoolean("postMortem"));
        event.setCastrate(json.getBoolean("castrate"));
        event.setDehorn(json.getBoolean("dehorn"));
        event.setPrice(json.getBigDecimal("price"));
        // Reset so a diagnosis id found above is not reused as the destination when destinationId
        // is null.
        id = null;
        if (!body.isNull("destinationId"))
            id = CalfBookHelper.queryRawValueOrNull(updateDao, "SELECT _id FROM location WHERE server_id=?", body.getString("destinationId"));
        event.setDestination(id == null ? null : new Location(id));
        event.setComment(json.getString("comment"));
        // Unlike diagnosis and destination, the animal is looked up with queryRawValue and has no
        // null fallback, so animalId must be present and must match a local row.
        event.setAnimal(new Animal(updateDao.queryRawValue("SELECT _id FROM animal WHERE server_id=?", body.getString("animalId"))));
    }
}
