/*
 * Watches navigation in the login WebView. It hides the progress bar once a page has loaded. When
 * a navigation reaches the referer URL, it hands the token cookies to the pending plugin call and
 * closes the login screen.
 */
package com.teldatec.rocapp.plugins.NativeLogin;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.teldatec.rocapp.R;
import com.teldatec.rocapp.helper.RefreshWorker;
import com.teldatec.rocapp.helper.WebViewCookies;

public class MyWebViewClient extends WebViewClient {
    /**
     * Used to find the progress bar, to read the cookies and to close the screen when login ends.
     */
    private final NativeLoginActivity m_loginActivity;
    private final String m_referer;
    private final PluginCall m_call;

    public MyWebViewClient(NativeLoginActivity activity, String referer, PluginCall call) {
        this.m_loginActivity = activity;
        this.m_referer = referer;
        this.m_call = call;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        ProgressBar progressBar = m_loginActivity.findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Reaching the referer prefix ends the login flow, and returning true keeps the WebView
        // from loading that page; any other URL returns false and loads normally.
        if (url.startsWith(m_referer)) {
            String refreshValue = WebViewCookies.getRefreshCookieValue(m_loginActivity);
            String accessValue = WebViewCookies.getAccessCookieValue(m_loginActivity);
            // Both tokens must be non-empty; if either is null or empty, the call is rejected
            // instead of resolved.
            if (refreshValue != null && !refreshValue.isEmpty() && accessValue != null && !accessValue.isEmpty()) {
                JSObject obj = new JSObject();
                obj.put("refreshToken", refreshValue);
                obj.put("accessToken", accessValue);
                obj.put("redirectUrl", url);
                // Writes the new cookies to persistent storage before the screen closes.
                CookieManager.getInstance().flush();
                RefreshWorker.scheduleBackgroundRefreshTask(m_loginActivity, RefreshWorker.m_url);
                if (m_call != null) {
                    m_call.resolve(obj);
                }
            } else {
                if (m_call != null) {
                    m_call.reject("Not all Tokens are present!");
                }
            }
            // The screen closes after success or rejection; since the call is already answered,
            // the isFinishing() checks in NativeLoginActivity keep it from being rejected again.
            m_loginActivity.finish();
            return true;
        }
        return false;
    }
}
