/*
 * Runs the app inside a Capacitor bridge WebView and wraps that WebView's client. When the main
 * frame fails, it loads a bundled error page, then retries the remote page with backoff or when a
 * network becomes available. It also adds a JavaScript interface object to the page and runs
 * native Google sign-in through Credential Manager, posting the token or error back into the page.
 * OAuth start links go to an external browser, and their return links are loaded back into the
 * WebView. Requests for /sounds/ are answered from bundled assets with byte-range support. Timers
 * live on one main-thread Handler, and a generation counter plus a cancellation signal mark the
 * single live sign-in.
 */
package ru.drabevex.tv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetCustomCredentialOption;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * Chosen by getDownloadsUrl: an application id ending in ".beta" gets the beta URL, every
     * other id gets this stable one.
     */
    private static final String STABLE_DOWNLOADS_URL = "https://app-host.example/download";
    private static final String BETA_DOWNLOADS_URL = "https://app-host.example/download-beta";
    /**
     * Compared exactly against the encoded authority and path of an OAuth return link. An explicit
     * port, user info or different letter case in the link therefore fails the match.
     */
    protected static final String STABLE_OAUTH_RETURN_HOST = "app-host.example";
    protected static final String STABLE_OAUTH_RETURN_PATH = "/android-auth/complete";
    /**
     * Serves as the prefix for provider start links and as the base of the page loaded after an
     * OAuth return. It is also the value isTrustedWebOrigin compares the current page against.
     */
    private static final String TRUSTED_WEB_ORIGIN = "https://app-host.example";
    private static final String GOOGLE_CLIENT_ID_SUFFIX = ".apps.googleusercontent.com";
    /**
     * Upper bound on the trimmed server client id length, checked before the per-character scan in
     * isValidGoogleServerClientId.
     */
    private static final int GOOGLE_CLIENT_ID_MAX_LENGTH = 512;
    /**
     * Captures a bracketed run of one to six digits at the very start of a message, after optional
     * whitespace. For example, "  [12] text" yields group "12", while "text [12]" yields nothing
     * because of the anchor.
     */
    private static final Pattern GOOGLE_STATUS_PREFIX = Pattern.compile(
        "^\\s*\\[([0-9]{1,6})\\]"
    );
    /**
     * Every delayed task in the class is posted through this main-looper Handler, so the tasks run
     * on the UI thread and can be removed by reference.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the pending load-timeout task, or null when none is armed. cancelMainPageLoadTimeout
     * removes it using this exact reference.
     */
    private Runnable mainPageLoadTimeout;
    /**
     * Holds the pending automatic retry while a fallback page is showing, or null. Each schedule
     * call replaces it, so at most one retry is ever queued.
     */
    private Runnable localFallbackRetry;
    /**
     * Non-null only while a network callback is registered. It stays null if registration threw.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private CredentialManager googleCredentialManager;
    /**
     * Signal of the sign-in request currently in flight. Callbacks compare their own signal to it
     * by identity to tell whether they still belong to the live request.
     */
    private CancellationSignal googleSignInCancellationSignal;
    /**
     * Makes installErrorFallbackWebViewClient a one-time step even though both onCreate and
     * onStart call it.
     */
    private boolean webViewClientWrapped = false;
    private boolean hostNativeBridgeInstalled = false;
    /**
     * Set just before the splash plugin is invoked, so the hide is attempted at most once per
     * activity instance.
     */
    private boolean nativeSplashHidden = false;
    /**
     * Set when renderer-crash recovery is queued and never cleared. Recovery ends in recreate,
     * which builds a new instance with fresh fields.
     */
    private boolean renderRecoveryScheduled = false;
    /**
     * URL of the last http or https main-frame page that started loading, used as the first choice
     * of retry target.
     */
    private String lastRemotePageUrl = "";
    /**
     * Counts automatic retries since the last reset. It drives both the backoff delay and the cap
     * of LOCAL_FALLBACK_AUTO_RETRY_MAX_ATTEMPTS.
     */
    private int localFallbackRetryAttempt = 0;
    private long lastLocalFallbackRetryAt = 0L;
    /**
     * Once true, scheduleLocalFallbackRetry schedules nothing. It is cleared only by
     * resetLocalFallbackRetryState, which runs after a user retry or after a non-fallback page
     * finishes loading.
     */
    private boolean localFallbackAutoRetryStopped = false;
    /**
     * Set when a bundled error page replaces a failing remote load, and cleared when a remote page
     * starts. It keeps the replaced page's onPageFinished from resetting the backoff.
     */
    private boolean remotePageLoadFailed = false;
    /**
     * Incremented on every start, finish and cancel of a sign-in. Any callback that carries an
     * older value is ignored.
     */
    private long googleSignInGeneration = 0L;

    /**
     * The credential manager is created before anything can start a sign-in, and sound
     * interception is registered for service workers before pages load. The bridge-dependent
     * installers do nothing until the bridge WebView exists, which is why onStart repeats them.
     * The network callback is registered only here and is removed in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        googleCredentialManager = CredentialManager.create(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyImmersiveMode();
        installBundledSoundServiceWorkerClient();
        installHostNativeBridge();
        installErrorFallbackWebViewClient();
        registerNetworkRetryCallback();
        scheduleUpdateUi();
    }

    /**
     * Back is always consumed, so the default back handling never closes the activity. Only the
     * key-up event acts, which keeps one press from firing twice. On a bundled fallback page Back
     * exits the app; on any other page a synthetic keydown with key "GoBack" and keyCode 4 is
     * dispatched on document, and page script decides what to do.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && bridge != null && bridge.getWebView() != null) {
                WebView webView = bridge.getWebView();
                String url = webView.getUrl();

                if (isLocalFallbackPage(url)) {
                    exitAppNative();
                    return true;
                }

                // Posted so the script runs on the WebView's thread after the current key
                // dispatch. The script swallows its own errors so a page without KeyboardEvent
                // support is left untouched.
                webView.post(() -> webView.evaluateJavascript(
                    "(function(){try{var e=new KeyboardEvent('keydown',{key:'GoBack',code:'GoBack',keyCode:4,bubbles:true,cancelable:true});document.dispatchEvent(e);}catch(err){}})()",
                    null
                ));
            }

            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Repeats the flag-guarded installers in case the bridge WebView was not ready during
     * onCreate. It also posts another round of update-dialog rewrites on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        installHostNativeBridge();
        installErrorFallbackWebViewClient();
        scheduleUpdateUi();
    }

    /**
     * Returns early if there is no bridge WebView yet, or if the client was already wrapped. Every
     * callback of the replacement client first forwards to the Capacitor client, or to the default
     * behavior when there is none, and only then adds the fallback logic. Capacitor's own handling
     * therefore still runs for every event.
     */
    private void installErrorFallbackWebViewClient() {
        if (bridge == null || bridge.getWebView() == null || webViewClientWrapped) {
            return;
        }

        WebView webView = bridge.getWebView();
        WebViewClient capacitorClient = bridge.getWebViewClient();

        webView.setWebViewClient(new WebViewClient() {
            // A remote start records the URL, clears the failure flag, drops any pending retry and
            // arms the load timeout. Any other start cancels the timeout, and a fallback page
            // start also arms the next automatic retry.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (capacitorClient != null) {
                    capacitorClient.onPageStarted(view, url, favicon);
                } else {
                    super.onPageStarted(view, url, favicon);
                }

                if (isRemotePageUrl(url)) {
                    lastRemotePageUrl = url;
                    remotePageLoadFailed = false;
                    cancelLocalFallbackRetry();
                    scheduleMainPageLoadTimeout(view);
                    return;
                }

                cancelMainPageLoadTimeout();

                if (isLocalFallbackPage(url)) {
                    scheduleLocalFallbackRetry(view);
                }
            }

            // Any finished page cancels the load timeout, so the timeout can only fire when a load
            // never finishes. A fallback page re-arms its retry here; because scheduling cancels
            // first, the start and finish of the same page leave only one retry queued.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (capacitorClient != null) {
                    capacitorClient.onPageFinished(view, url);
                } else {
                    super.onPageFinished(view, url);
                }

                cancelMainPageLoadTimeout();

                if (isLocalFallbackPage(url)) {
                    scheduleLocalFallbackRetry(view);
                } else if (!remotePageLoadFailed) {
                    // Reaching any page other than a fallback page clears the backoff and lifts
                    // the auto-retry stop. A remote page that a fallback page replaced is still
                    // reported as finished, and does not count.
                    resetLocalFallbackRetryState();
                    // Drops any retry still queued, since the page that just finished is not a
                    // fallback page.
                    cancelLocalFallbackRetry();
                }
            }

            // Only main-frame failures with one of the five listed network-level codes switch to a
            // bundled page. Subresource errors and any other code are left to the Capacitor client
            // alone.
            @Override
            public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error
            ) {
                if (capacitorClient != null) {
                    capacitorClient.onReceivedError(view, request, error);
                } else {
                    super.onReceivedError(view, request, error);
                }

                if (request == null || !request.isForMainFrame() || error == null) {
                    return;
                }

                int errorCode = error.getErrorCode();

                if (
                    errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                    errorCode == WebViewClient.ERROR_CONNECT ||
                    errorCode == WebViewClient.ERROR_TIMEOUT ||
                    errorCode == WebViewClient.ERROR_UNKNOWN ||
                    errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
                ) {
                    // Shows the connection-error page when the network reports validated internet
                    // access, and the offline page otherwise.
                    showBestLocalErrorPage(view);
                }
            }

            // Only 502, 503 and 504 on the main frame switch to the bundled server-error page.
            // Other statuses, such as 404 or 500, stay in the page the server returned.
            @Override
            public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse errorResponse
            ) {
                if (capacitorClient != null) {
                    capacitorClient.onReceivedHttpError(view, request, errorResponse);
                } else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }

                if (
                    request == null ||
                    !request.isForMainFrame() ||
                    errorResponse == null
                ) {
                    return;
                }

                int statusCode = errorResponse.getStatusCode();

                if (
                    statusCode == 502 ||
                    statusCode == 503 ||
                    statusCode == 504
                ) {
                    showLocalPage(view, getLocalizedServerErrorPageUrl());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                WebView view,
                WebResourceRequest request
            ) {
                if (
                    isStableMobilePackage() &&
                    request.isForMainFrame() &&
                    isTrustedWebOrigin()
                ) {
                    Uri uri = request.getUrl();
                    if (uri != null) {
                        String target = uri.toString();
                        String providerPrefix = TRUSTED_WEB_ORIGIN + "/api/auth/provider/";
                        if (
                            target.startsWith(providerPrefix) &&
                            openStableOAuth(target.substring(TRUSTED_WEB_ORIGIN.length()))
                        ) {
                            return true;
                        }
                    }
                }

                if (capacitorClient != null) {
                    return capacitorClient.shouldOverrideUrlLoading(view, request);
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            // Bundled sounds are answered before the Capacitor client sees the request. A null
            // from tryOpenBundledSound means the request is not a local sound and is handled
            // normally.
            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView view,
                WebResourceRequest request
            ) {
                Uri uri = request != null ? request.getUrl() : null;
                Map<String, String> headers = request != null ? request.getRequestHeaders() : null;
                WebResourceResponse localSoundResponse = tryOpenBundledSound(uri, headers);
                if (localSoundResponse != null) {
                    return localSoundResponse;
                }

                if (capacitorClient != null) {
                    return capacitorClient.shouldInterceptRequest(view, request);
                }
                return super.shouldInterceptRequest(view, request);
            }

            // This string overload carries no request headers, so no Range header is seen and a
            // local sound always comes back as a full 200 response.
            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView view,
                String url
            ) {
                Uri uri = url != null ? Uri.parse(url) : null;
                WebResourceResponse localSoundResponse = tryOpenBundledSound(uri);
                if (localSoundResponse != null) {
                    return localSoundResponse;
                }

                if (capacitorClient != null) {
                    return capacitorClient.shouldInterceptRequest(view, url);
                }
                return super.shouldInterceptRequest(view, url);
            }

            // Returning true reports the renderer loss as handled by the app. The crashed WebView
            // is then torn down and the activity recreated.
            @Override
            public boolean onRenderProcessGone(
                WebView view,
                RenderProcessGoneDetail detail
            ) {
                scheduleActivityRecreateAfterRenderCrash(view);
                return true;
            }
        });

        // Marked before the timers are armed, so a later call returns early even if arming throws.
        webViewClientWrapped = true;

        // The WebView may already be loading when the client is installed. A null URL counts as
        // not a fallback page, so the load timeout is armed; on a fallback page the automatic
        // retry is armed instead.
        if (!isLocalFallbackPage(webView.getUrl())) {
            scheduleMainPageLoadTimeout(webView);
        } else {
            scheduleLocalFallbackRetry(webView);
        }
    }

    /**
     * Immersive mode is applied again on every resume and on every regain of window focus. Each
     * resume also posts another round of update-dialog rewrites.
     */
    @Override
    public void onResume() {
        super.onResume();
        applyImmersiveMode();
        scheduleUpdateUi();
    }

    /**
     * Exact match on the application id, so any other id, including one with a ".beta" suffix,
     * returns false.
     */
    private boolean isStableMobilePackage() {
        return "ru.drabevex.mobile".equals(getPackageName());
    }

    /**
     * On the stable mobile package, a VIEW intent that carries a valid OAuth return is consumed.
     * The activity's intent is replaced with a bare MAIN intent so later reads of getIntent() do
     * not see the one-time code. Every other intent goes to Capacitor's handling.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (
            isStableMobilePackage() &&
            intent != null &&
            Intent.ACTION_VIEW.equals(intent.getAction())
        ) {
            String oauthCode = intent.getStringExtra("android_oauth_code");
            if (deliverStableOAuthReturn(intent.getData(), oauthCode)) {
                setIntent(new Intent(Intent.ACTION_MAIN));
                return;
            }
        }

        super.onNewIntent(intent);
    }

    /**
     * Accepts only https links whose encoded authority and path match the return host and path
     * exactly, with no query. The code comes from the fragment, or from the extra when there is no
     * fragment. A fragment that is present but malformed still fails, even with a valid extra. For
     * example, fragment "code=" plus 64 lowercase hex loads TRUSTED_WEB_ORIGIN +
     * "/play#android-oauth-code=…".
     */
    protected final boolean deliverStableOAuthReturn(Uri data, String oauthCode) {
        if (
            !isStableMobilePackage() ||
            data == null ||
            !"https".equals(data.getScheme()) ||
            !STABLE_OAUTH_RETURN_HOST.equals(data.getEncodedAuthority()) ||
            !STABLE_OAUTH_RETURN_PATH.equals(data.getEncodedPath()) ||
            data.getEncodedQuery() != null
        ) {
            return false;
        }

        String target = data.getEncodedFragment();
        if (target == null && oauthCode != null) target = "code=" + oauthCode;
        if (target == null || !target.matches("code=[a-f0-9]{64}")) return false;
        final String safeTarget = target;
        // The load is posted to the main thread, so the method returns true before the WebView
        // actually navigates.
        mainHandler.post(() -> {
            if (bridge != null && bridge.getWebView() != null) {
                bridge.getWebView().loadUrl(
                    TRUSTED_WEB_ORIGIN + "/play#android-oauth-" + safeTarget
                );
            }
        });
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    /**
     * Cancelling the sign-in advances the generation, so a credential result that arrives after
     * destruction is ignored. Timers and the network callback are removed before the Capacitor
     * teardown runs.
     */
    @Override
    public void onDestroy() {
        cancelNativeGoogleSignIn();
        cancelMainPageLoadTimeout();
        cancelLocalFallbackRetry();
        unregisterNetworkRetryCallback();
        super.onDestroy();
    }

    /**
     * Cancels first, so only one timeout is ever pending. After MAIN_PAGE_LOAD_TIMEOUT_MS, if the
     * page is still not a fallback page, it shows an error page when there is no validated
     * connection or the progress is below 100. An online page at progress 100 whose finish event
     * never arrived is left alone.
     */
    private void scheduleMainPageLoadTimeout(WebView webView) {
        cancelMainPageLoadTimeout();

        mainPageLoadTimeout = new Runnable() {
            @Override
            public void run() {
                if (webView == null || isLocalFallbackPage(webView.getUrl())) {
                    return;
                }

                if (
                    !hasInternetConnection() ||
                    webView.getProgress() < 100
                ) {
                    showBestLocalErrorPage(webView);
                }
            }
        };

        mainHandler.postDelayed(mainPageLoadTimeout, MAIN_PAGE_LOAD_TIMEOUT_MS);
    }

    private void cancelMainPageLoadTimeout() {
        if (mainPageLoadTimeout != null) {
            mainHandler.removeCallbacks(mainPageLoadTimeout);
            mainPageLoadTimeout = null;
        }
    }

    /**
     * Does nothing once automatic retry has stopped. When the task fires, it uses the bridge's
     * current WebView, falling back to the captured one, and quietly ends if that WebView has left
     * the fallback page. Online, it hands off to retryLastRemotePage(false), which can still
     * decline. Offline, it reschedules without touching the attempt count, so the delay stays the
     * same.
     */
    private void scheduleLocalFallbackRetry(WebView webView) {
        cancelLocalFallbackRetry();

        if (localFallbackAutoRetryStopped) {
            return;
        }

        localFallbackRetry = new Runnable() {
            @Override
            public void run() {
                WebView currentWebView = bridge != null
                    ? bridge.getWebView()
                    : webView;

                if (
                    currentWebView == null ||
                    !isLocalFallbackPage(currentWebView.getUrl())
                ) {
                    localFallbackRetry = null;
                    return;
                }

                if (hasInternetConnection()) {
                    retryLastRemotePage(false);
                } else {
                    scheduleLocalFallbackRetry(currentWebView);
                }
            }
        };

        mainHandler.postDelayed(
            localFallbackRetry,
            getNextLocalFallbackRetryDelayMs()
        );
    }

    private void cancelLocalFallbackRetry() {
        if (localFallbackRetry != null) {
            mainHandler.removeCallbacks(localFallbackRetry);
            localFallbackRetry = null;
        }
    }

    /**
     * The delay is 10 s times 2 raised to the attempt count, with the exponent capped at 3, and
     * the result capped at 60 s. Attempts 0, 1 and 2 give 10, 20 and 40 s; attempt 3 would give 80
     * s and is capped to 60 s, as is every later attempt. Capping the shift also keeps the
     * multiplier small for any attempt value.
     */
    private long getNextLocalFallbackRetryDelayMs() {
        int safeAttempt = Math.max(0, localFallbackRetryAttempt);
        int multiplier = 1 << Math.min(safeAttempt, 3);
        return Math.min(
            LOCAL_FALLBACK_RETRY_MAX_MS,
            LOCAL_FALLBACK_RETRY_INITIAL_MS * multiplier
        );
    }

    /**
     * Clears the backoff so the next automatic retry starts at the initial delay, and lifts the
     * auto-retry stop.
     */
    private void resetLocalFallbackRetryState() {
        localFallbackRetryAttempt = 0;
        lastLocalFallbackRetryAt = 0L;
        localFallbackAutoRetryStopped = false;
    }

    /**
     * The choice follows hasInternetConnection, which returns true if the connectivity query
     * throws, so in that case the connection-error page is shown.
     */
    private void showBestLocalErrorPage(WebView webView) {
        showLocalPage(
            webView,
            hasInternetConnection()
                ? getLocalizedConnectionErrorPageUrl()
                : getLocalizedOfflinePageUrl()
        );
    }

    /**
     * If a fallback page is already showing, it only hides the splash; one error page is never
     * swapped for another. The failure flag is set before the load so the replaced page's finish
     * event does not reset the backoff. stopLoading abandons the remote load before the bundled
     * page starts, and the retry is armed last.
     */
    private void showLocalPage(WebView webView, String url) {
        if (webView == null || isLocalFallbackPage(webView.getUrl())) {
            hideNativeSplashScreen();
            return;
        }

        remotePageLoadFailed = true;
        cancelMainPageLoadTimeout();
        hideNativeSplashScreen();

        webView.stopLoading();
        webView.loadUrl(url);

        scheduleLocalFallbackRetry(webView);
    }

    private void retryLastRemotePage() {
        retryLastRemotePage(false);
    }

    /**
     * Posted to the UI thread because callers include JavaScript interface threads and the network
     * callback. A user retry resets the backoff and skips both the cap and the debounce. An
     * automatic retry stops for good once the attempt count reaches the maximum: with a maximum of
     * 6, the seventh automatic call sets the stop flag and loads nothing.
     */
    private void retryLastRemotePage(boolean userInitiated) {
        runOnUiThread(() -> {
            WebView webView = bridge != null ? bridge.getWebView() : null;

            if (webView == null) {
                return;
            }

            // Offline, no load is tried; the retry is re-armed, and for a user retry the counters
            // stay as they were.
            if (!hasInternetConnection()) {
                scheduleLocalFallbackRetry(webView);
                return;
            }

            if (userInitiated) {
                resetLocalFallbackRetryState();
            } else if (
                localFallbackAutoRetryStopped ||
                localFallbackRetryAttempt >= LOCAL_FALLBACK_AUTO_RETRY_MAX_ATTEMPTS
            ) {
                localFallbackAutoRetryStopped = true;
                cancelLocalFallbackRetry();
                return;
            }

            long now = System.currentTimeMillis();

            // Automatic retries closer than LOCAL_FALLBACK_RETRY_DEBOUNCE_MS to the previous load
            // are deferred, not dropped. For example, a network callback that fires shortly after
            // a timed retry reschedules instead of loading twice. A value of 0 for the last-retry
            // time means no retry has happened yet.
            if (
                !userInitiated &&
                lastLocalFallbackRetryAt > 0 &&
                now - lastLocalFallbackRetryAt < LOCAL_FALLBACK_RETRY_DEBOUNCE_MS
            ) {
                scheduleLocalFallbackRetry(webView);
                return;
            }

            if (!userInitiated) {
                localFallbackRetryAttempt += 1;
            }
            lastLocalFallbackRetryAt = now;
            String targetUrl = getRetryRemoteUrl(webView);

            // Pending tasks are cleared so neither fires during the new load. The new load's
            // onPageStarted arms a fresh timeout.
            cancelLocalFallbackRetry();
            cancelMainPageLoadTimeout();

            webView.stopLoading();
            webView.loadUrl(targetUrl);
        });
    }

    /**
     * Prefers the last remote page that started, then the WebView's original URL if it is http or
     * https, then the package's default start URL.
     */
    private String getRetryRemoteUrl(WebView webView) {
        if (isRemotePageUrl(lastRemotePageUrl)) {
            return lastRemotePageUrl;
        }

        String originalUrl = webView != null ? webView.getOriginalUrl() : "";

        if (isRemotePageUrl(originalUrl)) {
            return originalUrl;
        }

        return getDefaultRemoteUrl();
    }

    /**
     * An application id containing "mobile", in any letter case, opens the site root; every other
     * id, and any failure reading the id, opens the /tv path.
     */
    private String getDefaultRemoteUrl() {
        try {
            String packageName = getPackageName();

            if (
                packageName != null &&
                packageName.toLowerCase(Locale.ROOT).contains("mobile")
            ) {
                return "https://app-host.example/";
            }
        } catch (Exception ignored) {
        }

        return "https://app-host.example/tv";
    }

    /**
     * Registers at most once. Each time a network with internet capability becomes available, it
     * waits NETWORK_RETRY_DELAY_MS and then retries if a fallback page is showing. The retry is
     * automatic, so it counts toward the cap and obeys the debounce. onAvailable's work is posted
     * to the main Handler so the WebView is read on the UI thread.
     */
    private void registerNetworkRetryCallback() {
        if (networkCallback != null) {
            return;
        }

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                return;
            }

            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    mainHandler.postDelayed(() -> {
                        WebView webView = bridge != null
                            ? bridge.getWebView()
                            : null;

                        if (
                            webView != null &&
                            isLocalFallbackPage(webView.getUrl())
                        ) {
                            retryLastRemotePage(false);
                        }
                    }, NETWORK_RETRY_DELAY_MS);
                }
            };

            NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

            connectivityManager.registerNetworkCallback(
                request,
                networkCallback
            );
        } catch (Exception ignored) {
            // A failed registration leaves the field null, so unregisterNetworkRetryCallback has
            // nothing to remove.
            networkCallback = null;
        }
    }

    /**
     * The field is cleared even when the system call fails, so registration could run again later.
     */
    private void unregisterNetworkRetryCallback() {
        if (networkCallback == null) {
            return;
        }

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception ignored) {
        }

        networkCallback = null;
    }

    /**
     * Runs at most once per instance. Timers are cancelled first so neither one touches the dead
     * WebView. The posted task detaches and destroys the crashed view, ignoring errors, then
     * recreates the activity; if recreate throws, the activity finishes instead.
     */
    private void scheduleActivityRecreateAfterRenderCrash(WebView crashedWebView) {
        if (renderRecoveryScheduled) {
            return;
        }

        renderRecoveryScheduled = true;
        cancelMainPageLoadTimeout();
        cancelLocalFallbackRetry();

        mainHandler.post(() -> {
            try {
                if (crashedWebView != null) {
                    try {
                        ViewParent parent = crashedWebView.getParent();

                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(crashedWebView);
                        }

                        crashedWebView.destroy();
                    } catch (Exception ignored) {
                    }
                }

                recreate();
            } catch (Exception ignored) {
                finish();
            }
        });
    }

    /**
     * Calls the Capacitor SplashScreen plugin's hide method directly, with a fade of 0, by
     * building a PluginCall around the bridge's message handler. If the plugin or handler is
     * missing, it returns without setting the flag, so a later call can try again. The flag is set
     * before the call, so a throwing call is not repeated.
     */
    private void hideNativeSplashScreen() {
        if (nativeSplashHidden || bridge == null) {
            return;
        }

        try {
            PluginHandle splashPlugin = bridge.getPlugin("SplashScreen");
            MessageHandler messageHandler = getBridgeMessageHandler();

            if (splashPlugin == null || messageHandler == null) {
                return;
            }

            JSObject data = new JSObject();
            data.put("fadeOutDuration", 0);

            PluginCall call = new PluginCall(
                messageHandler,
                "SplashScreen",
                "-1",
                "hide",
                data
            );

            nativeSplashHidden = true;

            bridge.callPluginMethod(
                "SplashScreen",
                "hide",
                call
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the bridge's non-public msgHandler field by reflection. A missing field throws, and
     * hideNativeSplashScreen catches that.
     */
    private MessageHandler getBridgeMessageHandler()
        throws NoSuchFieldException, IllegalAccessException {

        Class<?> bridgeClass = bridge.getClass();

        Field field = bridgeClass.getDeclaredField("msgHandler");
        field.setAccessible(true);

        return (MessageHandler) field.get(bridge);
    }

    /**
     * Uses a prefix match, so a bundled page URL with a query or fragment still counts. Null
     * returns false.
     */
    private boolean isLocalFallbackPage(String url) {
        return url != null && (
            url.startsWith(LOCAL_SERVER_ERROR_PAGE_URL_RU) ||
            url.startsWith(LOCAL_SERVER_ERROR_PAGE_URL_EN) ||
            url.startsWith(LOCAL_CONNECTION_ERROR_PAGE_URL_RU) ||
            url.startsWith(LOCAL_CONNECTION_ERROR_PAGE_URL_EN) ||
            url.startsWith(LOCAL_OFFLINE_PAGE_URL_RU) ||
            url.startsWith(LOCAL_OFFLINE_PAGE_URL_EN)
        );
    }

    private String getLocalizedServerErrorPageUrl() {
        return isRussianLocale()
            ? LOCAL_SERVER_ERROR_PAGE_URL_RU
            : LOCAL_SERVER_ERROR_PAGE_URL_EN;
    }

    private String getLocalizedConnectionErrorPageUrl() {
        return isRussianLocale()
            ? LOCAL_CONNECTION_ERROR_PAGE_URL_RU
            : LOCAL_CONNECTION_ERROR_PAGE_URL_EN;
    }

    private String getLocalizedOfflinePageUrl() {
        return isRussianLocale()
            ? LOCAL_OFFLINE_PAGE_URL_RU
            : LOCAL_OFFLINE_PAGE_URL_EN;
    }

    /**
     * Any default-locale language other than "ru" selects the English pages.
     */
    private boolean isRussianLocale() {
        String language = Locale.getDefault().getLanguage();
        return language != null && "ru".equalsIgnoreCase(language);
    }

    /**
     * Only http and https count as remote. Null, file: asset pages and about: URLs do not.
     */
    private boolean isRemotePageUrl(String url) {
        return url != null && (
            url.startsWith("http://") ||
            url.startsWith("https://")
        );
    }

    /**
     * When capabilities are available, it requires both INTERNET and VALIDATED, so a network
     * without confirmed internet access counts as offline. Without an active network or its
     * capabilities, it falls back to the older NetworkInfo connected check. Any exception returns
     * true, which favors the connection-error page and lets retries go ahead.
     */
    private boolean hasInternetConnection() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                return false;
            }

            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities =
                network != null
                    ? connectivityManager.getNetworkCapabilities(network)
                    : null;

            if (capabilities != null) {
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }

            NetworkInfo activeNetworkInfo =
                connectivityManager.getActiveNetworkInfo();

            return activeNetworkInfo != null &&
                activeNetworkInfo.isConnected();
        } catch (Exception error) {
            return true;
        }
    }

    /**
     * Draws edge to edge, extends content into display cutouts, hides both system bars, and lets a
     * swipe reveal them temporarily. Passing false to the light-appearance setters draws the bar
     * icons light. The inset controller can be null, in which case the bar settings are skipped.
     */
    private void applyImmersiveMode() {
        WindowCompat.enableEdgeToEdge(getWindow());

        WindowManager.LayoutParams attributes = getWindow().getAttributes();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        getWindow().setAttributes(attributes);
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller == null) return;
        controller.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Service worker fetches do not pass through the WebViewClient, so the same sound lookup is
     * registered for them separately. Any failure to register is ignored and page requests are
     * still covered.
     */
    private void installBundledSoundServiceWorkerClient() {
        try {
            ServiceWorkerController.getInstance().setServiceWorkerClient(
                new ServiceWorkerClient() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                        Uri uri = request != null ? request.getUrl() : null;
                        Map<String, String> headers = request != null ? request.getRequestHeaders() : null;
                        return tryOpenBundledSound(uri, headers);
                    }
                }
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * Methods of this object run on a thread other than the UI thread when page script calls them.
     * Anything that touches views or the activity is routed through runOnUiThread, either here or
     * in the helpers it calls. All three update entry points just open the downloads page and
     * ignore the version argument, and all three retry entry points count as user-initiated.
     */
    private final class HostNativeBridge {
        @JavascriptInterface
        public String getAppVersionName() {
            return getInstalledAppVersionName();
        }

        @JavascriptInterface
        public long getAppVersionCode() {
            return getInstalledAppVersionCode();
        }

        /**
         * Returns the top inset in CSS pixels, computed by getSafeAreaInsetTopCssPx.
         */
        @JavascriptInterface
        public int getSafeAreaInsetTop() {
            return getSafeAreaInsetTopCssPx();
        }

        @JavascriptInterface
        public void startGoogleSignIn(String serverClientId) {
            runOnUiThread(() -> beginNativeGoogleSignIn(serverClientId));
        }

        @JavascriptInterface
        public boolean supportsStableOAuth() {
            return isStableMobilePackage();
        }

        @JavascriptInterface
        public void openUpdatePage() {
            openDownloadsPage();
        }

        @JavascriptInterface
        public void startAppUpdate(String version) {
            openDownloadsPage();
        }

        @JavascriptInterface
        public void downloadAppUpdate(String version) {
            openDownloadsPage();
        }

        @JavascriptInterface
        public void exitApp() {
            exitAppNative();
        }

        @JavascriptInterface
        public void exit() {
            exitApp();
        }

        @JavascriptInterface
        public void retry() {
            retryLastRemotePage(true);
        }

        @JavascriptInterface
        public void retryConnection() {
            retryLastRemotePage(true);
        }

        @JavascriptInterface
        public void reload() {
            retryLastRemotePage(true);
        }
    }

    /**
     * Adds the object at most once, and only after the bridge WebView exists.
     */
    private void installHostNativeBridge() {
        if (hostNativeBridgeInstalled || bridge == null || bridge.getWebView() == null) {
            return;
        }

        // The script in applyUpdateUi calls this object by the name FafkaHostNative, so both
        // must change together.
        bridge.getWebView().addJavascriptInterface(new HostNativeBridge(), "FafkaHostNative");
        hostNativeBridgeInstalled = true;
    }

    /**
     * The pattern must match the whole string: one of three provider names in the path, then
     * android_start with 64 lowercase hex digits, and optionally "&provider=mail_ru". Any other
     * order or extra parameter returns false, and the WebView navigates normally. Once matched, it
     * returns true even if the browser launch fails, so the WebView never loads the link itself;
     * the page is told through its error callback instead.
     */
    private boolean openStableOAuth(String pathAndQuery) {
        if (
            pathAndQuery == null ||
            !pathAndQuery.matches(
                "/api/auth/provider/(yandex|vk|discord)/start\\?" +
                "android_start=[a-f0-9]{64}(&provider=mail_ru)?"
            )
        ) {
            return false;
        }

        try {
            launchStableOAuthBrowser(
                Uri.parse(TRUSTED_WEB_ORIGIN + pathAndQuery)
            );
        } catch (ActivityNotFoundException | SecurityException ignored) {
            notifyStableOAuthBrowserError();
        }
        return true;
    }

    /**
     * The BROWSABLE category limits the launch to activities that accept links from a browser.
     * This method is protected, so a subclass may supply its own launch.
     */
    protected void launchStableOAuthBrowser(Uri target) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, target);
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(browserIntent);
    }

    /**
     * Invokes window.onStableOAuthBrowserError only if the page defines it, and only while the
     * current page passes isTrustedWebOrigin.
     */
    protected final void notifyStableOAuthBrowserError() {
        if (isTrustedWebOrigin()) {
            bridge.getWebView().evaluateJavascript(
                "window.onStableOAuthBrowserError && window.onStableOAuthBrowserError()",
                null
            );
        }
    }

    /**
     * Tries finishAndRemoveTask, then finishAffinity, then finish, moving on to the next only when
     * the previous one throws.
     */
    private void exitAppNative() {
        runOnUiThread(() -> {
            try {
                finishAndRemoveTask();
            } catch (Exception ignored) {
                try {
                    finishAffinity();
                } catch (Exception ignoredAgain) {
                    finish();
                }
            }
        });
    }

    /**
     * Does nothing unless the current page passes isTrustedWebOrigin. The id is trimmed, with null
     * treated as empty, and an invalid id is reported to the page as "invalid_client_id". Any
     * earlier request is cancelled before the new generation is taken, so at most one request is
     * live.
     */
    private void beginNativeGoogleSignIn(String requestedServerClientId) {
        if (!isTrustedWebOrigin()) {
            return;
        }

        String serverClientId = requestedServerClientId == null
            ? ""
            : requestedServerClientId.trim();

        if (!isValidGoogleServerClientId(serverClientId)) {
            notifyNativeGoogleSignInError("invalid_client_id");
            return;
        }

        cancelNativeGoogleSignIn();
        final long generation = ++googleSignInGeneration;
        requestGoogleCredential(serverClientId, true, generation);
    }

    /**
     * Returns silently when there is no credential manager, the generation is stale, or the page
     * has left the expected origin. The stable mobile package uses the Sign in with Google option,
     * which ignores filterAuthorizedAccounts. Other packages use the ID option, first limited to
     * already-authorized accounts, with auto-select off. Callbacks run on the main executor, so
     * the shared sign-in fields are read and written on the UI thread.
     */
    private void requestGoogleCredential(
        String serverClientId,
        boolean filterAuthorizedAccounts,
        long generation
    ) {
        if (
            googleCredentialManager == null ||
            generation != googleSignInGeneration ||
            !isTrustedWebOrigin()
        ) {
            return;
        }

        GetCustomCredentialOption googleOption = isStableMobilePackage()
            ? new GetSignInWithGoogleOption.Builder(serverClientId).build()
            : new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(filterAuthorizedAccounts)
                .setServerClientId(serverClientId)
                .setAutoSelectEnabled(false)
                .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(googleOption)
            .build();

        final CancellationSignal cancellationSignal = new CancellationSignal();
        googleSignInCancellationSignal = cancellationSignal;
        try {
            googleCredentialManager.getCredentialAsync(
                this,
                request,
                cancellationSignal,
                ContextCompat.getMainExecutor(this),
                new CredentialManagerCallback<
                    GetCredentialResponse,
                    GetCredentialException
                >() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleGoogleCredentialResult(result, generation, cancellationSignal);
                    }

                    @Override
                    public void onError(GetCredentialException error) {
                        if (!isCurrentGoogleSignIn(generation, cancellationSignal)) {
                            return;
                        }

                        // Without stored authorized accounts, retry once showing all accounts.
                        if (
                            !isStableMobilePackage() &&
                            error instanceof NoCredentialException &&
                            filterAuthorizedAccounts
                        ) {
                            // The signal is cleared before the retry, and the retry keeps the same
                            // generation. The new request stores its own signal, so this one no
                            // longer counts as current.
                            googleSignInCancellationSignal = null;
                            requestGoogleCredential(serverClientId, false, generation);
                            return;
                        }

                        // Errors map to "cancelled", "no_credential", and then either
                        // "credential_" plus the exception's simple class name with a status
                        // parsed from the message (stable mobile package) or "credential_error"
                        // with no status (other packages).
                        finishGoogleSignIn(generation, cancellationSignal);
                        notifyNativeGoogleSignInError(
                            error instanceof GetCredentialCancellationException
                                ? "cancelled"
                                : error instanceof NoCredentialException
                                    ? "no_credential"
                                    : isStableMobilePackage()
                                        ? "credential_" + error.getClass().getSimpleName()
                                        : "credential_error",
                            isStableMobilePackage()
                                ? readGoogleProviderStatus(error.getMessage())
                                : null
                        );
                    }
                }
            );
        } catch (RuntimeException error) {
            // On other packages a synchronous failure is rethrown. On the stable mobile package it
            // ends this sign-in and is reported with the exception's class name.
            if (!isStableMobilePackage()) throw error;
            finishGoogleSignIn(generation, cancellationSignal);
            notifyNativeGoogleSignInError("credential_" + error.getClass().getSimpleName());
        }
    }

    /**
     * Ignores results from stale requests. Only a CustomCredential whose type is the Google ID
     * token type is accepted; anything else is reported as "unsupported_credential". An empty
     * token is reported as "missing_token", and a parsing failure as "invalid_credential". If the
     * page has left the origin, the sign-in ends silently. Each path finishes the sign-in before
     * reporting, so a duplicate callback for the same request is ignored.
     */
    private void handleGoogleCredentialResult(
        GetCredentialResponse response,
        long generation,
        CancellationSignal cancellationSignal
    ) {
        if (!isCurrentGoogleSignIn(generation, cancellationSignal)) {
            return;
        }

        Credential credential = response != null ? response.getCredential() : null;

        if (
            !(credential instanceof CustomCredential) ||
            !"com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(
                credential.getType()
            )
        ) {
            finishGoogleSignIn(generation, cancellationSignal);
            notifyNativeGoogleSignInError("unsupported_credential");
            return;
        }

        try {
            GoogleIdTokenCredential googleCredential =
                GoogleIdTokenCredential.createFrom(
                    ((CustomCredential) credential).getData()
                );
            String idToken = googleCredential.getIdToken();
            if (idToken == null || idToken.isEmpty()) {
                finishGoogleSignIn(generation, cancellationSignal);
                notifyNativeGoogleSignInError("missing_token");
                return;
            }
            if (!isTrustedWebOrigin()) {
                finishGoogleSignIn(generation, cancellationSignal);
                return;
            }
            finishGoogleSignIn(generation, cancellationSignal);
            deliverGoogleIdTokenToTrustedWebView(idToken);
        } catch (Exception error) {
            finishGoogleSignIn(generation, cancellationSignal);
            notifyNativeGoogleSignInError("invalid_credential");
        }
    }

    /**
     * Current means the generation still matches, this signal is still the stored one, and it has
     * not been cancelled. All three must hold.
     */
    private boolean isCurrentGoogleSignIn(
        long generation,
        CancellationSignal cancellationSignal
    ) {
        return generation == googleSignInGeneration &&
            googleSignInCancellationSignal == cancellationSignal &&
            !cancellationSignal.isCanceled();
    }

    /**
     * Acts only for the live request. It clears the signal and advances the generation, so later
     * callbacks from the same request fail isCurrentGoogleSignIn.
     */
    private void finishGoogleSignIn(
        long generation,
        CancellationSignal cancellationSignal
    ) {
        if (
            generation != googleSignInGeneration ||
            googleSignInCancellationSignal != cancellationSignal
        ) {
            return;
        }

        googleSignInCancellationSignal = null;
        googleSignInGeneration++;
    }

    /**
     * Advances the generation even when nothing is pending, which makes every earlier request
     * stale. The system request is cancelled only if a signal is stored.
     */
    private void cancelNativeGoogleSignIn() {
        googleSignInGeneration++;
        if (googleSignInCancellationSignal == null) return;
        googleSignInCancellationSignal.cancel();
        googleSignInCancellationSignal = null;
    }

    /**
     * Requires a length of 1 to 512, the Google client-id suffix, and only letters, digits, '-',
     * '_' and '.'. For example, "123-abc.apps.googleusercontent.com" passes, while the same id
     * containing a space or '/' fails. Character.isLetterOrDigit also accepts non-ASCII letters.
     */
    private boolean isValidGoogleServerClientId(String value) {
        if (
            value == null ||
            value.isEmpty() ||
            value.length() > GOOGLE_CLIENT_ID_MAX_LENGTH ||
            !value.endsWith(GOOGLE_CLIENT_ID_SUFFIX)
        ) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (
                !Character.isLetterOrDigit(character) &&
                character != '-' &&
                character != '_' &&
                character != '.'
            ) {
                return false;
            }
        }
        return true;
    }

    private boolean isTrustedWebOrigin() {
        if (bridge == null || bridge.getWebView() == null) return false;
        try {
            Uri currentUrl = Uri.parse(bridge.getWebView().getUrl());
            int port = currentUrl.getPort();
            return "https".equalsIgnoreCase(currentUrl.getScheme()) &&
                "app-host.example".equalsIgnoreCase(currentUrl.getHost()) &&
                (port == -1 || port == 443) &&
                TRUSTED_WEB_ORIGIN.equals(
                    "https://" + currentUrl.getHost().toLowerCase(Locale.ROOT)
                );
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * JSONObject.quote turns the token into a quoted, escaped JavaScript string literal. The
     * origin is checked again when the posted task runs, because the page may navigate in between.
     * The handler is called only if the page defines it as a function.
     */
    private void deliverGoogleIdTokenToTrustedWebView(String idToken) {
        if (!isTrustedWebOrigin() || bridge == null || bridge.getWebView() == null) return;
        String tokenLiteral = JSONObject.quote(idToken);
        bridge.getWebView().post(() -> {
            if (!isTrustedWebOrigin()) return;
            bridge.getWebView().evaluateJavascript(
                "if(typeof window.onNativeGoogleAuthCredential==='function'){" +
                    "window.onNativeGoogleAuthCredential(" + tokenLiteral + ");" +
                    "}",
                null
            );
        });
    }

    private void notifyNativeGoogleSignInError(String message) {
        notifyNativeGoogleSignInError(message, null);
    }

    // Reads a leading "[status]" code from a provider error message.
    private static Integer readGoogleProviderStatus(String message) {
        // Returns null when there is no message or no leading status, and the page then receives a
        // JavaScript null.
        if (message == null) return null;
        Matcher matcher = GOOGLE_STATUS_PREFIX.matcher(message);
        return matcher.find() ? Integer.valueOf(matcher.group(1)) : null;
    }
    /**
     * The status is concatenated directly, so null becomes the literal null in the script. For
     * example, ("cancelled", null) produces onNativeGoogleAuthError("cancelled",null). A null
     * message is sent as "credential_error". As with the token, the origin is rechecked when the
     * posted task runs.
     */
    private void notifyNativeGoogleSignInError(String message, Integer providerStatusCode) {
        if (!isTrustedWebOrigin() || bridge == null || bridge.getWebView() == null) return;
        String messageLiteral = JSONObject.quote(
            message == null ? "credential_error" : message
        );
        bridge.getWebView().post(() -> {
            if (!isTrustedWebOrigin()) return;
            bridge.getWebView().evaluateJavascript(
                "if(typeof window.onNativeGoogleAuthError==='function'){" +
                    "window.onNativeGoogleAuthError(" + messageLiteral + "," +
                    providerStatusCode +
                    ");" +
                    "}",
                null
            );
        });
    }

    /**
     * Uses the status-bar and cutout insets regardless of visibility, so the value holds while
     * immersive mode hides the bars. Physical pixels are divided by density: a top inset of 96 px
     * at density 2.0 returns 48. Missing insets or a non-positive density return 0.
     */
    private int getSafeAreaInsetTopCssPx() {
        WindowInsetsCompat insets =
            ViewCompat.getRootWindowInsets(getWindow().getDecorView());

        if (insets == null) {
            return 0;
        }

        Insets stableInsets = insets.getInsetsIgnoringVisibility(
            WindowInsetsCompat.Type.statusBars() |
                WindowInsetsCompat.Type.displayCutout()
        );
        float density = getResources().getDisplayMetrics().density;

        if (density > 0) {
            return Math.max(
                0,
                Math.round(stableInsets.top / density)
            );
        }

        return 0;
    }

    /**
     * Returns an empty string when the version name is null or the package lookup fails.
     */
    private String getInstalledAppVersionName() {
        try {
            PackageInfo info = getPackageManager()
                .getPackageInfo(getPackageName(), 0);

            return info.versionName != null
                ? info.versionName
                : "";
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Uses the long version code from Android P on and the older int field before that. A lookup
     * failure returns 0.
     */
    private long getInstalledAppVersionCode() {
        try {
            PackageInfo info = getPackageManager()
                .getPackageInfo(getPackageName(), 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (Exception error) {
            return 0L;
        }
    }

    /**
     * Runs on the UI thread because JavaScript interface calls arrive on another thread. A launch
     * failure, for example when no browser is available, is ignored.
     */
    private void openDownloadsPage() {
        runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getDownloadsUrl()));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(intent);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Uses the application id, so only an id ending in ".beta" counts as beta.
     */
    private boolean isBetaPackage() {
        return getPackageName().endsWith(".beta");
    }

    private String getDownloadsUrl() {
        return isBetaPackage() ? BETA_DOWNLOADS_URL : STABLE_DOWNLOADS_URL;
    }

    /**
     * Posts four attempts, at 750, 2000, 5000 and 9000 ms, on every call. onCreate, onStart and
     * onResume all call it, so attempts can overlap; the script's dataset marker keeps its click
     * listener bound only once.
     */
    private void scheduleUpdateUi() {
        for (int delay : UPDATE_UI_DELAYS_MS) {
            mainHandler.postDelayed(this::applyUpdateUi, delay);
        }
    }

    // Rewrites the web update dialog so its button opens the downloads page instead of updating in-app.
    private void applyUpdateUi() {
        // The wording is chosen in Java by package type, and in the page by document language:
        // exactly "en" shows English, anything else shows Russian. The script returns if the
        // dialog, button or copy element is missing, hides the progress and install elements, and
        // binds a capture-phase click listener once. That listener stops the page's own handlers
        // and calls FafkaHostNative.openUpdatePage. A MutationObserver reapplies the text whenever
        // the lang attribute changes.
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }

        final String messageEn = isBetaPackage()
            ? "A new version is available. Open the official Beta downloads page in your browser."
            : "A new version is available. Open the official downloads page in your browser.";
        final String messageRu = isBetaPackage()
            ? "Доступна новая версия. Откройте официальную страницу Beta-сборок в браузере."
            : "Доступна новая версия. Откройте официальную страницу загрузки в браузере.";
        final String buttonEn = isBetaPackage() ? "OPEN BETA DOWNLOADS" : "OPEN DOWNLOADS";
        final String buttonRu = isBetaPackage() ? "ОТКРЫТЬ BETA-СБОРКИ" : "ОТКРЫТЬ ЗАГРУЗКИ";
        // Quoting turns each text into an escaped string literal before it is placed in the
        // script.
        final String messageEnLiteral = JSONObject.quote(messageEn);
        final String messageRuLiteral = JSONObject.quote(messageRu);
        final String buttonEnLiteral = JSONObject.quote(buttonEn);
        final String buttonRuLiteral = JSONObject.quote(buttonRu);

        String js = "(function(){" +
            "var d=document.getElementById('player-app-update-dialog');" +
            "var b=document.getElementById('player-app-update-start');" +
            "var c=document.getElementById('player-app-update-copy');" +
            "var p=document.getElementById('player-app-update-progress-wrap');" +
            "var i=document.getElementById('player-app-update-install');" +
            "if(!d||!b||!c)return;" +
            "function t(){return document.documentElement.lang==='en';}" +
            "function apply(){" +
            "c.textContent=t()?" + messageEnLiteral + ":" + messageRuLiteral + ";" +
            "b.textContent=t()?" + buttonEnLiteral + ":" + buttonRuLiteral + ";" +
            "if(p)p.hidden=true;if(i)i.hidden=true;" +
            "}" +
            "apply();" +
            "if(!b.dataset.fafkaBetaBound){" +
            "b.dataset.fafkaBetaBound='1';" +
            "b.addEventListener('click',function(e){" +
            "e.preventDefault();e.stopImmediatePropagation();" +
            "window.FafkaHostNative.openUpdatePage();" +
            "},{capture:true});" +
            "new MutationObserver(apply).observe(document.documentElement,{attributes:true,attributeFilter:['lang']});" +
            "}" +
            "})()";

        bridge.getWebView().evaluateJavascript(js, null);
    }

    /**
     * Passes no headers, so the result is always a full response or null.
     */
    private WebResourceResponse tryOpenBundledSound(Uri uri) {
        return tryOpenBundledSound(uri, null);
    }

    // Serves /sounds/ requests from bundled assets, honouring a single byte range.
    private WebResourceResponse tryOpenBundledSound(Uri uri, Map<String, String> requestHeaders) {
        // Only the path is checked, so a /sounds/ path on any host is answered from assets. A
        // fafka_remote_audio=1 query opts out, and a failure reading the query is ignored.
        if (uri == null) {
            return null;
        }

        try {
            if ("1".equals(uri.getQueryParameter("fafka_remote_audio"))) {
                return null;
            }
        } catch (Exception ignored) {
        }

        String encodedPath = uri.getEncodedPath();
        if (encodedPath == null || !encodedPath.startsWith("/sounds/")) {
            return null;
        }

        String decodedPath;

        try {
            decodedPath = URLDecoder.decode(encodedPath, "UTF-8");
        } catch (Exception error) {
            decodedPath = uri.getPath();
        }

        // The decoded path is checked again and rejected if it contains "..". This keeps the asset
        // path under public/sounds/, even for an encoded form such as "%2E%2E".
        if (
            decodedPath == null ||
            !decodedPath.startsWith("/sounds/") ||
            decodedPath.contains("..")
        ) {
            return null;
        }

        // Drops the leading slash and prefixes "public/". For example, "/sounds/a%20b.mp3" decodes
        // to "/sounds/a b.mp3" and maps to asset "public/sounds/a b.mp3".
        String assetPath = "public/" + decodedPath.substring(1);

        InputStream stream = null;

        try {
            stream = getAssets().open(assetPath);

            long assetLength = getBundledAssetLength(assetPath, stream);
            String rangeHeader = getHeaderIgnoreCase(requestHeaders, "Range");
            ByteRange range = parseByteRange(rangeHeader, assetLength);

            if (rangeHeader != null && assetLength > 0 && range == null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }

                Map<String, String> unsatisfiedHeaders = buildSoundHeaders(0);
                unsatisfiedHeaders.put("Content-Range", "bytes */" + assetLength);

                return new WebResourceResponse(
                    getMimeType(decodedPath),
                    null,
                    416,
                    "Range Not Satisfiable",
                    unsatisfiedHeaders,
                    new ByteArrayInputStream(new byte[0])
                );
            }

            // With no usable range, the whole asset stream is handed to a 200 response, with
            // Content-Length set to the known length.
            if (range == null || assetLength <= 0) {
                return new WebResourceResponse(
                    getMimeType(decodedPath),
                    null,
                    200,
                    "OK",
                    buildSoundHeaders(assetLength),
                    stream
                );
            }

            // Skips to the range start and then caps the stream at the range length. For example,
            // "bytes=100-199" on a 1000-byte asset skips 100 bytes, sends 100 bytes, and sets
            // Content-Range "bytes 100-199/1000".
            skipFully(stream, range.start);

            long contentLength = Math.max(0, range.end - range.start + 1);
            Map<String, String> headers = buildSoundHeaders(contentLength);
            headers.put("Content-Range", "bytes " + range.start + "-" + range.end + "/" + assetLength);

            InputStream limitedStream = new LimitedInputStream(stream, contentLength);

            return new WebResourceResponse(
                getMimeType(decodedPath),
                null,
                206,
                "Partial Content",
                headers,
                limitedStream
            );
        } catch (IOException error) {
            // A missing asset, or a read failure, returns null, so the request falls through to
            // normal handling.
            return null;
        }
    }

    /**
     * Matches by extension in any letter case. Any other extension is served as
     * application/octet-stream.
     */
    private String getMimeType(String path) {
        String lowerPath = path != null ? path.toLowerCase() : "";

        if (lowerPath.endsWith(".mp3")) return "audio/mpeg";
        if (lowerPath.endsWith(".ogg")) return "audio/ogg";
        if (lowerPath.endsWith(".wav")) return "audio/wav";
        if (lowerPath.endsWith(".m4a")) return "audio/mp4";
        if (lowerPath.endsWith(".aac")) return "audio/aac";

        return "application/octet-stream";
    }

    /**
     * Content-Length is added only for values of 0 or more. The 416 response passes 0 to match its
     * empty body.
     */
    private Map<String, String> buildSoundHeaders(long contentLength) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Accept-Ranges", "bytes");
        headers.put("Cache-Control", "public, max-age=31536000, immutable");
        headers.put("X-Content-Type-Options", "nosniff");

        if (contentLength >= 0) {
            headers.put("Content-Length", String.valueOf(contentLength));
        }

        return headers;
    }

    /**
     * Reads the length from an asset file descriptor, which works only for assets stored
     * uncompressed. Otherwise it falls back to stream.available(), and to 0 if that throws. A
     * result of 0 makes the caller skip range handling and send a full response.
     */
    private long getBundledAssetLength(String assetPath, InputStream stream) {
        try (AssetFileDescriptor descriptor = getAssets().openFd(assetPath)) {
            long length = descriptor.getLength();
            if (length >= 0) {
                return length;
            }
        } catch (IOException ignored) {
        }

        try {
            return Math.max(0, stream.available());
        } catch (IOException ignored) {
            return 0;
        }
    }

    /**
     * Returns the value of the first key that matches ignoring case. Null headers or a null name
     * give null.
     */
    private String getHeaderIgnoreCase(Map<String, String> headers, String name) {
        if (headers == null || name == null) {
            return null;
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Handles only the first range in the header. "bytes=500-" on 1000 bytes gives 500–999.
     * "bytes=-200" gives 800–999, and "bytes=-2000" gives 0–999. "bytes=0-5000" is clamped to
     * 0–999. "bytes=1000-", "bytes=-0", a reversed range, or non-numeric text give null.
     * "bytes=0-10,20-30" gives 0–10.
     */
    private ByteRange parseByteRange(String rangeHeader, long assetLength) {
        if (rangeHeader == null || assetLength <= 0) {
            return null;
        }

        String value = rangeHeader.trim();
        if (!value.startsWith("bytes=")) {
            return null;
        }

        String rawRange = value.substring("bytes=".length()).trim();
        int commaIndex = rawRange.indexOf(',');
        if (commaIndex >= 0) {
            rawRange = rawRange.substring(0, commaIndex).trim();
        }

        int dashIndex = rawRange.indexOf('-');
        if (dashIndex < 0) {
            return null;
        }

        try {
            String startText = rawRange.substring(0, dashIndex).trim();
            String endText = rawRange.substring(dashIndex + 1).trim();

            long start;
            long end;

            if (startText.isEmpty()) {
                long suffixLength = Long.parseLong(endText);
                if (suffixLength <= 0) {
                    return null;
                }
                start = Math.max(0, assetLength - suffixLength);
                end = assetLength - 1;
            } else {
                start = Long.parseLong(startText);
                end = endText.isEmpty() ? assetLength - 1 : Long.parseLong(endText);
            }

            if (start < 0 || start >= assetLength || end < start) {
                return null;
            }

            end = Math.min(end, assetLength - 1);
            return new ByteRange(start, end);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * skip may move fewer bytes than asked, or none at all. When it moves none, a single read
     * tells a stall from the end of the stream. Reaching the end stops quietly, and the limited
     * stream then simply returns fewer bytes.
     */
    private void skipFully(InputStream stream, long bytesToSkip) throws IOException {
        long remaining = bytesToSkip;

        while (remaining > 0) {
            long skipped = stream.skip(remaining);

            if (skipped <= 0) {
                if (stream.read() == -1) {
                    return;
                }
                skipped = 1;
            }

            remaining -= skipped;
        }
    }

    /**
     * Inclusive start and end offsets, with end already clamped to the last byte of the asset.
     */
    private static final class ByteRange {
        final long start;
        final long end;

        ByteRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Returns end-of-stream after the given number of bytes, even if the wrapped stream has more.
     * Closing it closes the wrapped asset stream. The count drops only on successful reads, and
     * the int cast is bounded by the requested length.
     */
    private static class LimitedInputStream extends InputStream {
        private final InputStream wrapped;
        private long remaining;

        LimitedInputStream(InputStream wrapped, long remaining) {
            this.wrapped = wrapped;
            this.remaining = Math.max(0, remaining);
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0) {
                return -1;
            }

            int value = wrapped.read();
            if (value != -1) {
                remaining -= 1;
            }

            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (remaining <= 0) {
                return -1;
            }

            int allowed = (int) Math.min(length, remaining);
            int read = wrapped.read(buffer, offset, allowed);

            if (read > 0) {
                remaining -= read;
            }

            return read;
        }

        @Override
        public void close() throws IOException {
            wrapped.close();
        }
    }

    /**
     * Bundled pages under the asset root's public folder. The Russian variants have no language
     * suffix and the English ones end in "-en".
     */
    private static final String LOCAL_SERVER_ERROR_PAGE_URL_RU =
        "file:///android_asset/public/error.html";

    private static final String LOCAL_SERVER_ERROR_PAGE_URL_EN =
        "file:///android_asset/public/error-en.html";

    private static final String LOCAL_CONNECTION_ERROR_PAGE_URL_RU =
        "file:///android_asset/public/connection-error.html";

    private static final String LOCAL_CONNECTION_ERROR_PAGE_URL_EN =
        "file:///android_asset/public/connection-error-en.html";

    private static final String LOCAL_OFFLINE_PAGE_URL_RU =
        "file:///android_asset/public/offline.html";

    private static final String LOCAL_OFFLINE_PAGE_URL_EN =
        "file:///android_asset/public/offline-en.html";

    /**
     * Time a remote main-frame load may run before it is checked in scheduleMainPageLoadTimeout.
     */
    private static final long MAIN_PAGE_LOAD_TIMEOUT_MS = 10000;
    /**
     * The backoff starts at this delay and doubles per automatic attempt, up to
     * LOCAL_FALLBACK_RETRY_MAX_MS.
     */
    private static final long LOCAL_FALLBACK_RETRY_INITIAL_MS = 10000;
    private static final long LOCAL_FALLBACK_RETRY_MAX_MS = 60000;
    /**
     * Number of automatic retries allowed before auto-retry stops until a user retry or a
     * successful page.
     */
    private static final int LOCAL_FALLBACK_AUTO_RETRY_MAX_ATTEMPTS = 6;
    /**
     * Minimum gap between two automatic retry loads.
     */
    private static final long LOCAL_FALLBACK_RETRY_DEBOUNCE_MS = 2000;
    /**
     * Wait after a network becomes available before checking whether a fallback page needs a
     * retry.
     */
    private static final long NETWORK_RETRY_DELAY_MS = 800;
    /**
     * Times after each scheduleUpdateUi call at which the update dialog rewrite is tried again.
     */
    private static final int[] UPDATE_UI_DELAYS_MS = new int[] { 750, 2000, 5000, 9000 };
}
