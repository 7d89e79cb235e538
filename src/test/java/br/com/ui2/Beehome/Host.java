package br.com.ui2.Beehome;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.provider.FirebaseInitProvider;

import fcmstub.FcmTokenRegistrar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's part in the tests (an installed WebView, Play services' token service through the
 * FCM stand-in, the user's notification grant) and the web app's part (calls through
 * Capacitor's androidBridge, answers read back from the WebView). A rule of each test class.
 */
public final class Host extends ExternalResource {
    /** Scripts that the bridge evaluated and no await has taken yet. */
    private static final List<String> scripts = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        scripts.clear();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        PackageManager pm = app.getPackageManager();
        ServiceInfo discovery = pm.getServiceInfo(
                new ComponentName(app, ComponentDiscoveryService.class), PackageManager.GET_META_DATA);
        discovery.metaData.putString(FcmTokenRegistrar.META_DATA_KEY, ComponentRegistrar.class.getName());
        shadowOf(pm).addOrUpdateService(discovery);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, BuildConfig.APPLICATION_ID + ".firebaseinitprovider");
    }

    @Override
    protected void after() {
        FirebaseApp.clearInstancesForTest();
    }

    public static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Posts a plugin call as the web app does; options is a JSON object. */
    public static void call(MainActivity activity, String callbackId, String pluginId, String method, String options) {
        WebView webView = activity.getBridge().getWebView();
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    public static void listen(MainActivity activity, String callbackId, String pluginId, String eventName) {
        call(activity, callbackId, pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
    }

    /** The first script for callbackId that the bridge evaluated and no await took yet, running the main looper and the clock until it comes. */
    public static String await(MainActivity activity, String callbackId) {
        String answer = next(activity, callbackId, 20_000);
        if (answer == null) {
            throw new AssertionError("no answer for callback " + callbackId);
        }
        return answer;
    }

    /** Like await, but null when nothing comes within the time given. */
    public static String next(MainActivity activity, String callbackId, long millis) {
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        String[] found = new String[1];
        until(activity, millis, () -> {
            for (Iterator<String> it = scripts.iterator(); it.hasNext(); ) {
                String script = it.next();
                if (script.contains(marker)) {
                    it.remove();
                    found[0] = script;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper, with the clock going on, until done or the time given has passed; says which. */
    public static boolean until(MainActivity activity, long millis, BooleanSupplier done) {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (looper.isIdle()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            } else {
                String last = webView.getLastEvaluatedJavascript();
                looper.runOneTask();
                if (webView.getLastEvaluatedJavascript() != last) {
                    scripts.add(webView.getLastEvaluatedJavascript());
                }
            }
        }
        return true;
    }
}
