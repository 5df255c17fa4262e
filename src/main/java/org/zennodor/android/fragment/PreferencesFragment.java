package org.zennodor.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.zennodor.R;
import org.zennodor.constants.EnumConstants;

/**
 * Settings screen: hosts PrefsFragment, which is a PreferenceFragmentCompat and not a
 * MainFragment, in a child container.
 */
public class PreferencesFragment extends MainFragment {

    @Override
    public EnumConstants.FRAGMENT get() {
        return EnumConstants.FRAGMENT.PREFERENCES;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.fragment_preferences, container, false);

        setTitle(R.string.settings);

        return main;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A restored child is kept, so the settings list is not added twice.
        if (getChildFragmentManager().findFragmentById(R.id.preferencesContainer) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.preferencesContainer, new PrefsFragment())
                    .commit();
        }
    }
}
