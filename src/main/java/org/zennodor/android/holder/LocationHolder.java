package org.zennodor.android.holder;

import android.location.Location;

import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.constants.EnumConstants;

import lombok.Getter;
import lombok.Setter;

/**
 * A location fix with the previous fix, the city and GPS state at that moment. As a GPS point it
 * also carries the send time, the order whose fare it belongs to and its database row id.
 */
@Getter
public class LocationHolder {
    private final Location location;
    private final Location lastLocation;
    private final boolean isCurrentCity;
    private boolean isGPSFix;
    private int gpsSatellites;
    @Setter
    private long time;
    @Setter
    private OrderHolder order;
    @Setter
    private int id;

    public LocationHolder(Location location, Location lastLocation, boolean isCurrentCity, boolean isGPSFix, int gpsSatellites) {
        this.location = location;
        this.lastLocation = lastLocation;
        this.isCurrentCity = isCurrentCity;
        this.isGPSFix = isGPSFix;
        this.gpsSatellites = gpsSatellites;
        this.time = location.getTime();
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }

    public void setAccuracy(float accuracy) {
        location.setAccuracy(accuracy);
    }

    /**
     * Metres from the previous fix, 0 without one.
     */
    public double getDistanceTo() {
        return lastLocation == null ? 0 : location.distanceTo(lastLocation);
    }

    public double getDistanceTo(LocationHolder other) {
        return location.distanceTo(other.getLocation());
    }

    /**
     * In m/s.
     */
    public float getSpeed() {
        return location.getSpeed();
    }

    public double getSpeed(EnumConstants.UNITS units) {
        return units == EnumConstants.UNITS.KILOMETERS ? location.getSpeed() * 3.6 : location.getSpeed();
    }

    public void setGPS(boolean isGPSFix, int gpsSatellites) {
        this.isGPSFix = isGPSFix;
        this.gpsSatellites = gpsSatellites;
    }
}
