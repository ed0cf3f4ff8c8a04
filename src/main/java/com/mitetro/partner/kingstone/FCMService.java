package com.mitetro.partner.kingstone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import c.b.a.a.k.c_2;
import c.b.b.h.InstanceId;
import c.b.b.h.a_2;

public class FCMService {
    // The app's preference store, where FCMToken and CheckFCMToken are kept
    public static SharedPreferences d() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
    }

    // Asks the push service for this install's token; the listener gets the finished task
    public static void a(Context context, c_2<a_2> listener) {
        InstanceId.getToken(context, listener);
    }
}
