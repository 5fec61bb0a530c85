/*
 * Carries a set of sync settings: an on/off state, a Wi-Fi flag, a mode, a set of views and an
 * item count. Unlike ListObject, the item count here is a String and every field starts at the
 * Java default, so the views set and strings are null and both booleans are false. toString joins
 * the five values into one line.
 */
package com.veltario.solutions.entities;

import java.util.Set;

public class SyncObject {

    private boolean syncState;

    private boolean wifiOnly;

    private String syncMode;

    private Set<String> views;

    /**
     * The item count is text, so turning it into ListObject's int limit needs a parse; a null or
     * non-numeric value makes Integer.parseInt throw.
     */
    private String nbItems;

    public boolean isSyncState() {
        return syncState;
    }

    public void setSyncState(boolean syncState) {
        this.syncState = syncState;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public String getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(String syncMode) {
        this.syncMode = syncMode;
    }

    public String getNbItems() {
        return nbItems;
    }

    public void setNbItems(String nbItems) {
        this.nbItems = nbItems;
    }

    /**
     * Returns the stored set itself, or null if setViews was never called.
     */
    public Set<String> getViews() {
        return views;
    }

    public void setViews(Set<String> views) {
        this.views = views;
    }

    /**
     * The last segment has no space between label and value, so a true flag prints as "/
     * wifiOnlytrue".
     */
    @Override
    public String toString() {
        return " syncState " + syncState +
                "/ syncMode " + syncMode +
                "/ views " + views +
                "/ nbItems " + nbItems +
                "/ wifiOnly" + wifiOnly;
    }
}
