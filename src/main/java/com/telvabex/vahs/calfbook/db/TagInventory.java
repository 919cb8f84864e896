/*
 * Stores one required tag string per row and uses it as the text form of the object.
 */
package com.telvabex.vahs.calfbook.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable()
public class TagInventory extends SyncableEntity {

    @DatabaseField(canBeNull = false)
    private String cciaTag;

    public TagInventory() {
    }

    public TagInventory(String cciaTag) {
        this();
        this.cciaTag = cciaTag;
    }

    public String getCciaTag() {
        return cciaTag;
    }

    public void setCciaTag(String cciaTag) {
        this.cciaTag = cciaTag;
    }

    /**
     * Returns null while the tag is unset.
     */
    public String toString() {
        return cciaTag;
    }
}
