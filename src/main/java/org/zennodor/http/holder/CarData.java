package org.zennodor.http.holder;

import lombok.Getter;

/**
 * The selected car: its id and the mask of car types switched on.
 */
@Getter
public class CarData {
    private int id;
    private int typeIds;
}
