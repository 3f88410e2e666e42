/*
 * Calls the PrivarioNative JavaScript interface object by reflection, as page script would, and
 * checks what each call does to the window bars, to a MediaStore download and to share intents.
 * Each test starts from the launcher and then loads a company page, because setBars calls made on
 * a foreign page change nothing. Saves land in MediaStoreStandIn, registered under the media
 * authority. Shares go through the app's FileProvider. Started intents and toasts are read back
 * from Robolectric shadows.
 */
package com.privario.app;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    /** Stands in for the device's MediaStore: real rows, each with a file for its stream. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Each insert appends a copy of the values, so the n-th row gets id n, counting from 1,
         * appended to the collection URI; tests read the first insert as rows.get(0).
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /**
         * The stream for row n lives in the cache file media-n. openFile opens it in the caller's
         * mode, and a write mode creates the file, which is how bytes written by a save can be
         * read back through the same URI.
         */
        File file(Uri uri) {
            return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Query, type, delete and update are not exercised by these tests and return null or
            // zero.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private MainActivity activity;
    private WebView webView;
    /**
     * Its class is never named here, so it is held as Object and reached only through reflection.
     */
    private Object bridge;

    @Before
    public void start() {
        activity = Host.start(null).get();
        webView = Host.webView(activity);
        bridge = shadowOf(webView).getJavascriptInterface("PrivarioNative");
        // Bridge calls take effect while a company page is loaded, so every test begins on one.
        webView.loadUrl("https://acme.portal.example/orders");
    }

    /** Calls the bridge as page script does. */
    private void call(String method, String... args) throws Exception {
        // The method is looked up by name with one String parameter per argument, so the argument
        // count selects the overload, and a null argument still counts as a String.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    /**
     * Reads through the content resolver, so URIs from both MediaStoreStandIn and the FileProvider
     * come back as UTF-8 text.
     */
    private String read(Uri uri) throws Exception {
        return Host.text(activity.getContentResolver().openInputStream(uri));
    }

    private Intent started() {
        return shadowOf((Activity) activity).getNextStartedActivity();
    }

    private WindowInsetsControllerCompat bars() {
        return WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
    }

    /**
     * The cast requires the decor background to be a ColorDrawable; any other drawable makes it
     * throw.
     */
    private int decorColour() {
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test
    public void setBarsPaintsBothBarsWithMatchingIcons() throws Exception {
        // A white status-bar colour gets dark icons (light appearance true), and a dark
        // navigation-bar colour gets light icons. Spaces around the second colour are trimmed. The
        // decor takes the first colour, and the content view gets a background as well.
        call("setBars", "#FFFFFF", " #202020 ");

        assertEquals(0xFFFFFFFF, decorColour());
        assertTrue(bars().isAppearanceLightStatusBars());
        assertFalse(bars().isAppearanceLightNavigationBars());
        assertTrue(activity.findViewById(android.R.id.content).getBackground() != null);
    }

    @Test
    public void foreignPageOrBadColourChangesNothing() throws Exception {
        // An unparsable colour, a null colour, and a page whose host begins with portal.example
        // but ends in another domain all leave the defaults: an opaque black decor and no light
        // appearance on either bar.
        call("setBars", "#FFFFFF", "not a colour");
        call("setBars", null, "#FFFFFF");
        webView.loadUrl("https://portal.example.evil.example/");
        call("setBars", "#FFFFFF", "#FFFFFF");

        assertEquals(0xFF000000, decorColour());
        assertFalse(bars().isAppearanceLightStatusBars());
        assertFalse(bars().isAppearanceLightNavigationBars());
    }

    @Test
    public void saveWritesDownloadsRowAndOpensIt() throws Exception {
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");

        // The slash in the file name becomes an underscore, and the row goes under the Download
        // relative path. The new URI is opened with a VIEW intent of the given type that grants
        // read permission. Reading it back must give the decoded text asserted below, and a toast
        // reports the save.
        call("save", "aGVsbG8=", "re/port.txt", "text/plain");

        ContentValues row = media.rows.get(0);
        assertEquals("re_port.txt", row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("text/plain", row.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download", row.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("hello", read(open.getData()));
        assertEquals("Сохранено в «Загрузки»", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveOfInvalidBase64WritesNothing() throws Exception {
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");

        // Undecodable base64 fails before any row is inserted, so no row and no VIEW intent
        // appear, only the failure toast.
        call("save", "@@not base64@@", "a.txt", "text/plain");

        assertTrue(media.rows.isEmpty());
        assertNull(started());
        assertEquals("Не получилось сохранить файл", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOfTwoImagesSendsBothThroughFileProvider() throws Exception {
        call("share", "{\"title\":\"Чеки\",\"files\":["
            + "{\"name\":\"a.png\",\"mime\":\"image/png\",\"b64\":\"b25l\"},"
            + "{\"name\":\"b.jpg\",\"mime\":\"image/jpeg\",\"b64\":\"dHdv\"}]}");

        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Чеки", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/*", share.getType());
        List<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.privario.app.fileprovider", files.get(0).getAuthority());
        assertEquals("one", read(files.get(0)));
        assertEquals("two", read(files.get(1)));

        // Two files with one name in one call are both kept.
        call("share", "{\"files\":[{\"name\":\"a.txt\",\"b64\":\"b25l\"},{\"name\":\"a.txt\",\"b64\":\"dHdv\"}]}");
        // Reading both URIs back gives two different contents in the order sent, so the second
        // same-name file did not overwrite the first.
        files = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
            .getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("one", read(files.get(0)));
        assertEquals("two", read(files.get(1)));
    }

    @Test
    public void shareOfTextAloneOrBadJson() throws Exception {
        // Text with no files becomes a single ACTION_SEND of type text/plain, with the text in
        // EXTRA_TEXT, still wrapped in a chooser.
        call("share", "{\"text\":\"Счёт №5\"}");
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Счёт №5", share.getStringExtra(Intent.EXTRA_TEXT));

        // Malformed JSON starts nothing and shows the share failure toast. started() can return
        // null here because the earlier chooser was already taken off the queue.
        call("share", "{not json");
        assertNull(started());
        assertEquals("Не получилось поделиться", ShadowToast.getTextOfLatestToast());
    }
}
