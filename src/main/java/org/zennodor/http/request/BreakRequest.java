/*
 * Describes a PUT call whose URL is the break path with an "active" query flag, built from the
 * boolean given at construction.
 */
package org.zennodor.http.request;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.constants.MainConstants;

public class BreakRequest extends Request {
    private boolean active;

    public BreakRequest(Context context, boolean active) {
        super(context);

        this.active = active;
    }

    @Override
    protected String getEndpoint() {
        // String.valueOf yields "true" or "false", so passing true produces a relative URL ending
        // in "?active=true".
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.BREAK)
                .appendQueryParameter("active", String.valueOf(active))
                .build()
                .toString();
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.PUT;
    }
}
