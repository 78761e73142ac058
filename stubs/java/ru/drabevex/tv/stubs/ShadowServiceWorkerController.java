/*
 * One shared controller keeps the last installed client for tests to reach.
 */
package ru.drabevex.tv.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView's ServiceWorkerController, which Robolectric lacks (the real one throws
 * from WebViewFactory). It keeps the client that was installed last, so that a request can be put
 * to it as the WebView would put a service worker fetch.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    public static ServiceWorkerClient getServiceWorkerClient() {
        return CONTROLLER.client;
    }

    private static final class Controller extends ServiceWorkerController {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // This gives no settings object, unlike the WebView's controller.
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
