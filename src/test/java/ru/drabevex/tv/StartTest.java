/*
 * Checks the state the app is in right after a normal launch. This covers the started class and
 * URL, the window flags, the hidden status bar, the splash plugin, the FafkaHostNative interface,
 * its own WebView client, and a single network callback.
 */
package ru.drabevex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SystemBars;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsMainActivityOnTheConfiguredServer() throws Exception {
        // Added before launch, so the assertion below shows that the app hid a status bar that was
        // there.
        SystemBars.addStandardStatusBar();
        MainActivity activity = AppHarness.launch().get();

        assertEquals(MainActivity.class, activity.getClass());
        assertEquals("https://app-host.example/tv", AppHarness.loadedUrl(activity));
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The cutout mode lets the layout extend into the display cutout.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, window.layoutInDisplayCutoutMode);
        assertFalse(SystemBars.isStatusBarVisible());
        assertNotNull(activity.getBridge().getPlugin("SplashScreen"));
        assertNotNull(shadowOf(AppHarness.webView(activity)).getJavascriptInterface("FafkaHostNative"));
        // The WebView's client differs from the bridge's, so the app installed its own.
        assertNotSame(activity.getBridge().getWebViewClient(), AppHarness.client(activity));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one callback is registered; RetryTest's network notice calls each of them.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    }
}
