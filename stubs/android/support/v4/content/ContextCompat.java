// Stand-in for the old support library, which the registries don't serve: hands on to the
// platform's own permission check.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    /**
     * Needs API 23, unlike the support library, which also serves older platforms.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
