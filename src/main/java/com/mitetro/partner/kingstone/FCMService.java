package com.mitetro.partner.kingstone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.iid.InstanceIdResult;

import pushservice.InstanceId;

public class FCMService {
    // The app's preference store, where FCMToken and CheckFCMToken are kept
    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.instance);
    }

    // Asks the push service for this install's token; the listener gets the finished task
    public static void requestToken(Context context, OnCompleteListener<InstanceIdResult> listener) {
        InstanceId.getToken(context, listener);
    }
}
