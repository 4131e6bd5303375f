package com.teldatec.rocapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.google.firebase.provider.FirebaseInitProvider;
import com.teldatec.rocapp.MainActivity;
import com.teldatec.rocapp.host.AndroidKeyStoreProvider;
import com.teldatec.rocapp.host.WebViewEngine;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app started in Robolectric. It does the host's part that Robolectric leaves out (the
 * manifest's content providers, a WebView package, the device keystore), and the web layer's
 * part: plugin calls go to Capacitor's message handler as the web layer posts them, and results
 * are read from the scripts that the bridge hands to the WebView. Screens that plugins start are
 * launched, and destroyed once they finish.
 */
public class App {
    /** One answer to a call: a resolve with its data, or a reject with its message and code. */
    public static class Result {
        public final String callbackId;
        public final boolean success;
        public final JSObject data;

        Result(String callbackId, boolean success, JSObject data) {
            this.callbackId = callbackId;
            this.success = success;
            this.data = data;
        }

        @Override
        public String toString() {
            return (success ? "resolve " : "reject ") + data;
        }
    }

    public final ActivityController<MainActivity> main;
    public final Bridge bridge;
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    public final Map<String, String> calls = new LinkedHashMap<>();
    public final List<Result> results = new ArrayList<>();
    private final WebViewEngine engine;
    private final MessageHandler messageHandler;
    private int scriptsRead;

    private App(ActivityController<MainActivity> main) {
        this.main = main;
        bridge = main.get().getBridge();
        engine = Shadow.extract(bridge.getWebView());
        messageHandler = (MessageHandler) engine.getJavascriptInterface("androidBridge");
    }

    public static App start() {
        AndroidKeyStoreProvider.install();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.teldatec.rocapp.androidx-startup");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.teldatec.rocapp.firebaseinitprovider");
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        App app = new App(Robolectric.buildActivity(MainActivity.class).setup());
        app.idle();
        return app;
    }

    /** Posts "Plugin.method" with its options as the web layer does; returns the callback id. */
    public String call(String pluginMethod, String options) throws JSONException {
        String[] names = pluginMethod.split("\\.", 2);
        String callbackId = String.valueOf(calls.size() + 1);
        calls.put(callbackId, pluginMethod + " " + options);
        JSObject message = new JSObject();
        message.put("type", "message");
        message.put("callbackId", callbackId);
        message.put("pluginId", names[0]);
        message.put("methodName", names[1]);
        message.put("options", new JSObject(options.isEmpty() ? "{}" : options));
        messageHandler.postMessage(message.toString());
        return callbackId;
    }

    /** Waits until the plugins' thread has handled every call made so far, then idles. */
    public List<Result> settle() throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        bridge.execute(handled::countDown);
        while (!handled.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return idle();
    }

    /** Runs what is due on the main thread, launches started screens and reads new results. */
    public List<Result> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An intent without a screen of the app's (a permission request) is the system's.
            if (started.getComponent() == null) continue;
            screens.add(launch(started));
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<Result> fresh = new ArrayList<>();
        List<String> scripts = engine.getEvaluatedJavascript();
        for (; scriptsRead < scripts.size(); scriptsRead++) {
            String script = scripts.get(scriptsRead);
            try {
                JSObject data = new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                boolean success = data.getBool("success");
                JSObject payload = data.getJSObject(success ? "data" : "error", new JSObject());
                fresh.add(new Result(data.getString("callbackId"), success, payload));
            } catch (JSONException e) {
                // Not an answer to a call.
            }
        }
        results.addAll(fresh);
        return fresh;
    }

    /** Lets the given time pass on the main thread's clock (and in real time), then idles. */
    public List<Result> run(Duration duration) throws InterruptedException {
        List<Result> fresh = new ArrayList<>(idle());
        for (long ms = 0; ms < duration.toMillis(); ms += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            fresh.addAll(idle());
        }
        return fresh;
    }

    /** Waits up to the given time for the first answer to a call; null when none came. */
    public Result await(String callbackId, Duration timeout) throws InterruptedException {
        for (long ms = 0; ; ms += 10) {
            idle();
            for (Result result : results) {
                if (result.callbackId.equals(callbackId)) return result;
            }
            if (ms >= timeout.toMillis()) return null;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> launch(Intent intent) {
        try {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
