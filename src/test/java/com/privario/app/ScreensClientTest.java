/*
 * Calls the activity's WebViewClient directly with hand-built WebResourceRequest objects to check
 * which requests it answers itself and which it leaves to the network, shown by a null response.
 * Packaged assets under /assets/ are served with a long immutable cache. When the shadow
 * ConnectivityManager reports no internet capability, main-frame page navigations get a packaged
 * HTML page, except API and download paths. The local start page is served as well, and
 * shouldOverrideUrlLoading keeps portal links inside the WebView.
 */
package com.privario.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensClientTest {

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start() {
        activity = Host.start(null).get();
        webView = Host.webView(activity);
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Runs the request through shouldInterceptRequest; a null result means the WebView fetches it
     * from the network.
     */
    private WebResourceResponse ask(String method, String url, boolean mainFrame) {
        return client.shouldInterceptRequest(webView, request(method, url, mainFrame));
    }

    private static WebResourceRequest request(String method, String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            // hasGesture mirrors mainFrame, so main-frame requests look user-initiated.
            public boolean hasGesture() { return mainFrame; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Replaces the active network's capabilities. With internet false the set is left empty, and
     * the client then serves pages as when offline.
     */
    private void online(boolean internet) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void packagedAssetHasItsTypeAndLongCache() throws IOException {
        WebResourceResponse css = ask("GET", "https://acme.portal.example/assets/screens.css", false);

        assertEquals("text/css", css.getMimeType());
        // max-age 31536000 seconds is 365 days of 86400 seconds each.
        assertEquals("public, max-age=31536000, immutable", css.getResponseHeaders().get("Cache-Control"));
        assertTrue(Host.text(css.getData()).contains("font-family"));
    }

    @Test
    public void missingTraversingOrNonGetAssetsGoToNetwork() {
        online(true);
        // Three misses: an asset that is not packaged, a path that uses .. to climb out of assets,
        // and a non-GET method. The POST to screens.css shows a file that does exist still gets
        // null.
        assertNull(ask("GET", "https://acme.portal.example/assets/missing.js", false));
        assertNull(ask("GET", "https://acme.portal.example/assets/../index.html", false));
        assertNull(ask("POST", "https://acme.portal.example/assets/screens.css", false));
    }

    @Test
    public void offlineNavigationGetsPackagedPageExceptApi() throws IOException {
        // Offline, a main-frame navigation to a portal page gets the packaged HTML, which links
        // the packaged stylesheet, while /api/ and /download/ paths are still left to the network.
        // Once online, the same page navigation is left to the network too.
        online(false);
        WebResourceResponse page = ask("GET", "https://acme.portal.example/orders", true);
        assertEquals("text/html", page.getMimeType());
        assertTrue(Host.text(page.getData()).contains("/assets/screens.css"));
        assertNull(ask("GET", "https://acme.portal.example/api/orders", true));
        assertNull(ask("GET", "https://acme.portal.example/download/1", true));

        online(true);
        assertNull(ask("GET", "https://acme.portal.example/orders", true));
    }

    @Test
    public void startPageComesFromCapacitor() throws IOException {
        WebResourceResponse start = ask("GET", "https://localhost/", true);

        assertTrue(Host.text(start.getData()).contains("https://app.portal.example/"));
    }

    @Test
    public void portalNavigationStaysInWebViewOtherSitesLeave() {
        // A false result keeps a portal navigation inside the WebView; a true result means the
        // client handles a foreign URL itself instead of letting the WebView load it.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("GET", "https://acme.portal.example/next", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("GET", "https://elsewhere.example/", true)));
    }
}
