/*
 * Base controller that swaps MainFragments in a container, by default R.id.mainFragment. Each swap
 * uses a replace transaction tagged with the FRAGMENT type's toString, with an optional back-stack
 * entry and directional animations. A single instance is shared through the static setInstance and
 * getInstance. getFragment reuses the fragment found under the type's tag unless forced, and
 * otherwise asks the subclass for a new one. backFragment pops the stack while honouring a
 * fragment's lock and back-to-first flags, and dialog lookup uses the "dialog" tag that
 * DialogFragmentController shows under.
 */
package com.prilevel.androidtools.controller;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prilevel.androidtools.R;
import com.prilevel.androidtools.constants.EnumConstants;
import com.prilevel.androidtools.fragment.MainFragment;
import com.prilevel.androidtools.interfaces.ANIMATION_TYPE;
import com.prilevel.androidtools.interfaces.FRAGMENT;

/**
 * <h1>FragmentController</h1>
 * <p>
 * This abstract controller can be used to create your own fragment controller.
 * Need implements getFragment method, which describe by type FRAGMENT which fragment we want to show.
 * </p>
 */
@SuppressWarnings("unused")
public abstract class FragmentController {

    /**
     * An instance field, so dismissDialog calls are serialized only among callers sharing the same
     * controller.
     */
    private final Object lock = new Object[0];

    /**
     * Stays null until setInstance is called, so getInstance callers depend on that setup order.
     */
    private static FragmentController instance = null;

    // Get set fragment controller instance
    public static FragmentController getInstance() {
        return instance;
    }

    public static void setInstance(FragmentController instance) {
        FragmentController.instance = instance;
    }

    public MainFragment getFragment(FragmentActivity activity, FRAGMENT typeFragment, boolean forceNewFragment, boolean backToFirstOnChangeFragment) {
        return getFragment(activity, typeFragment, new Bundle(), forceNewFragment, backToFirstOnChangeFragment);
    }

    public MainFragment getFragment(FragmentActivity activity, FRAGMENT typeFragment, Bundle bundle, boolean forceNewFragment, boolean backToFirstOnChangeFragment) {
        // The tag matches the one changeFragment uses, so a fragment added earlier under this type
        // is found and reused.
        MainFragment mainFragment = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag(typeFragment.toString());
        if(mainFragment == null || forceNewFragment) {
            mainFragment = getFragment(typeFragment);
            // Only a newly created fragment receives the bundle; a reused one keeps its earlier
            // arguments.
            mainFragment.setArguments(bundle);
        }
        // The back-to-first flag is applied on both paths, overwriting any earlier value on a
        // reused fragment.
        return mainFragment.setBackToFirst(backToFirstOnChangeFragment);
    }

    public void changeFragment(FragmentActivity activity, int containerId, MainFragment mainFragment, FRAGMENT typeFragment, boolean addToBackStack, boolean animation) {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        if (animation) {
            // Custom animations apply only to operations added after them, so this must come
            // before replace.
            setAnimation(fragmentTransaction, mainFragment.getAnimationType());
        }
        fragmentTransaction.replace(containerId, mainFragment, typeFragment.toString());
        if(addToBackStack) {
            // The back-stack entry is named with the same tag as the fragment.
            fragmentTransaction.addToBackStack(typeFragment.toString());
        }
        // Allowing state loss avoids an exception after the activity has saved state, at the cost
        // of the change being lost if state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void changeFragment(FragmentActivity activity, MainFragment mainFragment, FRAGMENT typeFragment, boolean addToBackStack, boolean animation) {
        changeFragment(activity, R.id.mainFragment, mainFragment, typeFragment, addToBackStack, animation);
    }

    public void changeFragment(FragmentActivity activity, MainFragment mainFragment, FRAGMENT typeFragment, boolean addToBackStack) {
        // This overload always animates.
        changeFragment(activity, R.id.mainFragment, mainFragment, typeFragment, addToBackStack, true);
    }

    public void removeFragment(FragmentActivity activity, MainFragment mainFragment) {
        activity.getSupportFragmentManager().beginTransaction().remove(mainFragment).commitAllowingStateLoss();
    }

    public void removeFragmentWithAnim(FragmentActivity activity, MainFragment mainFragment) {
        // Only an exit animation is played on the fragment's view before removal; with no view or
        // no matching type, removal happens at once.
        Animation animation = getAnimation(activity, mainFragment.getAnimationType());
        View view = mainFragment.getView();

        if(animation != null && view != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal waits for the animation to end, so the view stays on screen while it
                    // plays.
                    removeFragment(activity, mainFragment);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Nothing
                }
            });

            view.startAnimation(animation);
        } else {
            removeFragment(activity, mainFragment);
        }
    }

    public void refreshFragment(FragmentActivity activity, MainFragment mainFragment) {
        // Detaching and re-attaching in one transaction rebuilds the fragment's view while keeping
        // the fragment instance.
        activity.getSupportFragmentManager().beginTransaction().detach(mainFragment).attach(mainFragment).commit();
    }

    public boolean backFragment(FragmentActivity activity, int containerId, boolean force) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The result reports a non-empty back stack, not a pop: with entries present but no
        // fragment in the container, it returns true without popping.
        boolean isBacked = fragmentManager.getBackStackEntryCount() > 0;

        if(isBacked) {
            MainFragment fragment = (MainFragment) fragmentManager.findFragmentById(containerId);

            if(fragment != null) {
                if(fragment.isLocked()) {
                    // A locked fragment blocks going back, and the caller gets false.
                    return false;
                } else if(force || fragment.isBackToFirst()) {
                    // Popping with a null name and INCLUSIVE clears the whole back stack,
                    // returning to the first fragment.
                    fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    fragmentManager.popBackStackImmediate();
                }
            }

        }

        return isBacked;
    }

    public boolean backFragment(FragmentActivity activity, boolean force) {
        return backFragment(activity, R.id.mainFragment, force);
    }

    public MainFragment getFragment(FragmentActivity activity, int containerId) {
        return (MainFragment)activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    public MainFragment getFragment(FragmentActivity activity) {
        return getFragment(activity, R.id.mainFragment);
    }

    public boolean isFragmentBackPressed(FragmentActivity activity) {
        MainFragment mainFragment = getFragment(activity);
        // True means the current fragment handled the back press itself.
        return mainFragment != null && mainFragment.onBackPressed();
    }

    public DialogFragment getDialog(FragmentManager manager) {
        return (DialogFragment)manager.findFragmentByTag("dialog");
    }

    public void dismissDialog(FragmentManager manager) {
        synchronized (lock) {
            DialogFragment prev = getDialog(manager);

            // With no dialog under the tag, nothing is dismissed.
            if (prev != null) {
                prev.dismissAllowingStateLoss();
            }
        }
    }


    protected void setAnimation(FragmentTransaction fragmentTransaction, ANIMATION_TYPE animationType) {
        // Types are compared by name, so any ANIMATION_TYPE whose name matches an EnumConstants
        // entry works. RIGHT_TO_LEFT enters and exits left going forward and right when popped,
        // and unmatched names set no animation.
        String animationTypeName = animationType.name();

        if(animationTypeName.equals(EnumConstants.ANIMATION_TYPE.RIGHT_TO_LEFT.name())) {
            fragmentTransaction.setCustomAnimations(R.anim.enter_left, R.anim.exit_left, R.anim.enter_right, R.anim.exit_right);
        } else if(animationTypeName.equals(EnumConstants.ANIMATION_TYPE.LEFT_TO_RIGHT.name())) {
            fragmentTransaction.setCustomAnimations(R.anim.enter_right, R.anim.exit_right, R.anim.enter_left, R.anim.exit_left);
        } else if(animationTypeName.equals(EnumConstants.ANIMATION_TYPE.TOP_TO_BOTTOM.name())) {
            // Only enter and exit are set, so popping this entry has no animation.
            fragmentTransaction.setCustomAnimations(R.anim.enter_top, R.anim.exit_top);
        }
    }

    protected Animation getAnimation(Context context, ANIMATION_TYPE animationType) {
        String animationTypeName = animationType.name();

        if(animationTypeName.equals(EnumConstants.ANIMATION_TYPE.RIGHT_TO_LEFT.name())) {
            // Only exit animations are returned, because they are used to remove a fragment's
            // view.
            return AnimationUtils.loadAnimation(context, R.anim.exit_left);
        } else if(animationTypeName.equals(EnumConstants.ANIMATION_TYPE.LEFT_TO_RIGHT.name())) {
            return AnimationUtils.loadAnimation(context, R.anim.exit_right);
        } else if(animationTypeName.equals(EnumConstants.ANIMATION_TYPE.TOP_TO_BOTTOM.name())) {
            return AnimationUtils.loadAnimation(context, R.anim.exit_top);
        }
        return null;
    }

    /**
     * Subclasses map a type to a new fragment; it must not return null, because the result is
     * dereferenced when setting arguments.
     */
    protected abstract MainFragment getFragment(FRAGMENT fragment);
}
