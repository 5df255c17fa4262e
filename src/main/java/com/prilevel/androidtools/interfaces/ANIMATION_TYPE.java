package com.prilevel.androidtools.interfaces;

/**
 * Implemented by enums; FragmentController matches the types by name.
 */
public interface ANIMATION_TYPE {
    String name();
}
