/*
 * Converts Note rows, messages tied to an animal and optionally an event, to and from sync JSON.
 * The outbound side drops to a bare deleted flag when the animal has no server id. Otherwise it
 * sends the note with its animal and event server ids. The inbound side resolves animalId strictly
 * and eventId leniently.
 */
package com.telvabex.vahs.calfbook.sync.converters;

import android.util.Log;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.CalfBookSQLiteHelper;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.Note;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteConverter extends SyncableEntityConverter<Note> {
    private static final String TAG = "NoteConverter";
    private final CalfBookSQLiteHelper helper;

    @Override
    protected Class<Note> getClazz() {
        return Note.class;
    }

    public NoteConverter(CalfBookSQLiteHelper helper) throws SQLException {
        super(helper);
        this.helper = helper;
    }

    @Override
    protected void updateJSONFromEntity(Dao<Note, Long> updateDao, JSONObject body, Note note) throws JSONException, SQLException {
        /* Work up the relationship from the other direction, so we know if the entity is orphaned */
        Long animalId = CalfBookHelper.queryRawValueOrNull(updateDao, "SELECT server_id FROM animal WHERE _id=?", Long.toString(note.getAnimal().getId()));
        if (animalId == null) {
            Log.i(TAG, "Orphaned note detected");
            body.put("deleted", true);
            return;
        }

        Long eventId = null;
        // A missing event, or one without a server id, leaves eventId null, and putting null
        // removes the key from the body.
        if (note.getEvent() != null)
            eventId = CalfBookHelper.queryRawValueOrNull(updateDao, "SELECT server_id FROM event WHERE _id=?", Long.toString(note.getEvent().getId()));

        body.put("date", note.getDate().getTime());
        body.put("message", note.getMessage());
        body.put("type", note.getType());
        // Sent as the string true, and only when set. org.json's getBoolean accepts that string,
        // and the reader treats a missing key as false.
        if (note.isAutoNotify())
            body.put("autoNotify", "true");
        body.put("animalId", animalId);
        body.put("eventId", eventId);
    }

    @Override
    public void updateEntityFromJSONPass1(Note note, JSONObject body) throws JSONException, SQLException {
        Dao<Note, Long> updateDao = helper.getCachedSqlExceptionDao(getClazz());
        JSONWrapper json = new JSONWrapper(body);
        note.setDate(json.getDate("date"));
        note.setMessage(json.getString("message"));
        // Read without the wrapper, so a missing type throws JSONException instead of becoming
        // null.
        note.setType(body.getString("type"));
        note.setAutoNotify(json.getBoolean("autoNotify"));
        // animalId is required and resolved with queryRawValue, so there is no null fallback for
        // the animal.
        note.setAnimal(new Animal(updateDao.queryRawValue("SELECT _id FROM animal WHERE server_id=?", body.getString("animalId"))));
        // When eventId is missing or null, any event already on the note is kept. One with no local
        // match clears the event.
        if (!body.isNull("eventId")) {
            Long eventId = CalfBookHelper.queryRawValueOrNull(updateDao, "SELECT _id FROM event WHERE server_id=?", body.getString("eventId"));
            note.setEvent(eventId == null ? null : new Event(eventId));
        }
    }
}
