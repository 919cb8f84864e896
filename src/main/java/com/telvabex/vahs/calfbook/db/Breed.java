/*
 * An ORMLite entity for a breed with one required name, which is also what toString returns.
 */
package com.telvabex.vahs.calfbook.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Breed extends SyncableEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField(canBeNull = false)
    private String name;

    @Override
    public String toString() {
        return name;
    }

    public Breed() {
    }

    public Breed(String name) {
        this();
        this.name = name;
    }

    public Breed(Long id) {
        super(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
