/*
 * Hosts the app's main Rust web view and, on demand, a second long-lived WebView for the tg tab
 * layered over the content root, and bridges both to native features. Page script reaches native
 * code through NativeUiBridge, registered as IIAIBridge when the Rust web view attaches. It also
 * reaches TabNotifBridge, which the injected notification shim calls to post system notifications.
 * Deep links arrive as intent extras, which intentToJson turns into a JSON string that is kept in
 * pendingNavigation and announced to the page by dispatchNavigation. The page then pulls that
 * string through consumePendingNavigation. The fullscreen flag written by the bridge is read by
 * the insets listener installed in onCreate.
 */
package pro.selteno.messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.Objects;
import kotlin.text.StringsKt;

public final class MainActivity extends TauriActivity {

  /**
   * Written by setFullscreen and read by the insets listener, so both must agree on its meaning:
   * true removes all system-bar padding.
   */
  public volatile boolean fullscreen = false;
  /**
   * Null until onWebViewAttached runs, which is why every navigation dispatch checks it first.
   */
  public volatile RustWebView rustWebView;
  /**
   * Created lazily by the first showTgWebView call with show true, then reused and only hidden or
   * shown afterwards.
   */
  public volatile WebView tgWebView;
  /**
   * URL most recently loaded into tgWebView by this class; requested URLs are compared with it to
   * decide whether a new load is needed.
   */
  public volatile String tgUrl = "";
  /**
   * JSON of the latest deep link, or an empty string when none is waiting;
   * consumePendingNavigation hands it out once and resets it.
   */
  public volatile String pendingNavigation = "";

  // Подменяет Notification и showNotification страницы, пересылая их в IIAITabNotif.
  public final String notifBridgeScript =
      "(function(){\n" +
      "  if (window.__IIAI_ANDROID_NOTIF_BRIDGE__) return;\n" +
      "  window.__IIAI_ANDROID_NOTIF_BRIDGE__ = true;\n" +
      "  function emit(t, b){\n" +
      "    try { if (window.IIAITabNotif) window.IIAITabNotif.onWebNotification(String(t||''), String(b||'')); } catch(_){}\n" +
      "  }\n" +
      "  try {\n" +
      "    function P(t, o){ this.title=t; this.body=(o&&o.body)||''; emit(t, this.body); }\n" +
      "    P.permission = 'granted';\n" +
      "    P.requestPermission = function(cb){ if (typeof cb==='function') try{cb('granted');}catch(_){} return Promise.resolve('granted'); };\n" +
      "    P.prototype.close = function(){};\n" +
      "    window.Notification = P;\n" +
      "  } catch(_){}\n" +
      "  try {\n" +
      "    if (window.ServiceWorkerRegistration && window.ServiceWorkerRegistration.prototype) {\n" +
      "      window.ServiceWorkerRegistration.prototype.showNotification = function(t, o){ emit(t, (o&&o.body)||''); return Promise.resolve(); };\n" +
      "    }\n" +
      "  } catch(_){}\n" +
      "})();";

  public final class NativeUiBridge {

    /**
     * Read-then-clear means a second call returns an empty string until another deep link arrives.
     */
    @JavascriptInterface
    public final String consumePendingNavigation() {
      String v = pendingNavigation;
      pendingNavigation = "";
      return v;
    }

    /**
     * Настраивает WebView вкладки: JS, DOM storage, cookies и мост уведомлений.
     */
    public final void configurePersistentWebView(WebView wv, String tab) {
      WebSettings s = wv.getSettings();
      s.setJavaScriptEnabled(true);
      s.setDomStorageEnabled(true);
      // Автовоспроизведение медиа без жеста пользователя
      s.setMediaPlaybackRequiresUserGesture(false);
      // Cookies, включая сторонние
      CookieManager.getInstance().setAcceptCookie(true);
      CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
      // The bridge keeps this tab name, so notifications raised by pages in this WebView are
      // labelled and routed to that tab.
      wv.addJavascriptInterface(new TabNotifBridge(tab), "IIAITabNotif");

      wv.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          try {
            // The shim is injected after every finished load because each navigation starts a
            // fresh window; its own window flag stops a second install within one page.
            if (view != null) view.evaluateJavascript(notifBridgeScript, null);
            // Flushing after each load writes session cookies to persistent storage.
            CookieManager.getInstance().flush();
          } catch (Exception e) { /* ignore */ }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          // Все переходы остаются внутри WebView.
          return false;
        }
      });
    }

    @JavascriptInterface
    public final void showVkWebView(boolean show, int topDp) {
      runOnUiThread(() -> {
        try {
          // Ничего не делает.
        } catch (Exception e) { /* ignore */ }
      });
    }

    @JavascriptInterface
    public final void showTgWebView(boolean show, String url, int topDp) {
      runOnUiThread(() -> {
        try {
          ViewGroup root = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
          if (root == null) return;

          if (!show) {
            View wv = tgWebView;
            if (wv != null) wv.setVisibility(View.GONE);
            return;
          }

          // A null url would fail here, and the exception is swallowed by the catch below.
          final String safeUrl = StringsKt.trim(url).toString();
          // A blank or whitespace-only url falls back to the default tg address.
          final String u = StringsKt.isBlank(safeUrl) ? "https://tg.app.example/k/" : safeUrl;
          float density = getResources().getDisplayMetrics().density;
          // topDp is capped at 160 dp before conversion to pixels, e.g. topDp 200 at density 2.75
          // gives 160 × 2.75 = 440 px, while topDp 56 gives 154 px.
          int topMargin = (int) (Math.min(topDp, 160) * density);

          WebView wv = tgWebView;
          if (wv == null) {
            wv = new WebView(MainActivity.this);
            configurePersistentWebView(wv, "tg");
            wv.loadUrl(u);
            tgUrl = u;
            ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
            ((FrameLayout.LayoutParams) lp).topMargin = topMargin;
            // The view fills the content root except for the top margin, leaving the strip above
            // it for the Rust web view's own header.
            root.addView(wv, lp);
            // Assigned only after the view is in the hierarchy, so an exception earlier leaves the
            // field null and the next call builds a fresh view.
            tgWebView = wv;
          } else {
            ViewGroup.LayoutParams lp = wv.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
              ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
              // The margin is reapplied only when it changed, which avoids a relayout on every
              // show.
              if (mlp.topMargin != topMargin) {
                mlp.topMargin = topMargin;
                wv.setLayoutParams(mlp);
              }
            }
            // Новый URL загружаем, только если он изменился и содержит «sso» или «token=».
            boolean isSso = u.contains("sso") || u.contains("token=");
            // For example, with tgUrl at the default /k/ address, a request for the same address
            // with ?token=abc differs and contains token=, so it loads. A different URL with
            // neither marker is ignored and the current page stays.
            if (!u.equals(tgUrl) && isSso) {
              tgUrl = u;
              wv.loadUrl(u);
            }
            wv.setVisibility(View.VISIBLE);
            // bringToFront moves the view to the end of the root's children so it draws above the
            // Rust web view.
            wv.bringToFront();
          }
        } catch (Exception e) { /* ignore */ }
      });
    }

    @JavascriptInterface
    public final void reloadVkWebView() {
      runOnUiThread(() -> {
        try {
          // Ничего не делает.
        } catch (Exception e) { /* ignore */ }
      });
    }

    @JavascriptInterface
    public final void reloadTgWebView(String url) {
      runOnUiThread(() -> {
        try {
          WebView wv = tgWebView;
          if (wv == null) return;
          String u = StringsKt.trim(url).toString();
          // A non-empty URL that differs from tgUrl navigates there; an empty or identical URL
          // just reloads the current page. Nothing happens before the tg view exists.
          if (u.length() > 0 && !Objects.equals(u, tgUrl)) {
            tgUrl = u;
            wv.loadUrl(u);
          } else {
            wv.reload();
          }
        } catch (Exception e) { /* ignore */ }
      });
    }

    @JavascriptInterface
    public final void setFullscreen(boolean enabled) {
      runOnUiThread(() -> {
        try {
          // The flag is stored before insets are reapplied so the listener from onCreate sees the
          // new value.
          fullscreen = enabled;
          Window w = getWindow();
          View decorView = getWindow().getDecorView();
          WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(w, decorView);
          // While hidden, the bars can be revealed temporarily by swiping from the screen edge.
          controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
          if (enabled) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
          } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
          }
          View root = getWindow().getDecorView().findViewById(android.R.id.content);
          // Requesting insets makes the root's listener run again, dropping or restoring the bar
          // padding to match the flag.
          root.requestApplyInsets();
        } catch (Exception e) { /* ignore */ }
      });
    }

    @JavascriptInterface
    public final void setLandscape(boolean enabled) {
      runOnUiThread(() -> {
        try {
          // UNSPECIFIED returns orientation to the system instead of forcing portrait.
          setRequestedOrientation(enabled
              ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
              : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception e) { /* ignore */ }
      });
    }
  }

  /**
   * Exposed to tab WebViews as IIAITabNotif; the shim calls onWebNotification for every page
   * Notification or showNotification, and this class turns it into a system notification.
   */
  public final class TabNotifBridge {
    public final String tab;

    public TabNotifBridge(String tab) { this.tab = tab; }

    @JavascriptInterface
    public final void onWebNotification(String title, String body) {
      try {
        // Any tab name other than exactly "tg" gets the VK prefix.
        String prefix = tab.equals("tg") ? "Telegram \u00b7 " : "VK \u00b7 ";
        String safeTitle = title != null ? title : "";
        String text = StringsKt.trim(safeTitle).toString();
        // An empty title shows just the prefix with its trailing spaces and middle dots removed,
        // so "Telegram · " becomes "Telegram". Otherwise the title is appended, e.g. "Telegram ·
        // Chat".
        String notificationTitle = text.length() == 0 ? StringsKt.trimEnd(prefix, ' ', '\u00b7') : prefix.concat(text);
        String safeBody = body != null ? body : "";
        String bodyText = StringsKt.trim(safeBody).toString();
        // An empty or whitespace-only body is replaced by a fixed default text.
        String notificationBody = bodyText.length() == 0 ? "\u041d\u043e\u0432\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435" : bodyText;
        IIAIFirebaseMessagingService.Companion companion = IIAIFirebaseMessagingService.companion;
        Context ctx = MainActivity.this;
        Context appCtx = ctx.getApplicationContext();
        // A notification judged a duplicate of one already shown is dropped before anything is
        // built.
        if (companion.isDuplicateNotification(appCtx, "", notificationTitle, notificationBody)) return;
        Context appCtx2 = ctx.getApplicationContext();
        // The channel is ensured first because the builder below posts to channel iiai-messages.
        companion.ensureNotificationChannel(appCtx2);
        Intent intent = new Intent(ctx, MainActivity.class);
        // These flags reuse a running MainActivity when the notification is tapped, so the
        // iiai_tab extra arrives in onNewIntent and intentToJson turns it into a navigation.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("iiai_tab", tab);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is derived from the tab name, giving one PendingIntent per tab;
        // FLAG_UPDATE_CURRENT refreshes its extras on each post.
        PendingIntent pi = PendingIntent.getActivity(ctx,
            ("tab_" + tab).hashCode(), intent, piFlags);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "iiai-messages");
        // Иконка уведомления
        builder.setSmallIcon(2131558400);
        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationBody);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(notificationBody);
        builder.setStyle(style);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);
        builder.setSound(sound);
        // All bits set, which turns on every default flag the builder knows.
        builder.setDefaults(0xFFFFFFFF);
        builder.setContentIntent(pi);
        Notification notification = builder.build();
        notification.getClass();
        Object notifManager = ctx.getSystemService(NOTIFICATION_SERVICE);
        notifManager.getClass();
        NotificationManager nm = (NotificationManager) notifManager;
        // The id is the low 15 bits of the current time plus 4000, so it ranges from 4000 to
        // 36767. Most posts therefore get distinct ids and stack, but two posts whose times differ
        // by a multiple of 32768 ms replace each other under the same tag.
        nm.notify("tab_" + tab, (int)(System.currentTimeMillis() & 0x7FFF) + 4000, notification);
      } catch (Exception e) { /* ignore */ }
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Тёмные иконки статус-бара на светлом фоне, светлые — на тёмном.
    android.view.View decorView = getWindow().getDecorView();
    decorView.getClass();
    Window w = getWindow();
    w.getClass();
    Resources res = decorView.getResources();
    res.getClass();
    // Dark mode is read from the night bits of uiMode.
    boolean isDark = (res.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    // Content draws edge to edge behind the bars; the insets listener installed below adds the
    // padding back.
    WindowCompat.setDecorFitsSystemWindows(w, false);
    w.setStatusBarColor(Color.TRANSPARENT);
    Window wg = getWindow();
    wg.getClass();
    wg.setNavigationBarColor(isDark ? 0x801B1B1B : 0xE6FFFFFF);
    WindowInsetsControllerCompat barsController = new WindowInsetsControllerCompat(w, decorView);
    // A light appearance means dark icons, so it is enabled only when the theme is not dark.
    barsController.setAppearanceLightStatusBars(!isDark);
    barsController.setAppearanceLightNavigationBars(!isDark);
    super.onCreate(savedInstanceState);

    String initialDeepLinkJson = intentToJson(getIntent());
    // A deep link in the launch intent is queued for the page to pull, and it is also
    // re-dispatched by the delayed task at the end of this method.
    if (!StringsKt.isBlank(initialDeepLinkJson)) {
      pendingNavigation = initialDeepLinkJson;
    }

    // Слушатель системных отступов для корневого вида.
    View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
    // В полноэкранном режиме отступы не нужны.
    rootView.setOnApplyWindowInsetsListener((v, insets) -> {
      // In fullscreen the padding is zeroed so content fills the space of the hidden bars;
      // otherwise the system-bar insets become padding. The insets are returned unconsumed.
      Insets bars = fullscreen ? Insets.NONE : WindowInsetsCompat.toWindowInsetsCompat(insets).getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });

    // ── Android 13+: запрос разрешения POST_NOTIFICATIONS ──
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      int postNotif = ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS");
      boolean granted = postNotif == PackageManager.PERMISSION_GRANTED;
      if (!granted) {
        ActivityCompat.requestPermissions(
            this,
            new String[]{"android.permission.POST_NOTIFICATIONS"},
            101);
      }
    }

    // ── Инициализация FCM ──
    IIAIFirebaseMessagingService.Companion companion = IIAIFirebaseMessagingService.companion;
    Context appCtx = this;
    // Messaging setup runs here and again in every onResume.
    companion.initFirebaseMessaging(appCtx);

    // ── Однократно запросить игнорирование оптимизации батареи ──
    try {
      Object pmObj = getSystemService(POWER_SERVICE);
      PowerManager pm = (PowerManager) pmObj;
      if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
        SharedPreferences sp = getSharedPreferences("iiai_prefs", Context.MODE_PRIVATE);
        boolean asked = sp.getBoolean("battery_opt_asked", false);
        if (!asked) {
          // The asked flag is saved before the settings screen opens, so the prompt appears at
          // most once even if the user declines or startActivity throws.
          sp.edit().putBoolean("battery_opt_asked", true).apply();
          Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
          Uri uri = Uri.parse("package:" + getPackageName());
          intent.setData(uri);
          startActivity(intent);
        }
      }
    } catch (Exception ignored) {}

    // ── Запустить MessengerPushService как foreground ──
    try {
      Intent serviceIntent = new Intent(this, MessengerPushService.class);
      // From Android O the service is started as a foreground service; older versions use a plain
      // start.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        ContextCompat.startForegroundService(this, serviceIntent);
      } else {
        startService(serviceIntent);
      }
    } catch (Exception ignored) {}

    Handler handler = new Handler(Looper.getMainLooper());
    // After 3 seconds, any navigation still pending is sent to the Rust web view if it has
    // attached. pendingNavigation is not cleared here, so if the page already consumed the link it
    // is empty and nothing is sent.
    handler.postDelayed(() -> {
      RustWebView view = rustWebView;
      String json = pendingNavigation;
      if (view != null && !StringsKt.isBlank(json)) dispatchNavigation(json, view);
    }, 3000);
  }

  @Override
  public final void onNewIntent(Intent intent) {
    intent.getClass();
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this intent instead of the launch intent.
    setIntent(intent);
    String json = intentToJson(intent);
    if (!StringsKt.isBlank(json)) {
      // The link is stored even when no web view is attached, so the page can pull it later; with
      // a view present it is also dispatched at once.
      pendingNavigation = json;
      RustWebView view = this.rustWebView;
      if (view != null) {
        runOnUiThread(() -> dispatchNavigation(json, view));
      }
    }
  }

  @Override
  public final void onPause() {
    super.onPause();
    try {
      CookieManager.getInstance().flush();
    } catch (Exception ignored) {
    }
  }

  @Override
  public final void onResume() {
    super.onResume();

    // ── Повторная инициализация FCM при возврате в приложение ──
    IIAIFirebaseMessagingService.Companion companion = IIAIFirebaseMessagingService.companion;
    companion.initFirebaseMessaging(this);
  }

  /** Сообщает странице о новом переходе; она забирает его через consumePendingNavigation. */
  public static void dispatchNavigation(String json, WebView view) {
    // json is spliced in as a JavaScript literal, which works because intentToJson produces a JSON
    // object.
    view.evaluateJavascript("window.dispatchEvent(new CustomEvent('iiai-navigation', {detail: " + json + "}))", null);
  }

  public static String intentToJson(Intent intent) {
    try {
      if (intent == null) return "";
      String c = intent.getStringExtra("iiai_conv_id");
      c = c != null ? StringsKt.trim(c).toString() : null;
      String convId = c != null ? c : "";
      String u = intent.getStringExtra("iiai_url");
      u = u != null ? StringsKt.trim(u).toString() : null;
      String url = u != null ? u : "";
      String t = intent.getStringExtra("iiai_tab");
      t = t != null ? StringsKt.trim(t).toString() : null;
      String tab = t != null ? t : "";
      String m = intent.getStringExtra("iiai_msg_id");
      m = m != null ? StringsKt.trim(m).toString() : null;
      String msgId = m != null ? m : "";
      // msgId alone is not enough: at least one of convId, url or tab must be non-empty. For
      // example, extras with only iiai_msg_id give "", while iiai_tab " tg " gives an object with
      // tab "tg" and the other three fields as empty strings.
      if (convId.length() == 0 && url.length() == 0 && tab.length() == 0) return "";
      return new JSONObject().put("convId", convId).put("url", url).put("tab", tab).put("msgId", msgId).toString();
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Вызывается при создании RustWebView: разрешает автовоспроизведение медиа и регистрирует IIAIBridge.
   */
  @Override
  public final void onWebViewAttached(RustWebView wv) {
    // The view is stored before the settings calls, so deep-link dispatch can still target it if
    // those calls throw.
    this.rustWebView = wv;
    try {
      wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
      // Registering the bridge here makes IIAIBridge available to pages loaded into this view.
      wv.addJavascriptInterface(new NativeUiBridge(), "IIAIBridge");
    } catch (Exception ignored) {
    }
  }

}
