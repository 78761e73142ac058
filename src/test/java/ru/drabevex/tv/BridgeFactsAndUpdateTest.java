/*
 * Checks the facts that the bridge reports to the page and the update prompt. The page's side is
 * played through callNative, and the script the app evaluates is read back through lastScript.
 */
package ru.drabevex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drabevex.tv.AppHarness.callNative;
import static ru.drabevex.tv.AppHarness.lastScript;
import static ru.drabevex.tv.AppHarness.webView;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SystemBars;

@RunWith(RobolectricTestRunner.class)
public class BridgeFactsAndUpdateTest {
    @Test
    @Config(qualifiers = "xhdpi")
    public void bridgeReportsTheManifestVersionTheInsetAndNoStableOAuth() throws Exception {
        // Must come before launch so that the activity sees a status bar when it reads the inset.
        SystemBars.addStandardStatusBar();
        MainActivity activity = AppHarness.launch().get();
        // assertEquals here compares boxed objects, so the version code must come back as a Long:
        // an Integer 1 would fail, while the inset must be an Integer 24.
        assertEquals("1.0.0", callNative(activity, "getAppVersionName"));
        assertEquals(1L, callNative(activity, "getAppVersionCode"));
        assertEquals(24, callNative(activity, "getSafeAreaInsetTop"));
        assertEquals(false, callNative(activity, "supportsStableOAuth"));
    }

    @Test
    public void updatePageOpensTheDownloadsPageInABrowser() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        // By 750 ms after launch the app has shown the update dialog, whose button calls back into
        // FafkaHostNative.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        String script = lastScript(activity);
        assertTrue(script.contains("player-app-update-dialog") && script.contains("FafkaHostNative.openUpdatePage()"));

        callNative(activity, "openUpdatePage");
        // The browser intent is recorded by the activity's shadow instead of being started, so its
        // action, URL and category can be checked.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app-host.example/download", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
