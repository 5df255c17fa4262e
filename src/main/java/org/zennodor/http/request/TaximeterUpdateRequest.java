/*
 * Describes a PUT call that sends a taximeter's four price values as query parameters on a path
 * ending with the taximeter's id.
 */
package org.zennodor.http.request;

import android.content.Context;
import android.net.Uri;

import com.prilevel.androidtools.interfaces.HttpRequest;

import org.zennodor.android.holder.TaximeterHolder;
import org.zennodor.constants.MainConstants;

public class TaximeterUpdateRequest extends Request {
    /**
     * Read only inside getEndpoint, so edits made to the holder after construction are reflected
     * in the URL.
     */
    private TaximeterHolder taximeter;

    public TaximeterUpdateRequest(Context context, TaximeterHolder taximeter) {
        super(context);

        this.taximeter = taximeter;
    }

    @Override
    protected String getEndpoint() {
        // Each price is turned into text with String.valueOf, so its exact form follows the
        // getter's return type; the parameters are sent in the order boardingPrice, price,
        // externalPrice, stillPrice.
        return Uri.EMPTY.buildUpon()
                .path(MainConstants.TAXIMETER)
                .appendPath(String.valueOf(taximeter.getId()))
                .appendQueryParameter("boardingPrice", String.valueOf(taximeter.getBoardingPrice()))
                .appendQueryParameter("price", String.valueOf(taximeter.getPrice()))
                .appendQueryParameter("externalPrice", String.valueOf(taximeter.getExternalPrice()))
                .appendQueryParameter("stillPrice", String.valueOf(taximeter.getStillPrice()))
                .build()
                .toString();
    }

    @Override
    public HttpRequest.METHOD getMethod() {
        return HttpRequest.METHOD.PUT;
    }
}
