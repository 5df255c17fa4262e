/*
 * Turns one stored location into an AddressHolder with Android's Geocoder, asking for at most one
 * match. If there is no match, or the lookup throws IOException, the result is an AddressHolder
 * built from the location alone. Otherwise the first match's locality and street fields are copied
 * next to the original coordinates.
 */
package org.zennodor.android.helper;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

import org.zennodor.android.holder.AddressHolder;
import org.zennodor.android.holder.LocationHolder;

public class GeocodeHelper {
    private LocationHolder location;

    public GeocodeHelper(LocationHolder location) {
        this.location = location;
    }

    public AddressHolder getAddress(Context context) {
        final Geocoder geocoder = new Geocoder(context);
        try {
            final List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // With no match, this gives the same fallback holder as the IOException path.
            if (addresses.isEmpty()) return new AddressHolder(location);
            return getAddress(addresses.get(0));
        } catch (IOException e) {
            return new AddressHolder(location);
        }
    }

    /**
     * Latitude and longitude come from the stored location, not from the geocoded Address, so the
     * holder keeps the exact position that was looked up. The thoroughfare is used as the street,
     * with the sub-thoroughfare as the house. When the thoroughfare is null or empty, the first
     * formatted address line becomes the street and the house is left unset.
     */
    private AddressHolder getAddress(Address address) {
        final AddressHolder addressHolder = new AddressHolder();
        addressHolder.setLat(location.getLatitude());
        addressHolder.setLng(location.getLongitude());
        addressHolder.setProvince(address.getLocality());
        if (TextUtils.isEmpty(address.getThoroughfare())) {
            addressHolder.setStreet(address.getAddressLine(0));
        } else {
            addressHolder.setStreet(address.getThoroughfare());
            addressHolder.setHouse(address.getSubThoroughfare());
        }
        return addressHolder;
    }
}
