package org.zennodor.android.holder;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A driver's car. Main car types are always on; carTypesActiveIds is the mask of types switched on.
 */
@Getter
public class CarHolder {
    private int id;
    private boolean isActive;
    private String carNumber;
    private String carColor;
    private String carModel;
    private List<CarTypeHolder> carTypesMain = new ArrayList<>();
    private List<CarTypeHolder> carTypes = new ArrayList<>();
    @Setter
    private int carTypesActiveIds;

    public CharSequence getCarFormatted() {
        return String.format("%s, %s, %s", carNumber, carColor, carModel);
    }
}
