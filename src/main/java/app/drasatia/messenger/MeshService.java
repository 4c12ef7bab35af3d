/*
 * Hosts the process-wide mesh engine inside a foreground service and relays its events. Static
 * fields hold state shared with the plugin: the lazily created engine, the optional UI listener,
 * the visibility flag behind low-power mode, the last start error and a cache of the account's
 * tags. onStartCommand first enters the foreground with a status notification, then starts the
 * engine and stays sticky; any failure records lastError and stops the service. Engine callbacks
 * update the counters for a throttled status notification and go to the plugin when one is
 * attached. While the app is hidden they may also raise a new-message notification for packets
 * carrying a stored tag.
 */
package app.drasatia.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * Usługa pierwszoplanowa, która utrzymuje silnik mesh przy życiu nawet po zamknięciu aplikacji,
 * dopóki użytkownik nie zatrzyma jej z powiadomienia lub z aplikacji. Jej powiadomienie
 * sygnalizuje, ze siec mesh jest aktywna.
 *
 * Usluga jest wlascicielem silnika. Plugin Capacitora (MeshBlePlugin) to cienki "pilot"
 * z warstwy JS, ktory go obserwuje i nim steruje, gdy WebView dziala.
 */
public class MeshService extends Service implements MeshEngine.Listener {
    private static final String TAG = "MeshService";
    static final String CH_STATUS = "drasatia_mesh";
    /**
     * Every status update reuses this id, so it replaces the foreground notification instead of
     * adding another.
     */
    static final int NOTIF_ID = 4471;
    /**
     * Preference file shared with the plugin, holding the keys enabled, background and tags.
     */
    static final String PREFS = "drasatia_mesh";
    /**
     * Action sent to this service by the notification's stop button.
     */
    static final String ACTION_STOP = "app.drasatia.messenger.STOP_MESH";

    // silnik zyje tak dlugo, jak proces aplikacji; wspolny dla uslugi i wtyczki
    private static volatile MeshEngine engine;

    /**
     * Double-checked locking on the volatile field gives one engine per process even when the
     * plugin and the service ask at the same time. The engine gets the application context, not
     * the caller's.
     */
    static MeshEngine engine(Context ctx) {
        if (engine == null) {
            synchronized (MeshService.class) {
                if (engine == null) engine = new MeshEngine(ctx.getApplicationContext());
            }
        }
        return engine;
    }

    // interfejs wtyczki, ktory otrzymuje zdarzenia silnika, jesli jest podpiety
    private static volatile MeshEngine.Listener uiListener;
    /**
     * Starts false, so a service restarted without the WebView runs the engine in low-power mode
     * and checks incoming packets for notifications.
     */
    private static volatile boolean appVisible = false;
    /**
     * Set on every start attempt in onStartCommand, null after a successful one, and read by the
     * plugin.
     */
    private static volatile String lastError = null;

    /** Cache sparsowanych tagow, zeby nie parsowac JSON-a z SharedPreferences przy kazdym
     *  pakiecie. */
    private static volatile Set<String> tagCache;
    /**
     * The JSON text tagCache was built from; comparing it with the stored text decides whether the
     * cache is reused.
     */
    private static volatile String tagCacheSrc;

    /**
     * startForegroundService requires the service to call startForeground soon, which
     * onStartCommand does before anything else.
     */
    static void start(Context ctx) {
        ContextCompat.startForegroundService(ctx, new Intent(ctx, MeshService.class));
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, MeshService.class));
    }

    static void setUiListener(MeshEngine.Listener l) {
        uiListener = l;
    }

    static void setAppVisible(boolean visible) {
        appVisible = visible;
        if (engine != null) engine.setLowPower(!visible);
    }

    static String lastError() { return lastError; }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // czy siec mesh ma zyc, gdy aplikacja jest zamknieta. Domyslnie wlaczone.
    static boolean backgroundEnabled(Context ctx) {
        return prefs(ctx).getBoolean("background", true);
    }

    // czy uzytkownik wlaczyl siec mesh
    static boolean meshEnabled(Context ctx) {
        return prefs(ctx).getBoolean("enabled", false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service, and that case is treated
        // as a normal start.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            // zatrzymanie z powiadomienia: zapamietujemy wylaczenie sieci
            prefs(this).edit().putBoolean("enabled", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            int fgType = 0;
            // The connected-device foreground type is passed only from API 29; earlier versions
            // get 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                fgType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
            ServiceCompat.startForeground(this, NOTIF_ID, buildStatus(), fgType);
        } catch (Exception e) {
            // system moze odmowic startu uslugi na pierwszym planie; zapamietujemy blad dla wtyczki
            lastError = "Nie można uruchomić pracy w tle: " + e.getMessage();
            Log.w(TAG, lastError);
            stopSelf();
            return START_NOT_STICKY;
        }

        MeshEngine mesh = engine(this);
        // The listener is set before start so events emitted during startup already reach this
        // service.
        mesh.setListener(this);
        mesh.setLowPower(!appVisible);
        String err = mesh.start();
        lastError = err;
        if (err != null) {
            // brak Bluetootha, uprawnien, etc. Zatrzymaj to, zeby nie zjadac baterii za darmo.
            Log.w(TAG, err);
            stopSelf();
            return START_NOT_STICKY;
        }
        // odswiez liczniki, zeby powiadomienie zgadzalo sie od razu
        int[] c = mesh.counts();
        // Calling onStatus directly also pushes the counts to the plugin and redraws the
        // notification, because lastNotifUpdate is either 0 or older than 3 s.
        onStatus(c[0], c[1], c[2]);
        // jesli system zabije proces, usluga ma wrocic sama
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The listener is detached before stop so late engine events do not reach a destroyed
        // service; the static engine stays for the next start.
        if (engine != null) {
            engine.setListener(null);
            engine.stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // zdarzenia silnika -> do podpietej wtyczki, jesli istnieje; w tle dodatkowo powiadomienie

    @Override
    public void onPacket(String data, String id, int hops) {
        // Read once into a local because the volatile field can be cleared between the null check
        // and the call.
        MeshEngine.Listener l = uiListener;
        // While visible only the plugin is told. While hidden the plugin still gets the packet,
        // and the tag check for a notification runs as well.
        if (l != null && appVisible) {
            l.onPacket(data, id, hops);
        } else {
            // w tle: przekazujemy dalej do wtyczki, jesli jest, i ewentualnie pokazujemy powiadomienie
            if (l != null) l.onPacket(data, id, hops);
            notifyIfMine(data, id);
        }
    }

    @Override
    public void onPeers(int count) {
        MeshEngine.Listener l = uiListener;
        if (l != null) l.onPeers(count);
    }

    @Override
    public void onStatus(int peers, int stored, int inbox) {
        // Counts are saved before the throttle check, so a skipped redraw still leaves the latest
        // values for the next one. Updates at 0 s, 1 s and 2.5 s redraw only once, and the 2.5 s
        // counts appear at the first update after 3 s.
        this.peers = peers;
        this.stored = stored;
        this.inbox = inbox;
        MeshEngine.Listener l = uiListener;
        if (l != null) l.onStatus(peers, stored, inbox);
        // odswiez powiadomienie najwyzej co 3s
        long now = System.currentTimeMillis();
        if (now - lastNotifUpdate < 3000) return;
        lastNotifUpdate = now;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            nm.notify(NOTIF_ID, buildStatus());
        } catch (SecurityException ignored) {
            // brak POST_NOTIFICATIONS, pomijamy po cichu
        }
    }

    private int peers = 0;
    private int stored = 0;
    private int inbox = 0;
    private long lastNotifUpdate = 0;

    /** Powiadomienie "nowa wiadomosc" tylko wtedy, gdy tag pakietu jest jednym z moich tagow. */
    private void notifyIfMine(String data, String id) {
        try {
            // Any exception here, including one from tag parsing, is only logged, so packet
            // delivery to the plugin is unaffected.
            String tag = MeshEngine.packetTag(data);
            if (tag != null && myTags(this).contains(tag)) {
                Notifier.newMessage(this);
            }
        } catch (Exception e) {
            Log.w(TAG, "powiadomienie: " + e.getMessage());
        }
    }

    /** Moje tagi trzymane w SharedPreferences jako JSON (zapisuje je wtyczka), z cache'em. */
    static Set<String> myTags(Context ctx) {
        // A missing key reads as "[]", which gives an empty set.
        String json = prefs(ctx).getString("tags", "[]");
        // The cache is reused only for identical stored text, so any write by setTags or clearTags
        // invalidates it.
        if (tagCache != null && json.equals(tagCacheSrc)) return tagCache;
        Set<String> set = new HashSet<>();
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) set.add(a.getString(i));
        } catch (Exception ignored) {}
        tagCache = set;
        tagCacheSrc = json;
        return set;
    }

    private void createChannels() {
        // Channels exist only from Android O; NotificationCompat ignores the channel id on earlier
        // versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // kanal jest cichy: to tylko przypomnienie, ze usluga dziala
        NotificationChannel ch = new NotificationChannel(CH_STATUS, getString(R.string.notif_channel_mesh),
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(getString(R.string.notif_channel_mesh_desc));
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
        // kanal na powiadomienia o nowej wiadomosci, o wysokiej waznosci
        Notifier.ensureChannel(this);
    }

    private Notification buildStatus() {
        String title;
        // getQuantityString picks the plural form by peers and also uses peers as the format
        // argument; with 0 peers the searching text is shown instead.
        if (peers > 0) {
            title = getResources().getQuantityString(R.plurals.mesh_peers, peers, peers);
        } else {
            title = getString(R.string.mesh_searching);
        }
        String text;
        // With inbox 0 the template takes only the stored count; otherwise it takes stored and
        // inbox.
        if (inbox > 0) {
            text = getString(R.string.mesh_status_inbox, stored, inbox);
        } else {
            text = getString(R.string.mesh_status, stored);
        }
        // oddzielny PendingIntent na zatrzymanie, zeby odznaczyc ustawienie i zatrzymac usluge
        // nie otwierajac okna
        Intent stopIntent = new Intent(this, MeshService.class).setAction(ACTION_STOP);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android, and FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing one.
        PendingIntent stopPi = PendingIntent.getService(this, 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CH_STATUS)
                // systemowa ikona Bluetooth
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openApp())
                .addAction(0, getString(R.string.mesh_stop), stopPi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private PendingIntent openApp() {
        // Falls back to MainActivity when the package has no launcher intent; SINGLE_TOP reuses an
        // activity already on top.
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (i == null) i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 0, i, flags);
    }
}
