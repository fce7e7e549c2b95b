package unnamed;

import android.content.Context;
import android.content.Intent;
import androidx.core.content.ContextCompat;

/** androidx.core's foreground service start as the minified callers name it. */
public final class eh {
    public static void b(Context context, Intent intent) { ContextCompat.startForegroundService(context, intent); }
}
