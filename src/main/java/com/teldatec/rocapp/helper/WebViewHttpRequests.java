/*
 * Loads a URL in a throwaway WebView with JavaScript on and the headers from NativeHeaders, and
 * returns a future that WebViewHttpClient completes with the page's HTTP status.
 */
package com.teldatec.rocapp.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class WebViewHttpRequests {
    public static Future<Integer> request(Context context, String url) {
        CompletableFuture<Integer> future = new CompletableFuture<>();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(context);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewHttpClient(future));
                // Once the status is known the WebView is no longer needed.
                future.thenRun(() -> mainHandler.post(webView::destroy));
                NativeHeaders nativeHeaders = new NativeHeaders(context);
                Map<String, String> headers = nativeHeaders.getHeaders();
                webView.loadUrl(url, headers);
            }
        };
        // WebView must be created and used on the main thread, so the work is posted there and the
        // future returns at once; blocking on it from the main thread would stall the loop that
        // completes it.
        mainHandler.post(runnable);

        return future;
    }
}
