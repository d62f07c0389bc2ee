// Stand-in for the analytics service, which can't be had here: records the start in the log only.
package smtb.owa;

import android.content.Context;
import android.util.Log;

public class Analytics {
    public static void start(Context context) {
        Log.d("Analytics", "start:" + context.getPackageName());
    }
}
