/*
 * Forwards messages that page script posts under the name ipc to Rust.ipc, tagged with the web
 * view's id and the client's currentUrl. The constructor installs one of two transports. Where the
 * WebView supports web message listeners, it registers a listener that passes on only main-frame
 * messages. Otherwise it exposes this object as a JavaScript interface, and the page calls
 * postMessage directly. Both paths end in postMessage.
 */
package pro.selteno.messenger;

import android.webkit.JavascriptInterface;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

/**
 * Мост IPC: WEB_MESSAGE_LISTENER, если поддерживается, иначе @JavascriptInterface.
 */
public final class Ipc {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final RustWebView webView;
    public final RustWebViewClient webViewClient;

    public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
        this.webView = webView;
        this.webViewClient = webViewClient;
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The wildcard accepts messages from pages of any origin; the only filtering is the
            // main-frame check inside the listener.
            Set<String> allowedOrigins = Collections.singleton("*");
            // Принимаем только главный фрейм: Rust получает его URL (currentUrl).
            WebViewCompat.WebMessageListener listener = (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                if (isMainFrame) postMessage(message.getData());
            };
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            WebViewCompat.addWebMessageListener(webView, "ipc", allowedOrigins, listener);
            // Returning here skips the JavaScript-interface fallback, so only one transport is
            // registered under the name ipc.
            return;
        }
        webView.addJavascriptInterface(this, "ipc");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public final void postMessage(String message) {
        // A null payload is dropped rather than forwarded to Rust.
        if (message != null) {
            Rust.ipc(webView.getWebViewId(), webViewClient.currentUrl, message);
        }
    }
}
