/*
 * Runs against the stable mobile build, whose launcher resolves to StableMainActivity, as start
 * asserts. It checks how a stable OAuth start in the WebView is moved out to a browser or an auth
 * tab, and how the code comes back through an auth-tab result or a link delivered as a new intent.
 * It also checks which Google credential flow is requested. Constants and the sign-in helper are
 * shared with SignInTest.
 */
package ru.drabevex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drabevex.tv.AppHarness.client;
import static ru.drabevex.tv.AppHarness.lastScript;
import static ru.drabevex.tv.AppHarness.loadedUrl;
import static ru.drabevex.tv.AppHarness.request;
import static ru.drabevex.tv.AppHarness.webView;
import static ru.drabevex.tv.SignInTest.CLIENT_ID;
import static ru.drabevex.tv.SignInTest.HEX;
import static ru.drabevex.tv.SignInTest.OAUTH_START;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.auth.AuthTabIntent;
import androidx.browser.customtabs.CustomTabsService;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import ru.drabevex.tv.stubs.ShadowCredentialManager;

/** ru.drabevex.mobile, the stable mobile app. */
@RunWith(RobolectricTestRunner.class)
public class SignInOnMobileTest {
    /**
     * The page the stable build loads at launch; refused links and cancelled sign-ins leave it in
     * place.
     */
    private static final String HOME = "https://app-host.example/";
    private static final String RETURN = "https://app-host.example/android-auth/complete";
    /**
     * The returned code is appended to this fragment key, so a code c loads PLAY + c.
     */
    private static final String PLAY = "https://app-host.example/play#android-oauth-code=";
    private ActivityController<? extends MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        controller = AppHarness.launch();
        activity = controller.get();
        assertEquals(StableMainActivity.class, activity.getClass());
    }

    private boolean navigate(String url) {
        // A main-frame navigation; true means the app took it over, false leaves it to the
        // WebView.
        return client(activity).shouldOverrideUrlLoading(webView(activity), request(url, true, null));
    }

    private void openLink(Intent intent) {
        // The link arrives through onNewIntent, and the idle lets any work the app posts for it
        // run before the assertions.
        controller.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void installBrowserWithAuthTab() {
        // Registers a Custom Tabs service that declares the auth-tab category. Without it, the
        // plain ACTION_VIEW path tested first is taken.
        ComponentName service = new ComponentName("com.android.chrome", "com.android.chrome.CustomTabsService");
        IntentFilter filter = new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        filter.addCategory("androidx.browser.auth.category.AuthTab");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, filter);
    }

    @Test
    public void oauthStartOpensABrowserAndMalformedStartsStayInTheWebView() {
        // Dropping the last character leaves 63 hex digits in android_start, which the app leaves
        // to the WebView without starting anything.
        assertFalse(navigate(OAUTH_START.substring(0, OAUTH_START.length() - 1)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(navigate(OAUTH_START));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(OAUTH_START, browser.getDataString());

        // With checkActivities on, startActivity throws ActivityNotFoundException for an intent
        // nothing resolves, so the app reports a browser error to the page instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(navigate(OAUTH_START));
        assertTrue(lastScript(activity).contains("window.onStableOAuthBrowserError()"));
    }

    @Test
    public void authTabResultIsDeliveredAndACancelStaysSilent() {
        installBrowserWithAuthTab();
        assertTrue(navigate(OAUTH_START));
        ShadowActivity.IntentForResult authTab = shadowOf(activity).getNextStartedActivityForResult();
        // The auth tab is started for a result in the registered browser package, with the
        // redirect host and path split from RETURN.
        assertEquals("com.android.chrome", authTab.intent.getPackage());
        assertEquals(OAUTH_START, authTab.intent.getDataString());
        assertEquals("app-host.example", authTab.intent.getStringExtra(AuthTabIntent.EXTRA_HTTPS_REDIRECT_HOST));
        assertEquals("/android-auth/complete", authTab.intent.getStringExtra(AuthTabIntent.EXTRA_HTTPS_REDIRECT_PATH));
        shadowOf(activity).receiveResult(authTab.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, loadedUrl(activity));
        String script = lastScript(activity);
        // lastScript is null when nothing has been evaluated; a cancel must add no error call.
        assertFalse(script != null && script.contains("onStableOAuthBrowserError"));

        navigate(OAUTH_START);
        authTab = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(authTab.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.parse(RETURN + "#code=" + HEX)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PLAY + HEX, loadedUrl(activity));
    }

    @Test
    public void returnLinkLoadsThePlayPageAndOtherLinksAreRefused() {
        // Refused in turn: a query on the return path, another host, and a code in another form.
        // Each leaves HOME loaded.
        for (String refused : new String[] {
            RETURN + "?next=1#code=" + HEX, "https://app.example/android-auth/complete#code=" + HEX, RETURN + "#code=abc123",
        }) {
            openLink(new Intent(Intent.ACTION_VIEW, Uri.parse(refused)));
            assertEquals(HOME, loadedUrl(activity));
        }
        openLink(new Intent(Intent.ACTION_VIEW, Uri.parse(RETURN + "#code=" + HEX)));
        assertEquals(PLAY + HEX, loadedUrl(activity));

        // Still 64 hex digits but different from HEX, so the assertion shows the extra's own value
        // is used and not the earlier code.
        String code = HEX.replace('0', 'f');
        openLink(new Intent(Intent.ACTION_VIEW, Uri.parse(RETURN)).putExtra("android_oauth_code", code));
        assertEquals(PLAY + code, loadedUrl(activity));
    }

    @Test
    public void googleSignInAsksForTheSignInWithGoogleFlow() throws Exception {
        SignInTest.signIn(activity, CLIENT_ID);
        // The first request's first option; its retrieval bundle carries the Google ID subtype.
        Bundle option = ShadowCredentialManager.takeRequests().get(0).getCredentialOptions().get(0).getCredentialRetrievalData();
        assertEquals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL,
            option.getString(GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE));
    }
}
