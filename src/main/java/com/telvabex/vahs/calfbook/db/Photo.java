/*
 * Links a photo to its required event and tracks two flags, download and received, which both
 * start false and are stored as non-null columns.
 */
package com.telvabex.vahs.calfbook.db;

import com.j256.ormlite.field.DatabaseField;

public class Photo extends SyncableEntity {
    private static final long serialVersionUID = 1L;

    /**
     * Only the event's id is stored. The column rejects null, so an event must be set before
     * saving.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private Event event;

    @DatabaseField(canBeNull = false)
    private boolean download = false;

    @DatabaseField(canBeNull = false)
    private boolean received = false;

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }
}
