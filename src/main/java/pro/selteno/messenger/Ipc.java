package pro.selteno.messenger;

import android.webkit.JavascriptInterface;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

import unnamed.at0;
import unnamed.dt0;
import unnamed.ft0;
import unnamed.us0;
import unnamed.wb;
import unnamed.xc;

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
        if (dt0.a("WEB_MESSAGE_LISTENER")) {
            Set<String> allowedOrigins = Collections.singleton("*");
            xc listener = new xc(this, (byte) 3);
            if (!dt0.d.b()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            ft0 adapter = at0.b(webView);
            String[] origins = allowedOrigins.toArray(new String[0]);
            WebViewProviderBoundaryInterface provider = adapter.a;
            us0 listenerAdapter = new us0(listener);
            provider.addWebMessageListener("ipc", origins, new wb(listenerAdapter));
            return;
        }
        webView.addJavascriptInterface(this, "ipc");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public final void postMessage(String message) {
        if (message != null) {
            Rust.ipc(webView.getWebViewId(), webViewClient.currentUrl, message);
        }
    }
}
