/*
 * Opens an external navigation app toward the order's current target. That target is the pickup
 * address until the status is CLIENT_BOARDED, and the destination from then on. The navigation
 * choice returned by Functions selects either a Waze link or a google.navigation intent. Both
 * build their query from coordinates when the address has a location, and otherwise from its city,
 * street and house text.
 */
package org.zennodor.android.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;
import java.util.Objects;

import org.zennodor.Functions;
import org.zennodor.R;
import org.zennodor.android.holder.AddressHolder;
import org.zennodor.android.holder.CityHolder;
import org.zennodor.android.holder.order.OrderHolder;
import org.zennodor.protocol.ConstantsProtocol;

public class NavigationHelper {
    private Context context;
    private OrderHolder order;

    public NavigationHelper(Context context, OrderHolder order) {
        this.context = context;
        this.order = order;
    }

    public void openNavigation() {
        // requireNonNull throws NullPointerException when no navigation choice is returned; that
        // case does not fall through to the default branch.
        switch (Objects.requireNonNull(Functions.getInstance().getNavigation(context))) {
            case WAZE:
                openWaze();
                break;
            default:
                openDefault();
                break;
        }
    }

    private void openDefault() {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(formatQueryDefault()));
            // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the context passed in is not
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no app handles the google.navigation URI.
            ToastHelper.makeText(context, R.string.msg_google_map_not_found, Toast.LENGTH_LONG).show();
        }
    }

    private void openWaze() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(formatQueryWaze()));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the Waze link, the store listing for the Waze package is opened
            // instead.
            openMarket("com.waze");
        }
    }

    private String formatQueryDefault() {
        final AddressHolder address = getAddress();
        // With no address the query is an empty string, so the intent carries an empty URI.
        if (address == null) return "";
        return "google.navigation:" +
                (address.hasLocation() ? formatLatLngForNavigation("q", address) : formatAddressForNavigation("q", address));
    }

    private String formatQueryWaze() {
        final AddressHolder address = getAddress();
        if (address == null) return "";
        return "https://waze.com/ul?navigate=yes&" +
                (address.hasLocation() ? formatLatLngForNavigation("ll", address) : formatAddressForNavigation("q", address));
    }

    private String formatLatLngForNavigation(String queryName, AddressHolder address) {
        // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals: "q",
        // 54.6872 and 25.2797 give "q=54.687200,25.279700".
        return String.format(Locale.ENGLISH, "%s=%f,%f", queryName, address.getLat(), address.getLng());
    }

    /**
     * Builds a text query with an optional leading city and an optional trailing house. For
     * example, city "Vilnius", street "Main" and house "9" give "q=Vilnius Main 9"; an empty house
     * gives "q=Vilnius Main". The text is inserted unencoded.
     */
    private String formatAddressForNavigation(String queryName, AddressHolder address) {
        final CityHolder city = address.getCity();
        return String.format("%s=%s%s%s", queryName,
                city == null || city.getTitle().isEmpty() ? "" : city.getTitle() + " ",
                address.getStreet(), address.getHouse().isEmpty() ? "" : " " + address.getHouse());
    }

    private AddressHolder getAddress() {
        // Only the exact CLIENT_BOARDED status selects the destination; every other status selects
        // the pickup address.
        return order.getStatus().getCurrent() == ConstantsProtocol.ORDER_STATUS.CLIENT_BOARDED ? order.getAddressTo() : order.getAddressFrom();
    }

    private void openMarket(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        context.startActivity(intent);
    }
}
