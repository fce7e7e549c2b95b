package unnamed;

import android.app.Activity;
import android.content.Context;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import kotlin.ranges.RangesKt;

/** androidx.core permission calls as the minified callers name them, and a bound on a number. */
public final class sb {
    public static int b(Context context, String permission) { return ContextCompat.checkSelfPermission(context, permission); }
    public static void r(Activity activity, String[] permissions, int requestCode) { ActivityCompat.requestPermissions(activity, permissions, requestCode); }
    public static int f(int value, int max) { return RangesKt.coerceAtMost(value, max); }
}
