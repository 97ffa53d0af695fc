/*
 * Tests call abrirApp for a fully resumed MainActivity, ouvir to register a plugin listener as the
 * web page would, and recebido to read back what the bridge last evaluated in the WebView. Both
 * ouvir and recebido drain every looper first, so bridge work on handler threads has finished. The
 * static getInstance is the Robolectric implementation for ServiceWorkerController.
 */
package br.com.milemex.gestao;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test side. Stands in for what Android's system WebView provider gives a device and Robolectric
 * lacks (the service worker controller, the WebView package), and plays the app's web part through
 * the bridge's own "androidBridge" interface.
 */
@Implements(ServiceWorkerController.class)
public class WebParte {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // A bare controller whose settings are null and which discards any client it is given.
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
        };
    }

    /** Starts MainActivity as Android does and resumes it. */
    static ActivityController<MainActivity> abrirApp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        // Set before the activity is built, so the WebView package is already known when setup
        // runs.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs create, start, postCreate and resume, and makes the activity visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView webView(MainActivity app) {
        return app.getBridge().getWebView();
    }

    /** The web part listens for a push plugin event, as its addListener call does. */
    static void ouvir(MainActivity app, String callbackId, String evento) {
        MessageHandler ponte = (MessageHandler) shadowOf(webView(app)).getJavascriptInterface("androidBridge");
        // The callbackId and event name are pasted into the JSON unescaped, so they must contain
        // no quotes; the bridge answers later events with this callbackId.
        ponte.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"PushNotifications\","
                + "\"methodName\":\"addListener\",\"options\":{\"eventName\":\"" + evento + "\"}}");
        // Runs the queued bridge work so the listener is registered before a message arrives.
        rodar();
    }

    /** The last result that the bridge sent to the web part, as window.Capacitor.fromNative(result). */
    static JSONObject recebido(MainActivity app) throws JSONException {
        rodar();
        String js = shadowOf(webView(app)).getLastEvaluatedJavascript();
        // Keeps the text between the first '(' and the last ')', so
        // fromNative({"callbackId":"7",…}) yields the object; only the most recent evaluation is
        // seen.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private static void rodar() {
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        // The main looper is idled again last, since work run on the other loopers can post back
        // to it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
