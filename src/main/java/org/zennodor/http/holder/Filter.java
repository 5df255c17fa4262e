/*
 * Immutable query settings built through the Lombok builder: a time range, status, paging flag,
 * text filter, interval and driver statistic type.
 */
package org.zennodor.http.holder;

import org.zennodor.constants.EnumConstants;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@Builder
public class Filter {
    private long timeFrom;
    @Builder.Default
    private long timeTo = System.currentTimeMillis();
    @Builder.Default
    private long status = 0L;
    @Builder.Default
    private boolean isStatusInclusive = false;
    @Builder.Default
    private boolean isPageChanged = true;
    @Builder.Default
    private String filter = "";
    /**
     * These have no default and stay null unless set on the builder; timeFrom defaults to 0.
     */
    private EnumConstants.INTERVAL interval;
    private EnumConstants.DRIVER_STAT_TYPE driverStatType;
}
