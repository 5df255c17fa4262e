/*
 * Loads view animations from resources and starts them on a view, routing optional start and end
 * callbacks through one listener class. A null callback is skipped. The helper variants differ in
 * when they change visibility: showInstant sets VISIBLE right after starting, hideInstant sets
 * GONE when the animation starts, and hide sets GONE when it ends.
 */
package com.prilevel.androidtools.controller;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimationController {

    public static void show(View view, int idAnim, OnAnimationStart onAnimationStart, OnAnimationEnd onAnimationEnd) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), idAnim);
        // A new listener is attached for each call, so callbacks never leak between animations.
        animation.setAnimationListener(new CustomAnimationListener(onAnimationStart, onAnimationEnd));
        view.startAnimation(animation);
    }

    public static void show(View view, int idAnim) {
        show(view, idAnim, null, null);
    }

    // Show animation and set visible on start
    public static void showInstant(View view, int idAnim) {
        show(view, idAnim, null, null);
        // Visibility is set after startAnimation in the same call, before any frame is drawn, so
        // the view appears already animating.
        view.setVisibility(View.VISIBLE);
    }

    // Show animation and set gone on start
    public static void hideInstant(View view, int idAnim) {
        // The view is removed from layout as soon as the animation starts.
        show(view, idAnim, () -> view.setVisibility(View.GONE), null);
    }

    // Show animation and set gone on end
    public static void hide(View view, int idAnim) {
        // The view stays visible for the whole animation and is removed from layout only once it
        // ends.
        show(view, idAnim, null, () -> view.setVisibility(View.GONE));
    }

    // Define listener
    private static class CustomAnimationListener implements Animation.AnimationListener {

        private OnAnimationStart onAnimationStart;
        private OnAnimationEnd onAnimationEnd;

        private CustomAnimationListener(OnAnimationStart onAnimationStart, OnAnimationEnd onAnimationEnd) {
            this.onAnimationStart = onAnimationStart;
            this.onAnimationEnd = onAnimationEnd;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if(onAnimationStart != null) {
                onAnimationStart.onAnimationStart();
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if(onAnimationEnd != null) {
                onAnimationEnd.onAnimationEnd();
            }
        }

        /**
         * Repeats need no handling, because neither callback depends on them.
         */
        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    // Define on animation end
    public interface OnAnimationEnd {
        void onAnimationEnd();
    }

    // Define on animation start
    public interface OnAnimationStart {
        void onAnimationStart();
    }

}
