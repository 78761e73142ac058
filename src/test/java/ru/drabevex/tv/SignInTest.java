/*
 * Holds the constants and sign-in helper that SignInOnMobileTest shares, and checks the default
 * build's side of sign-in. A stable OAuth start stays in the WebView there, and native Google
 * sign-in runs through the credential-manager shadow. Results come back to the page as
 * window.onNativeGoogleAuth callbacks, which the tests read from the last evaluated script.
 */
package ru.drabevex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drabevex.tv.AppHarness.callNative;
import static ru.drabevex.tv.AppHarness.client;
import static ru.drabevex.tv.AppHarness.lastScript;
import static ru.drabevex.tv.AppHarness.request;
import static ru.drabevex.tv.AppHarness.webView;

import android.credentials.GetCredentialRequest;
import android.os.Looper;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.drabevex.tv.stubs.ShadowCredentialManager;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    static final String CLIENT_ID = "123-abc.apps.googleusercontent.com";
    static final String HEX = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    /**
     * HEX is the android_start value; SignInOnMobileTest cuts one character off this URL to get a
     * start it refuses.
     */
    static final String OAUTH_START = "https://app-host.example/api/auth/provider/vk/start?android_start=" + HEX;

    /** Starts a sign-in as the page does and returns the last script the WebView got. */
    static String signIn(MainActivity activity, String clientId) throws Exception {
        callNative(activity, "startGoogleSignIn", clientId);
        // The answer and the callback script arrive through the main looper, so the script is read
        // only after it has run.
        shadowOf(Looper.getMainLooper()).idle();
        return lastScript(activity);
    }

    @Test
    public void stableOAuthStartIsLeftToTheWebViewOffTheMobileApp() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), request(OAUTH_START, true, null)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void invalidClientIdIsReportedAndAGoogleIdTokenReachesThePage() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        // A client ID with a space is answered with invalid_client_id.
        assertTrue(signIn(activity, "123 abc.apps.googleusercontent.com")
            .contains("window.onNativeGoogleAuthError(\"invalid_client_id\",null)"));

        // Set before the sign-in starts, so the request made next is answered with this token.
        ShadowCredentialManager.answerWithGoogleIdToken("id-token-1");
        assertTrue(signIn(activity, CLIENT_ID).contains("window.onNativeGoogleAuthCredential(\"id-token-1\")"));
    }

    @Test
    public void withoutAccountTheRequestIsRetriedUnfilteredThenNoCredentialIsReported() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        // With no answer set, the app asks twice, first filtered to authorized accounts and then
        // unfiltered, and only then reports no_credential.
        assertTrue(signIn(activity, CLIENT_ID).contains("window.onNativeGoogleAuthError(\"no_credential\",null)"));
        List<Boolean> filtered = new ArrayList<>();
        for (GetCredentialRequest request : ShadowCredentialManager.takeRequests()) {
            // Rebuilds each option from its bundle to read back the filter flag that the app set.
            filtered.add(GetGoogleIdOption.createFrom(
                request.getCredentialOptions().get(0).getCredentialRetrievalData()).getFilterByAuthorizedAccounts());
        }
        assertEquals(Arrays.asList(true, false), filtered);
    }

    @Test
    public void destroyDropsTheAnswerOfAPendingSignIn() throws Exception {
        ActivityController<? extends MainActivity> controller = AppHarness.launch();
        MainActivity activity = controller.get();
        // The answer is ready but is delivered only when the looper runs, which happens after
        // destroy.
        ShadowCredentialManager.answerWithGoogleIdToken("late-token");
        callNative(activity, "startGoogleSignIn", CLIENT_ID);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        String script = lastScript(activity);
        // lastScript may be null; either way the token must never reach the page.
        assertFalse(script != null && script.contains("late-token"));
    }
}
