/*
 * An order address with coordinates and text parts. The street and house getters turn null into
 * "", so hasAddress and getAddressFull work on partly filled data.
 */
package org.zennodor.android.holder;

import org.zennodor.android.interfaces.Address;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An order address. Coordinates of 0,0 mean none.
 */
@NoArgsConstructor
@Getter
@Setter
public class AddressHolder implements Address {
    private double lat;
    private double lng;
    private CityHolder city;
    private String province;
    private String street;
    private String house;

    /**
     * Only the coordinates are copied. City, province, street and house stay null, so hasAddress
     * is false for such an address.
     */
    public AddressHolder(LocationHolder location) {
        this.lat = location.getLatitude();
        this.lng = location.getLongitude();
    }

    @Override
    public boolean hasLocation() {
        // Either coordinate being non-zero counts as a location. Only exactly 0,0 means none.
        return lat != 0 || lng != 0;
    }

    public boolean hasAddress() {
        return !getStreet().isEmpty();
    }

    public String getStreet() {
        return street == null ? "" : street;
    }

    public String getHouse() {
        return house == null ? "" : house;
    }

    /**
     * Street and house, e.g. "Gedimino pr. 9".
     */
    public String getAddressFull() {
        // Example: street "Main" with no house gives "Main". With no street and a house "5" it
        // gives " 5".
        return getHouse().isEmpty() ? getStreet() : getStreet() + " " + getHouse();
    }
}
