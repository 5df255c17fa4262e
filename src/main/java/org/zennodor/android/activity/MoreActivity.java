/*
 * Shows one fragment chosen by the Serializable "fragment" extra of the launching intent and
 * passes all of the intent's extras on to it. It finishes at once when that extra is missing. Both
 * the home indicator and the back key lead out of the activity: the home click finishes it
 * directly, and the back key first lets the fragment and the back stack handle the press.
 */
package org.zennodor.android.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.google.android.material.navigation.NavigationView;

import org.zennodor.R;
import org.zennodor.android.helper.DrawerIndicatorHelper;
import org.zennodor.constants.EnumConstants;

public class MoreActivity extends TaksiServiceActivity<NavigationView> {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more);

        setUpActionBar();

        // This helper's click listener finishes the activity instead of opening a drawer.
        drawerIndicatorHelper = new DrawerIndicatorHelper(MoreActivity.this, menuFrame, findViewById(android.R.id.home), true, v -> finish());

        EnumConstants.FRAGMENT fragmentType = getFragment();

        // The fragment type is null when the extra is absent, so nothing is shown and the activity
        // closes.
        if(fragmentType == null) finish();
        else{
            fragmentController.changeFragment(this, fragmentController.getFragment(this, fragmentType, getIntent().getExtras(), true, false), fragmentType, false, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            back();
            return true;
        }
        return false;
    }

    @Override
    public void setFullscreen(){
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) findViewById(R.id.mainFragment).getLayoutParams();

        // With the BELOW rule removed, mainFragment is no longer placed under its anchor view, so
        // it can take the full height.
        layoutParams.removeRule(RelativeLayout.BELOW);
    }

    private EnumConstants.FRAGMENT getFragment(){
        // Returns null when the extra is absent, and throws ClassCastException if it holds a
        // Serializable of another type.
        return (EnumConstants.FRAGMENT)getIntent().getSerializableExtra("fragment");
    }

    private void back(){
        if(!fragmentController.isFragmentBackPressed(this))
            if(!fragmentController.backFragment(this, false))
                finish();
    }
}
