/*
 * The Bluetooth LE mesh engine, one per process (MeshService.engine). Every phone runs a GATT
 * server with the mesh service, whose one characteristic peers write packets to, advertises that
 * service and scans for it. A phone found by the scan is connected as a GATT client, and every kept
 * packet is written to it as a frame [hops: 1 byte][length: 4 bytes][UTF-8 text] cut into chunks
 * that fit the connection's MTU; the server side puts the chunks back together per sender. A packet
 * is known by its id, derived from its content, so a copy that comes back is ignored. Kept packets
 * are forwarded to every peer; received ones also go to the inbox until the front end acks them.
 */
package app.drasatia.messenger;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Silnik sieci mesh po Bluetooth LE: serwer GATT, rozgloszenia, skanowanie, polaczenia z
 * sasiadami, przechowywanie i przekazywanie pakietow dalej oraz skrzynka odbiorcza.
 */
public class MeshEngine {
    private static final String TAG = "MeshEngine";
    /**
     * The one UUID that the server hosts, the advertiser announces and the scan filters on. Phones
     * only find and accept each other when they share it.
     */
    static final UUID SERVICE = UUID.fromString("6f1e2a40-7c1d-4b8e-9a52-3d0c5e7b1a01");
    /**
     * The only characteristic. Clients write frame chunks to it, and the server accepts writes
     * only when they target this UUID.
     */
    static final UUID PACKETS = UUID.fromString("6f1e2a41-7c1d-4b8e-9a52-3d0c5e7b1a01");
    /** hops (1 bajt) + dlugosc (4 bajty) przed tekstem pakietu */
    private static final int HEADER = 5;
    /** MeshBlePlugin.send przyjmuje najwyzej tyle bajtow UTF-8 */
    static final int MAX_DATA = 65504;
    /**
     * keep() caps the forwarding store at this size by evicting the oldest packet first.
     */
    private static final int MAX_STORED = 1000;
    /**
     * log() caps the log at this many lines by dropping the oldest.
     */
    private static final int MAX_LOG = 300;

    /** Zdarzenia silnika; MeshService i MeshBlePlugin je odbieraja. */
    interface Listener {
        /**
         * Each Listener call is made while the engine's monitor is held. This one fires once for
         * each new packet accepted from a peer, and never for packets sent locally.
         */
        void onPacket(String data, String id, int hops);

        /**
         * The count is of peers whose mesh characteristic has been found, not of open connections.
         */
        void onPeers(int count);

        void onStatus(int peers, int stored, int inbox);
    }

    /**
     * A stored packet with the hop count it arrived with. Packets sent locally have 0 hops.
     */
    private static final class Packet {
        final String data;
        final int hops;

        Packet(String data, int hops) {
            this.data = data;
            this.hops = hops;
        }
    }

    /** Polaczenie klienta GATT z sasiadem; ch == null, dopoki nie znaleziono uslugi mesh. */
    private static final class Peer {
        /**
         * Replaced by peer() with the gatt object that each callback passes in.
         */
        BluetoothGatt gatt;
        BluetoothGattCharacteristic ch;
        /**
         * The payload per write before any MTU exchange. onMtuChanged raises it.
         */
        int chunk = 20;
        /**
         * True while a write is outstanding. pump() sends nothing more until onCharacteristicWrite
         * clears it.
         */
        boolean busy;
        final ArrayDeque<byte[]> queue = new ArrayDeque<>();
        /**
         * Ids already queued to this peer or received from it, so they are never sent over this
         * connection again.
         */
        final Set<String> known = new HashSet<>();
    }

    /** Ramka skladana z kawalkow zapisanych przez jednego nadawce. */
    private static final class Frame {
        final int hops;
        /**
         * The text length in bytes from the frame header. The data counts text bytes only, not the
         * header.
         */
        final int len;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Frame(int hops, int len) {
            this.hops = hops;
            this.len = len;
        }
    }

    private final Context ctx;
    private volatile Listener listener;
    /**
     * Guarded by the engine's monitor, as are the maps below. Server callbacks reach them only
     * through synchronized methods or blocks.
     */
    private boolean running;
    private boolean lowPower;
    private BluetoothGattServer server;
    private BluetoothLeAdvertiser advertiser;
    private BluetoothLeScanner scanner;
    /**
     * Insertion order sets the eviction order in keep() and the replay order in ready().
     */
    private final Map<String, Packet> stored = new LinkedHashMap<>();
    /**
     * Entries stay here until the front end acks them. Nothing else removes them.
     */
    private final Map<String, String> inbox = new LinkedHashMap<>();
    /**
     * Keyed by device address. An entry exists from the moment connect() starts, before the
     * connection is up.
     */
    private final Map<String, Peer> peers = new HashMap<>();
    /**
     * Frames still being assembled, keyed by sender address, with at most one per sender.
     */
    private final Map<String, Frame> incoming = new HashMap<>();
    private final ArrayDeque<String> lines = new ArrayDeque<>();

    MeshEngine(Context ctx) {
        this.ctx = ctx;
    }

    void setListener(Listener l) {
        listener = l;
    }

    /** Tag odbiorcy pakietu Lechishy (pole "t": 32 znaki hex), albo null dla czegokolwiek innego. */
    static String packetTag(String data) {
        // Null and empty input return null without going through the JSON parser.
        if (data == null || data.isEmpty()) return null;
        try {
            // Text that is not a JSON object makes the constructor throw, and that also ends in
            // null.
            Object t = new JSONObject(data).opt("t");
            // Only exactly 32 lowercase hex characters pass. An uppercase or 31-character tag
            // gives null.
            return t instanceof String && ((String) t).matches("[0-9a-f]{32}") ? (String) t : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Uruchamia siec mesh; null = dziala, inaczej komunikat, czego brakuje. */
    synchronized String start() {
        // Calling start again while running is a no-op that reports success.
        if (running) return null;
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
        if (adapter == null) return fail("Brak Bluetooth na tym urządzeniu");
        if (!adapter.isEnabled()) return fail("Bluetooth jest wyłączony");
        // API 31 and later need the three nearby-devices permissions. Older versions need fine
        // location to scan.
        String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_ADVERTISE}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED)
                return fail("Brak uprawnień Bluetooth (urządzenia w pobliżu)");
        }
        try {
            advertiser = adapter.getBluetoothLeAdvertiser();
            scanner = adapter.getBluetoothLeScanner();
            if (advertiser == null || scanner == null) return fail("To urządzenie nie obsługuje Bluetooth LE");
            // The server callback receives every chunk that peers write.
            server = bm.openGattServer(ctx, serverCallback);
            if (server == null) return fail("Nie można otworzyć serwera GATT");
            BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // A write-only characteristic, so peers can only push packets and cannot read anything
            // back.
            s.addCharacteristic(new BluetoothGattCharacteristic(PACKETS,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            server.addService(s);
            // running is set before radio(). If radio() throws, the catch calls stop(), which
            // closes the server and sets running back to false.
            running = true;
            radio();
        } catch (SecurityException e) {
            stop();
            return fail("Brak uprawnień Bluetooth: " + e.getMessage());
        }
        log("start" + (lowPower ? " (oszczędnie)" : ""));
        return null;
    }

    /**
     * Stored and inbox packets are kept across stop, so a later start replays the stored ones to
     * new peers.
     */
    synchronized void stop() {
        try {
            if (scanner != null) scanner.stopScan(scanCallback);
            if (advertiser != null) advertiser.stopAdvertising(advertiseCallback);
            for (Peer p : peers.values()) if (p.gatt != null) p.gatt.close();
            if (server != null) server.close();
        } catch (Exception e) {
            log("stop: " + e.getMessage());
        }
        server = null;
        peers.clear();
        incoming.clear();
        if (running) log("stop");
        running = false;
    }

    synchronized boolean isRunning() {
        return running;
    }

    /** Oszczedne skanowanie i rozgloszenia, gdy aplikacja jest w tle. */
    synchronized void setLowPower(boolean on) {
        // Setting the current value again changes nothing.
        if (lowPower == on) return;
        lowPower = on;
        // When not running, only the flag is recorded. The next start applies it through radio().
        if (!running) return;
        try {
            radio();
            log(on ? "tryb oszczędny" : "tryb pełny");
        } catch (SecurityException e) {
            log("zmiana trybu: " + e.getMessage());
        }
    }

    private void radio() {
        // Both are stopped before restarting with the same callbacks, so a mode change replaces
        // the running scan and advertisement.
        scanner.stopScan(scanCallback);
        advertiser.stopAdvertising(advertiseCallback);
        advertiser.startAdvertising(new AdvertiseSettings.Builder()
                        .setAdvertiseMode(lowPower ? AdvertiseSettings.ADVERTISE_MODE_LOW_POWER
                                : AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                        .setConnectable(true)
                        .build(),
                new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(SERVICE)).build(),
                advertiseCallback);
        // The filter means only phones advertising the mesh service reach connect().
        scanner.startScan(
                Collections.singletonList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE)).build()),
                new ScanSettings.Builder()
                        .setScanMode(lowPower ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_BALANCED)
                        .build(),
                scanCallback);
    }

    /** Zachowuje pakiet do przekazywania i wysyla go do polaczonych sasiadow; zwraca jego id. */
    synchronized String send(String data) {
        // The id depends only on the data. Sending the same text again does nothing but still
        // returns the same id.
        String id = idOf(data);
        if (!stored.containsKey(id)) {
            // Stored with 0 hops. enqueue() adds one, so direct neighbours receive the packet with
            // hops = 1.
            keep(id, data, 0);
            log("wysłano " + id.substring(0, 8));
            forward(id);
            status();
        }
        return id;
    }

    /** peers, stored, inbox */
    synchronized int[] counts() {
        return new int[] {readyPeers(), stored.size(), inbox.size()};
    }

    synchronized List<String[]> inboxSnapshot() {
        List<String[]> out = new ArrayList<>();
        // Copies the entries in arrival order, so callers never touch the live map.
        for (Map.Entry<String, String> e : inbox.entrySet()) out.add(new String[] {e.getKey(), e.getValue()});
        return out;
    }

    synchronized void ack(List<String> ids) {
        // Unknown ids are ignored. A status event fires only when something was actually removed.
        if (inbox.keySet().removeAll(ids)) status();
    }

    synchronized List<String> logs() {
        return new ArrayList<>(lines);
    }

    synchronized void clearLogs() {
        lines.clear();
    }

    // ---- klient GATT: polaczenia z sasiadami znalezionymi przez skanowanie ----

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Reports every match, including repeats. connect() filters out addresses that are
            // already known.
            connect(result.getDevice());
        }

        @Override
        public void onScanFailed(int errorCode) {
            log("skanowanie: błąd " + errorCode);
        }
    };

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            log("rozgłaszanie: błąd " + errorCode);
        }
    };

    private synchronized void connect(BluetoothDevice d) {
        // A repeat scan result for an address that is connecting or connected is ignored.
        if (!running || peers.containsKey(d.getAddress())) return;
        log("łączenie z " + d.getAddress());
        // wpis przed connectGatt: wywolania zwrotne moga przyjsc, zanim connectGatt wroci
        Peer p = new Peer();
        peers.put(d.getAddress(), p);
        try {
            BluetoothGatt g = d.connectGatt(ctx, false, clientCallback, BluetoothDevice.TRANSPORT_LE);
            // If a callback already ran and peer() set gatt, that object is kept.
            if (p.gatt == null) p.gatt = g;
        } catch (SecurityException e) {
            // The placeholder is removed, so a later scan result can try again.
            peers.remove(d.getAddress());
            log("łączenie: " + e.getMessage());
        }
    }

    private final BluetoothGattCallback clientCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            // Callbacks for addresses no longer in peers are ignored. When the MTU request cannot
            // be issued, discovery starts directly; otherwise onMtuChanged starts it.
            if (state == BluetoothProfile.STATE_CONNECTED && peer(g) != null) {
                if (!g.requestMtu(517)) g.discoverServices();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                drop(g, "rozłączono");
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            Peer p = peer(g);
            if (p == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (MeshEngine.this) {
                    // 3 bytes of each packet go to the write header, and one write carries at most
                    // 512 bytes. MTU 517 gives min(514, 512) = 512, and MTU 185 gives 182. After a
                    // failed exchange the chunk stays at 20.
                    p.chunk = Math.min(mtu - 3, 512);
                }
            }
            g.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Called whatever the status is. ready() drops the peer if the mesh service is not
            // there.
            ready(g);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // pump() and drop() touch shared state, so the lock is held.
            synchronized (MeshEngine.this) {
                Peer p = peer(g);
                if (p == null) return;
                // A failed chunk leaves a broken frame at the receiver, so the connection is
                // dropped instead of sending the rest.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    drop(g, "zapis nieudany (" + status + ")");
                    return;
                }
                p.busy = false;
                pump(p);
            }
        }
    };

    /**
     * Returns null for a connection that was dropped or never started here. Callers treat null as
     * "not ours".
     */
    private synchronized Peer peer(BluetoothGatt g) {
        Peer p = peers.get(g.getDevice().getAddress());
        if (p != null) p.gatt = g;
        return p;
    }

    private synchronized void ready(BluetoothGatt g) {
        Peer p = peer(g);
        // Discovery that runs a second time on a peer that is already ready does not replay
        // packets again.
        if (p == null || p.ch != null) return;
        BluetoothGattService s = g.getService(SERVICE);
        BluetoothGattCharacteristic ch = s != null ? s.getCharacteristic(PACKETS) : null;
        if (ch == null) {
            drop(g, "brak usługi mesh");
            return;
        }
        p.ch = ch;
        log("połączono z " + g.getDevice().getAddress());
        peersChanged();
        // Replays every stored packet, oldest first, that this peer has not been given and has not
        // sent to us.
        for (String id : stored.keySet()) if (!p.known.contains(id)) enqueue(p, id);
    }

    private synchronized void drop(BluetoothGatt g, String why) {
        // Removing the entry first makes a second drop for the same connection a no-op.
        Peer p = peers.remove(g.getDevice().getAddress());
        if (p == null) return;
        log(g.getDevice().getAddress() + ": " + why);
        g.close();
        // Only a peer that had counted as ready changes the peer count.
        if (p.ch != null) peersChanged();
    }

    private void forward(String id) {
        // kopia: nieudany zapis usuwa sasiada z peers w trakcie petli
        for (Peer p : new ArrayList<>(peers.values())) if (p.ch != null && !p.known.contains(id)) enqueue(p, id);
    }

    /** Ramka pakietu w kawalkach, ktore mieszcza sie w polaczeniu. */
    private void enqueue(Peer p, String id) {
        // The id is marked before writing, so a failed write does not re-queue it on this Peer. A
        // reconnection creates a new Peer, and ready() replays the packet then.
        p.known.add(id);
        Packet pk = stored.get(id);
        byte[] text = pk.data.getBytes(StandardCharsets.UTF_8);
        byte[] frame = ByteBuffer.allocate(HEADER + text.length)
                .put((byte) Math.min(255, pk.hops + 1)).putInt(text.length).put(text).array();
        // With a 512-byte chunk, 1000 text bytes make a 1005-byte frame, sent as 512 + 493. Any
        // chunk of 20 or more also puts the whole 5-byte header in the first chunk, which
        // received() requires.
        for (int off = 0; off < frame.length; off += p.chunk) {
            byte[] c = new byte[Math.min(p.chunk, frame.length - off)];
            System.arraycopy(frame, off, c, 0, c.length);
            p.queue.add(c);
        }
        // Starts sending if no write is outstanding. Otherwise the next onCharacteristicWrite
        // continues.
        pump(p);
    }

    /** Jeden zapis naraz na polaczenie; nastepny po onCharacteristicWrite. */
    private void pump(Peer p) {
        if (p.busy || p.queue.isEmpty() || p.ch == null) return;
        byte[] c = p.queue.poll();
        p.busy = true;
        boolean ok;
        try {
            // API 33 and later pass the bytes in the call and return a status code. Older versions
            // set the value on the characteristic and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ok = p.gatt.writeCharacteristic(p.ch, c, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                        == BluetoothStatusCodes.SUCCESS;
            } else {
                p.ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                p.ch.setValue(c);
                ok = p.gatt.writeCharacteristic(p.ch);
            }
        } catch (SecurityException e) {
            ok = false;
        }
        // niewyslany kawalek psuje ramke u odbiorcy: zrywamy polaczenie, skan polaczy ponownie
        if (!ok && peers.get(p.gatt.getDevice().getAddress()) == p) drop(p.gatt, "zapis nieudany");
    }

    // ---- serwer GATT: pakiety zapisywane przez sasiadow ----

    private final BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice d, int status, int state) {
            // Any state other than connected discards the sender's half-built frame, so a
            // reconnect starts a fresh frame.
            if (state != BluetoothProfile.STATE_CONNECTED) {
                synchronized (MeshEngine.this) {
                    incoming.remove(d.getAddress());
                }
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice d, int requestId, BluetoothGattCharacteristic c,
                boolean prepared, boolean responseNeeded, int offset, byte[] value) {
            // Only single writes at offset 0 to PACKETS are accepted. Prepared writes are refused,
            // and received() runs only when every earlier check passes.
            boolean ok = PACKETS.equals(c.getUuid()) && !prepared && offset == 0 && value != null
                    && received(d.getAddress(), value);
            // The field is read once, so the null check and the call use the same server even if
            // stop() runs meanwhile.
            BluetoothGattServer s = server;
            try {
                if (responseNeeded && s != null)
                    s.sendResponse(d, requestId, ok ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, 0, value);
            } catch (SecurityException e) {
                log("odpowiedź: " + e.getMessage());
            }
        }
    };

    /**
     * The first chunk from a sender carries the 5-byte header. Later chunks are appended until the
     * declared length is reached.
     */
    private synchronized boolean received(String from, byte[] chunk) {
        Frame f = incoming.get(from);
        int off = 0;
        if (f == null) {
            // A first chunk shorter than the header is refused and no frame is started.
            if (chunk.length < HEADER) return false;
            // Bytes 1 to 4 hold the big-endian text length.
            int len = ByteBuffer.wrap(chunk, 1, 4).getInt();
            // A length of 0 or above 65504 is refused, so 65504 passes and 65505 does not.
            if (len < 1 || len > MAX_DATA) {
                log(from + ": zła ramka");
                return false;
            }
            // The hop byte is read unsigned, 0 to 255.
            f = new Frame(chunk[0] & 0xff, len);
            incoming.put(from, f);
            off = HEADER;
        }
        f.data.write(chunk, off, chunk.length - off);
        // Still short of the declared length, so the chunk is accepted and the frame waits for
        // more.
        if (f.data.size() < f.len) return true;
        // The frame is removed before the length check, so after an overlong frame the next chunk
        // starts a new frame.
        incoming.remove(from);
        // Overshoot means the frame is rejected: a declared length of 100 with 120 bytes received
        // is refused.
        if (f.data.size() > f.len) {
            log(from + ": zła ramka");
            return false;
        }
        accept(new String(f.data.toByteArray(), StandardCharsets.UTF_8), f.hops, from);
        return true;
    }

    private void accept(String data, int hops, String from) {
        // Text without a valid tag is discarded, although received() still reports the write as
        // successful.
        if (packetTag(data) == null) {
            log(from + ": to nie jest pakiet Lechishy");
            return;
        }
        String id = idOf(data);
        Peer src = peers.get(from);
        // The sender is marked before the duplicate check, so every peer that delivers a packet is
        // spared a copy of it.
        if (src != null) src.known.add(id);
        // Packets already stored, including our own sends, and packets still waiting in the inbox
        // are ignored.
        if (stored.containsKey(id) || inbox.containsKey(id)) return;
        keep(id, data, hops);
        inbox.put(id, data);
        log("pakiet " + id.substring(0, 8) + " od " + from + " (skoki: " + hops + ")");
        // Forwarded before the listener runs, with the hop count that arrived.
        forward(id);
        Listener l = listener;
        if (l != null) l.onPacket(data, id, hops);
        status();
    }

    private void keep(String id, String data, int hops) {
        stored.put(id, new Packet(data, hops));
        // The iterator starts at the oldest key. Each pass drops one, so the 1001st packet evicts
        // the first one kept.
        Iterator<String> it = stored.keySet().iterator();
        while (stored.size() > MAX_STORED) {
            it.next();
            it.remove();
        }
    }

    private int readyPeers() {
        int n = 0;
        // A peer counts as ready only once its characteristic has been found.
        for (Peer p : peers.values()) if (p.ch != null) n++;
        return n;
    }

    private void peersChanged() {
        Listener l = listener;
        if (l != null) l.onPeers(readyPeers());
        status();
    }

    private void status() {
        Listener l = listener;
        if (l != null) l.onStatus(readyPeers(), stored.size(), inbox.size());
    }

    /** Id z tresci: ten sam pakiet ma to samo id na kazdym telefonie. */
    static String idOf(String data) {
        try {
            // Every Java platform must provide SHA-256, so the catch only turns a checked
            // exception into an unchecked one.
            byte[] h = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // The first 16 of the 32 digest bytes, as 32 lowercase hex characters. That matches
            // the tag format and gives the 8-character prefix used in the logs.
            for (int i = 0; i < 16; i++) sb.append(String.format("%02x", h[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String fail(String msg) {
        log(msg);
        return msg;
    }

    private synchronized void log(String line) {
        Log.i(TAG, line);
        // Each line is stamped with the time of day. Lines over 300 are dropped from the front.
        lines.addLast(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + line);
        while (lines.size() > MAX_LOG) lines.removeFirst();
    }
}
