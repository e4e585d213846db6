/*
 * Stand-in for WebView's script engine (Robolectric's WebView only records scripts): evaluateJavascript
 * runs the script with Rhino (interpreted, ES6) in one scope per WebView and posts the JSON encoding
 * of the last value to the callback on the main looper, as Android does ("null" for undefined, null,
 * functions and script errors, which are printed). The scope also holds the objects given to
 * addJavascriptInterface, setTimeout, and window.location, whose assignment loads that URL. loadUrl
 * runs the <script> blocks of an asset page (no DOM) and then calls the client's onPageFinished.
 */
package com.solranor.bio_x.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(value = WebView.class)
public class WebViewShadow extends ShadowWebView {
    private static final String ASSETS = "file:///android_asset/";
    private static final Pattern SCRIPT = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL);
    @RealObject private WebView realWebView;
    private ScriptableObject scope;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final java.util.Map<String, Object> bridges = new java.util.HashMap<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String json = run(script);
        if (callback != null) main.post(() -> callback.onReceiveValue(json));
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        bridges.put(name, object);
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith(ASSETS)) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring(ASSETS.length()))) {
                Matcher scripts = SCRIPT.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (scripts.find()) run(scripts.group(1));
            } catch (java.io.IOException e) {
                System.out.println("loadUrl: no asset " + url);
            }
        }
        main.post(() -> { if (getWebViewClient() != null) getWebViewClient().onPageFinished(realWebView, url); });
    }

    /** Runs a script in this WebView's scope and returns the JSON encoding of its last value. */
    public String run(String script) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            if (scope == null) {
                scope = cx.initStandardObjects();
                ScriptableObject.putProperty(scope, "webView", Context.javaToJS(this, scope));
                cx.evaluateString(scope, "var window = this;"
                        + "Object.defineProperty(window, 'location', {set: function (u) { webView.navigate(String(u)); }});"
                        + "function setTimeout(f, ms) { webView.later(f, ms || 0); return 0; }", "window", 1, null);
            }
            for (java.util.Map.Entry<String, Object> bridge : bridges.entrySet()) {
                ScriptableObject.putProperty(scope, bridge.getKey(), Context.javaToJS(bridge.getValue(), scope));
            }
            Object value = cx.evaluateString(scope, script, "evaluateJavascript", 1, null);
            if (value == null || value instanceof Undefined || value instanceof Function) return "null";
            Object json = NativeJSON.stringify(cx, scope, value, null, null);
            return json == null || json instanceof Undefined ? "null" : json.toString();
        } catch (RuntimeException e) {
            System.out.println("evaluateJavascript error: " + e.getMessage());
            return "null";
        } finally {
            Context.exit();
        }
    }

    /** window.location = url: the page is left for url. */
    public void navigate(String url) {
        main.post(() -> realWebView.loadUrl(url));
    }

    /** setTimeout(f, ms): f runs on the main looper after ms. */
    public void later(Object f, double ms) {
        main.postDelayed(() -> {
            Context cx = Context.enter();
            try {
                cx.setOptimizationLevel(-1);
                ((Function) f).call(cx, scope, scope, new Object[0]);
            } finally {
                Context.exit();
            }
        }, (long) ms);
    }
}
