/*
 * ORMLite row for a note on one animal, holding a date, a message, a free-text type and an
 * autoNotify flag, with an optional link to an Event.
 */
package com.telvabex.vahs.calfbook.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A dated note on an animal, optionally made with an event.
 */
@DatabaseTable
public class Note extends SyncableEntity {
    private static final long serialVersionUID = 1L;

    /**
     * Set to the time the object is built, so a new note is dated now unless setDate changes it; a
     * row read from the database gets its stored date instead.
     */
    @DatabaseField(canBeNull = false)
    private Date date = new Date();

    @DatabaseField
    private String message;

    @DatabaseField
    private String type;

    @DatabaseField
    private boolean autoNotify;

    /**
     * Only the animal's id is stored in this column; a note cannot be saved without an animal,
     * while the event below may stay null.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private Animal animal;

    @DatabaseField(foreign = true)
    private Event event;

    public Note() {
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isAutoNotify() {
        return autoNotify;
    }

    public void setAutoNotify(boolean autoNotify) {
        this.autoNotify = autoNotify;
    }

    public Animal getAnimal() {
        return animal;
    }

    public void setAnimal(Animal animal) {
        this.animal = animal;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }
}
