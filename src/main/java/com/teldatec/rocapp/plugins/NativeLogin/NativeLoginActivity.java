/*
 * Hosts the login page in a WebView. It wipes all cookies first, then loads the requested URL with
 * the app's native headers plus an Accept-Language built from the default locale, and leaves the
 * end of the flow to MyWebViewClient. The pending Capacitor call sits in the static m_call, which
 * NativeLoginPlugin.login sets. That call is answered by MyWebViewClient when login completes, by
 * the toolbar back button, by the finish broadcast that the plugin's close sends, or in onDestroy.
 * While m_call is non-null, the plugin refuses to start another login.
 */
package com.teldatec.rocapp.plugins.NativeLogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.getcapacitor.PluginCall;
import com.teldatec.rocapp.R;
import com.teldatec.rocapp.helper.NativeHeaders;

import java.util.Locale;
import java.util.Map;

public class NativeLoginActivity extends AppCompatActivity {

    private WebView m_webView;
    private BroadcastReceiver m_broadcastReceiver;
    public final static String BROADCAST_RECEIVER_FINISH_KEY = "finish_login";
    /**
     * Static so the plugin can hand the call to a screen it has only asked the system to start;
     * null means no login is pending.
     */
    public static PluginCall m_call;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_login);
        m_broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BROADCAST_RECEIVER_FINISH_KEY)) {
                    // A screen already finishing has answered the call.
                    if (m_call != null && !isFinishing()) {
                        m_call.reject("closed");
                    }
                    finish();
                }
            }
        };
        // From API 33 the export state is passed explicitly. NOT_EXPORTED limits the finish
        // broadcast to this app; below 33 ContextCompat does so with the app's own signature
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(m_broadcastReceiver, new IntentFilter(BROADCAST_RECEIVER_FINISH_KEY), RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, m_broadcastReceiver, new IntentFilter(BROADCAST_RECEIVER_FINISH_KEY), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        Intent intent = getIntent();

        String url = intent.getStringExtra("url");
        String backText = intent.getStringExtra("backText");

        initToolbar(backText);

        m_webView = findViewById(R.id.webview);
        m_webView.getSettings().setJavaScriptEnabled(true);

        // The Referer header doubles as the URL prefix that MyWebViewClient treats as the end of
        // login.
        Map<String, String> headers = new NativeHeaders(getApplicationContext()).getHeaders();
        Locale locale = Locale.getDefault();
        // For a default locale of German in Germany, this sends "de-DE".
        headers.put("Accept-Language", locale.getLanguage() + "-" + locale.getCountry());

        // The client captures m_call as it is at this moment, so it answers that call even if the
        // static field later changes.
        MyWebViewClient webViewClient = new MyWebViewClient(this, headers.get("Referer"), m_call);
        m_webView.setWebViewClient(webViewClient);
        // With every cookie removed first, the token cookies read when login ends can only have
        // been set during this login.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        ProgressBar progressBar = findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);
        m_webView.loadUrl(url, headers);
    }

    @Override
    public void onBackPressed() {
        // The system back key is ignored; the toolbar button is the way to step back in the page
        // or leave the screen.
        return;
    }

    private void initToolbar(String text) {
        Toolbar toolbar = findViewById(R.id.toolbar_login);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        Button backBtn = findViewById(R.id.toolbar_back);
        backBtn.setText(text);
        backBtn.setOnClickListener(view -> {
            // Goes back in the page history first; only when no history is left does the button
            // reject the call with "goback" and close the screen.
            if (m_webView.canGoBack()) {
                m_webView.goBack();
            } else {
                if (m_call != null) {
                    m_call.reject("goback");
                }
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The guard makes the teardown run once. Clearing m_call lets the plugin accept a new
        // login; a screen recreated for a configuration change keeps it for its new instance.
        // Every finish() answers the call first, so a screen the system destroys for good
        // rejects it.
        if (m_webView != null) {
            m_webView.destroy();
            m_webView = null;
            unregisterReceiver(m_broadcastReceiver);
            m_broadcastReceiver = null;
            if (!isChangingConfigurations()) {
                if (m_call != null && !isFinishing()) {
                    m_call.reject("closed");
                }
                m_call = null;
            }
        }
    }
}
