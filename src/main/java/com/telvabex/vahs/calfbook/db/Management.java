/*
 * ORMLite row in which both the name and the type are NOT NULL columns, so a row needs both set
 * before it is created.
 */
package com.telvabex.vahs.calfbook.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Herd, group or subgroup, told apart by type. toString returns the name for display in lists.
 */
@DatabaseTable
public class Management extends SyncableEntity {
    private static final long serialVersionUID = 1L;

    @DatabaseField(canBeNull = false)
    private String name;

    @DatabaseField(canBeNull = false)
    private String type;

    public Management() {
    }

    public Management(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Reference that holds the id and the type; the name stays null and must be set before the row
     * is written, since its column is NOT NULL.
     */
    public Management(Long id, String type) {
        super(id);
        this.type = type;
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
}
