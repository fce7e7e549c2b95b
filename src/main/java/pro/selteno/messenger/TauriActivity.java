package pro.selteno.messenger;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's start: creates the main RustWebView with its RustWebViewClient, sets it as content,
 * joins the IPC bridge to it, hands it to onWebViewAttached and loads the app's page.
 */
public abstract class TauriActivity extends Activity {
    /** Where the app serves its own page from (the custom protocol's host). */
    public static final String APP_URL = "http://tauri.localhost/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RustWebViewClient client = new RustWebViewClient();
        RustWebView webView = new RustWebView(this, "main");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(client);
        setContentView(webView);
        new Ipc(webView, client);
        onWebViewAttached(webView);
        webView.loadUrl(APP_URL);
    }

    public void onWebViewAttached(RustWebView webView) {
    }
}
