/*
 * Stores the running Application object in a static field as soon as the process constructs it.
 */
package com.mitetro.partner.kingstone;

import android.app.Application;

public class MyApplication extends Application {
    public static MyApplication instance;

    public MyApplication() {
        super();
        instance = this;
    }
}
