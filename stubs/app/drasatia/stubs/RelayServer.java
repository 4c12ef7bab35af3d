/*
 * SERVER STAND-IN, not the app's code: a small relay server of the kind RelayPlugin and RelayJob
 * talk to, serving HTTPS on localhost with the self-signed certificate that android-prep.sh makes
 * (target/relay.p12, which the test JVM also trusts). It keeps packets in memory:
 *   GET  /v1/health  -> {"ok":true,"v":1}
 *   POST /v1/drop    body: a Lechisha packet (JSON object whose "t" is 32 lowercase hex
 *                    characters, the rule of MeshEngine.packetTag) -> stored under the next number
 *   POST /v1/fetch   body {"p":[four-hex prefixes],"s":since} -> {"i":[[seq,packet]...],"n":next,"m":more}
 * A fetch looks at up to LOOK packets after since and returns at most PAGE of those whose tag starts
 * with one of the prefixes; n is the last number looked at, m whether more remain.
 * Failures answer a non-2xx status with {"error":"..."}.
 * Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=app.drasatia.stubs.RelayServer -Dexec.args=8443
 */
package app.drasatia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelayServer {
    static final int PAGE = 10;
    static final int LOOK = 100;
    static final int MAX_BODY = 1024 * 1024;

    /** packets.get(i) has the number i + 1 */
    private final List<String> packets = new ArrayList<>();

    /** Starts the relay on localhost; port 0 picks a free one (server.getAddress().getPort()). */
    public static HttpsServer start(int port) throws Exception {
        char[] pass = "drasatia".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("relay.keystore", "target/relay.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.setExecutor(Executors.newFixedThreadPool(4));
        RelayServer relay = new RelayServer();
        s.createContext("/v1/", relay::handle);
        s.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Relay: https://localhost:" + s.getAddress().getPort());
    }

    /** The tag rule of MeshEngine.packetTag: null for anything that is not a Lechisha packet. */
    static String tag(String packet) {
        try {
            Object t = new JSONObject(packet).opt("t");
            return t instanceof String && ((String) t).matches("[0-9a-f]{32}") ? (String) t : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            if (path.equals("/v1/health") && method.equals("GET")) {
                answer(x, 200, new JSONObject().put("ok", true).put("v", 1));
            } else if (path.equals("/v1/drop") && method.equals("POST")) {
                String packet = body(x);
                if (packet == null) answer(x, 413, error("pakiet za duży"));
                else if (tag(packet) == null) answer(x, 400, error("to nie jest pakiet Lechishy"));
                else answer(x, 200, new JSONObject().put("n", store(packet)));
            } else if (path.equals("/v1/fetch") && method.equals("POST")) {
                String req = body(x);
                if (req == null) answer(x, 413, error("zapytanie za duże"));
                else answer(x, 200, fetch(new JSONObject(req)));
            } else {
                answer(x, 404, error("nie ma takiej ścieżki"));
            }
        } catch (Exception e) {
            answer(x, 400, error("złe zapytanie: " + e.getMessage()));
        }
    }

    private synchronized long store(String packet) {
        packets.add(packet);
        return packets.size();
    }

    private synchronized JSONObject fetch(JSONObject req) throws Exception {
        JSONArray p = req.optJSONArray("p");
        List<String> prefixes = new ArrayList<>();
        if (p != null) for (int i = 0; i < p.length(); i++) prefixes.add(p.getString(i));
        long since = Math.max(0, req.optLong("s", 0));
        JSONArray items = new JSONArray();
        long n = Math.min(since, packets.size());
        for (int looked = 0; n < packets.size() && looked < LOOK && items.length() < PAGE; looked++) {
            String packet = packets.get((int) n++);
            String t = tag(packet);
            for (String prefix : prefixes) {
                if (t.startsWith(prefix)) {
                    items.put(new JSONArray().put(n).put(packet));
                    break;
                }
            }
        }
        return new JSONObject().put("i", items).put("n", n).put("m", n < packets.size());
    }

    private static JSONObject error(String msg) {
        return new JSONObject(Collections.singletonMap("error", msg));
    }

    /** The request body as text, or null when it is larger than MAX_BODY. */
    private static String body(HttpExchange x) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = x.getRequestBody()) {
            byte[] buf = new byte[16384];
            int r;
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
                if (out.size() > MAX_BODY) return null;
            }
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange x, int code, JSONObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(b);
        }
    }
}
