package org.zennodor.android.interfaces;

/**
 * A point on the map.
 */
public interface GpsData {
    double getLat();

    double getLng();
}
