package org.zennodor.android.holder;

import lombok.Getter;

/**
 * A car type; its id is a single bit, so a set of types is a bit mask.
 */
@Getter
public class CarTypeHolder {
    private int id;
    private String title;
    private boolean isNonTaxi;
}
