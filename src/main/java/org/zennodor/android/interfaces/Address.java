package org.zennodor.android.interfaces;

/**
 * An address that may or may not carry coordinates.
 */
public interface Address extends GpsData {
    boolean hasLocation();
}
