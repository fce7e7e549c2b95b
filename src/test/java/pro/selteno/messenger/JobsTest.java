/*
 * Runs the app's Android behaviour under Robolectric, one behaviour per test. The tests cover
 * launch and new intents becoming a one-shot navigation JSON, the tab web view and window controls
 * driven through NativeUiBridge, and permission checks. They also cover notification posting with
 * repeat suppression, push-token storage and registration against a MockWebServer, and channel
 * creation from plugin arguments. Posted notifications are read through nm(). The registration
 * tests set the iiai.register_url system property and clear it in finally.
 */
package pro.selteno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
    /**
     * Robolectric sets up a new application for each test, so notification counts read here start
     * from zero in every test.
     */
    private static NotificationManager nm() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void notificationIntentBecomesPendingNavigationOnce() {
        // The conversation id is padded with spaces so the JSON below shows it trimmed to c7; url
        // is empty because no iiai_url extra is given.
        Intent extras = new Intent().putExtra("iiai_conv_id", " c7 ").putExtra("iiai_tab", "comm").putExtra("iiai_msg_id", "m1");
        MainActivity activity = AppHost.launch(extras).get();
        MainActivity.NativeUiBridge bridge = activity.new NativeUiBridge();
        assertEquals("{\"convId\":\"c7\",\"url\":\"\",\"tab\":\"comm\",\"msgId\":\"m1\"}", bridge.consumePendingNavigation());
        // A second read returns the empty string, because the pending navigation is cleared once
        // it is consumed.
        assertEquals("", bridge.consumePendingNavigation());
        // A later intent delivered to the running activity sets a new pending navigation, here
        // holding only the url.
        activity.onNewIntent(new Intent().putExtra("iiai_url", "u1"));
        assertTrue(bridge.consumePendingNavigation().contains("\"url\":\"u1\""));
        // An intent with none of the iiai_ extras converts to the empty string, not to an object
        // of empty fields.
        assertEquals("", MainActivity.intentToJson(new Intent()));
    }

    @Test
    public void tabWebViewIsShownReloadedAndHidden() {
        MainActivity activity = AppHost.launch(null).get();
        MainActivity.NativeUiBridge bridge = activity.new NativeUiBridge();
        // A blank URL falls back to the default tab address checked below. Although 500 is passed,
        // the expected top margin is 160 dp in pixels, for example 320 px at density 2.
        bridge.showTgWebView(true, " ", 500);
        android.webkit.WebView tg = activity.tgWebView;
        // The tab web view is added as a direct child of the activity's content frame.
        assertSame(activity.findViewById(android.R.id.content), tg.getParent());
        assertEquals("https://tg.app.example/k/", shadowOf(tg).getLastLoadedUrl());
        assertEquals((int) (160 * activity.getResources().getDisplayMetrics().density),
                ((android.widget.FrameLayout.LayoutParams) tg.getLayoutParams()).topMargin);
        // A URL that differs only by fragment is not taken as a new address, so tgUrl keeps the
        // base URL.
        bridge.showTgWebView(true, "https://tg.app.example/k/#other", 10);
        assertEquals("https://tg.app.example/k/", activity.tgUrl);
        // A new query string does count as a new address, so it is loaded.
        bridge.showTgWebView(true, "https://tg.app.example/k/?token=t", 10);
        assertEquals("https://tg.app.example/k/?token=t", shadowOf(tg).getLastLoadedUrl());
        // A non-empty argument loads that URL; an empty one reloads the current page, which the
        // shadow counts once.
        bridge.reloadTgWebView("https://tg.app.example/a");
        assertEquals("https://tg.app.example/a", shadowOf(tg).getLastLoadedUrl());
        bridge.reloadTgWebView("");
        assertEquals(1, shadowOf(tg).getReloadInvocations());
        bridge.showTgWebView(false, "", 0);
        // Hiding leaves the view attached with visibility GONE.
        assertEquals(android.view.View.GONE, tg.getVisibility());
    }

    @Test
    public void fullscreenHidesSystemBarsAndLandscapeLocksOrientation() {
        MainActivity activity = AppHost.launch(null).get();
        MainActivity.NativeUiBridge bridge = activity.new NativeUiBridge();
        // Mask of the status and navigation bar types, so the checks below look only at these
        // bits.
        int bars = android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars();
        bridge.setFullscreen(true);
        assertTrue(activity.fullscreen);
        // Fullscreen requests neither bar visible, so the masked value is 0; leaving fullscreen
        // requests both bars again.
        assertEquals(0, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
        bridge.setFullscreen(false);
        assertEquals(bars, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
        bridge.setLandscape(true);
        // Sensor landscape lets either landscape side follow the device; false returns to
        // unspecified, so the system chooses.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        bridge.setLandscape(false);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void permissionHelperReadsTheManifestAndGrants() {
        Context ctx = RuntimeEnvironment.getApplication();
        // hasPermission is expected true for POST_NOTIFICATIONS and false for CAMERA before any
        // runtime grant.
        assertTrue(PermissionHelper.hasPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS));
        assertFalse(PermissionHelper.hasPermission(ctx, android.Manifest.permission.CAMERA));
        String[] both = {android.Manifest.permission.INTERNET, android.Manifest.permission.POST_NOTIFICATIONS};
        // hasAllPermissions needs actual grants: it is false until both are granted through the
        // shadow application, then true.
        assertFalse(PermissionHelper.hasAllPermissions(ctx, both));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
        assertTrue(PermissionHelper.hasAllPermissions(ctx, both));
    }

    @Test
    public void pageNotificationIsPostedOnceWithinTheDedupWindow() {
        MainActivity activity = AppHost.launch(null).get();
        MainActivity.TabNotifBridge tab = activity.new TabNotifBridge("tg");
        // Two identical page notifications in a row yield one posted notification, on the
        // iiai-messages channel.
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
        // Ipc registers itself on the main web view under the name ipc, so page script calls reach
        // postMessage.
        Ipc ipc = (Ipc) shadowOf(activity.rustWebView).getJavascriptInterface("ipc");
        ipc.postMessage("{\"cmd\":\"x\"}");
        // Rust.received keeps calls in order, so the last entry is this message as {webViewId,
        // url, message}.
        String[] last = Rust.received.get(Rust.received.size() - 1);
        assertEquals("main", last[0]);
        assertEquals("{\"cmd\":\"x\"}", last[2]);
    }

    @Test
    public void guardAllowsListedHostsOnly() {
        // Case and a trailing dot are ignored, so Tauri.LocalHost. matches tauri.localhost, while
        // any other .localhost host is refused.
        assertTrue(CustomProtocolHostGuard.isHostAllowed(Collections.singleton("tauri.localhost"), Uri.parse("http://Tauri.LocalHost./a")));
        assertFalse(CustomProtocolHostGuard.isHostAllowed(Collections.singleton("tauri.localhost"), Uri.parse("http://evil.localhost/a")));
        assertEquals(403, CustomProtocolHostGuard.forbiddenResponse().getStatusCode());
    }

    @Test
    public void pushMessagePostsNotificationWithExtrasAndDropsRepeat() {
        // Reports the device as non-interactive before the push is handled, as the other push test
        // also does.
        shadowOf((android.os.PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        IIAIFirebaseMessagingService service = Robolectric.buildService(IIAIFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("title", "Bob");
        data.putString("body", "hello");
        data.putString("msg_id", "m9");
        data.putString("conv_id", "c9");
        // The whole message is delivered twice, and only one notification results.
        service.onMessageReceived(new RemoteMessage(data));
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, shadowOf(nm()).getAllNotifications().size());
        Notification n = shadowOf(nm()).getAllNotifications().get(0);
        assertEquals("iiai-messages", n.getChannelId());
        // The tap intent carries conv_id and msg_id as iiai_conv_id and iiai_msg_id, the same
        // extras that MainActivity turns into a pending navigation.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("c9", tap.getStringExtra("iiai_conv_id"));
        assertEquals("m9", tap.getStringExtra("iiai_msg_id"));
    }

    @Test
    public void newTokenIsSavedAndRegistered() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse.Builder().code(200).build());
            server.start();
            // Points registration at the mock server; the finally block clears it so later tests
            // do not inherit the address.
            System.setProperty("iiai.register_url", server.url("/register").toString());
            Context ctx = RuntimeEnvironment.getApplication();
            // The stored token and refresh cookie are expected back as the request's Bearer
            // Authorization and Cookie headers.
            Files.writeString(new File(ctx.getFilesDir(), "push_token.txt").toPath(), "jwt-token");
            Files.writeString(new File(ctx.getFilesDir(), "refresh_cookie.txt").toPath(), "rt=1");
            IIAIFirebaseMessagingService service = Robolectric.buildService(IIAIFirebaseMessagingService.class).create().get();
            String token = "fcm-token-0123456789abcdef";
            service.onNewToken(token);
            // onNewToken saves the token to fcm_token.txt in the files directory as well as
            // registering it.
            assertEquals(token, IIAIFirebaseMessagingService.Companion.readStoredFile(ctx, "fcm_token.txt"));
            // Waits up to 10 seconds, since the request may arrive after onNewToken returns.
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            assertEquals("Bearer jwt-token", request.getHeaders().get("Authorization"));
            assertEquals("rt=1", request.getHeaders().get("Cookie"));
            // The body is JSON with the token, provider fcm and a device id that starts with
            // android_.
            JSONObject body = new JSONObject(request.getBody().utf8());
            assertEquals(token, body.getString("token"));
            assertEquals("fcm", body.getString("provider"));
            assertTrue(body.getString("device_id").startsWith("android_"));
        } finally {
            System.clearProperty("iiai.register_url");
        }
    }

    @Test
    public void pushTitleAndBodyFallBackToNotificationPartThenFixedTexts() {
        shadowOf((android.os.PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        IIAIFirebaseMessagingService service = Robolectric.buildService(IIAIFirebaseMessagingService.class).create().get();
        Bundle withPart = new Bundle();
        // A blank data title counts as missing, so the title comes from the notification part,
        // read from the gcm.n.e and gcm.n.title keys; with no body anywhere, the fixed fallback
        // text is used.
        withPart.putString("title", " ");
        withPart.putString("msg_id", "a1");
        withPart.putString("gcm.n.e", "1");
        withPart.putString("gcm.n.title", "From part");
        service.onMessageReceived(new RemoteMessage(withPart));
        Bundle bare = new Bundle();
        bare.putString("msg_id", "a2");
        // A message with neither title nor body gets both fixed fallback texts.
        service.onMessageReceived(new RemoteMessage(bare));
        java.util.List<Notification> posted = shadowOf(nm()).getAllNotifications();
        assertEquals(2, posted.size());
        // Compared as a set of title|text pairs, so posting order does not matter.
        java.util.Set<String> texts = new java.util.HashSet<>();
        for (Notification n : posted) {
            texts.add(n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT));
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("From part|Откройте Talkbox", "Новое сообщение|Откройте Talkbox")), texts);
    }

    @Test
    public void registrationNeedsLongTokenAndCredentialsAndSurvivesServerError() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse.Builder().code(500).build());
            server.start();
            System.setProperty("iiai.register_url", server.url("/register").toString());
            Context ctx = RuntimeEnvironment.getApplication();
            String token = "fcm-token-0123456789abcdef";
            // No credential files exist yet, so this call sends nothing.
            IIAIFirebaseMessagingService.Companion.registerToken(ctx, token);
            // A token read from session.json also counts as a credential; trimmed, it yields
            // Bearer s1.
            Files.writeString(new File(ctx.getFilesDir(), "session.json").toPath(), "{\"token\":\" s1 \"}");
            // A token this short is refused even with credentials present, so the request count
            // stays 0.
            IIAIFirebaseMessagingService.Companion.registerToken(ctx, " short-token ");
            assertEquals(0, server.getRequestCount());
            // Long token plus session: exactly one request is made, and its 500 reply throws
            // nothing out of registerToken.
            IIAIFirebaseMessagingService.Companion.registerToken(ctx, token);
            assertEquals("Bearer s1", server.takeRequest().getHeaders().get("Authorization"));
        } finally {
            System.clearProperty("iiai.register_url");
        }
    }

    @Test
    public void channelIsCreatedFromPluginArguments() throws Exception {
        ChannelManager manager = new ChannelManager();
        manager.a = AppHost.launch(null).get();
        manager.b = nm();
        // Importance is given by enum name, so High becomes IMPORTANCE_HIGH; #FF0000 parses to
        // opaque red, 0xFFFF0000.
        Invoke invoke = new Invoke(new JSONObject().put("id", "c1").put("name", "Chat").put("importance", "High")
                .put("lightsColor", "#FF0000").put("sound", "alert.wav"));
        manager.a(invoke);
        android.app.NotificationChannel channel = nm().getNotificationChannel("c1");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(0xFFFF0000, channel.getLightColor());
        // The sound's extension is dropped and the sound is expected as a raw resource URI ending
        // in /raw/alert.
        assertTrue(channel.getSound().toString().endsWith("/raw/alert"));
        // The call resolves and leaves no rejection message.
        assertTrue(invoke.resolved);
        assertNull(invoke.rejected);
    }

    @Test
    public void unsetChannelOptionsFallBackAndBadColourStillCreates() throws Exception {
        ChannelManager manager = new ChannelManager();
        manager.a = AppHost.launch(null).get();
        manager.b = nm();
        // An unparseable lightsColor does not stop the channel from being created.
        manager.a(new Invoke(new JSONObject().put("id", "c2").put("name", "Plain").put("lightsColor", "blue-ish")));
        android.app.NotificationChannel channel = nm().getNotificationChannel("c2");
        // With no importance, visibility, vibration or lights arguments, the channel gets default
        // importance, private lockscreen visibility, no vibration and no lights.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertEquals(Notification.VISIBILITY_PRIVATE, channel.getLockscreenVisibility());
        assertFalse(channel.shouldVibrate());
        assertFalse(channel.shouldShowLights());
    }
}
