// Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection (Firebase Performance):
// nothing is measured or reported here, so the connection is handed back as it is.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {

    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
