/*
 * Inflates property animators from resources, targets them at a view and starts them with an
 * optional delay and start and end callbacks. show makes the view VISIBLE when the animator
 * starts, which is after the delay, and hide sets it GONE when the animator finishes. rotate
 * builds a one-off rotation animator without resources. The listener treats a cancel like an end,
 * so hide also takes effect on an interrupted animator.
 */
package com.prilevel.androidtools.controller;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.annotation.AnimatorRes;

@SuppressWarnings("unused")
public class AnimatorController {

    public static void showAnimation(View view, @AnimatorRes int idAnim, int delay, OnAnimationStart onAnimationStart, OnAnimationEnd onAnimationEnd) {
        Animator animation = AnimatorInflater.loadAnimator(view.getContext(), idAnim);

        // The delay is in milliseconds, and the start callback only fires once it has passed.
        animation.setStartDelay(delay);
        animation.addListener(new CustomAnimatorListener(onAnimationStart, onAnimationEnd));
        // The target has to be set before start so the inflated property animations act on this
        // view.
        animation.setTarget(view);
        animation.start();
    }

    public static void showAnimation(View view, @AnimatorRes int idAnim) {
        showAnimation(view, idAnim,0, null, null);
    }

    public static void show(View view, @AnimatorRes int idAnim, int delay) {
        // Visibility is set in the start callback, so with a delay the view stays in its current
        // state until the delay ends.
        showAnimation(view, idAnim, delay, () -> view.setVisibility(View.VISIBLE), null);
    }

    public static void show(View view, @AnimatorRes int idAnim) {
        show(view, idAnim,0);
    }

    public static void hide(View view, @AnimatorRes int idAnim) {
        showAnimation(view, idAnim, 0, null, () -> view.setVisibility(View.GONE));
    }

    public static void rotate(View view, int from, int to, int durationMillis) {
        // The int degrees are widened to floats for the "rotation" property, which rotates about
        // the view's pivot.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", from, to);
        animator.setDuration(durationMillis);
        animator.start();
    }


    // Define listener
    private static class CustomAnimatorListener implements Animator.AnimatorListener {

        private OnAnimationStart onAnimationStart;
        private OnAnimationEnd onAnimationEnd;

        private CustomAnimatorListener(OnAnimationStart onAnimationStart, OnAnimationEnd onAnimationEnd) {
            this.onAnimationStart = onAnimationStart;
            this.onAnimationEnd = onAnimationEnd;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            if(onAnimationStart != null) {
                onAnimationStart.onAnimationStart();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if(onAnimationEnd != null) {
                onAnimationEnd.onAnimationEnd();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled animator runs the end callback too, so callers such as hide still apply
            // their final visibility.
            if(onAnimationEnd != null) {
                onAnimationEnd.onAnimationEnd();
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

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
