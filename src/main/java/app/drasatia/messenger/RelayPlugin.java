/*
 * Exposes the relay to the web front end as a Capacitor plugin, and provides static helpers that
 * RelayJob reuses. Settings sit in one private preferences file under the keys url, enabled,
 * background, configured and the shared bgCursor. Each call checks its input on the calling thread
 * and rejects early, then runs the blocking HTTPS work on a two-thread executor. Every packet sent
 * or passed on must give a non-null MeshEngine.packetTag, so content that does not parse as a
 * packet never reaches the relay or the front end.
 */
package app.drasatia.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Przekaźnik: health/drop/fetch przez natywny HTTPS.
 *
 * Każdy pakiet jest sprawdzany natywnie przez packetTag, zanim trafi do
 * przekaźnika albo do frontu. Ustawienia (adres, włączenie, praca w tle)
 * trzymane są w SharedPreferences.
 */
@CapacitorPlugin(name = "Relay")
public class RelayPlugin extends Plugin {

  static final String PREFS = "drasatia_relay";
  // Maksymalny rozmiar wysyłanego pakietu.
  static final int MAX_PACKET = 600 * 1024;
  // Maksymalny rozmiar odpowiedzi przekaźnika.
  static final int MAX_RESPONSE = 9 * 1024 * 1024;

  /**
   * Two workers let a health check run alongside a fetch or drop; further calls wait in the queue.
   */
  private final ExecutorService io = Executors.newFixedThreadPool(2);

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static String url(Context ctx) {
    return prefs(ctx).getString("url", "");
  }

  static boolean enabled(Context ctx) {
    // Both the flag and a non-empty address are required, so clearing the url alone stops fetch,
    // drop and the background job.
    return prefs(ctx).getBoolean("enabled", false) && !url(ctx).isEmpty();
  }

  static boolean background(Context ctx) {
    // Background polling is on by default until configure stores false.
    return prefs(ctx).getBoolean("background", true);
  }

  /** https + niepusty host, bez danych logowania, zapytania i fragmentu; null = odrzucić. */
  static String cleanUrl(String raw) {
    if (raw == null) return null;
    String u = raw.trim();
    while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
    if (u.length() < 9 || u.length() > 300) return null;
    try {
      URI uri = new URI(u);
      if (!"https".equals(uri.getScheme())) return null;
      if (uri.getHost() == null || uri.getHost().isEmpty()) return null;
      // A user-info part, query or fragment is refused because endpoint paths are added to the end
      // of the string.
      if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) return null;
    } catch (Exception e) {
      return null;
    }
    return u;
  }

  /**
   * Jednorazowe zapytanie HTTPS. Limit odpowiedzi sprawdzany w trakcie czytania.
   */
  static String request(String url, String method, String contentType, byte[] body) throws Exception {
    HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
    try {
      c.setRequestMethod(method);
      c.setConnectTimeout(15000);
      c.setReadTimeout(25000);
      // Redirects are not followed, so a 3xx reply falls into the non-2xx branch and is reported
      // as an error.
      c.setInstanceFollowRedirects(false);
      c.setUseCaches(false);
      c.setRequestProperty("User-Agent", "Drasatia");
      c.setRequestProperty("Accept", "application/json");
      if (body != null) {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        // The body is sent with a fixed Content-Length instead of being buffered or chunked.
        c.setFixedLengthStreamingMode(body.length);
        try (OutputStream os = c.getOutputStream()) {
          os.write(body);
        }
      }
      int code = c.getResponseCode();
      // Replies with status 400 or above are read from the error stream, which may be null; the
      // text is then empty.
      InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (is != null) {
        try (InputStream in = is) {
          byte[] buf = new byte[16384];
          int n;
          while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            // The limit is checked after each chunk of at most 16 KiB, so reading stops soon after
            // the body passes 9 MiB.
            if (out.size() > MAX_RESPONSE) throw new Exception("Odpowiedź przekaźnika za duża");
          }
        }
      }
      String text = out.toString("UTF-8");
      // The body is read before the status is examined so that it can supply the message. 429 gets
      // its own message; other non-2xx codes use the JSON error field if present, otherwise HTTP
      // and the code.
      if (code == 429) throw new Exception("Przekaźnik: za dużo zapytań, spróbuj za chwilę");
      if (code < 200 || code >= 300) {
        // Komunikat błędu z odpowiedzi serwera, jeśli jest.
        String msg = "HTTP " + code;
        try {
          msg = new JSONObject(text).optString("error", msg);
        } catch (Exception ignored) {}
        throw new Exception("Przekaźnik: " + msg);
      }
      return text;
    } finally {
      c.disconnect();
    }
  }

  /** Jedna strona pakietów pasujących do podanych prefiksów (wspólne dla frontu i tła). */
  static JSONObject fetchOnce(String url, Set<String> prefixes, long since) throws Exception {
    // Sends {p: prefixes, s: since} and returns the parsed reply. Callers read i as [number,
    // packet] pairs, n as the next cursor and m as a more-pages flag. An empty prefix set is still
    // sent, as an empty array.
    JSONObject req = new JSONObject();
    JSONArray p = new JSONArray();
    for (String t : prefixes) p.put(t);
    req.put("p", p);
    req.put("s", since);
    return new JSONObject(request(
        url + "/v1/fetch", "POST", "application/json",
        req.toString().getBytes(StandardCharsets.UTF_8)
    ));
  }

  static synchronized void rememberCursor(Context ctx, String url, long n) {
    // Only moves the stored cursor forward, so a fetch from an older since never rewinds the
    // background job, and only while url is still the saved address, so a page read from the
    // previous relay never lands on the reset cursor of a new one.
    if (url.equals(url(ctx)) && n > prefs(ctx).getLong("bgCursor", 0))
      prefs(ctx).edit().putLong("bgCursor", n).apply();
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject r = new JSObject();
    r.put("url", url(getContext()));
    r.put("enabled", prefs(getContext()).getBoolean("enabled", false));
    r.put("background", background(getContext()));
    // configured is true once configure has run, and stays so until forget clears the file.
    r.put("configured", prefs(getContext()).getBoolean("configured", false));
    call.resolve(r);
  }

  /** Zapis ustawień przekaźnika i (de)aktywacja zadania w tle. */
  @PluginMethod
  public void configure(PluginCall call) {
    Context ctx = getContext();
    SharedPreferences.Editor e = prefs(ctx).edit();
    if (call.hasOption("url")) {
      String u = call.getString("url", "");
      if (u == null || u.trim().isEmpty()) {
        // A blank address disconnects the relay; the cursor is left unchanged.
        e.putString("url", "");   // pusty = rozłączenie przekaźnika
      } else {
        u = cleanUrl(u);
        if (u == null) { call.reject("Adres przekaźnika musi zaczynać się od https://"); return; }
        // Switching to a different address resets the cursor to 0, so the new relay is read from
        // its start. Saving the same address keeps the current cursor.
        if (!u.equals(url(ctx))) e.putLong("bgCursor", 0);  // nowy przekaźnik = kursor od zera
        e.putString("url", u);
      }
    }
    if (call.hasOption("enabled"))
      e.putBoolean("enabled", Boolean.TRUE.equals(call.getBoolean("enabled", false)));
    if (call.hasOption("background"))
      e.putBoolean("background", Boolean.TRUE.equals(call.getBoolean("background", true)));
    e.putBoolean("configured", true);
    // commit writes before returning. enabled and background below then read the new values and
    // either schedule or cancel the job. The lock keeps the write clear of rememberCursor.
    synchronized (RelayPlugin.class) { e.commit(); }
    if (enabled(ctx) && background(ctx)) RelayJob.schedule(ctx);
    else RelayJob.cancel(ctx);
    // Resolves the call with the resulting settings by reusing status.
    status(call);
  }

  /** GET /v1/health. url opcjonalne — domyślnie zapisany adres. */
  @PluginMethod
  public void health(PluginCall call) {
    // Without a url option the saved address is tested, so the front end can check an address
    // before saving it.
    String base = cleanUrl(call.getString("url", url(getContext())));
    if (base == null) { call.reject("Adres przekaźnika musi zaczynać się od https://"); return; }
    io.execute(() -> {
      try {
        JSONObject r = new JSONObject(request(base + "/v1/health", "GET", null, null));
        // A 2xx reply without ok set to true is not accepted as a relay.
        if (!r.optBoolean("ok")) throw new Exception("To nie jest przekaźnik Lechishy");
        JSObject ok = new JSObject();
        ok.put("ok", true);
        ok.put("v", r.optInt("v"));
        call.resolve(ok);
      } catch (Exception ex) {
        call.reject(ex.getMessage() != null ? ex.getMessage() : "Brak połączenia");
      }
    });
  }

  @PluginMethod
  public void drop(PluginCall call) {
    String data = call.getString("data");
    Context ctx = getContext();
    if (!enabled(ctx)) { call.reject("Przekaźnik wyłączony"); return; }
    // Rejects before any network use: null data, more than MAX_PACKET (614400) characters, or
    // content for which packetTag returns null.
    if (data == null || data.length() > MAX_PACKET || MeshEngine.packetTag(data) == null) {
      call.reject("To nie jest pakiet Lechishy");
      return;
    }
    // The address is read now, so a configure made while the upload waits for a worker does not
    // change its target.
    String base = url(ctx);
    io.execute(() -> {
      try {
        request(base + "/v1/drop", "POST", "text/plain; charset=utf-8",
            data.getBytes(StandardCharsets.UTF_8));
        call.resolve();
      } catch (Exception ex) {
        call.reject(ex.getMessage() != null ? ex.getMessage() : "Brak połączenia");
      }
    });
  }

  /**
   * Pobiera stronę pakietów dla podanych prefiksów; front dostaje tylko te,
   * które przeszły natywne sprawdzenie packetTag.
   */
  @PluginMethod
  public void fetch(PluginCall call) {
    Context ctx = getContext();
    if (!enabled(ctx)) { call.reject("Przekaźnik wyłączony"); return; }
    JSArray arr = call.getArray("prefixes");
    // A missing since becomes 0, which asks for packets from the start.
    // JSON gives a small number as an Integer, which getLong turns into its default: read it as a long.
    long since = call.getData().optLong("since", 0L);
    Set<String> prefixes = new LinkedHashSet<>();
    if (arr != null) {
      try {
        // najwyżej 8192 prefiksy, każdy 4 znaki hex
        for (int i = 0; i < arr.length() && prefixes.size() < 8192; i++) {
          String p = arr.getString(i);
          // Only exactly four lowercase hex characters are kept. Invalid entries are skipped, not
          // rejected, and after 8192 distinct prefixes the rest are ignored.
          if (p != null && p.matches("[0-9a-f]{4}")) prefixes.add(p);
        }
      } catch (Exception e) { call.reject("Złe prefiksy"); return; }
    }
    String base = url(ctx);
    io.execute(() -> {
      try {
        JSONObject r = fetchOnce(base, prefixes, since);
        JSArray items = new JSArray();
        JSONArray ri = r.optJSONArray("i");
        if (ri != null) {
          for (int i = 0; i < ri.length(); i++) {
            JSONArray pair = ri.getJSONArray(i);
            String data = pair.getString(1);
            // Relay items that packetTag cannot parse are dropped here instead of reaching the
            // front end.
            if (MeshEngine.packetTag(data) == null) continue;  // nie jest pakietem Lechishy
            JSArray it = new JSArray();
            it.put(pair.getLong(0));
            it.put(data);
            items.put(it);
          }
        }
        long n = r.optLong("n", since);
        // A foreground fetch also advances the background cursor, so RelayJob does not re-check
        // pages already loaded. n falls back to since when the reply has none.
        rememberCursor(ctx, base, n);
        JSObject res = new JSObject();
        res.put("items", items);
        res.put("next", n);
        res.put("more", r.optBoolean("m"));
        call.resolve(res);
      } catch (Exception ex) {
        call.reject(ex.getMessage() != null ? ex.getMessage() : "Brak połączenia");
      }
    });
  }

  /**
   * Czyści ustawienia i kursor przekaźnika oraz anuluje zadanie w tle.
   */
  @PluginMethod
  public void forget(PluginCall call) {
    // Clearing everything removes url, enabled and bgCursor together; the job is then cancelled.
    prefs(getContext()).edit().clear().commit();
    RelayJob.cancel(getContext());
    call.resolve();
  }
}
