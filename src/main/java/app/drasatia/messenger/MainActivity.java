/*
 * The app's start: a Capacitor BridgeActivity with the three native plugins registered before the
 * bridge is created.
 */
package app.drasatia.messenger;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(MeshBlePlugin.class);
        registerPlugin(RelayPlugin.class);
        registerPlugin(VaultPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
