/*
 * Checks that the app answers requests for a sound bundled under public/sounds from the APK's
 * assets instead of the network. It is checked through both forms of the WebView client and
 * through the service worker client, with byte ranges, and with URLs that must fall through to the
 * network, signalled by a null response. Each test compares the responses against the asset bytes
 * read in start.
 */
package ru.drabevex.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static ru.drabevex.tv.AppHarness.client;
import static ru.drabevex.tv.AppHarness.request;
import static ru.drabevex.tv.AppHarness.webView;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.drabevex.tv.stubs.ShadowServiceWorkerController;

@RunWith(RobolectricTestRunner.class)
public class BundledSoundTest {
    private static final String SOUND = "https://app-host.example/sounds/beep.wav";
    private MainActivity activity;
    private byte[] asset;

    /**
     * Runs before each test, so every test has a newly launched activity and a fresh copy of the
     * expected bytes.
     */
    @Before
    public void start() throws Exception {
        activity = AppHarness.launch().get();
        asset = activity.getAssets().open("public/sounds/beep.wav").readAllBytes();
    }

    private WebResourceResponse fetch(String url, String range) {
        // The header name is lower case. Without a range the client gets an empty map, while the
        // service-worker calls below pass null.
        Map<String, String> headers = range == null ? Collections.emptyMap() : Collections.singletonMap("range", range);
        return client(activity).shouldInterceptRequest(webView(activity), request(url, false, headers));
    }

    @Test
    public void soundIsServedWholeThroughBothClientFormsAndTheServiceWorker() throws Exception {
        ServiceWorkerClient serviceWorker = ShadowServiceWorkerController.getServiceWorkerClient();
        // The three requests go through the request-based client method, the older String-URL
        // client method and the service worker, and all three must give the same whole-file
        // response.
        for (WebResourceResponse response : new WebResourceResponse[] {
            fetch(SOUND, null),
            client(activity).shouldInterceptRequest(webView(activity), SOUND),
            serviceWorker.shouldInterceptRequest(request(SOUND, false, null)),
        }) {
            assertEquals(200, response.getStatusCode());
            assertEquals("audio/wav", response.getMimeType());
            assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
            assertEquals(String.valueOf(asset.length), response.getResponseHeaders().get("Content-Length"));
            assertArrayEquals(asset, response.getData().readAllBytes());
        }
    }

    @Test
    public void rangeGetsItsBytesAndARangePastTheEndIsNotSatisfiable() throws Exception {
        // Ranges are inclusive, so bytes=10-19 is 10 bytes, and copyOfRange's end of 20 is
        // exclusive. The test needs the asset to be at least 20 bytes long.
        WebResourceResponse partial = fetch(SOUND, "bytes=10-19");
        assertEquals(206, partial.getStatusCode());
        assertEquals("bytes 10-19/" + asset.length, partial.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(asset, 10, 20), partial.getData().readAllBytes());

        WebResourceResponse unsatisfiable = fetch(SOUND, "bytes=" + asset.length + "-");
        assertEquals(416, unsatisfiable.getStatusCode());
        assertEquals("bytes */" + asset.length, unsatisfiable.getResponseHeaders().get("Content-Range"));
    }

    @Test
    public void remoteAudioAndParentPathsFallThroughToTheNetwork() {
        ServiceWorkerClient serviceWorker = ShadowServiceWorkerController.getServiceWorkerClient();
        // The query parameter alone makes the app leave the request to the network.
        assertNull(serviceWorker.shouldInterceptRequest(request(SOUND + "?fafka_remote_audio=1", false, null)));
        // Uri.parse keeps the .. segment, which would lead out of the sounds folder to
        // capacitor.config.json, so the app does not serve it.
        assertNull(serviceWorker.shouldInterceptRequest(
            request("https://app-host.example/sounds/../capacitor.config.json", false, null)));
    }
}
