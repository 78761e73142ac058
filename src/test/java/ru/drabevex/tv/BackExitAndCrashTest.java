/*
 * Checks how the app reacts to the back key, to the page asking it to exit, and to a crashed
 * WebView renderer. Each test launches its own activity through AppHarness and drives it through
 * the dispatched key events, the FafkaHostNative interface or the WebView client.
 */
package ru.drabevex.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drabevex.tv.AppHarness.callNative;
import static ru.drabevex.tv.AppHarness.client;
import static ru.drabevex.tv.AppHarness.lastScript;
import static ru.drabevex.tv.AppHarness.webView;
import static ru.drabevex.tv.FallbackPageTest.failMainFrame;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BackExitAndCrashTest {
    /**
     * Sends a down and then an up event; because of the &&, the up event is sent only if the down
     * was consumed, and the result is true only when both were.
     */
    private static boolean pressBack(MainActivity activity) {
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) &&
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backGoesToTheWebPageAndClosesTheAppOnAFallbackPage() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        assertTrue(pressBack(activity));
        // The key reaches the page through a script, which is only found after the main looper has
        // run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        String script = lastScript(activity);
        // keyCode 4 is the value of KEYCODE_BACK, so the page receives a GoBack key carrying the
        // Android code.
        assertTrue(script, script.contains("key:'GoBack'") && script.contains("keyCode:4"));
        assertFalse(activity.isFinishing());

        // Once a fallback page has replaced the remote page, back is no longer passed to the page
        // and instead finishes the activity.
        failMainFrame(activity);
        assertTrue(pressBack(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitAppFinishesTheApp() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        callNative(activity, "exitApp");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rendererCrashDestroysTheWebViewAndRecreatesTheActivity() throws Exception {
        ActivityController<? extends MainActivity> controller = AppHarness.launch();
        MainActivity activity = controller.get();
        WebView crashed = webView(activity);
        // A null detail is enough for the app. A true result tells the WebView that the app
        // handled the loss of its renderer.
        assertTrue(client(activity).onRenderProcessGone(crashed, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(crashed).wasDestroyCalled());
        assertNull(crashed.getParent());
        // The controller now holds a different instance, which shows that the activity was
        // recreated rather than kept with a dead WebView.
        assertNotSame(activity, controller.get());
    }
}
