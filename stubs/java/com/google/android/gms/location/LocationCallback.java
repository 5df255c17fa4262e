// Stand-in for com.google.android.gms.location.LocationCallback (Play services location).
package com.google.android.gms.location;

public abstract class LocationCallback {

    public abstract void onLocationResult(LocationResult result);
}
