/*
 * Library enums; ANIMATION_TYPE holds the directions, including MainFragment's default
 * RIGHT_TO_LEFT.
 */
package com.prilevel.androidtools.constants;

public class EnumConstants {

    public enum ANIMATION_TYPE implements com.prilevel.androidtools.interfaces.ANIMATION_TYPE {
        RIGHT_TO_LEFT,
        LEFT_TO_RIGHT,
        TOP_TO_BOTTOM
    }
}
