/*
 * Stores named binary blobs from the front end, encrypted at rest under a single AES-256-GCM key
 * held in AndroidKeyStore. Data crosses the bridge as base64. write encrypts to vault/name.bin and
 * read decrypts it back. wipe deletes the key and every file, and info reports where the key
 * lives. key() creates the key lazily on first use, so write, read and info can all create it.
 * After wipe a new key is made, and it could not decrypt earlier files.
 */
package app.drasatia.messenger;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Sejf urządzenia: pliki szyfrowane AES-GCM kluczem z AndroidKeyStore.
 *
 * Na API 28+ najpierw próbuję klucza w StrongBox; gdy się nie uda,
 * powstaje zwykły klucz AndroidKeyStore.
 */
@CapacitorPlugin(name = "Vault")
public class VaultPlugin extends Plugin {
    private static final String ALIAS = "komunikator-vault-v1";
    /**
     * Lowercase letters, digits, underscore and hyphen only, 1 to 40 characters, so a name can
     * hold no slash or dot and cannot leave the vault directory.
     */
    private static final Pattern NAME = Pattern.compile("^[a-z0-9_-]{1,40}$");

    private File dir() {
        File d = new File(getContext().getFilesDir(), "vault");
        // The directory is created on demand; if mkdirs fails, the error appears later when a file
        // is opened.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // An existing key is always reused; a new one is generated only when the alias is absent.
        if (ks.containsAlias(ALIAS))
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Najpierw StrongBox; przy błędzie zwykły klucz poniżej.
            try {
                // Any exception from StrongBox generation falls through to a regular Keystore key
                // under the same alias.
                return generate(true);
            } catch (Exception ignored) {
            }
        }
        return generate(false);
    }

    private SecretKey generate(boolean strongBox) throws Exception {
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true);
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) b.setIsStrongBoxBacked(true);
        KeyGenerator g = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(b.build());
        return g.generateKey();
    }

    /** Dozwolone tylko nazwy [a-z0-9_-]{1,40}. */
    private String checkName(PluginCall call) {
        String name = call.getString("name", "");
        // On a bad name the call is already rejected, so callers must stop when null is returned.
        if (!NAME.matcher(name).matches()) { call.reject("Zła nazwa pliku"); return null; }
        return name;
    }

    /** Szyfruj base64 → zapisz {name}.bin. Layout: [dlIv][iv][krypt||tag(128)]. */
    @PluginMethod
    public void write(PluginCall call) {
        String name = checkName(call);
        if (name == null) return;
        try {
            // A missing data option decodes to an empty plaintext, which still yields a file
            // holding the IV and the 16-byte tag.
            byte[] plain = Base64.decode(call.getString("data", ""), Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(plain);
            // Zapis przez plik .tmp, potem zmiana nazwy na .bin.
            File tmp = new File(dir(), name + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                // The IV length goes out as a single byte, followed by the IV and then the
                // ciphertext with its 128-bit tag. For example, a 12-byte IV and 100 bytes of
                // plaintext give 1 + 12 + 116 = 129 bytes.
                out.write(iv.length);
                out.write(iv);
                out.write(ct);
                // The sync forces the bytes to disk before the rename, so the .bin file is
                // replaced only by a fully written one.
                out.getFD().sync();
            }
            if (!tmp.renameTo(new File(dir(), name + ".bin")))
                throw new Exception("Nie udało się zapisać pliku");
            call.resolve();
        } catch (Exception e) {
            call.reject("Zapis do sejfu nie powiódł się: " + e.getMessage());
        }
    }

    /** Odszyfruj {name}.bin → base64. Brak pliku = resolve {data:null}. */
    @PluginMethod
    public void read(PluginCall call) {
        String name = checkName(call);
        if (name == null) return;
        JSObject out = new JSObject();
        try {
            File f = new File(dir(), name + ".bin");
            // A missing file is not an error: the call resolves with data set to null.
            if (!f.exists()) { out.put("data", (String) null); call.resolve(out); return; }
            byte[] all = new byte[(int) f.length()];
            try (FileInputStream in = new FileInputStream(f)) {
                int read = 0;
                while (read < all.length) {
                    int r = in.read(all, read, all.length - read);
                    if (r < 0) break;
                    read += r;
                }
            }
            // The first byte gives the IV length. The IV starts at offset 1, and the ciphertext
            // with its tag runs from 1 + dlIv to the end.
            int dlIv = all[0];
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, all, 1, dlIv));
            // doFinal verifies the GCM tag, so an altered file or one written under a deleted key
            // is rejected.
            byte[] plain = c.doFinal(all, 1 + dlIv, all.length - 1 - dlIv);
            out.put("data", Base64.encodeToString(plain, Base64.NO_WRAP));
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Odczyt z sejfu nie powiódł się: " + e.getMessage());
        }
    }

    /** Kasuje klucz z Keystore i wszystkie pliki sejfu. */
    @PluginMethod
    public void wipe(PluginCall call) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Errors in deleting the key are ignored, so the files are still removed.
            if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
        } catch (Exception ignored) {}
        File[] all = dir().listFiles();
        // Deletes everything in the vault directory, including any leftover .tmp files.
        if (all != null) for (File f : all) f.delete();
        call.resolve();
    }

    /** Gdzie żyje klucz sejfu: strongbox / tee / software; przy błędzie "error".
     *  Brak klucza = zostaje utworzony. */
    @PluginMethod
    public void info(PluginCall call) {
        JSObject out = new JSObject();
        try {
            // If no key exists yet, key() creates one here.
            SecretKey sk = key();
            SecretKeyFactory f = SecretKeyFactory.getInstance(sk.getAlgorithm(), "AndroidKeyStore");
            KeyInfo ki = (KeyInfo) f.getKeySpec(sk, KeyInfo.class);
            String level;
            boolean hardware;
            // From API 31 the security level separates StrongBox from TEE. Older versions report
            // only secure hardware, so a StrongBox key shows as tee there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int lvl = ki.getSecurityLevel();
                hardware = lvl == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                           || lvl == KeyProperties.SECURITY_LEVEL_STRONGBOX;
                level = lvl == KeyProperties.SECURITY_LEVEL_STRONGBOX ? "strongbox"
                      : hardware ? "tee" : "software";
            } else {
                hardware = ki.isInsideSecureHardware();
                level = hardware ? "tee" : "software";
            }
            out.put("hardware", hardware);
            out.put("level", level);
        } catch (Exception e) {
            out.put("hardware", false);
            out.put("level", "error");
        }
        call.resolve(out);
    }
}
