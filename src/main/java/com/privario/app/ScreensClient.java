/*
 * Answers GET requests for the app's https domain and its subdomains partly from packaged files.
 * Paths under /assets/ come from assets/screens with a year-long immutable cache header, and go to
 * the network when the file is missing. Main-frame navigations while offline get the packaged
 * index.html, except API and download paths. Other requests to these hosts return null and go to
 * the network, skipping the Capacitor parent, while all other hosts go through
 * BridgeWebViewClient's handling.
 */
package com.privario.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * GET-запросы к своим доменам: /assets/ отдаём из файлов пакета (assets/screens),
 * а без сети главная страница получает упакованный index.html
 * (кроме /api/ и /download/). Всё прочее — как обычно.
 */
public class ScreensClient extends BridgeWebViewClient {

    private final AssetManager assets;
    /**
     * Kept for the connectivity check run on each offline decision.
     */
    private final Context ctx;

    public ScreensClient(Bridge bridge, Context ctx) {
        super(bridge);
        this.ctx = ctx;
        this.assets = ctx.getAssets();
    }

    /** Наш домен или его поддомен, только https. */
    private static boolean ours(Uri uri) {
        String host = uri.getHost() == null ? "" : uri.getHost();
        return "https".equals(uri.getScheme())
            && (host.equals("portal.example") || host.endsWith(".portal.example"));
    }

    private boolean online() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the device counts as online, so nothing is replaced.
        if (cm == null) return true;
        Network net = cm.getActiveNetwork();
        // With no active network the capabilities come back null, which counts as offline.
        NetworkCapabilities c = cm.getNetworkCapabilities(net);
        return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private WebResourceResponse packed(String path) {
        try {
            // Paths start with "/", so "/assets/app.js" opens "screens/assets/app.js"; a missing
            // file throws IOException and yields null.
            InputStream stream = assets.open("screens" + path);
            String ext = MimeTypeMap.getFileExtensionFromUrl(path);
            String mime = null;
            // js/css/html — явно, остальное по карте расширений
            if (path.endsWith(".js")) mime = "text/javascript";
            else if (path.endsWith(".css")) mime = "text/css";
            else if (path.endsWith(".html")) mime = "text/html";
            if (mime == null) mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            Map<String, String> headers = new HashMap<>();
            headers.put(
                "Cache-Control",
                // /assets/ кешируются надолго, всё прочее — без кеша
                path.startsWith("/assets/") ? "public, max-age=31536000, immutable" : "no-store"
            );
            WebResourceResponse response = new WebResourceResponse(
                mime == null ? "application/octet-stream" : mime,
                "utf-8",
                stream
            );
            // Status and headers are set explicitly so the cache header is applied to a plain 200
            // reply.
            response.setStatusCodeAndReasonPhrase(200, "OK");
            response.setResponseHeaders(headers);
            return response;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (ours(url) && "GET".equals(request.getMethod())) {
            // An empty path is treated as the root "/".
            String path = url.getPath() == null || url.getPath().isEmpty() ? "/" : url.getPath();
            // Paths containing ".." are not served from the package and fall through to the
            // network.
            if (path.startsWith("/assets/") && !path.contains("..")) {
                WebResourceResponse packed = packed(path);
                if (packed != null) return packed;
            } else if (
                request.isForMainFrame()
                // API и загрузки подменять нельзя: нужен живой ответ сервера
                && !path.startsWith("/api/")
                && !path.startsWith("/download/")
                && !online()
            ) {
                WebResourceResponse packed = packed("/index.html");
                if (packed != null) return packed;
            }
            // Null here sends the request to the network directly, without the parent's handling.
            return null;
        }
        return super.shouldInterceptRequest(view, request);
    }
}
