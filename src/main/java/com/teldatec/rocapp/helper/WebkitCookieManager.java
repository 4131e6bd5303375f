/*
 * Bridges OkHttp's CookieJar to the WebView cookie store, so cookies received by OkHttp requests
 * are visible to WebViews, and cookies set in WebViews are sent by OkHttp.
 */
package com.teldatec.rocapp.helper;

import android.util.Log;

import androidx.annotation.NonNull;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class WebkitCookieManager extends CookieManager implements CookieJar {
    private android.webkit.CookieManager webkitCookieManager;

    public WebkitCookieManager() {
        this(null, null);
    }

    public WebkitCookieManager(CookieStore cookieStore, CookiePolicy cookiePolicy) {
        super(null, cookiePolicy);

        webkitCookieManager = android.webkit.CookieManager.getInstance();
    }

    @Override
    public void saveFromResponse(@NonNull HttpUrl httpUrl, @NonNull List<Cookie> list) {
        for (Cookie c :  list) {
            Log.d(RefreshWorker.REFRESH_LOG_TAG, "saving " + c.name());
            // Each cookie is stored under the full request URL, with SameSite=None appended to its
            // attribute string.
            String cookieString = c.toString() + "; SameSite=None";
            webkitCookieManager.setCookie(httpUrl.toString(), cookieString);
        }
    }

    @Override
    public @NonNull List<Cookie> loadForRequest(@NonNull HttpUrl httpUrl) {
        List<Cookie> cookies = new ArrayList<>();
        String cookieString = webkitCookieManager.getCookie(httpUrl.toString());

        if (cookieString != null && !cookieString.isEmpty()) {
            String[] cookieHeaders = cookieString.split("; ");
            for (String header : cookieHeaders) {
                // The webkit store returns bare name=value pairs, so each is parsed as though
                // httpUrl itself set it; pairs OkHttp cannot parse are dropped.
                Cookie cookie = Cookie.parse(httpUrl, header);
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }
        }

        return cookies;
    }
}
