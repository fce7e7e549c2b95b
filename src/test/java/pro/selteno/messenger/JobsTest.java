package pro.selteno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.tauri.notification.ChannelManager;
import app.tauri.plugin.Invoke;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static NotificationManager nm() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void notificationIntentBecomesPendingNavigationOnce() {
        Intent extras = new Intent().putExtra("iiai_conv_id", " c7 ").putExtra("iiai_tab", "comm").putExtra("iiai_msg_id", "m1");
        MainActivity activity = AppHost.launch(extras).get();
        MainActivity.NativeUiBridge bridge = activity.new NativeUiBridge();
        assertEquals("{\"convId\":\"c7\",\"url\":\"\",\"tab\":\"comm\",\"msgId\":\"m1\"}", bridge.consumePendingNavigation());
        assertEquals("", bridge.consumePendingNavigation());
        activity.onNewIntent(new Intent().putExtra("iiai_url", "u1"));
        assertTrue(bridge.consumePendingNavigation().contains("\"url\":\"u1\""));
        assertEquals("", MainActivity.intentToJson(new Intent()));
    }

    @Test
    public void pageNotificationIsPostedOnceWithinTheDedupWindow() {
        MainActivity activity = AppHost.launch(null).get();
        MainActivity.TabNotifBridge tab = activity.new TabNotifBridge("tg");
        tab.onWebNotification("Anna", "hi");
        tab.onWebNotification("Anna", "hi");
        assertEquals(1, shadowOf(nm()).getAllNotifications().size());
        Notification n = shadowOf(nm()).getAllNotifications().get(0);
        assertEquals("iiai-messages", n.getChannelId());
        assertEquals(2131558400, n.icon);
    }

    @Test
    public void ipcMessageReachesRust() {
        MainActivity activity = AppHost.launch(null).get();
        Ipc ipc = (Ipc) shadowOf(activity.rustWebView).getJavascriptInterface("ipc");
        ipc.postMessage("{\"cmd\":\"x\"}");
        String[] last = Rust.received.get(Rust.received.size() - 1);
        assertEquals("main", last[0]);
        assertEquals("{\"cmd\":\"x\"}", last[2]);
    }

    @Test
    public void guardAllowsListedHostsOnly() {
        assertTrue(CustomProtocolHostGuard.isHostAllowed(Collections.singleton("tauri.localhost"), Uri.parse("http://Tauri.LocalHost./a")));
        assertFalse(CustomProtocolHostGuard.isHostAllowed(Collections.singleton("tauri.localhost"), Uri.parse("http://evil.localhost/a")));
        assertEquals(403, CustomProtocolHostGuard.forbiddenResponse().getStatusCode());
    }

    @Test
    public void pushMessagePostsNotificationWithExtrasAndDropsRepeat() {
        shadowOf((android.os.PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        IIAIFirebaseMessagingService service = Robolectric.buildService(IIAIFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("title", "Bob");
        data.putString("body", "hello");
        data.putString("msg_id", "m9");
        data.putString("conv_id", "c9");
        service.onMessageReceived(new RemoteMessage(data));
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, shadowOf(nm()).getAllNotifications().size());
        Notification n = shadowOf(nm()).getAllNotifications().get(0);
        assertEquals("iiai-messages", n.getChannelId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("c9", tap.getStringExtra("iiai_conv_id"));
        assertEquals("m9", tap.getStringExtra("iiai_msg_id"));
    }

    @Test
    public void newTokenIsSavedAndRegistered() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse.Builder().code(200).build());
            server.start();
            System.setProperty("iiai.register_url", server.url("/register").toString());
            Context ctx = RuntimeEnvironment.getApplication();
            Files.writeString(new File(ctx.getFilesDir(), "push_token.txt").toPath(), "jwt-token");
            Files.writeString(new File(ctx.getFilesDir(), "refresh_cookie.txt").toPath(), "rt=1");
            IIAIFirebaseMessagingService service = Robolectric.buildService(IIAIFirebaseMessagingService.class).create().get();
            String token = "fcm-token-0123456789abcdef";
            service.onNewToken(token);
            assertEquals(token, IIAIFirebaseMessagingService.Companion.readStoredFile(ctx, "fcm_token.txt"));
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            assertEquals("Bearer jwt-token", request.getHeaders().get("Authorization"));
            assertEquals("rt=1", request.getHeaders().get("Cookie"));
            JSONObject body = new JSONObject(request.getBody().utf8());
            assertEquals(token, body.getString("token"));
            assertEquals("fcm", body.getString("provider"));
            assertTrue(body.getString("device_id").startsWith("android_"));
        } finally {
            System.clearProperty("iiai.register_url");
        }
    }

    @Test
    public void channelIsCreatedFromPluginArguments() throws Exception {
        ChannelManager manager = new ChannelManager();
        manager.a = AppHost.launch(null).get();
        manager.b = nm();
        Invoke invoke = new Invoke(new JSONObject().put("id", "c1").put("name", "Chat").put("importance", "High")
                .put("lightsColor", "#FF0000").put("sound", "alert.wav"));
        manager.a(invoke);
        android.app.NotificationChannel channel = nm().getNotificationChannel("c1");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(0xFFFF0000, channel.getLightColor());
        assertTrue(channel.getSound().toString().endsWith("/raw/alert"));
        assertTrue(invoke.resolved);
        assertNull(invoke.rejected);
    }

    @Test
    public void unsetChannelOptionsFallBackAndBadColourStillCreates() throws Exception {
        ChannelManager manager = new ChannelManager();
        manager.a = AppHost.launch(null).get();
        manager.b = nm();
        manager.a(new Invoke(new JSONObject().put("id", "c2").put("name", "Plain").put("lightsColor", "blue-ish")));
        android.app.NotificationChannel channel = nm().getNotificationChannel("c2");
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertEquals(Notification.VISIBILITY_PRIVATE, channel.getLockscreenVisibility());
        assertFalse(channel.shouldVibrate());
        assertFalse(channel.shouldShowLights());
    }
}
