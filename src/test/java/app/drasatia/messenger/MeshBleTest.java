/*
 * Drives the MeshBle plugin through the same androidBridge messages the JS layer posts, and lets
 * AppHost start and stop MeshService the way Android would. Other phones are extra MeshEngine
 * instances in the same process. link() joins two engines so that one engine's GATT client writes
 * are delivered to the other engine's GATT server, one chunk at a time. The tests then send
 * packets across these links and check the results the front end relies on: the inbox, packet
 * events, acks, notifications, scan power modes, logs and the background and battery settings.
 */
package app.drasatia.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/** MeshBle as the JS layer calls it, MeshService as Android runs it; test engines play the other phones. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ShadowServiceWorkers.class, AppHost.ShadowPage.class})
public class MeshBleTest {
    // Both tags are 32 lowercase hex characters, so packetTag accepts either one. Only TAG_MINE is
    // ever given to setTags.
    static final String TAG_MINE = "0123456789abcdef0123456789abcdef";
    static final String TAG_OTHER = "fedcba9876543210fedcba9876543210";
    AppHost host;
    BluetoothAdapter adapter;

    // The body is inserted without escaping, so it must not contain quotes or backslashes.
    // Otherwise the result is no longer the JSON that packetTag parses.
    static String packet(String tag, String body) {
        return "{\"t\":\"" + tag + "\",\"c\":\"" + body + "\"}";
    }

    @Before
    public void setUp() {
        // Each test gets a fresh app and a fresh process-wide engine. The three Bluetooth
        // permissions are the ones MeshEngine.start checks on API 31 and later.
        host = AppHost.launch();
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS);
        adapter = ((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter has to be enabled, because a disabled adapter makes start fail with
        // "Bluetooth jest wyłączony".
        shadowOf(adapter).setEnabled(true);
    }

    JSONObject call(String method, String options) throws Exception {
        return host.call("MeshBle", method, options);
    }

    JSONObject start() throws Exception {
        JSONObject r = call("start", "{}");
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("data");
    }

    MeshEngine engine() {
        // The process-wide engine that the plugin and the service both use. The extra phones from
        // phone() are separate instances.
        return MeshService.engine(host.app);
    }

    /** A second phone: its own engine, running. */
    MeshEngine phone() {
        // This engine shares the app context and the shadowed adapter, but it opens its own GATT
        // server. A null result from start means it is running.
        MeshEngine e = new MeshEngine(host.app);
        assertNull(e.start());
        return e;
    }

    /**
     * The radio between two engines: `from` finds `to` by scan and connects as a GATT client, and
     * whatever it writes reaches `to`'s GATT server from `fromAddr`.
     */
    BluetoothGatt link(MeshEngine from, String fromAddr, MeshEngine to, String toAddr) {
        BluetoothDevice toDevice = adapter.getRemoteDevice(toAddr);
        BluetoothDevice fromDevice = adapter.getRemoteDevice(fromAddr);
        // Feeds a scan result straight into `from`'s private scan callback. connect() then calls
        // connectGatt and records the peer under toAddr.
        ScanCallback scan = ReflectionHelpers.getField(from, "scanCallback");
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(toDevice, null, -50, 0));
        List<BluetoothGatt> gatts = shadowOf(toDevice).getBluetoothGatts();
        // The last gatt recorded for the device is the one connect() has just created.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt radio = shadowOf(gatt);
        BluetoothGattServer server = ReflectionHelpers.getField(to, "server");
        BluetoothGattCallback client = radio.getGattCallback();
        // Wraps the engine's client callback. On each characteristic write, the written bytes are
        // first handed to `to`'s server as a write request from fromDevice. Only after that does
        // the client hear that the write completed, and that completion is what pumps the next
        // chunk.
        radio.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                client.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                client.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                client.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                shadowOf(server).notifyOnCharacteristicWriteRequest(fromDevice, 0, c, false, true, 0, c.getValue());
                client.onCharacteristicWrite(g, c, status);
            }
        });
        // Makes the mesh service of `to`'s server discoverable, so ready() finds the PACKETS
        // characteristic and the peer counts as connected.
        radio.addDiscoverableService(server.getService(MeshEngine.SERVICE));
        radio.notifyConnection(toAddr);
        return gatt;
    }

    int scanMode() {
        // Finds the active scan that was started with the test engine's own callback, because
        // phone() engines scan on the same adapter.
        Object mine = ReflectionHelpers.getField(engine(), "scanCallback");
        return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().stream()
                .filter(s -> s.scanCallback() == mine).findFirst().get().scanSettings().getScanMode();
    }

    int events(String callbackId) throws Exception {
        int n = 0;
        // Counts every bridge message carrying this callback id. For a listener id that means one
        // per event delivered.
        for (JSONObject m : host.fromNative()) if (callbackId.equals(m.optString("callbackId"))) n++;
        return n;
    }

    @Test
    public void packetTagRule() {
        assertEquals(TAG_MINE, MeshEngine.packetTag(packet(TAG_MINE, "x")));
        // These are rejected one by one: null, empty text, broken JSON, a JSON array, a missing
        // "t", a numeric "t", an uppercase tag and a 31-character tag.
        for (String bad : new String[] {null, "", "{", "[1]", "{\"c\":1}", "{\"t\":1}",
                "{\"t\":\"" + TAG_MINE.toUpperCase() + "\"}", "{\"t\":\"" + TAG_MINE.substring(1) + "\"}"}) {
            assertNull(bad, MeshEngine.packetTag(bad));
        }
    }

    @Test
    public void startRunsServiceAndEngine_andRejectsWhenBluetoothIsOff() throws Exception {
        JSONObject r = start();
        assertTrue(r.getBoolean("running"));
        assertEquals(0, r.getInt("peers"));
        assertNotNull(host.mesh);
        assertTrue(engine().isRunning());
        assertTrue(MeshService.meshEnabled(host.app));
        // A single advertisement request shows that radio() ran once when the engine started.
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        call("stop", "{}");
        // Lets the system stop the service before Bluetooth is switched off.
        host.idle(10);
        shadowOf(adapter).setEnabled(false);
        r = call("start", "{}");
        assertFalse(r.getBoolean("success"));
        assertEquals("Bluetooth jest wyłączony", r.getJSONObject("error").getString("message"));
        // A failed start must leave no service behind.
        assertNull(host.mesh);
    }

    @Test
    public void stopFromPluginAndFromNotification() throws Exception {
        start();
        assertTrue(call("stop", "{}").getBoolean("success"));
        host.idle(10);
        assertNull(host.mesh);
        assertFalse(engine().isRunning());
        assertFalse(MeshService.meshEnabled(host.app));

        start();
        Notification n = shadowOf(host.mesh.get()).getLastForegroundNotification();
        // Fires the first action of the foreground notification, which must stop the mesh just as
        // the plugin's stop call does.
        n.actions[0].actionIntent.send();
        host.idle(10);
        assertNull(host.mesh);
        assertFalse(engine().isRunning());
        assertFalse(MeshService.meshEnabled(host.app));
    }

    @Test
    public void statusReportsEngineAndSettings() throws Exception {
        JSONObject s = call("status", "{}").getJSONObject("data");
        assertFalse(s.getBoolean("running"));
        assertFalse(s.getBoolean("enabled"));
        // Background running is reported as on before anything has set it.
        assertTrue(s.getBoolean("background"));
        start();
        s = call("status", "{}").getJSONObject("data");
        assertTrue(s.getBoolean("running"));
        assertTrue(s.getBoolean("enabled"));
        assertFalse(s.has("error"));
    }

    @Test
    public void sendChecksData_andLargePacketArrivesWholeAtPeer() throws Exception {
        // Both errors come back before start, so the data checks do not depend on a running
        // engine.
        assertEquals("Brak danych", call("send", "{\"data\":\"\"}").getJSONObject("error").getString("message"));
        assertEquals("To nie jest pakiet Lechishy",
                call("send", "{\"data\":\"hello\"}").getJSONObject("error").getString("message"));
        start();
        MeshEngine other = phone();
        BluetoothGatt gatt = link(engine(), "AA:00:00:00:00:01", other, "BB:00:00:00:00:02");
        // A 60000-character body keeps the UTF-8 frame text under MAX_DATA (65504). The frame is
        // still far larger than one chunk, so it arrives in many pieces.
        char[] body = new char[60000];
        Arrays.fill(body, 'x');
        String big = packet(TAG_OTHER, new String(body));
        JSONObject r = call("send", new JSONObject().put("data", big).toString()).getJSONObject("data");
        // The link is ready before send, so the packet is queued to one peer straight away.
        assertEquals(1, r.getInt("peers"));
        assertNotNull(shadowOf(gatt).getLatestWrittenBytes());
        List<String[]> got = other.inboxSnapshot();
        assertEquals(1, got.size());
        assertEquals(r.getString("id"), got.get(0)[0]);
        // The whole text must come out of reassembly unchanged, with the same content-derived id
        // on both phones.
        assertEquals(big, got.get(0)[1]);
    }

    @Test
    public void packetFromPeerReachesInboxAndEventOnce_thenAck() throws Exception {
        start();
        // Registers for "packet" events the way the JS layer does. Events then arrive under
        // callback id "L".
        JSONObject listen = new JSONObject().put("callbackId", "L").put("pluginId", "MeshBle")
                .put("methodName", "addListener").put("options", new JSONObject().put("eventName", "packet"))
                .put("type", "message");
        ((MessageHandler) shadowOf(host.webView()).getJavascriptInterface("androidBridge"))
                .postMessage(listen.toString());
        host.idle(10);
        String p = packet(TAG_OTHER, "hej");
        MeshEngine b = phone();
        link(b, "BB:00:00:00:00:02", engine(), "AA:00:00:00:00:01");
        b.send(p);
        MeshEngine c = phone();
        link(c, "CC:00:00:00:00:03", engine(), "AA:00:00:00:00:01");
        // C sends the same text that B already delivered. It has the same id, so the engine drops
        // it as a duplicate.
        c.send(p);
        host.idle(10);
        // Exactly one event, although two phones delivered the packet.
        assertEquals(1, events("L"));
        JSONObject items = call("inbox", "{}").getJSONObject("data");
        assertEquals(1, items.getJSONArray("items").length());
        JSONObject item = items.getJSONArray("items").getJSONObject(0);
        assertEquals(p, item.getString("data"));
        // Acknowledging the id removes the item, so the inbox comes back empty.
        call("ack", new JSONObject().put("ids", new JSONArray().put(item.getString("id"))).toString());
        assertEquals(0, call("inbox", "{}").getJSONObject("data").getJSONArray("items").length());
    }

    @Test
    public void newMessageNotificationOnlyForMyTagsWhileHidden_andLowPower() throws Exception {
        start();
        call("setTags", "{\"tags\":[\"" + TAG_MINE + "\",\"NOT-A-TAG\"]}");
        MeshEngine b = phone();
        link(b, "BB:00:00:00:00:02", engine(), "AA:00:00:00:00:01");
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(ScanSettings.SCAN_MODE_BALANCED, scanMode());

        b.send(packet(TAG_MINE, "widoczna"));
        // The activity is still in the foreground, so a packet for my own tag raises no
        // new-message notification.
        assertNull(shadowOf(nm).getNotification(19539));
        host.activity.pause().stop();
        // Stopping the activity switches the engine to low-power scanning.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanMode());
        b.send(packet(TAG_OTHER, "cudza"));
        // A packet for another tag raises no notification, even in the background.
        assertNull(shadowOf(nm).getNotification(19539));
        b.send(packet(TAG_MINE, "moja"));
        // Only a packet for one of my tags, arriving while the app is hidden, raises the
        // notification.
        assertNotNull(shadowOf(nm).getNotification(19539));
        nm.cancelAll();
        call("clearTags", "{}");
        b.send(packet(TAG_MINE, "po wylogowaniu"));
        // After clearTags, my old tag no longer counts as mine.
        assertNull(shadowOf(nm).getNotification(19539));
    }

    @Test
    public void statusNotificationShowsCounts() throws Exception {
        // Sending before start already stores the packet, because MeshEngine.send does not check
        // running. The status line therefore shows one packet to forward.
        call("send", new JSONObject().put("data", packet(TAG_OTHER, "zachowany")).toString());
        start();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(MeshService.NOTIF_ID);
        assertEquals("Mesh: szukanie urządzeń w pobliżu…", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pakiety do przekazania: 1", n.extras.getString(Notification.EXTRA_TEXT));
        MeshEngine b = phone();
        link(engine(), "AA:00:00:00:00:01", b, "BB:00:00:00:00:02");
        // Links in both directions. The engine's client connection to B is the engine's one ready
        // peer, and B's client connection carries B's packet back to the engine.
        link(b, "BB:00:00:00:00:02", engine(), "AA:00:00:00:00:01");
        ReflectionHelpers.setField(host.mesh.get(), "lastNotifUpdate", 0L);
        b.send(packet(TAG_OTHER, "nowy"));
        n = shadowOf(nm).getNotification(MeshService.NOTIF_ID);
        assertEquals("Mesh: 1 urządzenie w pobliżu", n.extras.getString(Notification.EXTRA_TITLE));
        // The first link replayed "zachowany" to B, and B's replay of it back to the engine is
        // ignored as already stored. Only "nowy" is new, so the engine has 2 stored packets and 1
        // in the inbox.
        assertEquals("Pakiety do przekazania: 2, nowe: 1", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void logsAndClearLogs() throws Exception {
        start();
        String lines = call("logs", "{}").getJSONObject("data").getJSONArray("lines").toString();
        // start() logs "start", so the log lines must contain it.
        assertTrue(lines, lines.contains("start"));
        call("clearLogs", "{}");
        assertEquals(0, call("logs", "{}").getJSONObject("data").getJSONArray("lines").length());
    }

    @Test
    public void backgroundSettingAndBattery() throws Exception {
        PowerManager pm = (PowerManager) host.app.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations(host.app.getPackageName(), false);
        assertFalse(call("batteryStatus", "{}").getJSONObject("data").getBoolean("unrestricted"));
        assertTrue(call("openBatterySettings", "{}").getBoolean("success"));
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        // The battery settings screen is opened with the app's own package URI.
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());

        start();
        call("setBackground", "{\"enabled\":false}");
        assertFalse(MeshService.backgroundEnabled(host.app));
        // With background running turned off, destroying the activity must stop both the service
        // and the engine.
        host.activity.pause().stop().destroy();
        host.idle(10);
        assertNull(host.mesh);
        assertFalse(engine().isRunning());
    }
}
