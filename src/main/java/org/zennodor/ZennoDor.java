/*
 * Abstract application base that wires up app-wide singletons. The static initialize installs
 * stateless helpers, Functions among them, and must run before any of their getInstance calls.
 * Android calls attachBaseContext before onCreate, so the shared driver exists by the time
 * onCreate runs. onCreate then starts Maps and Firebase, installs the HTTP, OAuth and notification
 * controllers, loads configs from the main database, stamps the driver with the device id, and
 * loads the answer protocol, the price calculator and the attributes.
 */
package org.zennodor;

import android.content.Context;
import android.provider.Settings;

import com.prilevel.androidtools.App;
import com.prilevel.androidtools.Environment;
import com.prilevel.androidtools.network.HttpHelper;
import com.prilevel.androidtools.network.OAuthHelper;
import com.prilevel.androidtools.tools.JsonBuilders;
import com.google.android.gms.maps.MapsInitializer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.zennodor.android.StaticVariables;
import org.zennodor.android.controller.FragmentController;
import org.zennodor.android.controller.NotificationController;
import org.zennodor.android.controller.OAuthController;
import org.zennodor.android.controller.PriceCalculatorController;
import org.zennodor.android.helper.DrawableHelper;
import org.zennodor.android.holder.DriverHolder;
import org.zennodor.constants.EnumConstants;
import org.zennodor.db.MainDBAdapter;
import org.zennodor.protocol.AnswerProtocol;

public abstract class ZennoDor extends App
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        MapsInitializer.initialize(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseApp.initializeApp(this);
        HttpHelper.setInstance(new HttpHelper(this, false));
        // Wraps OAuthHelper.getInstance, so initialize must already have installed an OAuthHelper.
        OAuthController.setInstance(new OAuthController(this, OAuthHelper.getInstance()));
        NotificationController.setInstance(new NotificationController(this, EnumConstants.NOTIFICATION_CHANNEL.values()));
        // Both this call and the attribute load at the end go through the same
        // MainDBAdapter.getInstance.
        Configs.load(MainDBAdapter.getInstance(this));
        setUpDriver();
        AnswerProtocol.load();
        PriceCalculatorController.setInstance(new PriceCalculatorController(this));
        StaticVariables.setAttributes(MainDBAdapter.getInstance(this).getAttributes());
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // The driver is created from the base context before the superclass call, so it already
        // exists when onCreate calls setUpDriver.
        StaticVariables.setDriver(base);
        super.attachBaseContext(base);
    }

    private void setUpDriver()
    {
        DriverHolder driver = StaticVariables.getDriver();
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The same ANDROID_ID goes both to crash reports, under the deviceId key, and to the
        // driver.
        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", deviceId);
        driver.setDeviceId(deviceId);
    }

    protected static void initialize()
    {
        // The debug flag is set before the helpers are created.
        Environment.DEBUG = BuildConfigHelper.getInstance().isDebug();
        DrawableHelper.setInstance();
        JsonBuilders.setInstance(new JsonBuilders());
        Functions.setInstance(new Functions());
        FragmentController.setInstance(new FragmentController());
        OAuthHelper.setInstance(new OAuthHelper());
    }
}
