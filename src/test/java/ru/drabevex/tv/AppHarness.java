package ru.drabevex.tv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android does: the launcher intent of the manifest, resolved by the package
 * manager, on a device that has a WebView installed (Capacitor checks its version).
 */
final class AppLauncher {
    private AppLauncher() {}

    static ActivityController<? extends MainActivity> launch() throws ClassNotFoundException {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "135.0.7049.111";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends MainActivity> activity =
            Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class);
        return Robolectric.buildActivity(activity, launcher).setup();
    }
}
