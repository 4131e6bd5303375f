package com.teldatec.rocapp.helper;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.CompletableFuture;

/**
 * Completes the future with the status of a page load. CompletableFuture.complete keeps only the
 * first value, so later calls are ignored.
 */
public class WebViewHttpClient extends WebViewClient {
    private CompletableFuture<Integer> m_future;

    public WebViewHttpClient(CompletableFuture<Integer> future) {
        m_future = future;
    }

    @Override
    public void onPageFinished(WebView view, String url){
        super.onPageFinished(view, url);
        //completes with 200 unless onReceivedHttpError already completed the future with the error status
        m_future.complete(200);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Fires for any resource of the page; only the main document's error is the page's status.
        if (request.isForMainFrame()) {
            m_future.complete(errorResponse.getStatusCode());
        }
    }
}
