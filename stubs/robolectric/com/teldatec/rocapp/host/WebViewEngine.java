// Stand-in for the WebView engine, which Robolectric does not have (README): its WebView loads
// nothing. This one loads a page as a real WebView does, as far as the app's clients see it:
// shouldInterceptRequest first (Capacitor serves its own pages that way), else an HTTP request with
// the given headers and CookieManager's cookies; each Set-Cookie is stored in CookieManager, each
// redirect is offered to shouldOverrideUrlLoading, a status of 400 or more reaches
// onReceivedHttpError, then onPageFinished. Scripts handed to evaluateJavascript are kept, so the
// web layer's part of the start can read them.
package com.teldatec.rocapp.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(WebView.class)
public class WebViewEngine extends ShadowWebView {
    @RealObject private WebView view;
    private final List<String> scripts = new ArrayList<>();

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        Map<String, String> sent = headers == null ? new HashMap<>() : new HashMap<>(headers);
        new Handler(Looper.getMainLooper()).post(() -> load(url, sent));
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    public List<String> getEvaluatedJavascript() {
        return scripts;
    }

    private void load(String url, Map<String, String> headers) {
        // A browser asks for "/" where a URL has no path.
        Uri parsed = Uri.parse(url);
        if (parsed.getPath() == null || parsed.getPath().isEmpty()) url = parsed.buildUpon().path("/").build().toString();
        WebViewClient client = getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
        Request request = new Request(url, headers, false);
        if (client.shouldInterceptRequest(view, request) == null) {
            try {
                while (true) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setInstanceFollowRedirects(false);
                    headers.forEach(connection::setRequestProperty);
                    String cookies = CookieManager.getInstance().getCookie(url);
                    if (cookies != null) connection.setRequestProperty("Cookie", cookies);
                    int status = connection.getResponseCode();
                    for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
                        if (connection.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                            CookieManager.getInstance().setCookie(url, connection.getHeaderField(i));
                        }
                    }
                    String location = connection.getHeaderField("Location");
                    if (status >= 300 && status < 400 && location != null) {
                        url = new URL(new URL(url), location).toString();
                        request = new Request(url, headers, true);
                        if (client.shouldOverrideUrlLoading(view, request)) return;
                        continue;
                    }
                    if (status >= 400) {
                        String reason = connection.getResponseMessage();
                        client.onReceivedHttpError(view, request, new WebResourceResponse(connection.getContentType(), null,
                                status, reason == null || reason.isEmpty() ? "Error" : reason, null, connection.getErrorStream()));
                    }
                    break;
                }
            } catch (IOException e) {
                // No answer: the page finishes empty, as a real WebView's error page does.
            }
        }
        client.onPageFinished(view, url);
    }

    private static class Request implements WebResourceRequest {
        private final Uri url;
        private final Map<String, String> headers;
        private final boolean redirect;

        Request(String url, Map<String, String> headers, boolean redirect) {
            this.url = Uri.parse(url);
            this.headers = headers;
            this.redirect = redirect;
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return redirect; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return headers; }
    }
}
