// Stands in for the support library's ContextCompat (missing from the support-v4 r7 jar); it
// hands on to the platform's permission check for this process.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
