// Stand-in for the push service (Firebase Cloud Messaging), which can't be had here: it issues a
// random token once per install, keeps it in the app's files, and completes the task on the main thread.
package pushservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.InstanceIdResult;

import java.util.UUID;

public class InstanceId {
    public static void getToken(Context context, OnCompleteListener<InstanceIdResult> listener) {
        SharedPreferences store = context.getSharedPreferences("push_instance_id", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("token", token).apply();
        }
        final String issued = token;
        // The install's id and its token are one value here
        InstanceIdResult result = new InstanceIdResult() {
            @Override
            public String getId() {
                return issued;
            }

            @Override
            public String getToken() {
                return issued;
            }
        };
        Tasks.forResult(result).addOnCompleteListener(listener);
    }
}
