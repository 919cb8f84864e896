package com.telvabex.vahs.calfbook.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Base of every synced table: local id, the server's id once known, and the dirty and deleted
 * flags that drive the sync. Two entities are equal when they are of one class and share an id.
 */
public abstract class SyncableEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "_id", generatedId = true)
    private Long id;

    @DatabaseField(columnName = "server_id")
    private Long serverId;

    /**
     * New rows are dirty, so they are pushed on the next sync.
     */
    @DatabaseField
    private boolean dirty = true;

    @DatabaseField
    private boolean deleted = false;

    public SyncableEntity() {
    }

    public SyncableEntity(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        return id != null && id.equals(((SyncableEntity) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
