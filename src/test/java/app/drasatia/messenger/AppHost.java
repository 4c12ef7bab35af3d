/*
 * Android's part under Robolectric, as a phone gives it to the app: a WebView provider for
 * Capacitor's bridge, the AndroidKeyStore stand-in, services started and stopped as the system
 * does, and the JS layer's side of the bridge: messages posted to Capacitor's androidBridge and
 * the answers it evaluates in the WebView.
 */
package app.drasatia.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PersistableBundle;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.drasatia.stubs.AndroidKeyStoreProvider;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

final class AppHost {
    /** ServiceWorkerController.getInstance throws under Robolectric, which has no WebView provider. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Keeps every script the bridge evaluates, in order, as the page receives them. */
    @Implements(WebView.class)
    public static class ShadowPage extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> activity;
    ServiceController<MeshService> mesh;
    private int nextCall;

    private AppHost() {
        // one engine per process: a new process for each test
        ReflectionHelpers.setStaticField(MeshService.class, "engine", null);
        ReflectionHelpers.setStaticField(MeshService.class, "lastError", null);
        AndroidKeyStoreProvider.install();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowPage.scripts.clear();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** Starts the app as the launcher does. */
    static AppHost launch() {
        return new AppHost();
    }

    WebView webView() {
        return activity.get().getBridge().getWebView();
    }

    /** Posts a call as the JS layer does and waits for Capacitor's answer (success, data, error). */
    JSONObject call(String plugin, String method, String options) throws Exception {
        String id = "c" + (++nextCall);
        JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method)
                .put("options", new JSONObject(options)).put("type", "message");
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        for (int i = 0; i < 600; i++) {
            for (JSONObject m : fromNative()) if (id.equals(m.optString("callbackId"))) return m;
            Thread.sleep(10);
            idle(50);
        }
        throw new AssertionError("no answer to " + plugin + "." + method);
    }

    /** Every message the bridge sent to the page so far. */
    List<JSONObject> fromNative() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String s : ShadowPage.scripts) {
            if (s.startsWith("window.Capacitor.fromNative(")) out.add(new JSONObject(s.substring(28, s.length() - 1)));
        }
        return out;
    }

    /** Lets the main thread run for ms of clock time, and the system start and stop services. */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (mesh == null) mesh = Robolectric.buildService(MeshService.class, i).create();
            mesh.withIntent(i).startCommand(0, 1);
            if (shadowOf(mesh.get()).isStoppedBySelf()) stopMesh();
        }
        while (shadowOf(app).getNextStoppedService() != null) stopMesh();
    }

    private void stopMesh() {
        if (mesh != null) mesh.destroy();
        mesh = null;
    }

    /** Runs RelayJob as JobScheduler does, and waits for jobFinished. */
    boolean runRelayJob() throws Exception {
        RelayJob job = Robolectric.buildService(RelayJob.class).create().get();
        JobParameters params = new JobParameters(null, null, RelayJob.JOB_ID, PersistableBundle.EMPTY, null, null, 0,
                false, false, false, null, null, null);
        if (!job.onStartJob(params)) return false;
        for (int i = 0; i < 1000 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(10);
        return shadowOf(job).getIsJobFinished();
    }
}
