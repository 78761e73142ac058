/*
 * Checks which bundled page replaces the remote page after a main-frame failure. The choice
 * depends on whether the network is validated, on the device locale, on the HTTP status, and on a
 * page that never finishes loading. failMainFrame and error are reused by other tests to bring the
 * app into its fallback state.
 */
package ru.drabevex.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.drabevex.tv.AppHarness.client;
import static ru.drabevex.tv.AppHarness.loadedUrl;
import static ru.drabevex.tv.AppHarness.request;
import static ru.drabevex.tv.AppHarness.setNetworkValidated;
import static ru.drabevex.tv.AppHarness.webView;

import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FallbackPageTest {
    private static final String PAGE = "https://app-host.example/tv";
    /**
     * Fallback pages load from the APK assets, so every expected URL begins with this prefix.
     */
    private static final String ASSETS = "file:///android_asset/public/";

    /**
     * Gives the app a WebResourceError with the given code and a fixed description.
     */
    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "net error";
            }
        };
    }

    static void failMainFrame(MainActivity activity) {
        // isForMainFrame is true and the code is ERROR_HOST_LOOKUP, which is the case that leads
        // to a fallback page.
        client(activity).onReceivedError(webView(activity), request(PAGE, true, null), error(WebViewClient.ERROR_HOST_LOOKUP));
    }

    @Test
    public void networkErrorShowsConnectionPageOnlineAndOfflinePageWithoutValidatedNetwork() throws Exception {
        // The network state is read again for each launch, so the two launches in this test see
        // validated and then unvalidated networks.
        setNetworkValidated(true);
        MainActivity online = AppHarness.launch().get();
        failMainFrame(online);
        // With the default locale the page name ends in -en; under the ru qualifier the same page
        // has no suffix.
        assertEquals(ASSETS + "connection-error-en.html", loadedUrl(online));

        setNetworkValidated(false);
        MainActivity offline = AppHarness.launch().get();
        failMainFrame(offline);
        assertEquals(ASSETS + "offline-en.html", loadedUrl(offline));
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianDeviceGetsRussianPage() throws Exception {
        setNetworkValidated(true);
        MainActivity activity = AppHarness.launch().get();
        failMainFrame(activity);
        assertEquals(ASSETS + "connection-error.html", loadedUrl(activity));
    }

    @Test
    public void gatewayStatusShowsServerErrorPageAndSubresourceErrorsChangeNothing() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        // Errors for a subresource (not the main frame) leave the page alone, and so does the HTTP
        // error below. The loaded URL stays PAGE, which is also the app's first load.
        client(activity).onReceivedError(webView(activity), request(PAGE + "/app.js", false, null),
            error(WebViewClient.ERROR_HOST_LOOKUP));
        WebResourceResponse unavailable =
            new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", Collections.emptyMap(), null);
        client(activity).onReceivedHttpError(webView(activity), request(PAGE + "/app.js", false, null), unavailable);
        assertEquals(PAGE, loadedUrl(activity));

        // The same 503 for the main frame replaces the page with the server-error page, whether or
        // not the network is validated.
        client(activity).onReceivedHttpError(webView(activity), request(PAGE, true, null), unavailable);
        assertEquals(ASSETS + "error-en.html", loadedUrl(activity));
    }

    @Test
    public void remotePageNotFinishedWithinTenSecondsShowsErrorPage() throws Exception {
        setNetworkValidated(true);
        MainActivity activity = AppHarness.launch().get();
        // onPageStarted is reported and onPageFinished never is. The page is still in place at
        // 9,999 ms and is replaced exactly at 10,000 ms.
        client(activity).onPageStarted(webView(activity), PAGE, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertEquals(PAGE, loadedUrl(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(ASSETS + "connection-error-en.html", loadedUrl(activity));
    }
}
