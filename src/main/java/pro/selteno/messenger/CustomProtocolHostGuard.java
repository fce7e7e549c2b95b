/*
 * Checks WebView request URIs against a shared set of allowed hosts and supplies the empty 403
 * response for refused requests. allowedHosts starts as an empty set and is volatile, so a set
 * assigned on one thread is seen by readers on other threads. initialized is a plain flag with no
 * synchronization.
 */
package pro.selteno.messenger;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

final class CustomProtocolHostGuard {

    public static final CustomProtocolHostGuard INSTANCE = new CustomProtocolHostGuard();

    public static volatile Set allowedHosts = Collections.EMPTY_SET;

    public static boolean initialized = false;

    public CustomProtocolHostGuard() {
    }

    /**
     * hosts.getClass() throws NullPointerException for a null set. The host is lowercased with the
     * root locale and its trailing dots are removed, so "Chat.Example." matches an entry
     * "chat.example"; entries must be stored lowercase and without a trailing dot to match.
     */
    public static boolean isHostAllowed(Set hosts, Uri uri) {
        hosts.getClass();
        String host = uri.getHost();
        String normalizedHost;
        if (host != null) {
            String lowerCase = host.toLowerCase(Locale.ROOT);
            // A fully qualified host may end with a dot
            normalizedHost = StringsKt.trimEnd(lowerCase, '.');
        } else {
            normalizedHost = null;
        }
        return hosts.contains(normalizedHost);
    }

    /**
     * The reply is text/plain with no encoding, status 403 "Forbidden", an empty body, and
     * Cache-Control: no-store so that the refusal is not cached.
     */
    public static WebResourceResponse forbiddenResponse() {
        Pair header = new Pair("Cache-Control", "no-store");
        Map headers = new HashMap<>(MapsKt.mapCapacity(1));
        headers.put(header.getFirst(), header.getSecond());
        return new WebResourceResponse("text/plain", null, 403, "Forbidden", headers, new ByteArrayInputStream(new byte[0]));
    }
}
