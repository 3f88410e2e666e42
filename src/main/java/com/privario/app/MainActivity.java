/*
 * Hosts a Capacitor bridge WebView that shows the company portal pages and links them to device
 * features. During onCreate it pads the content between the system bars, injects the bridge script
 * into company subdomain pages, and installs ScreensClient for packaged and offline loading. It
 * then exposes the Files object to page script, scales text to the system font, enables WebAuthn
 * where supported, and routes the launching link. openLink also handles links that onNewIntent
 * delivers to a running instance. Every Files call runs on the UI thread and first checks ours(),
 * so it acts only while the WebView shows an https page of the app's domain.
 */
package com.privario.app;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getBridge() and its WebView, used by every step below, are only available after
        // BridgeActivity's own onCreate has run.
        super.onCreate(savedInstanceState);

        // Контент — между системными полосами.
        fitBetweenBars();

        // Runs before any page is loaded, so the document-start script is already registered for
        // the first company page.
        bridgeForCompanies();

        // Свои страницы: файлы из пакета, без сети — index.html. См. ScreensClient.
        getBridge().setWebViewClient(new ScreensClient(getBridge(), this));

        final WebView webView = getBridge().getWebView();

        // JS→нативный мост: сохранение файлов, «поделиться», цвет полос.
        webView.addJavascriptInterface(new Files(), "PrivarioNative");

        // Системный масштаб шрифта → масштаб текста страниц (в пределах 85–130%).
        fitPhoneFont(webView);

        // Вход по отпечатку/лицу (WebAuthn), если WebView это поддерживает.
        fingerprintSignIn(webView);

        // Ссылка, которой открыли приложение; false — закрываемся.
        if (!openLink(getIntent())) {
            // Reached when the link went to a browser and no own page is loaded, so no empty
            // activity is left behind.
            finish();
        }
    }

    private void fitPhoneFont(WebView webView) {
        float fontScale = getResources().getConfiguration().fontScale;
        // The system scale is clamped to 0.85–1.3 and turned into a percent, e.g. fontScale 1.5 →
        // 1.3 → 130, 1.15 → 115, 0.8 → 85.
        int want = Math.round(Math.max(0.85f, Math.min(1.3f, fontScale)) * 100);
        webView.getSettings().setTextZoom(want);
    }

    private void fingerprintSignIn(WebView webView) {
        // On WebViews without the feature the settings stay as they are.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            WebSettingsCompat.setWebAuthenticationSupport(
                webView.getSettings(),
                WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP
            );
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // BridgeActivity also calls this with the launching intent inside super.onCreate; that
        // link is left to onCreate, so each link is handled once. For a new link the result is
        // ignored: the activity is already showing content, so a link sent to the browser never
        // closes it.
        if (intent != getIntent()) openLink(intent);
    }

    /**
     * https-ссылка на поддомен компании (или app.*) → открываем её в WebView
     * и запоминаем код компании; www и прочие поддомены → в обычный браузер.
     * Возвращает false только когда ссылка ушла в браузер, а в WebView
     * своей страницы ещё нет.
     */
    private boolean openLink(Intent intent) {
        // Only ACTION_VIEW intents carry a link; a null intent or any other action gives a null
        // uri, and the activity stays open.
        final Uri uri = intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
            ? intent.getData()
            : null;
        if (uri == null || !"https".equals(uri.getScheme()) || uri.getHost() == null) {
            return true;
        }
        // Lowercasing lets the suffix check and the lowercase-only code pattern accept mixed-case
        // links.
        String host = uri.getHost().toLowerCase();
        // Foreign hosts, and the bare domain (the suffix includes the leading dot), return true
        // without loading anything.
        if (!host.endsWith(".portal.example")) {
            return true;
        }
        // поддомен — код компании
        String code = host.substring(0, host.length() - ".portal.example".length());
        // The pattern allows 1–30 characters of lowercase letters, digits and hyphens, with no
        // hyphen at either end.
        if (code.equals("www") || !code.matches("[a-z0-9](?:[a-z0-9-]{0,28}[a-z0-9])?")) {
            Intent browse = new Intent(Intent.ACTION_VIEW, uri);
            // The selector limits the target to a browser app, so this activity is not picked
            // again for its own link.
            browse.setSelector(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
            );
            browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(browse);
            } catch (Exception ignored) {
                // If no browser can be started, the activity stays open rather than closing with
                // nothing to show.
                return true;
            }
            // закрываемся, если в WebView ещё нет загруженной страницы
            return getBridge().getWebView().getUrl() != null
                && !getBridge().getWebView().getUrl().startsWith("https://localhost");
        }
        // код компании запоминаем один раз (кроме app.*)
        SharedPreferences prefs = getSharedPreferences("CapacitorStorage", MODE_PRIVATE);
        // The first stored company wins: later links to other companies still load but never
        // overwrite it, and "app" is never stored.
        if (!"app".equals(code) && prefs.getString("company", null) == null) {
            prefs.edit().putString("company", code).apply();
        }
        // The whole link, path and query included, is loaded in place of the current page.
        getBridge().getWebView().loadUrl(uri.toString());
        return true;
    }

    /**
     * Скрипт моста Capacitor — и на страницах поддоменов компаний: добавляется
     * до загрузки страницы (DOCUMENT_START_SCRIPT). Сам скрипт достаём из
     * Bridge рефлексией.
     */
    private void bridgeForCompanies() {
        // Without document-start scripts, company pages simply get no bridge script.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            return;
        }
        try {
            // Both methods are looked up by name through reflection; if either is absent, the
            // exception lands in the catch and is only logged.
            Method getJsInjector = Bridge.class.getDeclaredMethod("getJSInjector");
            getJsInjector.setAccessible(true);
            Object injector = getJsInjector.invoke(getBridge());
            if (injector == null) {
                return;
            }
            Method getScriptString = injector.getClass().getDeclaredMethod("getScriptString");
            getScriptString.setAccessible(true);
            String js = (String) getScriptString.invoke(injector);
            Set<String> companyHosts = new HashSet<>();
            // The wildcard origin covers https subdomains only, not the bare domain.
            companyHosts.add("https://*.portal.example");
            WebViewCompat.addDocumentStartJavaScript(getBridge().getWebView(), js, companyHosts);
        } catch (Exception e) {
            Log.e("Portal", "bridge for company pages", e);
        }
    }

    /** Цвета полос присылает страница: верх — статус-бар, низ — навигация. */
    private void paintBars(int top, int bottom) {
        // The decor view shows the top colour behind everything the content view does not cover.
        getWindow().getDecorView().setBackgroundColor(top);
        View content = findViewById(android.R.id.content);
        if (content != null) {
            // The content view's padding areas show this background: the upper half paints the
            // status-bar padding in the top colour, and the lower half paints the navigation and
            // keyboard padding in the bottom colour.
            content.setBackground(new Drawable() {
                private final Paint paint = new Paint();

                @Override
                public void draw(Canvas canvas) {
                    Rect bounds = getBounds();
                    paint.setColor(top);
                    canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.centerY(), paint);
                    paint.setColor(bottom);
                    canvas.drawRect(
                        bounds.left, bounds.centerY(), bounds.right, bounds.bottom, paint
                    );
                }

                @Override
                public void setAlpha(int alpha) {
                }

                @Override
                public void setColorFilter(ColorFilter colorFilter) {
                }

                @Override
                public int getOpacity() {
                    // Both rectangles together cover the whole bounds, so the drawable is fully
                    // opaque.
                    return PixelFormat.OPAQUE;
                }
            });
        }
        // From API 35 these window calls are skipped, and the bar colours come only from the
        // backgrounds painted above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setStatusBarColor(top);
            getWindow().setNavigationBarColor(bottom);
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            getWindow(),
            getWindow().getDecorView()
        );
        // The icon style is chosen separately for each bar, so a light top with a dark bottom gets
        // dark status icons and light navigation icons.
        controller.setAppearanceLightStatusBars(light(top));
        controller.setAppearanceLightNavigationBars(light(bottom));
    }

    /** Светлый ли цвет (тогда значки системы на нём — тёмные). */
    private static boolean light(int color) {
        // Weighted brightness on a 0–255 scale, compared with 150: white gives 255 → light (dark
        // icons); pure red gives 76.2 and mid grey 128 → dark (light icons).
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) > 150;
    }

    /** Контент — строго между системными полосами и над клавиатурой. */
    private void fitBetweenBars() {
        // Black with light icons is the look until a page sends its own colours through setBars.
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            getWindow(),
            getWindow().getDecorView()
        );
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);

        View content = findViewById(android.R.id.content);
        // The content is padded by the system bars and display cutout; the bottom takes the larger
        // of bar and keyboard, e.g. 48 vs 300 → 300 while typing, and 48 when the keyboard is
        // hidden.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(
                bars.left,
                bars.top,
                bars.right,
                Math.max(bars.bottom, ime.bottom)
            );
            // Consuming the insets stops the WebView inside from applying the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });
        // Requesting insets now makes the padding apply even if insets were already dispatched
        // before the listener was set.
        content.requestApplyInsets();
    }

    /** Открыта ли наша страница (https, свой домен) — только ей доступен мост. */
    private boolean ours() {
        try {
            // getUrl must run on the UI thread, which is why every Files method calls this inside
            // runOnUiThread.
            String url = getBridge().getWebView().getUrl();
            if (url == null) return false;
            Uri u = Uri.parse(url);
            String host = u.getHost() == null ? "" : u.getHost();
            // A host that merely ends in the domain text without a dot before it fails; only the
            // exact domain or a real subdomain over https passes.
            return "https".equals(u.getScheme()) && (host.equals("portal.example") || host.endsWith(".portal.example"));
        } catch (Exception e) {
            return false;
        }
    }

    /** Имя файла не должно ломать запись — убираем всё запрещённое. */
    private static String safeName(String name) {
        // Backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and
        // control characters become underscores, then whitespace is trimmed.
        String n = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (n.isEmpty()) n = "file";
        // Long names keep their last 120 characters so the extension survives, e.g. a
        // 150-character name keeps characters 30 to 149.
        return n.length() > 120 ? n.substring(n.length() - 120) : n;
    }

    /** Тип файла: данный или по расширению. */
    private static String mimeOf(String given, String name) {
        // A given type wins unless it is null, empty or the generic octet-stream.
        if (given != null && !given.isEmpty() && !given.equals("application/octet-stream")) return given;
        int dot = name.lastIndexOf('.');
        // The text after the last dot is lowercased, e.g. "report.PDF" → "pdf" → application/pdf;
        // no dot or an unknown extension falls back to octet-stream.
        String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }

    /** Мост только для наших страниц — на чужом домене он ничего не делает. */
    private class Files {

        // Цвет системных полос под страницу.
        @JavascriptInterface
        public void setBars(String top, String bottom) {
            // JavaScript interface calls arrive on a WebView background thread, so window and
            // WebView work is moved to the UI thread.
            runOnUiThread(() -> {
                if (!ours()) return;
                try {
                    // parseColor takes #RRGGBB, #AARRGGBB or colour names; any bad or null value
                    // throws, is ignored, and leaves the bars unchanged.
                    paintBars(Color.parseColor(top.trim()), Color.parseColor(bottom.trim()));
                } catch (Exception ignored) {
                }
            });
        }

        // Сохранение в «Загрузки».
        @JavascriptInterface
        public void save(String base64, String name, String mime) {
            runOnUiThread(() -> {
                if (!ours()) return;
                try {
                    String fileName = safeName(name);
                    String type = mimeOf(mime, fileName);
                    // Invalid Base64 throws here and ends in the failure toast before anything is
                    // written.
                    byte[] data = Base64.decode(base64, Base64.DEFAULT);
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues v = new ContentValues();
                        v.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                        v.put(MediaStore.Downloads.MIME_TYPE, type);
                        v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                        // The row is created first with name, type and folder, then filled through
                        // its stream.
                        uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                        if (uri == null) throw new Exception("no uri");
                        try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                            if (os == null) throw new Exception("no stream");
                            os.write(data);
                        }
                    } else {
                        // Before Q the file goes straight into public Downloads, and an existing
                        // file of the same name is truncated and overwritten.
                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        //noinspection ResultOfMethodCallIgnored
                        dir.mkdirs();
                        File f = new File(dir, fileName);
                        try (FileOutputStream os = new FileOutputStream(f)) { os.write(data); }
                        // The authority must match a FileProvider whose paths cover Downloads; if
                        // not, this throws after the file is already written and the failure toast
                        // is shown.
                        uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", f);
                    }
                    Toast.makeText(MainActivity.this, "Сохранено в «Загрузки»", Toast.LENGTH_SHORT).show();
                    // и сразу открыть
                    Intent open = new Intent(Intent.ACTION_VIEW);
                    open.setDataAndType(uri, type);
                    // The read grant lets the viewing app open the content URI; NEW_TASK starts
                    // that app in its own task.
                    open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // With no app for the type, the file stays saved and only the success toast is
                    // shown.
                    try { startActivity(open); } catch (Exception ignored) { }
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Не получилось сохранить файл", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // «Поделиться…» — системный выбор, куда отправить; файлы пишем в кэш.
        @JavascriptInterface
        public void share(String json) {
            runOnUiThread(() -> {
                if (!ours()) return;
                try {
                    JSONObject o = new JSONObject(json);
                    // Without "files" the loop is skipped and a text-only share with type
                    // text/plain is sent.
                    JSONArray files = o.optJSONArray("files");
                    ArrayList<Uri> uris = new ArrayList<>();
                    File dir = new File(getCacheDir(), "share");
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                    String commonType = null;
                    for (int i = 0; files != null && i < files.length(); i++) {
                        JSONObject f = files.getJSONObject(i);
                        String name = safeName(f.optString("name"));
                        String mime = mimeOf(f.optString("mime"), name);
                        // The millisecond and index prefix keeps files with the same name apart
                        // in the shared cache folder, from different calls and within one call.
                        File out = new File(dir, System.currentTimeMillis() + "-" + i + "-" + name);
                        try (FileOutputStream os = new FileOutputStream(out)) {
                            os.write(Base64.decode(f.optString("b64"), Base64.DEFAULT));
                        }
                        uris.add(FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", out));
                        // общий тип: одинаковый — он сам, один вид — «вид/*», иначе */*
                        if (commonType == null) commonType = mime;
                        else if (!commonType.equals(mime)) commonType = commonType.split("/")[0].equals(mime.split("/")[0]) ? commonType.split("/")[0] + "/*" : "*/*";
                    }
                    // SEND_MULTIPLE is used only for two or more files; zero or one file uses
                    // SEND.
                    Intent share = new Intent(
                        uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND
                    );
                    // optString gives "" for a missing key, so no EXTRA_TEXT is added in that
                    // case.
                    String text = o.optString("text");
                    if (!text.isEmpty()) share.putExtra(Intent.EXTRA_TEXT, text);
                    if (uris.size() == 1) share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    if (uris.size() > 1) share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    share.setType(uris.isEmpty() ? "text/plain" : commonType);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The chooser title falls back to "Поделиться" when the JSON has none; a
                    // failure to start shows the failure toast.
                    startActivity(Intent.createChooser(share, o.optString("title", "Поделиться")));
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Не получилось поделиться", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
