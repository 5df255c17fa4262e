// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps SDK): the stand-in map needs
// neither Play services nor a renderer, so it is ready at once.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
