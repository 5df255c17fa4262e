/*
 * Runs app startup behind the system splash screen and decides which activity comes next. If an
 * OAuth token and a positive car id are stored and the last-changed data time is non-zero, it
 * opens MainActivity at once. Otherwise it makes sure a device id exists, checks the network and
 * requests static data. When that succeeds and the driver is logged in it requests user info, and
 * each outcome ends in a delayed move to MainActivity or LoginActivity. Server failure statuses
 * show error messages, some of them also closing the activity.
 */
package org.zennodor.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

import com.prilevel.androidtools.controller.PreferencesController;
import com.prilevel.androidtools.exceptions.UnsupportedVersionException;
import com.prilevel.androidtools.helper.ConnectivityHelper;
import com.prilevel.androidtools.network.HttpHelper;
import com.prilevel.androidtools.oauth2.OAuthException;
import com.google.gson.JsonObject;

import org.zennodor.ErrorMessages;
import org.zennodor.R;
import org.zennodor.StatusCodes;
import org.zennodor.android.StaticVariables;
import org.zennodor.android.controller.DialogFragmentController;
import org.zennodor.android.holder.DialogParamsHolder;
import org.zennodor.constants.EnumConstants;
import org.zennodor.http.holder.BasicAnswerHolder;
import org.zennodor.http.request.StaticDataRequest;
import org.zennodor.http.request.UserinfoRequest;

public class RootActivity extends ControllerActivity {
    private static final int NETWORK_SETTINGS_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen is installed before super.onCreate, as SplashScreen requires.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);

        super.onCreate(savedInstanceState);
        // The exit animation listener removes the splash view straight away, so no exit animation
        // plays.
        splashScreen.setOnExitAnimationListener(SplashScreenViewProvider::remove);

        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen's decor limits.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_root);

        // A missing car id reads as -1, and any value of 0 or below counts as no car.
        int carId = getSharedPreferences("loginPrefs", MODE_PRIVATE).getInt("car_id", -1);

        // Without a token or a car, the driver's car is cleared and the full setup runs.
        if(new PreferencesController(this).getOAuthToken() == null || carId <= 0){
            getDriver().setCar(this, null);

            setUpActivity();
        }else{
            // A non-zero last-changed time skips both requests and goes straight to MainActivity;
            // a time of zero runs the full setup.
            if(StaticVariables.getLastChangedDataTime() != 0){
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);

                finish();
            }else{
                setUpActivity();
            }
        }
    }

    private void setUpActivity(){
        // checkDeviceId runs only when no id is set. If it still cannot get one, an error dialog
        // appears whose button finishes the activity.
        if(getDriver().getDeviceId() == null && !checkDeviceId()){
            DialogParamsHolder params = new DialogParamsHolder()
                    .setMode(EnumConstants.DIALOG_MODE.ERROR)
                    .setTitle(getString(R.string.title_not_supported_device))
                    .setMessage(getString(R.string.error_not_supported_device))
                    .setOnClickListener((dialog, which) -> finish());

            DialogFragmentController.make(params, getSupportFragmentManager()).show();
        }else{
            // When offline, no request is sent; isConnectingToInternet has already shown the
            // dialog.
            if(isConnectingToInternet())
                HttpHelper.getInstance().call(this, new StaticDataRequest(this), new StaticDataGetAnswer(this));
        }
    }

    private void showSplash(boolean loggedIn){
        // After animation_default milliseconds this opens MainActivity when loggedIn is true and
        // LoginActivity otherwise, then finishes with a fade transition.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = new Intent(RootActivity.this, loggedIn ? MainActivity.class : LoginActivity.class);
            RootActivity.this.startActivity(intent);
            RootActivity.this.finish();

            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }, getResources().getInteger(R.integer.animation_default));
    }

    /**
     * Returns the current connectivity. When offline it also shows a confirm dialog: the positive
     * button opens system Settings and any other button finishes the activity.
     */
    private boolean isConnectingToInternet(){
        boolean networkConnected = ConnectivityHelper.isNetworkConnected(getApplicationContext());
        if(!networkConnected){
            DialogParamsHolder params = new DialogParamsHolder()
                    .setMode(EnumConstants.DIALOG_MODE.SIMPLE_CONFIRM)
                    .setTitle(getString(R.string.title_internet))
                    .setMessage(getString(R.string.msg_internet))
                    .setPositiveResId(R.string.settings)
                    .setNegativeResId(R.string.close)
                    .setOnClickListener((dialog, which) -> {
                        if(which == DialogInterface.BUTTON_POSITIVE){
                            dialog.dismiss();

                            // On the way back from settings onActivityResult tries again.
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivityForResult(intent, NETWORK_SETTINGS_REQUEST_CODE);
                        }else{
                            finish();
                        }
                    });
            DialogFragmentController.make(params, getSupportFragmentManager()).show();
        }

        return networkConnected;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is ignored, so any return from Settings runs setup again, and the dialog
        // reappears if the device is still offline.
        if(requestCode == NETWORK_SETTINGS_REQUEST_CODE)
            setUpActivity();
    }

    /**
     * Fills a missing id from Settings.Secure.ANDROID_ID and returns whether the driver now has
     * one.
     */
    private boolean checkDeviceId(){
        if(getDriver().getDeviceId() == null){
            getDriver().setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        }

        return getDriver().getDeviceId() != null;
    }

    /**
     * Extends the shared static-data answer, and each override calls super first so that handling
     * still runs before routing.
     */
    private class StaticDataGetAnswer extends org.zennodor.http.answer.socketproxy.StaticDataGetAnswer{

        public StaticDataGetAnswer(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(BasicAnswerHolder<JsonObject> answerHolder) {
            super.onSuccess(answerHolder);

            if(answerHolder.isSuccess()){
                // If the driver is logged in, user info is requested next. If not, cookies are
                // cleared and the app moves to login.
                if(getDriver().isLoggedIn(getContext()))
                    HttpHelper.getInstance().call(getContext(), new UserinfoRequest(getContext()), new UserinfoAnswer(getContext()));
                else{
                    HttpHelper.getInstance().clearCookies();
                    RootActivity.this.showSplash(false);
                }
            }else{
                // Cookies are cleared on every failed answer.
                HttpHelper.getInstance().clearCookies();

                // For the listed statuses their own message is shown and the activity stays open.
                // Any other status shows the generic SERVER message and finishes.
                switch(answerHolder.getStatus()){
                    case StatusCodes.MAINTENANCE:
                    case StatusCodes.DRIVER_NOT_REGISTERED:
                    case StatusCodes.DRIVER_BLOCKED:
                    case StatusCodes.VERSION_TOO_OLD:
                    case StatusCodes.DEVICE_NOT_REGISTERED:
                    case StatusCodes.CAR_BLOCKED:
                    case StatusCodes.CAR_NOT_EXISTS:
                    case StatusCodes.DRIVER_CREDITS_TOO_LOW:
                        ErrorMessages.showErrorMessage(getContext(), answerHolder.getStatus());
                        break;
                    default:
                        ErrorMessages.showErrorMessage(getContext(), StatusCodes.SERVER);
                        RootActivity.this.finish();
                        break;
                }
            }
        }

        @Override
        public void onError(Throwable error) {
            super.onError(error);

            // An OAuthException clears the login data and moves to login. An
            // UnsupportedVersionException leaves the activity open. Any other error finishes it.
            if(error instanceof OAuthException){
                functions.clearLoginData(context, null, false);
                RootActivity.this.showSplash(false);
            }else if(!(error instanceof UnsupportedVersionException))
                RootActivity.this.finish();
        }
    }

    private class UserinfoAnswer extends org.zennodor.http.answer.UserinfoAnswer{

        public UserinfoAnswer(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(JsonObject jsonObject) {
            super.onSuccess(jsonObject);

            // The app goes to MainActivity only when the user info left the driver with a car, and
            // to login otherwise.
            RootActivity.this.showSplash(getDriver().getCar() != null);
        }

        @Override
        public void onError(Throwable error) {
            // super.onError is not called here; every error moves to login.
            RootActivity.this.showSplash(false);
        }
    }
}
