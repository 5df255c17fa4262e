package org.zennodor.http.holder;

import lombok.Getter;

/**
 * Break state; delay in ms until a break is allowed.
 */
@Getter
public class BreakData {
    private boolean isActive;
    private long delay;
}
