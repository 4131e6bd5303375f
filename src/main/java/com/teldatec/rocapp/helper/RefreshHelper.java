package com.teldatec.rocapp.helper;

import android.content.Context;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Refreshes the tokens with one request to the stored refresh URL. The cookie jar is the WebView
 * cookie store, so the refresh cookie is sent and the new cookies land there.
 */
public class RefreshHelper {
    private final Context m_context;

    public RefreshHelper(Context context) {
        m_context = context;
    }

    /**
     * Returns the HTTP status, or -1 when no answer came (no URL, no connection).
     */
    public int refreshTokens() {
        OkHttpClient client = new OkHttpClient.Builder().cookieJar(new WebkitCookieManager()).build();
        try {
            Request request = new Request.Builder().url(WebViewCookies.getRefreshUrl(m_context)).build();
            try (Response response = client.newCall(request).execute()) {
                return response.code();
            }
        } catch (Exception e) {
            Log.d(RefreshWorker.REFRESH_LOG_TAG, "refresh request failed: " + e.getMessage());
            return -1;
        }
    }
}
