/*
 * Launches MainActivity the way the device launcher does, then checks what onCreate built. launch
 * asks the package manager for the launcher intent, merges any extras into it and runs the
 * activity through Robolectric's full setup. start checks four things: the main web view is the
 * first child of the content frame, it carries the IIAIBridge interface, it has loaded APP_URL,
 * and MessengerPushService was started. It also prints the result.
 */
package pro.selteno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric as the app's host: starts the launcher activity from its launcher intent, as the
 * device's launcher does. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Shared with JobsTest, where extras such as iiai_conv_id reach MainActivity as extras on its
     * launch intent; a null argument launches without extras.
     */
    static ActivityController<MainActivity> launch(Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails at once if the manifest declares no launcher activity, since the intent would be
        // null.
        assertNotNull("no launcher activity in the manifest", launcher);
        if (extras != null) launcher.putExtras(extras);
        // setup() drives create, start, postCreate, resume and visible, so the web views, bridges
        // and service start are all in place on return.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    @Test
    public void start() {
        MainActivity activity = launch(null).get();
        RustWebView webView = activity.rustWebView;
        assertSame(webView, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertNotNull(shadowOf(webView).getJavascriptInterface("IIAIBridge"));
        assertEquals(TauriActivity.APP_URL, shadowOf(webView).getLastLoadedUrl());
        // The first service started by the activity is expected to be the push service.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MessengerPushService.class.getName(), service.getComponent().getClassName());
        System.out.println("MainActivity started: " + activity.getComponentName() + ", page " + shadowOf(webView).getLastLoadedUrl());
    }
}
