/*
 * Records each page's URL as its load starts and screens every resource request before the default
 * handling. The request's host is lowercased and trailing dots are trimmed. If it then ends in
 * .localhost, CustomProtocolHostGuard decides the request, and a refused request gets the guard's
 * 403 response. Any other host goes straight to the normal WebViewClient path.
 */
package pro.selteno.messenger;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Locale;

import kotlin.text.StringsKt;

/**
 * Keeps the main web view's current URL and answers requests to a custom-protocol host
 * (*.localhost) other than the app's own with 403.
 */
public class RustWebViewClient extends WebViewClient {
    /**
     * Volatile so that a value written when a page starts is seen by any other thread that reads
     * it.
     */
    public volatile String currentUrl = "";

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentUrl = url;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Builds the allowed set lazily on the first request, from the host of APP_URL, which is
        // tauri.localhost.
        if (!CustomProtocolHostGuard.initialized) {
            CustomProtocolHostGuard.allowedHosts = Collections.singleton(Uri.parse(TauriActivity.APP_URL).getHost());
            CustomProtocolHostGuard.initialized = true;
        }
        Uri uri = request.getUrl();
        // A null host becomes empty and so never reaches the guard; for example, Tauri.LocalHost.
        // becomes tauri.localhost.
        String host = uri.getHost() != null ? StringsKt.trimEnd(uri.getHost().toLowerCase(Locale.ROOT), '.') : "";
        if (host.endsWith(".localhost") && !CustomProtocolHostGuard.isHostAllowed(CustomProtocolHostGuard.allowedHosts, uri)) {
            return CustomProtocolHostGuard.forbiddenResponse();
        }
        return super.shouldInterceptRequest(view, request);
    }
}
