/*
 * Checks how the app reloads a failed remote page while its fallback page is shown. Reloads come
 * from timed retries with back-off, from the network becoming available, and from the user's
 * retry. The @Before method leaves every test on the fallback page, and failLoadedPage replays the
 * WebView callbacks of one more failed attempt. The main looper's clock is advanced step by step,
 * so each idle adds to the time already passed.
 */
package ru.drabevex.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.drabevex.tv.AppHarness.callNative;
import static ru.drabevex.tv.AppHarness.client;
import static ru.drabevex.tv.AppHarness.loadedUrl;
import static ru.drabevex.tv.AppHarness.setNetworkValidated;
import static ru.drabevex.tv.AppHarness.webView;
import static ru.drabevex.tv.FallbackPageTest.failMainFrame;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetryTest {
    /**
     * Deeper than the launch URL, so a reload of PAGE shows that the app retries the page that
     * failed, not its start page.
     */
    private static final String PAGE = "https://app-host.example/tv/room/7";
    private static final String FALLBACK = "file:///android_asset/public/connection-error-en.html";
    private MainActivity activity;

    @Before
    public void showFallbackPageAfterARemotePage() throws Exception {
        setNetworkValidated(true);
        activity = AppHarness.launch().get();
        failLoadedPage();
        assertEquals(FALLBACK, loadedUrl(activity));
    }

    /** As a WebView does: the failed page is still reported as finished before the fallback page loads. */
    private void failLoadedPage() {
        WebViewClient client = client(activity);
        client.onPageStarted(webView(activity), PAGE, null);
        failMainFrame(activity);
        client.onPageFinished(webView(activity), PAGE);
        client.onPageStarted(webView(activity), FALLBACK, null);
        client.onPageFinished(webView(activity), FALLBACK);
    }

    private void assertRetriedAfter(long milliseconds) {
        // One millisecond early, the fallback must still be shown; at the exact delay, PAGE must
        // have been loaded.
        idle(milliseconds - 1);
        assertEquals(FALLBACK, loadedUrl(activity));
        idle(1);
        assertEquals(PAGE, loadedUrl(activity));
    }

    private static void idle(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    @Test
    public void timedRetriesBackOffStopAfterSixAttemptsAndUserRetryResetsThem() throws Exception {
        // The delays double from 10 s and are capped at 60 s. After the sixth failed retry, ten
        // more minutes bring no reload.
        for (long delay : new long[] { 10000, 20000, 40000, 60000, 60000, 60000 }) {
            assertRetriedAfter(delay);
            failLoadedPage();
        }
        idle(600000);
        assertEquals(FALLBACK, loadedUrl(activity));

        // A user retry loads at once, and the next timed retry starts again from 10 s.
        callNative(activity, "retry");
        assertEquals(PAGE, loadedUrl(activity));
        failLoadedPage();
        assertRetriedAfter(10000);
    }

    private void notifyNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls onAvailable on every registered callback; StartTest asserts there is exactly one.
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(connectivity.getActiveNetwork()));
    }

    @Test
    public void availableNetworkRetriesAfter800Milliseconds() {
        notifyNetworkAvailable();
        assertRetriedAfter(800);
    }

    @Test
    public void automaticLoadWithinTwoSecondsOfTheLastIsDeferredToTheNextTimedRetry() {
        // The first timed retry fails at 10 s; the network event then falls within 2 s of that
        // load, so no reload comes at 800 ms.
        assertRetriedAfter(10000);
        failLoadedPage();
        notifyNetworkAvailable();
        idle(800);
        assertEquals(FALLBACK, loadedUrl(activity));
        // The reload comes 800 + 20,000 ms after the failure, so the 20 s step is counted from the
        // deferred attempt.
        assertRetriedAfter(20000);
    }

    @Test
    public void offlineChecksDoNotCount() {
        // While the network is not validated, ten minutes pass with no reload, yet once it is
        // validated the next reload still comes after the first 10 s step.
        setNetworkValidated(false);
        idle(600000);
        assertEquals(FALLBACK, loadedUrl(activity));
        setNetworkValidated(true);
        assertRetriedAfter(10000);
    }
}
