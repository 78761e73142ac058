/*
 * Answers each credential request with a no-credential error, or with a Google ID token once a
 * test sets one, and records the requests until a test takes them.
 */
package ru.drabevex.tv.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's sign-in service behind android.credentials.CredentialManager, which
 * Robolectric runs over a binder that never answers. It answers as a device with no Google account
 * does (TYPE_NO_CREDENTIAL); only a test's own call hands it a Google ID token.
 * It keeps the requests it was asked.
 */
@Implements(value = CredentialManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class ShadowCredentialManager {
    private static final List<GetCredentialRequest> REQUESTS = new ArrayList<>();
    private static String idToken;

    /**
     * The cancellation signal is ignored here, so a cancelled request is still answered, unlike
     * the platform, which can cancel the request through it.
     */
    @Implementation
    protected void getCredential(
        Context context,
        GetCredentialRequest request,
        CancellationSignal cancellationSignal,
        Executor executor,
        OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback
    ) {
        REQUESTS.add(request);
        if (idToken != null) {
            Credential credential = new Credential(
                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                new GoogleIdTokenCredential.Builder().setId("user@example.com").setIdToken(idToken).build().getData()
            );
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        } else {
            GetCredentialException error =
                new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account");
            executor.execute(() -> callback.onError(error));
        }
    }

    /** Only for tests: the next requests get a Google ID token credential. */
    public static void answerWithGoogleIdToken(String token) {
        idToken = token;
    }

    /** Only for tests: the requests since the last call of this. */
    public static List<GetCredentialRequest> takeRequests() {
        List<GetCredentialRequest> requests = new ArrayList<>(REQUESTS);
        REQUESTS.clear();
        return requests;
    }

    /** Back to a device with no Google account and no requests, for each start of the app. */
    public static void reset() {
        REQUESTS.clear();
        idToken = null;
    }
}
