// Stand-in for AndroidX's permission check (ContextCompat.checkSelfPermission, obfuscated name).
package b.d.d;

import android.content.Context;
import android.os.Process;

public class a_2 {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
