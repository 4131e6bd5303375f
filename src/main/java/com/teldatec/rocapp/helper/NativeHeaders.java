package com.teldatec.rocapp.helper;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The headers sent with the login page and the logout request. The Referer is the stored glient
 * URL, the prefix at which MyWebViewClient ends the login.
 */
public class NativeHeaders {
    private final Context m_context;

    public NativeHeaders(Context context) {
        m_context = context;
    }

    /**
     * A new mutable map on each call, so callers may add headers of their own.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", WebViewCookies.getGlientUrl(m_context));
        return headers;
    }
}
