// Stand-in for the push service (Firebase Cloud Messaging), which can't be had here: it issues a
// random token once per install, keeps it in the app's files, and completes the task on the main thread.
package c.b.b.h;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import c.b.a.a.k.c_2;
import c.b.a.a.k.g;

import java.util.UUID;

public class InstanceId {
    public static void getToken(Context context, final c_2<a_2> listener) {
        SharedPreferences store = context.getSharedPreferences("push_instance_id", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("token", token).apply();
        }
        final g<a_2> task = new g<a_2>(new w0(token));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(task);
            }
        });
    }
}
