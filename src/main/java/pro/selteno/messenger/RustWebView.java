package pro.selteno.messenger;

import android.content.Context;
import android.webkit.WebView;

/** The main web view, known to the Rust side by its id. */
public class RustWebView extends WebView {
    private final String webViewId;

    public RustWebView(Context context, String webViewId) {
        super(context);
        this.webViewId = webViewId;
    }

    public String getWebViewId() {
        return webViewId;
    }
}
