/*
 * ORMLite row for a named diagnosis with a free-text type and an entry flag; the id, server id and
 * sync flags come from SyncableEntity.
 */
package com.telvabex.vahs.calfbook.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Diagnosis of a treatment or cause of a death, told apart by type.
 */
@DatabaseTable
public class Diagnosis extends SyncableEntity {
    private static final long serialVersionUID = 1L;

    @DatabaseField(canBeNull = false)
    private String name;

    @DatabaseField
    private String type;

    @DatabaseField
    private boolean entryFlag;

    public Diagnosis() {
    }

    public Diagnosis(String name) {
        this.name = name;
    }

    /**
     * Builds a reference that holds only the id; name stays null, so toString returns an empty
     * string.
     */
    public Diagnosis(Long id) {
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

    public void setType(String type) {
        this.type = type;
    }

    public void setEntryFlag(boolean entryFlag) {
        this.entryFlag = entryFlag;
    }
}
