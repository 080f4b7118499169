package lib.startup.check.helper;

import android.app.Activity;

/**
 * Stand-in for the start-up check library that the launcher calls before it asks for the storage
 * permission. That library is not served by any registry. This stand-in has nothing of its own to
 * wait for, so check() tells the caller at once that it may go on; the launcher then asks for the
 * storage permission itself.
 */
public final class PermissionHelper {
    /** Told when the checks that had to wait are done. */
    public interface PermissionCallback {
        void onPermissionReady();
    }

    private PermissionHelper() {
    }

    /** True when the activity may go on at once. */
    public static boolean check(Activity activity) {
        return true;
    }
}
