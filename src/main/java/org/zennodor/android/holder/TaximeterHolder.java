package org.zennodor.android.holder;

import org.zennodor.android.StaticVariables;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The driver's own fare for one car type; the id is the car type's id.
 */
@NoArgsConstructor
@Getter
@Setter
public class TaximeterHolder {
    private int id;
    private CarTypeHolder carType;
    private double boardingPrice;
    private double price;
    private double externalPrice;
    private double stillPrice;

    /**
     * Takes the prices of the driver's taximeter for this car type, if there is one.
     */
    public TaximeterHolder(CarTypeHolder carType) {
        this.id = carType.getId();
        this.carType = carType;
        StaticVariables.getDriver().getTaximeters().stream()
                .filter(taximeter -> taximeter.getId() == id)
                .findFirst()
                .ifPresent(taximeter -> {
                    boardingPrice = taximeter.getBoardingPrice();
                    price = taximeter.getPrice();
                    externalPrice = taximeter.getExternalPrice();
                    stillPrice = taximeter.getStillPrice();
                });
    }
}
