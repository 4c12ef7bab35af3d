/*
 * Launches the app once through AppHost and checks that the Capacitor bridge holds the MeshBle,
 * Relay and Vault plugins and shows its page in a SecureWebView.
 */
package app.drasatia.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's start (README's start command): launches MainActivity and prints what came up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ShadowServiceWorkers.class, AppHost.ShadowPage.class})
public class MainActivityTest {
    @Test
    public void startsBridgeWithPluginsAndSecureWebView() {
        AppHost host = AppHost.launch();
        Bridge bridge = host.activity.get().getBridge();
        StringBuilder seen = new StringBuilder("MainActivity started; plugins:");
        // The names are the plugin names the bridge looks up. The printed line lists each plugin's
        // instance class next to its name.
        for (String name : new String[] {"MeshBle", "Relay", "Vault"}) {
            assertNotNull(name, bridge.getPlugin(name));
            seen.append(' ').append(name).append('=').append(bridge.getPlugin(name).getInstance().getClass().getSimpleName());
        }
        System.out.println(seen + "; WebView: " + host.webView().getClass().getName());
        // The exact class is checked, so a plain WebView or any subclass other than SecureWebView
        // fails the test.
        assertEquals(SecureWebView.class, host.webView().getClass());
    }
}
