/*
 * Holds app-wide settings as one database row. The id defaults to 1, so a Config created without
 * setId maps to the same row each time it is saved. Farm name, the two messages, the latest app
 * version reported by the server, the lock flag and the chosen herd and calf group are persisted
 * columns. The sync state has no DatabaseField annotation, so it is kept only in memory and is
 * lost when the object is reloaded.
 */
package com.telvabex.vahs.calfbook.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Config {
    /**
     * Maps to the "_id" column and is the primary key. It is not generated by the database, so
     * callers own its value.
     */
    @DatabaseField(columnName = "_id", id = true)
    private long id = 1;

    @DatabaseField
    private String farmName;

    @DatabaseField
    private String globalMessage;

    @DatabaseField
    private String farmMessage;

    @DatabaseField
    private int serverLatestAppVersion;

    //Current sync state of the app
    private long mSyncState;

    /**
     * A foreign field stores only the referenced Management row's id. On load, the Management
     * object has just that id filled in until it is refreshed.
     */
    @DatabaseField(foreign = true)
    private Management calfGroup;
    @DatabaseField(foreign = true)
    private Management herd;

    @DatabaseField
    private boolean locked;

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getFarmName() {
        return farmName;
    }

    public void setFarmName(String farmName) {
        this.farmName = farmName;
    }

    public String getGlobalMessage() {
        return globalMessage;
    }

    public void setGlobalMessage(String globalMessage) {
        this.globalMessage = globalMessage;
    }

    public String getFarmMessage() {
        return farmMessage;
    }

    public void setFarmMessage(String farmMessage) {
        this.farmMessage = farmMessage;
    }

    public int getServerLatestAppVersion() {
        return serverLatestAppVersion;
    }

    public void setServerLatestAppVersion(int serverLatestAppVersion) {
        this.serverLatestAppVersion = serverLatestAppVersion;
    }

    public long getSyncState() {
        return mSyncState;
    }

    public void setSyncState(long syncState) {
        this.mSyncState = syncState;
    }

    public Management getCalfGroup() {
        return calfGroup;
    }

    public void setCalfGroup(Management calfGroup) {
        this.calfGroup = calfGroup;
    }

    public Management getHerd() {
        return herd;
    }

    public void setHerd(Management herd) {
        this.herd = herd;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
