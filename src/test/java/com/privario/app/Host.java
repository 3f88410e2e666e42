/*
 * The Android host's part that a device has and Robolectric lacks: a WebView package for
 * Capacitor's version check and a service worker controller that does nothing. Registered as a
 * shadow in robolectric.properties; start() launches MainActivity as the launcher or a tapped link.
 */
package com.privario.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@Implements(ServiceWorkerController.class)
public class Host {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }

    /** The intent the launcher sends (link null) or a tapped link sends. */
    static Intent intent(String link) {
        if (link == null) {
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    static ActivityController<MainActivity> start(String link) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent(link)).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static String company(MainActivity activity) {
        return activity.getSharedPreferences("CapacitorStorage", MainActivity.MODE_PRIVATE)
            .getString("company", null);
    }

    /** The whole stream as UTF-8 text. */
    static String text(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String url(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }
}
