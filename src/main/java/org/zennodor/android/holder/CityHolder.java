package org.zennodor.android.holder;

import lombok.Getter;

/**
 * A city; boundariesId names its area, compared with the id GetCityProtocol reports.
 */
@Getter
public class CityHolder {
    private int id;
    private String title = "";
    private String boundariesId;
}
