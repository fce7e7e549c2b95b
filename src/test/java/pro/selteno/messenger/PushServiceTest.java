/*
 * Drives MessengerPushService end to end against a MockWebServer WebSocket. The service goes to
 * the foreground on create. It connects to iiai.ws_base with the stored token and cookie, then
 * sends an auth frame. It turns message frames into notifications, skipping repeats and the user's
 * own messages. It reconnects when the server closes and the property points elsewhere, and it
 * closes the socket once the credential files are deleted. ServerSide records each socket's
 * frames, and runUntil advances fake and real time together while it waits.
 */
package pro.selteno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /** The server's end of one socket: what it received and the socket to answer on. */
    static class ServerSide extends WebSocketListener {
        /**
         * Volatile because onOpen runs on an OkHttp thread, while the test thread reads the socket
         * to send frames.
         */
        volatile WebSocket socket;
        /**
         * A concurrent list, since OkHttp's thread appends while the test thread reads.
         */
        final List<String> frames = new CopyOnWriteArrayList<>();

        @Override public void onOpen(WebSocket ws, Response response) { socket = ws; }
        @Override public void onMessage(WebSocket ws, String text) { frames.add(text); }
        /**
         * Records the close reason, for example closed:logged out, and answers with the normal
         * code 1000 so the close handshake completes.
         */
        @Override public void onClosing(WebSocket ws, int code, String reason) { frames.add("closed:" + reason); ws.close(1000, null); }
    }

    /** Lets the service's main-looper timers and its io/OkHttp threads run until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 200 rounds. Each round advances the main looper's fake clock by one second,
        // running due timers, then sleeps 25 ms so background threads progress. That gives up to
        // 200 fake seconds in about 5 real ones.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(25);
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Builds one message frame of the kind the service notifies for; its id, such as w1, becomes
     * the notification tag.
     */
    private static String message(String id, String senderEmail) throws Exception {
        return new JSONObject().put("type", "message").put("message", new JSONObject().put("id", id)
                .put("sender_email", senderEmail).put("sender_name", "Anna").put("body", "hi")
                .put("conversation_id", "c5")).toString();
    }

    @Test
    public void socketDeliversMessagesReconnectsAndClosesOnLogout() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The token is made of three dot-separated parts, the middle one an unpadded URL-safe
        // base64 JSON payload holding the user's email, which the service compares with senders.
        String payload = Base64.encodeToString("{\"email\":\"Me@Example.org\"}".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        String token = "h." + payload + ".s";
        File tokenFile = new File(ctx.getFilesDir(), "push_token.txt");
        File cookieFile = new File(ctx.getFilesDir(), "refresh_cookie.txt");
        Files.writeString(tokenFile.toPath(), token);
        Files.writeString(cookieFile.toPath(), "rt=1");
        ServerSide first = new ServerSide();
        ServerSide second = new ServerSide();
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse.Builder().webSocketUpgrade(first).build());
            server.start();
            // Set before create so the first connection goes to this server.
            System.setProperty("iiai.ws_base", server.url("/ws").toString());
            ServiceController<MessengerPushService> controller = Robolectric.buildService(MessengerPushService.class).create();
            // create alone is enough to put the service in the foreground with the expected
            // notification id.
            assertEquals(1001, shadowOf(controller.get()).getLastForegroundNotificationId());

            runUntil(() -> !first.frames.isEmpty());
            RecordedRequest handshake = server.takeRequest();
            // The upgrade request carries the token as a Bearer value and the cookie file's
            // contents as Cookie.
            assertEquals("Bearer " + token, handshake.getHeaders().get("Authorization"));
            assertEquals("rt=1", handshake.getHeaders().get("Cookie"));
            // The first frame the service sends is its auth frame, which carries the same token.
            JSONObject auth = new JSONObject(first.frames.get(0));
            assertEquals("auth", auth.getString("type"));
            assertEquals(token, auth.getString("token"));

            // Five frames are sent: w1 twice to test repeat suppression, w2 from the user's own
            // address in different case with a leading space, a ready frame, and w3. Only w1 and
            // w3 should be notified.
            first.socket.send(message("w1", "anna@example.org"));
            first.socket.send(message("w1", "anna@example.org"));
            first.socket.send(message("w2", " me@example.org"));
            first.socket.send("{\"type\":\"ready\",\"user_id\":\"u\"}");
            first.socket.send(message("w3", "anna@example.org"));
            runUntil(() -> shadowOf(nm).getAllNotifications().size() >= 2);
            List<Notification> posted = shadowOf(nm).getAllNotifications();
            assertEquals(2, posted.size());
            // Message notifications are looked up by tag, which is the message id.
            Notification n = shadowOf(nm).getNotification("w1", 3001);
            assertEquals("Anna", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("hi", n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("c5", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("iiai_conv_id"));

            // The new server is started and the property switched before the old server closes, so
            // the reconnect that the closure causes lands on the new one.
            try (MockWebServer restarted = new MockWebServer()) {
                restarted.enqueue(new MockResponse.Builder().webSocketUpgrade(second).build());
                restarted.start();
                System.setProperty("iiai.ws_base", restarted.url("/ws").toString());
                server.close();
                runUntil(() -> !second.frames.isEmpty());
                // Deleting both credential files counts as logout, and the service is expected to
                // close the socket with reason logged out.
                tokenFile.delete();
                cookieFile.delete();
                runUntil(() -> second.frames.contains("closed:logged out"));
            }
            controller.destroy();
        } finally {
            // Cleared even on failure, so no later test inherits this address.
            System.clearProperty("iiai.ws_base");
        }
    }
}
