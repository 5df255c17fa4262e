/*
 * Three Calendar values (sunrise, next sunrise, sunset), set by the constructor and read-only.
 */
package org.zennodor.android.holder;

import java.util.Calendar;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class SunHolder {
    private Calendar sunrise;
    private Calendar sunriseTomorrow;
    private Calendar sunset;
}
