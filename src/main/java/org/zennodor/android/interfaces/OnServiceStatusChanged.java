/*
 * Single-method callback taking a SERVICE_STATUS; it can be a lambda.
 */
package org.zennodor.android.interfaces;

import org.zennodor.constants.EnumConstants;

public interface OnServiceStatusChanged {
    void onServiceStatusChanged(EnumConstants.SERVICE_STATUS status);
}
