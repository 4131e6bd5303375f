/*
 * Reads and writes the access and refresh token cookies in the WebView cookie store. The URLs come
 * from the "CapacitorStorage" shared preferences, and the cookie names, domains and paths come
 * from JSON strings kept there too. The getters look up the configured cookie name among the
 * cookies sent for the matching URL. setCookieTokens writes both cookies back, with expiry dates
 * taken from the tokens.
 */
package com.teldatec.rocapp.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebViewCookies {
    private static final String ACCESS_COOKIE_CONFIG_KEY = "accessCookieConfig";
    private static final String REFRESH_COOKIE_CONFIG_KEY = "refreshCookieConfig";


    private static String getCapacitorPreference (String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "CapacitorStorage",
                Context.MODE_PRIVATE);

        // A missing key yields the empty string, which the URL getters treat as not configured.
        return prefs.getString(key, "");
    }

    private static String getStringValueFromPreferencesJSONString (String key, String jsonKey, Context context) {
        String jsonString = getCapacitorPreference(key, context);
        JsonHelper jsonHelper = new JsonHelper();
        JSONObject jsonObject = jsonHelper.parseJsonString(jsonString);
        // Any exception here, such as JSONException for a field absent from the stored JSON,
        // returns the empty string instead of propagating.
        try {
            return jsonObject.getString(jsonKey);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getGlientUrl(Context context) {
        return getCapacitorPreference("glientUrl", context);
    }

    public static String getRefreshUrl(Context context) {
        return getCapacitorPreference("refreshUrl", context);
    }

    public static String getAccessCookieValue(Context context) {
        String glientUrl = getGlientUrl(context);
        // Without a configured URL the cookie store is not queried at all.
        if (glientUrl == null || glientUrl.isEmpty()) return "";

        Map<String, String> cookies = getCookies(glientUrl);
        String nameKey = getStringValueFromPreferencesJSONString(ACCESS_COOKIE_CONFIG_KEY, "name", context);

        // Only the cookie whose name matches the configured name is returned; an absent cookie
        // gives the empty string, never null.
        return cookies.containsKey(nameKey) ? cookies.get(nameKey) : "";
    }

    public static String getRefreshCookieValue(Context context) {
        String refreshUrl = getRefreshUrl(context);
        if (refreshUrl == null || refreshUrl.isEmpty()) return "";
        Map<String, String> cookies = getCookies(refreshUrl);
        String nameKey = getStringValueFromPreferencesJSONString(REFRESH_COOKIE_CONFIG_KEY, "name", context);

        return cookies.containsKey(nameKey) ? cookies.get(nameKey) : "";
    }

    /**
     * Each cookie is written against the URL its getter reads from: the access cookie under
     * glientUrl and the refresh cookie under refreshUrl, so later getter calls see the new values.
     */
    public static void setCookieTokens(String accessToken, String refreshToken, Context context) {
        String glientUrl = getGlientUrl(context);
        String refreshUrl = getRefreshUrl(context);
        String accessCookieName = getStringValueFromPreferencesJSONString(ACCESS_COOKIE_CONFIG_KEY, "name", context);
        String refreshCookieName = getStringValueFromPreferencesJSONString(REFRESH_COOKIE_CONFIG_KEY, "name", context);
        String accessCookieDomain = getStringValueFromPreferencesJSONString(ACCESS_COOKIE_CONFIG_KEY, "domain", context);
        String refreshCookieDomain = getStringValueFromPreferencesJSONString(REFRESH_COOKIE_CONFIG_KEY, "domain", context);
        String accessCookiePath = getStringValueFromPreferencesJSONString(ACCESS_COOKIE_CONFIG_KEY, "path", context);
        String refreshCookiePath = getStringValueFromPreferencesJSONString(REFRESH_COOKIE_CONFIG_KEY, "path", context);

        String accessCookieExpireDate = DecodeJwtToken.getDate(accessToken);
        String refreshCookieExpireDate = DecodeJwtToken.getDate(refreshToken);

        // Example: name "at", token "abc", domain "example.org", path "/" and no date give
        // "at=abc; Domain=example.org; Path=/; Secure; HttpOnly; SameSite=None"; Expires is
        // appended only when DecodeJwtToken returns a date.
        String accessCookieString = String.format(
                "%s=%s; Domain=%s; Path=%s; Secure; HttpOnly; SameSite=None%s",
                accessCookieName,
                accessToken,
                accessCookieDomain,
                accessCookiePath,
                accessCookieExpireDate != null ? "; Expires=" + accessCookieExpireDate : ""
        );

        String refreshCookieString = String.format(
                "%s=%s; Domain=%s; Path=%s; Secure; HttpOnly; SameSite=None%s",
                refreshCookieName,
                refreshToken,
                refreshCookieDomain,
                refreshCookiePath,
                refreshCookieExpireDate != null ? "; Expires=" + refreshCookieExpireDate : ""
        );


        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(glientUrl, accessCookieString);
        cookieManager.setCookie(refreshUrl, refreshCookieString);
        // flush writes both new cookies to persistent storage at once instead of leaving that to
        // the store.
        cookieManager.flush();
    }

    /**
     * Parses the Cookie header string that the WebView store returns for url into a name-to-value
     * map; a url with no cookies yields an empty map.
     */
    private static Map<String, String> getCookies(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        Map<String, String> cookieMap = new HashMap<>();

        String cookieString = cookieManager.getCookie(url);
        if (cookieString != null) {
            // Cookies in einzelne Paare aufteilen
            String[] cookies = cookieString.split("; ");
            for (String cookie : cookies) {
                // This keeps values that contain "=", such as base64 padding, intact: "t=ab=="
                // gives name "t" and value "ab==". Entries without "=" are skipped, and a repeated
                // name keeps its last value.
                String[] nameValue = cookie.split("=", 2); // Split nur an der ersten '='
                if (nameValue.length == 2) {
                    cookieMap.put(nameValue[0], nameValue[1]);
                }
            }
        }

        return cookieMap;
    }
}
