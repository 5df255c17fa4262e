package org.zennodor.android;

import android.content.Context;
import android.util.SparseArray;

import org.zennodor.android.holder.AttributeHolder;
import org.zennodor.android.holder.DriverHolder;
import org.zennodor.android.holder.LocationHolder;

/**
 * State shared by the whole process.
 */
public class StaticVariables {
    private static DriverHolder driver;
    private static volatile LocationHolder location;
    private static SparseArray<AttributeHolder> attributes = new SparseArray<>();
    private static long lastChangedDataTime = 0;
    private static String orderIdReserved;

    public static void setDriver(Context context) {
        driver = new DriverHolder(context);
    }

    public static DriverHolder getDriver() {
        return driver;
    }

    public static LocationHolder getLocation() {
        return location;
    }

    public static void setLocation(LocationHolder location) {
        StaticVariables.location = location;
    }

    /**
     * Attributes by their bit (AttributeHolder.getType()).
     */
    public static SparseArray<AttributeHolder> getAttributes() {
        return attributes;
    }

    public static void setAttributes(SparseArray<AttributeHolder> attributes) {
        StaticVariables.attributes = attributes;
    }

    /**
     * Time of the server's reference data held locally; 0 until static data was loaded.
     */
    public static long getLastChangedDataTime() {
        return lastChangedDataTime;
    }

    public static void setLastChangedDataTime(long lastChangedDataTime) {
        StaticVariables.lastChangedDataTime = lastChangedDataTime;
    }

    /**
     * The prior order held by an open confirm dialog, or null.
     */
    public static void setOrderIdReserved(String orderIdReserved) {
        StaticVariables.orderIdReserved = orderIdReserved;
    }
}
