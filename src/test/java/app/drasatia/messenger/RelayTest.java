/*
 * Drives the Relay plugin through AppHost.call with JSON options and checks its answers, the job
 * it schedules with JobScheduler, the bgCursor value it keeps in RelayPlugin.prefs and the
 * notification RelayJob posts. Each test gets a fresh AppHost and a RelayServer in a child JVM,
 * whose URL setUp reads from the first output line and whose process tearDown kills. The helpers
 * wrap the common calls. Configure must succeed before drop and fetch are accepted. The server
 * numbers dropped packets 1, 2, 3 and so on in drop order.
 */
package app.drasatia.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Relay as the JS layer calls it and RelayJob as JobScheduler runs it, against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ShadowServiceWorkers.class, AppHost.ShadowPage.class})
public class RelayTest {
    AppHost host;
    // Child JVM running the server; destroyed after each test so no server outlives its test.
    Process relay;
    String url;

    /** The relay stand-in in its own JVM, as the README starts it, on a free localhost port. */
    @Before
    public void setUp() throws Exception {
        host = AppHost.launch();
        // Uses the test JVM's own java binary and class path, so the child finds RelayServer and
        // its JSON library; with stderr merged, a startup failure becomes the first line read
        // below and shows up in the assertion message.
        relay = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "app.drasatia.stubs.RelayServer", "0")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(relay.getInputStream())).readLine();
        assertTrue(line, line != null && line.startsWith("Relay: https://localhost:"));
        url = line.substring(7);
    }

    @After
    public void tearDown() {
        relay.destroy();
    }

    // Plugin answers carry a success flag plus either data or error.message, as the helpers below
    // read them.
    JSONObject call(String method, JSONObject options) throws Exception {
        return host.call("Relay", method, options.toString());
    }

    // Fails the test when the call succeeded; otherwise returns the error text for comparison.
    String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    // Enables the relay at the current url; background true is what leaves RelayJob scheduled, as
    // configureChecksAddressCursorAndJob checks.
    void configure(boolean background) throws Exception {
        assertTrue(call("configure", new JSONObject().put("url", url).put("enabled", true).put("background", background))
                .getBoolean("success"));
    }

    // Each packet gets its own body p0, p1, ..., so dropping 3 and then 12 gives server numbers
    // 1–3 and 4–15.
    void drop(String tag, int count) throws Exception {
        for (int i = 0; i < count; i++)
            assertTrue(call("drop", new JSONObject().put("data", MeshBleTest.packet(tag, "p" + i))).getBoolean("success"));
    }

    // True while RelayJob.JOB_ID is pending: after a background configure and before forget or a
    // non-background configure.
    boolean jobScheduled() {
        JobScheduler js = (JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return js.getPendingJob(RelayJob.JOB_ID) != null;
    }

    // The saved fetch position, 0 when it was never written.
    long cursor() {
        return RelayPlugin.prefs(host.app).getLong("bgCursor", 0);
    }

    @Test
    public void configureChecksAddressCursorAndJob() throws Exception {
        // Both plain http and an https URL with a query string are refused with the same message.
        String refused = "Adres przekaźnika musi zaczynać się od https://";
        assertEquals(refused, error(call("configure", new JSONObject().put("url", "http://localhost:1"))));
        assertEquals(refused, error(call("configure", new JSONObject().put("url", url + "/?a=1"))));
        configure(true);
        JSONObject status = call("status", new JSONObject()).getJSONObject("data");
        assertEquals(url, status.getString("url"));
        assertTrue(status.getBoolean("enabled") && status.getBoolean("configured"));
        assertTrue(jobScheduled());

        // A cursor of 7 survives a reconfigure to the same URL but is reset to 0 once the URL
        // changes; turning background off also cancels the job.
        RelayPlugin.prefs(host.app).edit().putLong("bgCursor", 7).commit();
        configure(true);
        assertEquals(7, cursor());
        url = url + "/inny";
        configure(false);
        assertEquals(0, cursor());
        assertFalse(jobScheduled());
    }

    @Test
    public void healthAnswersFromRelayAndRejectsOtherServers() throws Exception {
        JSONObject ok = call("health", new JSONObject().put("url", url)).getJSONObject("data");
        assertTrue(ok.getBoolean("ok"));
        assertEquals(1, ok.getInt("v"));
        // With an extra path segment the server answers 404, and the plugin carries that status
        // into its error message.
        assertEquals("Przekaźnik: HTTP 404", error(call("health", new JSONObject().put("url", url + "/nie-relay"))));
    }

    @Test
    public void dropNeedsEnabledRelayAndPacket() throws Exception {
        String p = MeshBleTest.packet(MeshBleTest.TAG_MINE, "x");
        // Before any configure the relay counts as disabled, so even a valid packet is refused.
        assertEquals("Przekaźnik wyłączony", error(call("drop", new JSONObject().put("data", p))));
        configure(false);
        // A tag of "X" is not a packet tag, so this drop is refused.
        assertEquals("To nie jest pakiet Lechishy", error(call("drop", new JSONObject().put("data", "{\"t\":\"X\"}"))));
        assertTrue(call("drop", new JSONObject().put("data", p)).getBoolean("success"));
        // TAG_MINE's tag starts with 0123, so the one dropped packet comes back as [number,
        // packet].
        JSONArray items = call("fetch", new JSONObject().put("prefixes", new JSONArray().put("0123")))
                .getJSONObject("data").getJSONArray("items");
        assertEquals(p, items.getJSONArray(0).getString(1));
    }

    @Test
    public void fetchPagesByPrefixAndMovesCursorForward() throws Exception {
        configure(false);
        // Numbers 1–3 hold TAG_OTHER packets, which do not match 0123, and 4–15 hold TAG_MINE
        // packets.
        drop(MeshBleTest.TAG_OTHER, 3);
        drop(MeshBleTest.TAG_MINE, 12);
        JSONObject prefixes = new JSONObject().put("prefixes", new JSONArray().put("0123").put("bad!"));
        // Worked page: the server skips 1–3, collects 4–13 and stops at the page size of 10, so
        // the first item is 4, next is 13 and more is true since 13 < 15; the malformed "bad!"
        // prefix does not fail the call.
        JSONObject page = call("fetch", prefixes).getJSONObject("data");
        assertEquals(10, page.getJSONArray("items").length());
        assertEquals(4, page.getJSONArray("items").getJSONArray(0).getLong(0));
        assertTrue(page.getBoolean("more"));
        assertEquals(13, page.getLong("next"));
        // Fetching since 13 returns 14 and 15, ends the list, and the cursor follows to 15.
        page = call("fetch", prefixes.put("since", 13)).getJSONObject("data");
        assertEquals(2, page.getJSONArray("items").length());
        assertFalse(page.getBoolean("more"));
        assertEquals(15, cursor());
        // A fetch from an earlier position leaves bgCursor at 15: the cursor only moves forward.
        call("fetch", prefixes.put("since", 0));
        assertEquals(15, cursor());
    }

    @Test
    public void forgetClearsSettingsAndJob() throws Exception {
        configure(true);
        assertTrue(call("forget", new JSONObject()).getBoolean("success"));
        JSONObject status = call("status", new JSONObject()).getJSONObject("data");
        assertEquals("", status.getString("url"));
        assertFalse(status.getBoolean("configured"));
        assertFalse(jobScheduled());
    }

    @Test
    public void relayJobNotifiesOnlyForMyTagAndSavesCursor() throws Exception {
        // Only TAG_MINE is registered as this device's tag, which decides whether the job
        // notifies.
        host.call("MeshBle", "setTags", "{\"tags\":[\"" + MeshBleTest.TAG_MINE + "\"]}");
        configure(true);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        drop(MeshBleTest.TAG_OTHER, 2);
        // The server's next number counts packets looked at, not matched, so two unmatched packets
        // still move the cursor to 2 while no notification 19539 is posted.
        assertTrue(host.runRelayJob());
        assertNull(shadowOf(nm).getNotification(19539));
        assertEquals(2, cursor());
        // One matching packet at number 3 makes the job post notification 19539 and save cursor 3.
        drop(MeshBleTest.TAG_MINE, 1);
        assertTrue(host.runRelayJob());
        assertNotNull(shadowOf(nm).getNotification(19539));
        assertEquals(3, cursor());
    }
}
