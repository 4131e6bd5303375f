/*
 * Capacitor plugin that gives the web app login, logout, close and token access. login starts
 * NativeLoginActivity and parks its call in that screen's static m_call, and close sends the
 * broadcast that makes the screen give up. Tokens live as WebView cookies, read and written
 * through WebViewCookies or the CookieManager. migrateTokens schedules RefreshWorker's background
 * task with the URL that login stored in RefreshWorker.m_url, and so does a completed login.
 * logout cancels the unique work named RefreshWork and clears all cookies. getInstance reaches the
 * loaded plugin through the bridge kept in a static field.
 */
package com.teldatec.rocapp.plugins.NativeLogin;

import android.content.Intent;
import android.webkit.CookieManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.WorkManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.teldatec.rocapp.helper.DecodeJwtToken;
import com.teldatec.rocapp.helper.RefreshWorker;
import com.teldatec.rocapp.helper.WebViewCookies;
import com.teldatec.rocapp.helper.WebViewHttpRequests;

@CapacitorPlugin(name = "NativeLogin")
public class NativeLoginPlugin extends Plugin {
    private AppCompatActivity m_activity;
    /**
     * Set in load so the static getInstance can look the plugin up; it stays null until a plugin
     * instance has loaded.
     */
    static private Bridge staticBridge;

    @Override
    public void load() {
        super.load();
        staticBridge = this.bridge;
        m_activity = getActivity();
    }

    @PluginMethod
    public void login(final PluginCall call) {
        // Only one login may run at a time; a non-null m_call means a login screen still holds an
        // unanswered call.
        if (NativeLoginActivity.m_call != null) {
            call.reject("Other Login Call is still active!");
            return;
        }

        String url = call.getString("url", "");
        String backButtonText = call.getString("backText", "");

        String glientUrl = WebViewCookies.getGlientUrl(m_activity);

        if (url == null || url.isEmpty() || glientUrl == null || glientUrl.isEmpty()) {
            call.reject("Url, glientUrl and/or channel are empty or null!");
            return;
        }

        Intent intent = new Intent(m_activity, NativeLoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("url", url);
        intent.putExtra("backText", backButtonText);
        m_activity.startActivity(intent);

        NativeLoginActivity.m_call = call;

        // Keeps the URL up to its first '?' and appends state=native, so "a/b?x=1&y=2" becomes
        // "a/b?state=native"; the refresh task is scheduled with this value.
        RefreshWorker.m_url = url.split("\\?", 2)[0] + "?state=native";
    }

    @PluginMethod
    public void logout(final PluginCall call) {
        String url = call.getString("url", "");

        if (url == null || url.isEmpty()) {
            call.reject("Url ist empty or null!");
            return;
        }

        // Normalised the same way as in login before the request is sent.
        url = url.split("\\?", 2)[0] + "?state=native";
        try {
            // Waits for the status code; any exception thrown while requesting or waiting falls
            // through to the generic rejection below.
            int statusCode = WebViewHttpRequests.request(m_activity, url).get();

            // Only 2xx counts as success. For example, 302 or 401 rejects with the code in the
            // message and leaves the cookies and the refresh work in place.
            if (statusCode < 200 || statusCode > 299) {
                call.reject("Not successful, status code: " + statusCode);
                return;
            }

            // Local state is cleared only after the server has accepted the logout.
            WorkManager.getInstance(m_activity).cancelUniqueWork("RefreshWork");
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            call.resolve();
        } catch (Exception e) {
            call.reject("Exception happened");
        }
    }

    @PluginMethod
    public void close(final PluginCall call) {
        Intent intent = new Intent(NativeLoginActivity.BROADCAST_RECEIVER_FINISH_KEY);
        // An open NativeLoginActivity receives this broadcast, rejects its pending call with
        // "closed" and finishes; close itself resolves at once, whether a screen was open or not.
        m_activity.sendBroadcast(intent);
        call.resolve();
    }

    @PluginMethod
    public void getTokens(final PluginCall call) {
        JSObject obj = new JSObject();

        obj.put("accessToken", WebViewCookies.getAccessCookieValue(m_activity));
        obj.put("refreshToken", WebViewCookies.getRefreshCookieValue(m_activity));

        call.resolve(obj);
    }

    @PluginMethod
    public void setTokens(final PluginCall call) {
        String accessToken = call.getString("accessToken", "");
        String refreshToken = call.getString("refreshToken", "");

        // Cookies are written only when both tokens are non-empty; otherwise nothing changes, yet
        // the call still resolves.
        if (accessToken != null && !accessToken.isEmpty() && refreshToken != null && !refreshToken.isEmpty()) {
            WebViewCookies.setCookieTokens(accessToken, refreshToken, m_activity);
        }

        call.resolve();
    }

    @PluginMethod
    public void migrateTokens(final PluginCall call) {
        JSObject accessTokenObj = call.getObject("accessCookie");
        JSObject refreshTokenObj = call.getObject("refreshCookie");

        // Both cookie objects are required; if either is missing, nothing is migrated and the call
        // still resolves without an error.
        if (accessTokenObj != null && refreshTokenObj != null) {
            String accessUrl = accessTokenObj.getString("url");
            String refreshUrl = refreshTokenObj.getString("url");

            String accessName = accessTokenObj.getString("name");
            String refreshName = refreshTokenObj.getString("name");
            String accessValue = accessTokenObj.getString("value");
            String refreshValue = refreshTokenObj.getString("value");
            String accessDomain = accessTokenObj.getString("domain");
            String refreshDomain = refreshTokenObj.getString("domain");
            String accessPath = accessTokenObj.getString("path");
            String refreshPath = refreshTokenObj.getString("path");

            // When getDate returns null, the cookie gets no Expires attribute and so lasts only
            // for the session.
            String accessDate = DecodeJwtToken.getDate(accessValue);
            String refreshDate = DecodeJwtToken.getDate(refreshValue);

            // For example, name a, value v, domain d and path / give "a=v; Domain=d; Path=/;
            // Secure; HttpOnly; SameSite=None", followed by "; Expires=" and the date when one is
            // known.
            String accessCookie = accessName + "=" + accessValue + "; Domain=" + accessDomain + "; Path=" + accessPath + "; Secure; HttpOnly; SameSite=None" + (accessDate != null ? ("; Expires=" + accessDate) : "");
            String refreshCookie = refreshName + "=" + refreshValue + "; Domain=" + refreshDomain + "; Path=" + refreshPath + "; Secure; HttpOnly; SameSite=None" + (refreshDate != null ? ("; Expires=" + refreshDate) : "");

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(accessUrl, accessCookie);
            cookieManager.setCookie(refreshUrl, refreshCookie);
            cookieManager.flush();

            // Migrated tokens start background refreshing just as a completed login does.
            RefreshWorker.scheduleBackgroundRefreshTask(m_activity, RefreshWorker.m_url);
        }
        call.resolve();
    }

    public static NativeLoginPlugin getInstance() {
        // Returns null before any plugin instance has loaded, or while the bridge has no WebView.
        if (staticBridge == null || staticBridge.getWebView() == null) return null;

        PluginHandle handle = staticBridge.getPlugin("NativeLogin");

        if (handle == null) return null;

        return (NativeLoginPlugin) handle.getInstance();
    }
}
