/*
 * Opens an OAuth URI in an Auth Tab, trying the default browser first and then Chrome, and falls
 * back to the inherited launcher when neither supports Auth Tabs or launching throws. The result
 * launcher is created as a field so it is registered before the activity starts, and its callback
 * passes a successful return URI to deliverStableOAuthReturn.
 */
package ru.drabevex.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.browser.auth.AuthTabIntent;
import androidx.browser.customtabs.CustomTabsClient;

import java.util.Collections;

public final class StableMainActivity extends MainActivity {
  private static final String CHROME_PACKAGE = "com.android.chrome";

  private final ActivityResultLauncher<Intent> oauthLauncher =
    AuthTabIntent.registerActivityResultLauncher(this, this::onOAuthTabResult);

  @Override
  protected void launchStableOAuthBrowser(Uri oauthUri) {
    // With an empty package list, only the default browser's package can come back here.
    String packageName = CustomTabsClient.getPackageName(this, Collections.emptyList());
    // Fall back to Chrome when the default browser has no Auth Tab support
    if (packageName == null || !CustomTabsClient.isAuthTabSupported(this, packageName)) {
      packageName = CHROME_PACKAGE;
      if (!CustomTabsClient.isAuthTabSupported(this, packageName)) {
        // Null skips the Auth Tab attempt and goes straight to the inherited launcher.
        packageName = null;
      }
    }
    if (packageName != null) {
      try {
        AuthTabIntent authTabIntent = new AuthTabIntent.Builder().build();
        authTabIntent.intent.setPackage(packageName);
        authTabIntent.launch(
          oauthLauncher,
          oauthUri,
          STABLE_OAUTH_RETURN_HOST,
          STABLE_OAUTH_RETURN_PATH);
        return;
      } catch (ActivityNotFoundException | SecurityException ignored) {
      }
    }
    super.launchStableOAuthBrowser(oauthUri);
  }

  private void onOAuthTabResult(AuthTabIntent.AuthResult result) {
    // An OK result whose delivery fails falls through, so it is reported as a browser error.
    if (result.resultCode == Activity.RESULT_OK &&
      deliverStableOAuthReturn(result.resultUri, null)) {
      return;
    }
    if (result.resultCode != Activity.RESULT_CANCELED) {
      notifyStableOAuthBrowserError();
    }
  }
}
