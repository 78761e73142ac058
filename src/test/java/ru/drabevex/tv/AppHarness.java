/*
 * Gives every test one way to start the app and to look at or drive its WebView. Tests call launch
 * first; it builds a fresh activity through its whole start-up, and the other helpers read the
 * Robolectric shadow of that activity's bridge WebView. callNative and request let a test act as
 * the page or as the WebView would. setNetworkValidated changes the emulator-wide active network,
 * so its effect reaches every later launch in the same test until it is called again.
 */
package ru.drabevex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import ru.drabevex.tv.stubs.ShadowCredentialManager;

/** Starts the app as Android does and plays the parts of the WebView and the network around it. */
final class AppHarness {
    private AppHarness() {}

    /**
     * The launcher intent of the manifest, resolved by the package manager, on a device that has a
     * WebView installed (Capacitor checks its version) and no Google account.
     */
    static ActivityController<? extends MainActivity> launch() throws ClassNotFoundException {
        // Runs before anything else so each launch begins from the stub's default state and
        // nothing is carried over from an earlier launch.
        ShadowCredentialManager.reset();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "135.0.7049.111";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, and
        // the next statement would then throw a NullPointerException.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is loaded by name from the manifest, so whichever build's launcher is merged
        // in gets started (StableMainActivity in SignInOnMobileTest); asSubclass throws
        // ClassCastException if that class is not a MainActivity.
        Class<? extends MainActivity> activity =
            Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class);
        // setup runs create, start, postCreate, resume and visible, so the bridge, its WebView and
        // the first loadUrl all exist when the helpers below are called.
        return Robolectric.buildActivity(activity, launcher).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** The client that the WebView calls back, as the app left it. */
    static WebViewClient client(MainActivity activity) {
        // Read from the WebView rather than from the bridge, because the app installs a client of
        // its own; StartTest asserts the two differ.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The last script that the app evaluated in the WebView. */
    static String lastScript(MainActivity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** Calls a method of FafkaHostNative as the page's script would. */
    static Object callNative(MainActivity activity, String name, Object... arguments) throws Exception {
        Object hostNative = shadowOf(webView(activity)).getJavascriptInterface("FafkaHostNative");
        // The first public method whose name and argument count match is invoked; argument types
        // are not checked. The result comes back boxed, so getAppVersionCode returns a Long.
        for (Method method : hostNative.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                return method.invoke(hostNative, arguments);
            }
        }
        // Thrown when nothing matches, for example when a method is called with the wrong number
        // of arguments.
        throw new NoSuchMethodException(name);
    }

    static WebResourceRequest request(String url, boolean mainFrame, Map<String, String> headers) {
        // The proxy answers only the four getters below; every other call returns false, so
        // queries such as isRedirect and hasGesture read false.
        return (WebResourceRequest) Proxy.newProxyInstance(
            AppHarness.class.getClassLoader(),
            new Class<?>[] { WebResourceRequest.class },
            (proxy, method, arguments) -> {
                switch (method.getName()) {
                    case "getUrl": return Uri.parse(url);
                    case "isForMainFrame": return mainFrame;
                    // Passed through as given, so a null map reaches the app as null.
                    case "getRequestHeaders": return headers;
                    case "getMethod": return "GET";
                    default: return false;
                }
            });
    }

    /** The active network: validated internet, or connected but not validated. */
    static void setNetworkValidated(boolean validated) {
        ConnectivityManager connectivity = (ConnectivityManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A fresh capabilities object means anything set by an earlier call is dropped: INTERNET
        // is always present and VALIDATED only when requested.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }
}
