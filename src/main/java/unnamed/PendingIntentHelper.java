package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** A one-shot pending intent that starts a foreground service (API 26+). */
public final class PendingIntentHelper {
    public static PendingIntent getForegroundService(Context context, Intent intent) {
        return PendingIntent.getForegroundService(context, 42, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }
}
