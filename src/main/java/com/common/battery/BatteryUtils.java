package com.common.battery;

import android.content.Context;
import android.os.PowerManager;

public class BatteryUtils {
    // Set after the ignore-optimisation request was started: check again on the next resume
    public static boolean checkAfterRequest = false;
    // The request is made once per run
    public static boolean requestShown = false;

    public static boolean isRestricted(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return !pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
