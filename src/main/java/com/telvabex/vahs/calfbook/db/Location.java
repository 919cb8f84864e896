/*
 * ORMLite row for a named location with a free-text type and an optional premise id; toString
 * gives the name, or an empty string when the name is null.
 */
package com.telvabex.vahs.calfbook.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Location of the herd, or a shipment destination, told apart by type.
 */
@DatabaseTable
public class Location extends SyncableEntity {
    private static final long serialVersionUID = 1L;

    @DatabaseField(canBeNull = false)
    private String name;

    @DatabaseField
    private String type;

    @DatabaseField
    private String premiseId;

    public Location() {
    }

    public Location(String name) {
        this.name = name;
    }

    /**
     * Reference that holds only the id; name stays null until the row is loaded, so toString
     * returns an empty string.
     */
    public Location(Long id) {
        super(id);
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPremiseId() {
        return premiseId;
    }

    public void setPremiseId(String premiseId) {
        this.premiseId = premiseId;
    }
}
