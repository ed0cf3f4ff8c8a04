/*
 * Base for the app's Robolectric tests. Each test starts from the same static and system state,
 * then starts whatever activity an intent names and runs the main looper's queued work before
 * checking. The helpers read what the app produced: the web view's last loaded URL and the stored
 * push token.
 */
package com.mitetro.partner.kingstone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;

import com.common.battery.BatteryUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Starts the app as the manifest joins it: the launcher intent, MyApplication, MainActivity.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String NEWS = "https://www.kingstone.com.tw/mobile/gangway.asp?un=new&fr=a";

    Application context = RuntimeEnvironment.getApplication();

    /**
     * Static flags keep their values from one test to the next in the same process, so they are
     * reset here. The app starts battery-exempt, with location granted and the network provider
     * on, and tests override this as needed.
     */
    @Before
    public void resetApp() {
        BatteryUtils.requestShown = false;
        BatteryUtils.checkAfterRequest = false;
        MainActivity.lastHistoryIndex = 0;
        MainActivity.tabChangedByPage = false;
        setExempt(true);
        shadowOf(context).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    void setExempt(boolean exempt) {
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(context.getPackageName(), exempt);
    }

    Intent launcher() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @SuppressWarnings("unchecked")
    <A extends Activity> ActivityController<A> start(Intent launch) throws ClassNotFoundException {
        // The class comes from the intent's component, so this one helper starts MainActivity or
        // any other activity an intent names.
        Class<A> main = (Class<A>) Class.forName(launch.getComponent().getClassName());
        ActivityController<A> controller = Robolectric.buildActivity(main, launch).setup();
        // Idling runs work the launch posted, such as the token listener, before the test reads
        // any state.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static String loaded(MainActivity app) {
        return shadowOf(app.webView).getLastLoadedUrl();
    }

    static String token() {
        // Empty until a token has been stored.
        return FCMService.getPreferences().getString("FCMToken", "");
    }
}
