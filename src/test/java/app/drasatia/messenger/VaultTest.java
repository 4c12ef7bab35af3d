/*
 * Calls the Vault plugin through AppHost with a file name and Base64 data and checks what lands on
 * disk under files/vault/<name>.bin and what reads back. It also checks how wipe clears both files
 * and the keystore alias, and which key level info reports. Each test starts from a fresh AppHost.
 */
package app.drasatia.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Vault as the JS layer calls it, with the AndroidKeyStore stand-in installed as the phone has it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ShadowServiceWorkers.class, AppHost.ShadowPage.class})
public class VaultTest {
    static final byte[] SECRET = "klucze konta: tajne".getBytes(StandardCharsets.UTF_8);
    AppHost host;

    @Before
    public void setUp() {
        host = AppHost.launch();
    }

    JSONObject call(String method, String name, byte[] data) throws Exception {
        JSONObject o = new JSONObject().put("name", name);
        // read, wipe and info pass null, so their options carry no data field; NO_WRAP keeps the
        // Base64 on one line.
        if (data != null) o.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
        return host.call("Vault", method, o.toString());
    }

    File file(String name) {
        return new File(host.app.getFilesDir(), "vault/" + name + ".bin");
    }

    @Test
    public void writeReadsBackEncryptedAndAlteredFileFails() throws Exception {
        assertTrue(call("write", "konto", SECRET).getBoolean("success"));
        byte[] disk = Files.readAllBytes(file("konto").toPath());
        // Decoding as ISO-8859-1 maps each byte to one character, so this searches the raw file
        // bytes for the plaintext word.
        assertFalse(new String(disk, StandardCharsets.ISO_8859_1).contains("tajne"));
        String data = call("read", "konto", null).getJSONObject("data").getString("data");
        assertArrayEquals(SECRET, Base64.decode(data, Base64.NO_WRAP));

        // Flipping one bit of the last byte must make read fail rather than return altered data.
        disk[disk.length - 1] ^= 1;
        Files.write(file("konto").toPath(), disk);
        assertFalse(call("read", "konto", null).getBoolean("success"));
    }

    @Test
    public void missingFileReadsNullAndBadNamesAreRefused() throws Exception {
        JSONObject r = call("read", "nigdy", null);
        assertTrue(r.getBoolean("success"));
        // A name with no file is not an error: success with data null.
        assertTrue(r.getJSONObject("data").isNull("data"));
        // Empty, path-escaping and upper-case names are all refused before anything is written.
        for (String bad : new String[] {"", "../x", "Konto"}) {
            assertEquals("Zła nazwa pliku", call("write", bad, SECRET).getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void wipeRemovesFilesAndKey() throws Exception {
        call("write", "konto", SECRET);
        assertTrue(call("wipe", "", null).getBoolean("success"));
        assertFalse(file("konto").exists());
        // A KeyStore must be loaded before it can be queried; this shows the vault's key alias is
        // gone after wipe.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        assertFalse(ks.containsAlias("komunikator-vault-v1"));
        // A write after wipe works again, so the vault makes a fresh key when none exists.
        call("write", "konto", SECRET);
        String data = call("read", "konto", null).getJSONObject("data").getString("data");
        assertArrayEquals(SECRET, Base64.decode(data, Base64.NO_WRAP));
    }

    @Test
    public void infoReportsKeyLevel() throws Exception {
        JSONObject info = call("info", "", null).getJSONObject("data");
        // The installed provider refuses StrongBox and reports the trusted-environment level for
        // its keys, so the expected answer is tee with hardware true.
        assertEquals("tee", info.getString("level"));
        assertTrue(info.getBoolean("hardware"));
    }
}
