package org.zennodor.android.holder;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The driver's account as the server reports it (userinfo "driverInfo" with the "cars" list).
 */
@Getter
public class DriverInfoHolder {
    private long id;
    @Setter
    private double credits;
    private double creditsThreshold;
    @Setter
    private int searchDistance;
    @Setter
    private String language;
    private CityHolder city = new CityHolder();
    private String blockedReason = "";
    @Setter
    private List<CarHolder> cars = new ArrayList<>();
}
