package org.zennodor.android.holder;

import lombok.Getter;

/**
 * The driver's order-cancel penalty: time is when it ends (epoch ms, 0 for none).
 */
@Getter
public class PenaltyHolder {
    private long time;
}
