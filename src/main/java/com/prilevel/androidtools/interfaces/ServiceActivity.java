package com.prilevel.androidtools.interfaces;

import android.app.Service;

/**
 * An activity bound to a service.
 */
public interface ServiceActivity {
    Service getService();

    boolean isServiceBound();
}
