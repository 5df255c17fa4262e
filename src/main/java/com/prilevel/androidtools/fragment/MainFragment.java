package com.prilevel.androidtools.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prilevel.androidtools.activity.ControllerActivity;
import com.prilevel.androidtools.constants.EnumConstants;
import com.prilevel.androidtools.controller.FragmentController;
import com.prilevel.androidtools.interfaces.ANIMATION_TYPE;
import com.prilevel.androidtools.interfaces.FRAGMENT;
import com.prilevel.androidtools.interfaces.ServiceActivity;
import com.prilevel.androidtools.network.TCPClient;

/**
 * Base fragment shown by FragmentController. Subclasses assign their layout to main before calling
 * super.onCreateView, which returns it. isActive is true between onStart and onStop.
 */
public abstract class MainFragment extends Fragment {
    protected View main;
    protected FragmentController fragmentController = FragmentController.getInstance();
    private boolean isBackToFirst;
    private boolean isActive;

    /**
     * The type this fragment is shown under.
     */
    public abstract FRAGMENT get();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return main;
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    public boolean isActive() {
        return isActive;
    }

    public ControllerActivity<?> getControllerActivity() {
        return (ControllerActivity<?>) getActivity();
    }

    public TCPClient<?, ?, ?> getTcpClient() {
        return getControllerActivity().getTcpClient();
    }

    /**
     * Null when the host activity is not a ServiceActivity.
     */
    public ServiceActivity getServiceActivity() {
        FragmentActivity activity = getActivity();
        return activity instanceof ServiceActivity ? (ServiceActivity) activity : null;
    }

    /**
     * With true, a back step from this fragment pops the whole back stack.
     */
    public MainFragment setBackToFirst(boolean backToFirst) {
        isBackToFirst = backToFirst;
        return this;
    }

    public boolean isBackToFirst() {
        return isBackToFirst;
    }

    /**
     * A locked fragment cannot be left with back; subclasses that need it override this.
     */
    public boolean isLocked() {
        return false;
    }

    public ANIMATION_TYPE getAnimationType() {
        return EnumConstants.ANIMATION_TYPE.RIGHT_TO_LEFT;
    }

    /**
     * Returns true when the fragment handled the back press itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Called when the host's service is bound; subclasses override it to use the service.
     */
    public void onServiceConnected() {
    }

    public void setTitle(@StringRes int titleId) {
        requireActivity().setTitle(titleId);
    }

    public void startProgress() {
        ControllerActivity<?> activity = getControllerActivity();
        if (activity != null) {
            activity.startProgress();
        }
    }

    /**
     * Answers may arrive after the fragment left its activity; then there is nothing to stop.
     */
    public void stopProgress() {
        ControllerActivity<?> activity = getControllerActivity();
        if (activity != null) {
            activity.stopProgress();
        }
    }
}
