/*
 * Records a single change to an animal as one row: which field changed, its old and new values,
 * and, for changes to linked rows, the local and server ids on both sides. The constructors fill
 * these columns for a location move, a management group change or a plain named field. None of
 * them sets the animal, and that column is non-null, so setAnimal must be called before the row is
 * created. The link to an event is optional.
 */
package com.telvabex.vahs.calfbook.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class History extends SyncableEntity {

    @DatabaseField(canBeNull = false)
    private Date date = new Date();

    @DatabaseField(canBeNull = false)
    private String field;

    @DatabaseField(columnName = "old_id")
    private Long oldId;

    @DatabaseField(columnName = "new_id")
    private Long newId;

    @DatabaseField(columnName = "old_server_id")
    private Long oldServerId;

    @DatabaseField(columnName = "new_server_id")
    private Long newServerId;

    @DatabaseField(columnName = "old_value")
    private String oldValue;

    @DatabaseField(columnName = "new_value")
    private String newValue;

    @DatabaseField(canBeNull = false, foreign = true)
    private Animal animal;

    @DatabaseField(canBeNull = true, foreign = true)
    private Event event;

    public History() {
    }

    /**
     * Both locations are dereferenced without checks, so passing null for either throws a
     * NullPointerException. The field name is always "location".
     */
    public History(Location oldLocation, Location newLocation) {
        field = "location";
        oldId = oldLocation.getId();
        newId = newLocation.getId();
        oldServerId = oldLocation.getServerId();
        newServerId = newLocation.getServerId();
        oldValue = oldLocation.getName();
        newValue = newLocation.getName();
    }

    /**
     * Either side may be null, and that side's id, server id and value then stay null. The field
     * name comes from the new group's type and falls back to the old group's type, so passing null
     * for both throws a NullPointerException. Example: old null and new a group of type T gives
     * field T with only the new columns set.
     */
    public History(Management oldManagement, Management newManagement) {
        field = (newManagement != null ? newManagement.getType() : oldManagement.getType());
        if (oldManagement != null) {
            oldId = oldManagement.getId();
            oldServerId = oldManagement.getServerId();
            oldValue = oldManagement.getName();
        }
        if (newManagement != null) {
            newId = newManagement.getId();
            newServerId = newManagement.getServerId();
            newValue = newManagement.getName();
        }
    }

    public History(String field) {
        this.field = field;
    }

    /**
     * Chains to the field-only constructor, leaving all four id columns null.
     */
    public History(String field, String oldValue, String newValue) {
        this(field);
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getOldId() {
        return oldId;
    }

    public void setOldId(Long oldId) {
        this.oldId = oldId;
    }

    public Long getNewId() {
        return newId;
    }

    public void setNewId(Long newId) {
        this.newId = newId;
    }

    public Long getOldServerId() {
        return oldServerId;
    }

    public void setOldServerId(Long oldServerId) {
        this.oldServerId = oldServerId;
    }

    public Long getNewServerId() {
        return newServerId;
    }

    public void setNewServerId(Long newServerId) {
        this.newServerId = newServerId;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public Animal getAnimal() {
        return animal;
    }

    public void setAnimal(Animal animal) {
        this.animal = animal;
    }
}
