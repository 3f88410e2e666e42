/*
 * Starts the app under Robolectric as the launcher does (no link) or as tapped links do, and prints
 * what came of it. Run by scripts/start.sh; it asserts nothing, so the normal test run leaves it out.
 */
package com.privario.app;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String links = System.getProperty("link", "").trim();
        String[] each = links.isEmpty() ? new String[] {null} : links.split("\\s+");
        ActivityController<MainActivity> app = null;
        for (String link : each) {
            // A link reaches the running activity; after it has closed, it starts the app anew.
            if (app == null || app.get().isFinishing()) {
                app = Host.start(link);
            } else {
                app.newIntent(Host.intent(link));
            }
            MainActivity activity = app.get();
            System.out.println("link: " + (link == null ? "(none, as the launcher)" : link));
            System.out.println("  WebView URL: " + Host.webView(activity).getUrl());
            System.out.println("  company code remembered: " + Host.company(activity));
            Intent started;
            while ((started = shadowOf((Activity) activity).getNextStartedActivity()) != null) {
                System.out.println("  started activity: action=" + started.getAction()
                    + " data=" + started.getData() + " selector=" + started.getSelector());
            }
            System.out.println("  activity closed itself: " + activity.isFinishing());
        }
    }
}
