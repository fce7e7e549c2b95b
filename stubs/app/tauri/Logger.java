/*
 * Stand-in for the app.tauri library's Logger, which is not available here: writes to the
 * Android log.
 */
package app.tauri;

import android.util.Log;

public final class Logger {
    public static final class Companion {
        public static void a(String tag) {
            Log.e(tag, "error");
        }
    }
}
