package org.zennodor.android.holder;

import lombok.Getter;

/**
 * Payload of GetCityProtocol: the boundaries id of the area the driver is in, or null.
 */
@Getter
public class CurrentCityHolder {
    private String id;
}
