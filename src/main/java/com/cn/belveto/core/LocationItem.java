/*
 * Mutable holder for one stored position's row id, latitude, longitude and creation time, read and
 * written only through plain getters and setters that check nothing.
 */
package com.cn.belveto.core;

import java.util.Date;

/**
 * One stored location fix (a row of the LocationHistory table).
 */
public class LocationItem {

    private int itemId;
    private double latitude;
    private double longitude;
    private Date creationTime;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    /**
     * Stores the caller's Date object itself, so changing that object later also changes this
     * item's time.
     */
    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }
}
