/*
 * Handles Firebase Cloud Messaging callbacks and posts message notifications. onMessageReceived
 * ensures the "iiai-messages" channel and returns early while the app is in the foreground. It
 * then reads the title, body and routing fields from the data payload, falling back to the
 * notification part and then to fixed texts. It drops duplicates seen in the last 15 seconds and
 * posts a notification whose tap opens MainActivity with those fields as extras. onNewToken writes
 * the token to fcm_token.txt and passes it to the single-thread ioExecutor inside a
 * runnable that registers it with the server. The static Companion helpers share state only through files in the data and
 * files directories and through the "iiai_notif_dedup" SharedPreferences.
 */
package pro.selteno.messenger;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

public final class IIAIFirebaseMessagingService extends FirebaseMessagingService {
    public static final Companion companion = new Companion();

    /**
     * Must equal the literal "iiai-messages" that ensureNotificationChannel creates; otherwise
     * notifications would target a channel that was never set up.
     */
    public static final String MSG_CHANNEL_ID = "iiai-messages";

    private static final String REGISTER_URL = "https://messenger.example/v2/push/mobile/register";

    /**
     * A single thread runs queued tasks one at a time in submission order, so the tasks from
     * repeated onNewToken calls never overlap.
     */
    public static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    private static final Lazy<OkHttpClient> httpClientDelegate = LazyKt.lazy(IIAIFirebaseMessagingService::createHttpClient);

    public static OkHttpClient buildHttpClient() {
        return createHttpClient();
    }

    /**
     * The connect, read and write timeouts are each 10 seconds, and each value passes through
     * OkHttp's duration check under the name "timeout".
     */
    private static final OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        unit.getClass();
        TimeUnit timeUnit = unit;
        builder.connectTimeout(10L, timeUnit);
        builder.readTimeout(10L, timeUnit);
        builder.writeTimeout(10L, timeUnit);
        return builder.build();
    }

    /**
     * The app counts as foreground only when the screen is interactive and this package's process
     * reports importance 100, the platform's foreground level. A null or empty process list, or
     * any exception, gives false, and the caller then shows the notification.
     */
    private final boolean isAppInForeground() {
        try {
            Object powerService = getSystemService("power");
            powerService.getClass();
            if (!((PowerManager) powerService).isInteractive()) {
                return false;
            }
            Object activityService = getSystemService("activity");
            activityService.getClass();
            ActivityManager manager = (ActivityManager) activityService;
            List processes = manager.getRunningAppProcesses();
            if (processes == null) {
                return false;
            }
            if (processes.isEmpty()) {
                return false;
            }
            Iterator<ActivityManager.RunningAppProcessInfo> it = processes.iterator();
            while (it.hasNext()) {
                ActivityManager.RunningAppProcessInfo process = it.next();
                if (Objects.equals(process.processName, getPackageName()) && process.importance == 100) {
                    return true;
                }
            }
        } catch (Exception _e) {
        }
        return false;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getClass();
        Companion companion2 = companion;
        Context applicationContext = getApplicationContext();
        applicationContext.getClass();
        companion2.getClass();
        // The channel is ensured before the foreground check, so it exists even for messages that
        // end up not being shown.
        Companion.ensureNotificationChannel(applicationContext);
        if (isAppInForeground()) {
            Log.i("TALKBOX_FCM", "Skip foreground system notification");
            return;
        }
        // The data map holds only the string entries of the payload, without transport keys
        // ("google.*", "gcm.*", "from", "message_type", "collapse_key").
        Map<String, String> sourceMap = message.getData();
        sourceMap.getClass();
        // The title is taken in this order: a non-blank data "title", then a non-blank
        // notification title, then the fixed fallback text. A blank string counts as missing at
        // every step.
        String title = (String) sourceMap.getOrDefault("title", null);
        if (title != null && StringsKt.isBlank(title)) {
            title = null;
        }
        if (title == null) {
            RemoteMessage.Notification pushNotification = message.getNotification();
            String notificationTitle;
            if (pushNotification == null || (notificationTitle = pushNotification.getTitle()) == null || StringsKt.isBlank(notificationTitle)) {
                notificationTitle = null;
            }
            if (notificationTitle == null) {
                notificationTitle = "Новое сообщение";
            }
            title = notificationTitle;
        }
        // The body follows the same order as the title and ends in its own fixed fallback text.
        String body = (String) sourceMap.getOrDefault("body", null);
        if (body != null && StringsKt.isBlank(body)) {
            body = null;
        }
        if (body == null) {
            RemoteMessage.Notification pushNotification = message.getNotification();
            String notificationBody;
            if (pushNotification == null || (notificationBody = pushNotification.getBody()) == null || StringsKt.isBlank(notificationBody)) {
                notificationBody = null;
            }
            if (notificationBody == null) {
                notificationBody = "Откройте Talkbox";
            }
            body = notificationBody;
        }
        String msgId = (String) sourceMap.getOrDefault("msg_id", null);
        // Only null becomes "". A blank id is kept as it is, and the later isBlank checks treat it
        // as absent.
        if (msgId == null) {
            msgId = "";
        }
        String convId = (String) sourceMap.getOrDefault("conv_id", null);
        if (convId != null && StringsKt.isBlank(convId)) {
            convId = null;
        }
        // "conversation_id" is read only when "conv_id" is null or blank; the result is "" if both
        // are missing.
        if (convId == null) {
            convId = (String) sourceMap.getOrDefault("conversation_id", null);
            if (convId != null && StringsKt.isBlank(convId)) {
                convId = null;
            }
            if (convId == null) {
                convId = "";
            }
        }
        String url = (String) sourceMap.getOrDefault("url", null);
        if (url == null) {
            url = "";
        }
        String tab = (String) sourceMap.getOrDefault("tab", null);
        if (tab != null && StringsKt.isBlank(tab)) {
            tab = null;
        }
        // "mode" is used when "tab" is missing or blank.
        if (tab == null) {
            tab = (String) sourceMap.getOrDefault("mode", null);
            if (tab != null && StringsKt.isBlank(tab)) {
                tab = null;
            }
            if (tab == null) {
                tab = "";
            }
        }
        String tag;
        // For example, msg_id "m1" gives tag "m1". A blank msg_id with no "tag" entry gives
        // "iiai-fcm", so every such message shares one tag and replaces the previous one on
        // screen.
        if (StringsKt.isBlank(msgId)) {
            tag = (String) sourceMap.getOrDefault("tag", null);
            if (tag == null) {
                tag = "";
            }
            if (StringsKt.isBlank(tag)) {
                tag = "iiai-fcm";
            }
        } else {
            tag = msgId;
        }
        Companion companion3 = companion;
        Context applicationContext2 = getApplicationContext();
        applicationContext2.getClass();
        companion3.getClass();
        // A false answer also records this message, so an identical copy that arrives within 15
        // seconds is skipped.
        if (Companion.isDuplicateNotification(applicationContext2, msgId, title, body)) {
            Log.i("TALKBOX_FCM", "Skip duplicate notification tag=" + tag);
            return;
        }
        Intent openIntent = new Intent(this, MainActivity.class);
        // 872415232 is 0x34000000, the sum of FLAG_ACTIVITY_NEW_TASK, FLAG_ACTIVITY_CLEAR_TOP and
        // FLAG_ACTIVITY_SINGLE_TOP. NEW_TASK is required because the activity is started from a
        // service context.
        openIntent.setFlags(872415232);
        // Extras are added only for non-blank values, so MainActivity sees missing keys rather
        // than empty strings.
        if (!StringsKt.isBlank(convId)) {
            openIntent.putExtra("iiai_conv_id", convId);
        }
        if (!StringsKt.isBlank(url)) {
            openIntent.putExtra("iiai_url", url);
        }
        if (!StringsKt.isBlank(tab)) {
            openIntent.putExtra("iiai_tab", tab);
        }
        if (!StringsKt.isBlank(msgId)) {
            openIntent.putExtra("iiai_msg_id", msgId);
        }
        // The request code groups pending intents by conversation, else by url or tag
        if (StringsKt.isBlank(convId)) {
            if (StringsKt.isBlank(url)) {
                convId = tag;
            } else {
                convId = url;
            }
        }
        // 201326592 is FLAG_UPDATE_CURRENT plus FLAG_IMMUTABLE. The request code is the key's
        // hashCode, so notifications of one conversation share a PendingIntent whose extras are
        // replaced by the newest message. For example, two messages in conversation "c7" both open
        // with the later msg id.
        PendingIntent contentIntent = PendingIntent.getActivity(this, convId.hashCode(), openIntent, 201326592);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MSG_CHANNEL_ID);
        builder.setSmallIcon(2131558400);
        builder.setContentTitle(title);
        builder.setContentText(body);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(body);
        builder.setStyle(style);
        builder.setPriority(1);
        builder.setCategory("msg");
        builder.setAutoCancel(true);
        builder.setDefaults(-1);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notification.getClass();
        // The tag together with the fixed id 3001 identifies the notification. A new notification
        // with the same tag replaces the one on screen, while distinct message ids stack.
        Object notificationService = getSystemService("notification");
        notificationService.getClass();
        ((NotificationManager) notificationService).notify(tag, 3001, notification);
    }

    @Override
    public void onNewToken(String token) {
        token.getClass();
        // Only the token's length is logged, never the token itself.
        Log.i("TALKBOX_FCM", "onNewToken len=" + token.length());
        Companion companion2 = companion;
        Context applicationContext = getApplicationContext();
        applicationContext.getClass();
        companion2.getClass();
        // The file write is attempted on this thread before the registration is queued on
        // ioExecutor.
        Companion.saveToken(applicationContext, token);
        Context applicationContext2 = getApplicationContext();
        applicationContext2.getClass();
        Context appContext = applicationContext2.getApplicationContext();
        ioExecutor.execute(() -> Companion.registerToken(appContext, token));
    }

    /** Registers the saved fcm_token.txt with the server (called from MessengerPushService). */
    public static void registerFcmToken(Context context) {
        Companion.registerToken(context, Companion.readStoredFile(context, "fcm_token.txt"));
    }

    public static final class Companion {
        /**
         * Ensures the channel first, then gets the FirebaseMessaging instance of the default app
         * while holding the class lock. It asks for the token, and a success listener on the
         * main-thread executor saves and registers it like onNewToken. Any exception is logged as a warning and
         * otherwise ignored.
         */
        public static void initFirebaseMessaging(Context activity) {
            Context appContext = activity.getApplicationContext();
            appContext.getClass();
            ensureNotificationChannel(appContext);
            try {
                FirebaseMessaging messaging;
                synchronized (FirebaseMessaging.class) {
                    messaging = FirebaseMessaging.getInstance();
                }
                messaging.getClass();
                Task<String> task = messaging.getToken();
                OnSuccessListener<String> listener = token -> {
                    saveToken(appContext, token);
                    ioExecutor.execute(() -> registerToken(appContext, token));
                };
                task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, listener);
            } catch (Exception e) {
                Log.w("TALKBOX_FCM", "FirebaseMessaging init error: " + e.getMessage());
            }
        }

        /**
         * A channel that already exists is left unchanged, so edits to the settings below reach
         * only devices where "iiai-messages" does not exist yet.
         */
        public static void ensureNotificationChannel(Context context) {
            if (Build.VERSION.SDK_INT >= 26) {
                Object notificationService = context.getSystemService("notification");
                notificationService.getClass();
                NotificationManager manager = (NotificationManager) notificationService;
                NotificationChannel existing = manager.getNotificationChannel("iiai-messages");
                if (existing == null) {
                    // Uses the default notification sound (ringtone type 2) and importance 4,
                    // which is high. The vibration pattern is a 0 ms delay, 180 ms on, 90 ms off,
                    // then 180 ms on.
                    Uri defaultSound = RingtoneManager.getDefaultUri(2);
                    AudioAttributes attrs = new AudioAttributes.Builder().setUsage(5).setContentType(4).build();
                    NotificationChannel channel = new NotificationChannel("iiai-messages", "Новые сообщения", 4);
                    channel.setDescription("Уведомления о входящих сообщениях в Talkbox");
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{0, 180, 90, 180});
                    channel.setSound(defaultSound, attrs);
                    channel.setShowBadge(true);
                    manager.createNotificationChannel(channel);
                }
            }
        }

        /**
         * Lists dataDir and then filesDir, skipping any lookup that throws. Entries with the same
         * absolute path are removed, keeping the first, so readers and writers always try the
         * directories in that order. The list may be empty.
         */
        public static ArrayList getStorageDirs(Context context) {
            ArrayList dirs = new ArrayList();
            try {
                File dataDir = context.getDataDir();
                dataDir.getClass();
                dirs.add(dataDir);
            } catch (Exception _e) {
            }
            try {
                File filesDir = context.getFilesDir();
                filesDir.getClass();
                dirs.add(filesDir);
            } catch (Exception _e) {
            }
            HashSet seenPaths = new HashSet();
            ArrayList result = new ArrayList();
            Iterator it = dirs.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                if (seenPaths.add(((File) next).getAbsolutePath())) {
                    result.add(next);
                }
            }
            return result;
        }

        /**
         * Returns the trimmed content of the first existing, non-blank copy of the file, trying
         * directories in getStorageDirs order. Unreadable files are skipped, and "" means no copy
         * was found.
         */
        public static String readStoredFile(Context context, String name) {
            ArrayList dirs = getStorageDirs(context);
            Iterator it = dirs.iterator();
            while (it.hasNext()) {
                try {
                    File file = new File((File) it.next(), name);
                    if (file.exists()) {
                        String content = StringsKt.trim(FilesKt.readText(file, StandardCharsets.UTF_8)).toString();
                        if (content.length() > 0) {
                            return content;
                        }
                    }
                } catch (Exception _e) {
                }
            }
            return "";
        }

        /**
         * A blank token is ignored. Otherwise the token goes to fcm_token.txt in the first
         * directory where both opening and writing succeed, and the method then returns; a failure
         * moves on to the next directory.
         */
        public static void saveToken(Context context, String token) {
            String clean = StringsKt.trim(token).toString();
            if (clean.length() == 0) {
                return;
            }
            ArrayList dirs = getStorageDirs(context);
            Iterator it = dirs.iterator();
            while (it.hasNext()) {
                File dir = (File) it.next();
                FileOutputStream out;
                try {
                    dir.mkdirs();
                    out = new FileOutputStream(new File(dir, "fcm_token.txt"));
                } catch (Exception _e) {
                    continue;
                }
                try {
                    try {
                        out.write(clean.getBytes(StandardCharsets.UTF_8));
                    } catch (Throwable t) {
                        // On a write failure the stream goes through closeFinally before t is
                        // rethrown. If t is an Exception, the outer catch takes it and the loop
                        // tries the next directory.
                        CloseableKt.closeFinally(out, t);
                        throw t;
                    }
                    out.close();
                    return;
                } catch (Exception _e) {
                }
            }
        }

        /**
         * title.getClass() rejects a null title. Timestamps are kept in "iiai_notif_dedup" under
         * an id key and a text key, where 0 means never seen. For example, id "42", title "Hi" and
         * body "Hello" use the keys "id:42" and "txt:Hi|Hello", and a second call within 15000 ms
         * returns true.
         */
        public static boolean isDuplicateNotification(Context context, String messageId, String title, String body) {
            title.getClass();
            try {
                // Same message id or same text within 15 seconds counts as a duplicate
                SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("iiai_notif_dedup", 0);
                long now = System.currentTimeMillis();
                String idKey = "";
                if (!StringsKt.isBlank(messageId)) {
                    idKey = "id:" + messageId;
                }
                // After trimming, the title is cut to 60 characters and the body to 120. Texts
                // that differ only beyond those lengths therefore count as the same.
                String textKey = "txt:" + StringsKt.take(StringsKt.trim(title).toString(), 60) + "|" + StringsKt.take(StringsKt.trim(body).toString(), 120);
                long previousById = idKey.length() > 0 ? prefs.getLong(idKey, 0L) : 0L;
                long previousByText = prefs.getLong(textKey, 0L);
                if ((previousById > 0 && now - previousById < 15000) || (previousByText > 0 && now - previousByText < 15000)) {
                    return true;
                }
                SharedPreferences.Editor editor = prefs.edit();
                // Once more than 120 entries exist, all of them are cleared before this message's
                // keys are written. This keeps the store small but forgets recent messages too.
                if (prefs.getAll().size() > 120) {
                    editor.clear();
                }
                if (idKey.length() > 0) {
                    editor.putLong(idKey, now);
                }
                editor.putLong(textKey, now);
                editor.apply();
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * A token shorter than 20 characters after trimming is ignored. The mobile token comes
         * from push_token.txt, or else from the "token" field of session.json, and the refresh
         * cookie comes from refresh_cookie.txt. Work continues only when at least one of the two
         * is found.
         */
        public static void registerToken(Context context, String fcmToken) {
            String token = StringsKt.trim(fcmToken).toString();
            if (token.length() < 20) {
                return;
            }
            String mobileToken = readStoredFile(context, "push_token.txt");
            String refreshCookie = readStoredFile(context, "refresh_cookie.txt");
            if (mobileToken.length() == 0) {
                String json = readStoredFile(context, "session.json");
                if (json.length() > 0) {
                    try {
                        mobileToken = StringsKt.trim(new JSONObject(json).optString("token", "")).toString();
                    } catch (Exception _e) {
                    }
                }
            }
            if (mobileToken.length() != 0 || refreshCookie.length() != 0) {
                String cookieHeaderName = "Cookie";
                // If the ANDROID_ID lookup returns null or fails, "android" is kept, giving
                // device_id "android_android".
                String androidId = "android";
                try {
                    androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
                    if (androidId == null) {
                        androidId = "android";
                    }
                } catch (Exception _e) {
                }
                String bodyText;
                try {
                    // The JSON body holds the trimmed token, provider "fcm" and the device id.
                    JSONObject payload = new JSONObject().put("token", token).put("provider", "fcm").put("device_id", "android_" + androidId);
                    bodyText = payload.toString();
                } catch (Throwable thrown) {
                    throw rethrowUnchecked(thrown);
                }
                Request.Builder request = new Request.Builder()
                        .url(System.getProperty("iiai.register_url", REGISTER_URL))
                        .post(RequestBody.create(bodyText, MediaType.get("application/json; charset=utf-8")));
                if (mobileToken.length() > 0) {
                    request.header("Authorization", "Bearer " + mobileToken);
                }
                if (refreshCookie.length() > 0) {
                    request.header(cookieHeaderName, refreshCookie);
                }
                try (Response response = httpClientDelegate.getValue().newCall(request.build()).execute()) {
                    Log.i("TALKBOX_FCM", "register push token: HTTP " + response.code());
                } catch (Exception e) {
                    Log.w("TALKBOX_FCM", "register push token failed: " + e.getMessage());
                }
            }
        }

        /** Throws t as it is, checked or not; declared to return so a caller can write throw. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
            throw (T) t;
        }
    }
}
