/*
 * Drives MainActivity through Host.start and ActivityController.newIntent to check how incoming
 * links are routed: which URL the WebView loads, which company code is saved in the
 * CapacitorStorage preferences, when a browser intent is started, and whether the activity
 * finishes. Each test builds a fresh activity. Later links reuse the same controller, so they
 * reach the running instance instead of starting a new one. The last two tests check the content
 * view's padding from window insets and the cap on the WebView's text zoom.
 */
package com.privario.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartShowsStartPageWithOwnClientAndBridge() {
        // With no link, Host.start sends the launcher intent, so the WebView should stay on the
        // local start page with MainActivity's ScreensClient installed and the PrivarioNative
        // JavaScript interface registered.
        MainActivity activity = Host.start(null).get();
        WebView webView = Host.webView(activity);

        assertFalse(activity.isFinishing());
        assertEquals("https://localhost", webView.getUrl());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof ScreensClient);
        assertNotNull(shadowOf(webView).getJavascriptInterface("PrivarioNative"));
    }

    @Test
    public void companyLinksLoadAndFirstCodeIsKept() throws Exception {
        // The app subdomain loads but is not stored as a company code, so company stays null after
        // it.
        ActivityController<MainActivity> app = Host.start("https://app.portal.example/home");
        MainActivity activity = app.get();
        assertEquals("https://app.portal.example/home", Host.url(activity));
        assertNull(Host.company(activity));

        // The subdomain is mixed case: the stored code is lowercased to acme, while the loaded URL
        // keeps its original case and query string.
        app.newIntent(Host.intent("https://Acme.portal.example/docs?x=1"));
        assertEquals("https://Acme.portal.example/docs?x=1", Host.url(activity));
        assertEquals("acme", Host.company(activity));

        // A second company link also loads, yet the stored code stays acme, so only the first code
        // reaches the preferences.
        app.newIntent(Host.intent("https://beta.portal.example/"));
        assertEquals("https://beta.portal.example/", Host.url(activity));
        assertEquals("acme", Host.company(activity));
        assertFalse(activity.isFinishing());

        // The pages read it through the Preferences plugin.
        JSObject[] got = new JSObject[1];
        // Builds a Preferences get call by hand with a null message handler; overriding resolve
        // captures the returned data, so the saved value can be read the way page script would
        // receive it.
        PluginCall call = new PluginCall(null, "Preferences", "1", "get",
            new JSObject().put("key", "company")) {
            @Override
            public void resolve(JSObject data) {
                got[0] = data;
            }
        };
        activity.getBridge().getPlugin("Preferences").invoke("get", call);
        assertEquals("acme", got[0].getString("value"));
    }

    @Test
    public void wwwLinkAtColdStartGoesToBrowserOnceAndCloses() {
        // At cold start a www link is handed to a browser rather than loaded: one VIEW intent
        // carries the same URL, and its selector has CATEGORY_APP_BROWSER so a browser app is
        // picked. The activity then finishes and saves no company code.
        MainActivity activity = Host.start("https://www.portal.example/pricing").get();
        ShadowActivity shadow = shadowOf((Activity) activity);

        Intent browse = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://www.portal.example/pricing", browse.getDataString());
        assertTrue(browse.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        // A second null shows the browser intent was started exactly once.
        assertNull(shadow.getNextStartedActivity());
        assertTrue(activity.isFinishing());
        assertNull(Host.company(activity));
    }

    @Test
    public void foreignBareAndPlainLinksLoadNothing() {
        // Three links that must be ignored: a foreign host, the bare parent domain, and a company
        // subdomain over plain http. Each gets a fresh activity that stays on the start page,
        // starts nothing and keeps running. The link is passed as the assertion message so a
        // failure names its case.
        for (String link : new String[] {
            "https://elsewhere.example/", "https://portal.example/", "http://acme.portal.example/"
        }) {
            MainActivity activity = Host.start(link).get();
            assertEquals(link, "https://localhost", Host.url(activity));
            assertNull(link, shadowOf((Activity) activity).getNextStartedActivity());
            assertFalse(link, activity.isFinishing());
        }
    }

    @Test
    public void linkToRunningInstanceNeverClosesIt() {
        // Unlike the cold-start www case, a link with an invalid subdomain (leading hyphen) that
        // reaches a running instance goes out as a browser intent, while the current page and the
        // activity stay as they were.
        ActivityController<MainActivity> app = Host.start("https://acme.portal.example/");
        app.newIntent(Host.intent("https://-bad.portal.example/"));
        MainActivity activity = app.get();

        Intent browse = shadowOf((Activity) activity).getNextStartedActivity();
        assertEquals("https://-bad.portal.example/", browse.getDataString());
        assertEquals("https://acme.portal.example/", Host.url(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void contentSitsBetweenBarsAndAboveKeyboard() {
        MainActivity activity = Host.start(null).get();
        View content = activity.findViewById(android.R.id.content);
        // Bars of 24 at the top and 48 at the bottom with a 300 keyboard: top padding takes the
        // 24, and bottom padding takes the keyboard's 300 in place of the bar's 48. With the
        // keyboard hidden, the bottom falls back to 48. The listener also reports the insets as
        // consumed.
        Insets bars = Insets.of(0, 24, 0, 48);

        WindowInsetsCompat typing = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), bars)
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build();
        assertTrue(ViewCompat.dispatchApplyWindowInsets(content, typing).isConsumed());
        assertEquals(24, content.getPaddingTop());
        assertEquals(300, content.getPaddingBottom());

        WindowInsetsCompat hidden = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), bars)
            .build();
        ViewCompat.dispatchApplyWindowInsets(content, hidden);
        assertEquals(48, content.getPaddingBottom());
    }

    @Test
    @Config(fontScale = 1.5f)
    public void largeFontScaleIsClampedTo130() {
        assertEquals(130, Host.webView(Host.start(null).get()).getSettings().getTextZoom());
    }
}
