/*
 * Exposes the shared mesh engine to the JavaScript layer as a Capacitor plugin. It asks for
 * Bluetooth permissions and, on newer Android, notification permissions. It saves the user's
 * choices in MeshService's preferences and starts or stops the foreground service that owns the
 * engine. Lifecycle hooks register this object as the service's UI listener and report whether the
 * WebView is in front, which the service turns into the engine's low-power flag. Packet calls go
 * straight to the engine from MeshService.engine, and engine events come back through the Listener
 * methods as plugin events.
 */
package app.drasatia.messenger;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Most miedzy warstwa JS a usluga MeshService. Prosi o uprawnienia i uruchamia (lub
 * zatrzymuje) usluge na pierwszym planie; silnik zyje w usludze, a ta wtyczka przekazuje
 * pakiety i zdarzenia do warstwy JS.
 */
@CapacitorPlugin(
        name = "MeshBle",
        permissions = {
                @Permission(alias = "ble", strings = {
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_ADVERTISE
                }),
                @Permission(alias = "bleLegacy", strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION
                }),
                @Permission(alias = "notifications", strings = {
                        Manifest.permission.POST_NOTIFICATIONS
                })
        }
)
public class MeshBlePlugin extends Plugin implements MeshEngine.Listener {

    // Calling setAppVisible before any engine exists only stores the flag; onStartCommand applies
    // it when it starts the engine.
    @Override
    public void load() {
        // podpinamy sie do uslugi i od razu mowimy jej, ze jestesmy na wierzchu -- to wylacza
        // tryb oszczedny silnika, dopoki WebView jest na pierwszym planie
        MeshService.setUiListener(this);
        MeshService.setAppVisible(true);
    }

    // Resume and pause switch the engine's low-power mode and decide whether MeshService.onPacket
    // also checks tags for a new-message notification.
    @Override
    protected void handleOnResume() {
        MeshService.setAppVisible(true);
    }

    @Override
    protected void handleOnPause() {
        MeshService.setAppVisible(false);
    }

    @Override
    protected void handleOnDestroy() {
        // The listener is cleared first so the service stops calling into a plugin whose WebView
        // is going away.
        MeshService.setUiListener(null);
        MeshService.setAppVisible(false);
        // jesli uzytkownik nie chce zostawic sieci mesh dzialajacej poza aplikacja, to tez
        // ja zatrzymujemy, gdy WebView sie zamyka. Jesli w ustawieniach jest wlaczone dzialanie
        // w tle, uslugi nie ruszamy.
        if (!MeshService.backgroundEnabled(getContext())) MeshService.stop(getContext());
    }

    // ---- sterowanie ----

    @PluginMethod
    public void start(PluginCall call) {
        // From API 31 BLE needs the nearby-device Bluetooth permissions, while older releases need
        // fine location for scanning; blePerms must pick the same alias.
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "ble" : "bleLegacy";
        if (getPermissionState(alias) != PermissionState.GRANTED) {
            // The call is held, and Capacitor runs blePerms with the same PluginCall once the user
            // answers the dialog.
            requestPermissionForAlias(alias, call, "blePerms");
            return;
        }
        notifPermsThenStart(call);
    }

    @PermissionCallback
    private void blePerms(PluginCall call) {
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "ble" : "bleLegacy";
        if (getPermissionState(alias) != PermissionState.GRANTED) {
            // Rejecting here ends the start attempt before doStart, so the saved enabled flag
            // keeps its previous value.
            call.reject("Brak zgody na Bluetooth (urządzenia w pobliżu)");
            return;
        }
        notifPermsThenStart(call);
    }

    // Second step of the start chain, reached directly from start or from the Bluetooth permission
    // callback.
    private void notifPermsThenStart(PluginCall call) {
        // uprawnienie do powiadomien to niska waga: brak go nie zatrzymuje sieci mesh, jedynie
        // zabiera powiadomienia o nowych wiadomosciach
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            // POST_NOTIFICATIONS exists only from API 33, so older versions go straight to
            // doStart.
            requestPermissionForAlias("notifications", call, "notifPerms");
            return;
        }
        doStart(call);
    }

    @PermissionCallback
    private void notifPerms(PluginCall call) {
        // Starts whatever the answer was; without the permission, posting a notification throws a
        // SecurityException that MeshService and Notifier catch.
        doStart(call);
    }

    private void doStart(PluginCall call) {
        // zapamietujemy, ze uzytkownik chce, zeby siec mesh dzialala
        MeshService.prefs(getContext()).edit().putBoolean("enabled", true).apply();
        // The engine is fetched before the service starts so the delayed check below can read its
        // state even if the service stops itself.
        final MeshEngine engine = MeshService.engine(getContext());

        try {
            // startForegroundService can throw at once, for example when the system forbids a
            // foreground start in the current state.
            MeshService.start(getContext());
        } catch (Exception e) {
            // np. gdy system odmowi startu uslugi na pierwszym planie
            call.reject("Nie udało się uruchomić usługi mesh: " + e.getMessage());
            return;
        }

        // jesli uruchomienie zawiedzie (brak Bluetootha itp.), usluga zatrzymuje sie sama i
        // ustawia blad -- dajemy silnikowi chwile, zeby to zasygnalizowac, zanim zwrocimy wynik
        getBridge().executeOnMainThread(() -> {
            // The 1200 ms delay gives onStartCommand time to run mesh.start and set lastError; the
            // result is read only once. A failure after the delay still resolves with running
            // false, and a stale lastError is ignored while the engine runs.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                String err = MeshService.lastError();
                if (err != null && !engine.isRunning()) {
                    call.reject(err);
                    return;
                }
                // counts() gives peers, stored and inbox at indexes 0, 1 and 2, the order also
                // used by status and onStatus.
                int[] c = engine.counts();
                JSObject r = new JSObject();
                r.put("running", engine.isRunning());
                r.put("peers", c[0]);
                r.put("stored", c[1]);
                r.put("inbox", c[2]);
                call.resolve(r);
            }, 1200);
        });
    }

    // Clearing enabled before stopping matches what the notification's stop action does; the
    // service's onDestroy then stops the engine.
    @PluginMethod
    public void stop(PluginCall call) {
        // jawnie chcemy, zeby siec sie wylaczyla
        MeshService.prefs(getContext()).edit().putBoolean("enabled", false).apply();
        MeshService.stop(getContext());
        call.resolve();
    }

    // Reports the live engine state next to the saved preferences, so the UI can tell enabled but
    // not running apart from disabled.
    @PluginMethod
    public void status(PluginCall call) {
        MeshEngine e = MeshService.engine(getContext());
        int[] c = e.counts();
        JSObject r = new JSObject();
        r.put("running", e.isRunning());
        r.put("enabled", MeshService.meshEnabled(getContext()));
        r.put("background", MeshService.backgroundEnabled(getContext()));
        r.put("peers", c[0]);
        r.put("stored", c[1]);
        r.put("inbox", c[2]);
        String err = MeshService.lastError();
        if (err != null) r.put("error", err);
        call.resolve(r);
    }

    // ---- wymiana pakietow ----

    /** Wysylane dane musza byc pakietem Lechishy (rozpoznawalnym przez MeshEngine.packetTag),
     * zeby przez mesh nie mogla pojsc zadna inna zawartosc. */
    @PluginMethod
    public void send(PluginCall call) {
        String data = call.getString("data");
        if (data == null || data.isEmpty()) { call.reject("Brak danych"); return; }
        // The limit counts UTF-8 bytes, not characters: 40000 two-byte characters make 80000 bytes
        // and are rejected.
        if (data.getBytes(StandardCharsets.UTF_8).length > MeshEngine.MAX_DATA) {
            call.reject("Pakiet za duży"); return;
        }
        if (MeshEngine.packetTag(data) == null) {
            call.reject("To nie jest pakiet Lechishy"); return;
        }
        MeshEngine e = MeshService.engine(getContext());
        // The engine assigns the returned id; peers is only the neighbour count at send time.
        String id = e.send(data);
        JSObject r = new JSObject();
        r.put("id", id);
        r.put("peers", e.counts()[0]);
        call.resolve(r);
    }

    /** Skrzynka odbiorcza -- pakiety zebrane przez usluge z sieci mesh; tutaj tylko je
     * udostepniamy warstwie JS. */
    @PluginMethod
    public void inbox(PluginCall call) {
        JSArray items = new JSArray();
        // Each snapshot entry is a two-element array holding the id and then the data.
        for (String[] pair : MeshService.engine(getContext()).inboxSnapshot()) {
            JSObject o = new JSObject();
            o.put("id", pair[0]);
            o.put("data", pair[1]);
            items.put(o);
        }
        JSObject r = new JSObject();
        r.put("items", items);
        call.resolve(r);
    }

    /** Potwierdzenie odbioru pakietow o podanych id. */
    @PluginMethod
    public void ack(PluginCall call) {
        List<String> ids = new ArrayList<>();
        try {
            // A missing ids array means ack is called with an empty list. A non-string entry
            // throws inside the loop, and the ids read before it are still acknowledged.
            JSArray arr = call.getArray("ids");
            if (arr != null) for (int i = 0; i < arr.length(); i++) ids.add(arr.getString(i));
        } catch (Exception ignored) {}
        MeshService.engine(getContext()).ack(ids);
        call.resolve();
    }

    /** Tagi odbiorcy tego konta: usluga sprawdza nimi, czy nowy pakiet jest do mnie, zanim
     * pokaze powiadomienie. */
    @PluginMethod
    public void setTags(PluginCall call) {
        JSArray arr = call.getArray("tags");
        JSONArray out = new JSONArray();
        if (arr != null) {
            try {
                // Only 32-character lowercase hex strings are kept, at most 50000 of them. Other
                // entries are dropped silently, while a read error rejects the call without
                // saving.
                for (int i = 0; i < arr.length() && out.length() < 50000; i++) {
                    String t = arr.getString(i);
                    if (t != null && t.matches("[0-9a-f]{32}")) out.put(t);
                }
            } catch (Exception e) { call.reject("Nieprawidłowe tagi"); return; }
        }
        // With no tags argument an empty array is stored. The changed text makes
        // MeshService.myTags rebuild its cached set on the next packet.
        MeshService.prefs(getContext()).edit().putString("tags", out.toString()).apply();
        call.resolve();
    }

    /** Wylogowanie konta -- kasujemy zapisane tagi tego konta. */
    @PluginMethod
    public void clearTags(PluginCall call) {
        // Without the key myTags reads "[]", so no packet raises a message notification until tags
        // are set again.
        MeshService.prefs(getContext()).edit().remove("tags").apply();
        call.resolve();
    }

    /** Podglad dziennika sieci mesh. */
    @PluginMethod
    public void logs(PluginCall call) {
        JSArray items = new JSArray();
        for (String line : MeshService.engine(getContext()).logs()) items.put(line);
        JSObject r = new JSObject();
        r.put("lines", items);
        call.resolve(r);
    }

    @PluginMethod
    public void clearLogs(PluginCall call) {
        MeshService.engine(getContext()).clearLogs();
        call.resolve();
    }

    // ---- zachowanie w tle ----

    /** Otwiera systemowy ekran zwalniania z optymalizacji baterii, zeby usluga mogla dzialac w tle.
     */
    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        // Tries the per-app request dialog first; if starting it throws, it opens the general
        // battery optimisation list, and it rejects only when both fail.
        try {
            // bezpośrednie okno zapytania z systemowym oknem dialogowym
            Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            try {
                Intent i = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (Exception e2) {
                call.reject("Nie udało się otworzyć ustawień baterii");
                return;
            }
        }
        call.resolve();
    }

    /** Czy system pozwala aplikacji działać bez ograniczeń baterii -- dla interfejsu, który
     * to pokazuje i proponuje ustawienie. */
    @PluginMethod
    public void batteryStatus(PluginCall call) {
        // Defaults to true, so a missing power service or a failing query reports unrestricted and
        // the UI does not prompt.
        boolean ignoring = true;
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) ignoring = pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        } catch (Exception ignored) {}
        JSObject r = new JSObject();
        r.put("unrestricted", ignoring);
        call.resolve(r);
    }

    /** Czy siec mesh ma dzialac dalej, gdy aplikacja zostanie zamknieta. Domyslnie wlaczone;
     * gdy wylaczone, usluga jest zatrzymywana razem z WebView. */
    @PluginMethod
    public void setBackground(PluginCall call) {
        // A missing value counts as true, matching backgroundEnabled's default. The running
        // service is untouched; the flag is read only when the WebView is destroyed.
        Boolean on = call.getBoolean("enabled", true);
        MeshService.prefs(getContext()).edit().putBoolean("background", on != null && on).apply();
        call.resolve();
    }

    // ---- zdarzenia z silnika do JS ----

    @Override
    public void onPacket(String data, String id, int hops) {
        JSObject o = new JSObject();
        o.put("data", data);
        o.put("id", id);
        o.put("hops", hops);
        // The third argument tells Capacitor to keep the event until a JS listener consumes it, so
        // packets arriving before subscription are kept; peers and status events are not kept.
        notifyListeners("packet", o, true);
    }

    @Override
    public void onPeers(int count) {
        JSObject o = new JSObject();
        o.put("count", count);
        notifyListeners("peers", o);
    }

    @Override
    public void onStatus(int peers, int stored, int inbox) {
        JSObject o = new JSObject();
        o.put("peers", peers);
        o.put("stored", stored);
        o.put("inbox", inbox);
        notifyListeners("status", o);
    }
}
