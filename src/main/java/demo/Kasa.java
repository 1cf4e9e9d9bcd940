/*
 * Keeps a name and password pair encrypted with an AES-256 GCM key held in Android Keystore under
 * ALIAS. anahtar creates the key on first use and reuses it after that. sifrele and coz convert
 * between plaintext and "iv:ciphertext" strings. sakla, al and unut write, read and clear the
 * "lu_kasa" preferences. Any failure while saving or reading clears the whole store, so callers
 * get either a full decryptable pair or nothing.
 */
package demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * "Beni hatırla" kasası — ad/şifre AndroidKeyStore'da üretilen AES-GCM
 * anahtarıyla şifrelenip uygulamaya özel shared_prefs'e yazılır.
 */
final class Kasa {
    private static final String PREF = "lu_kasa";
    private static final String K_U = "u", K_P = "p";
    private static final String ALIAS = "lu_giris_v1";

    /**
     * load(null) must run before any entry can be read. An existing key under ALIAS is returned.
     * Otherwise a 256-bit GCM key is generated inside the keystore, encrypt and decrypt only, with
     * no padding.
     */
    private static SecretKey anahtar() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        KeyStore.Entry e = ks.getEntry(ALIAS, null);
        if (e instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) e).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    /** Biçim: base64(iv) + ":" + base64(şifreli metin). */
    private static String sifrele(String p) throws Exception {
        // The keystore picks a fresh random IV at init, which is read back with getIV. GCM adds
        // its authentication tag to the end of ct.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, anahtar());
        byte[] iv = c.getIV();
        byte[] ct = c.doFinal(p.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
    }

    private static String coz(String p) throws Exception {
        // Splits at the first ':', which Base64 output never contains. With no ':' present, idx is
        // -1 and substring throws. al catches that and clears the store.
        int idx = p.indexOf(':');
        byte[] iv = Base64.decode(p.substring(0, idx), Base64.NO_WRAP);
        byte[] ct = Base64.decode(p.substring(idx + 1), Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the default used when encrypting. Altered data makes
        // doFinal throw, and al treats that as no record.
        c.init(Cipher.DECRYPT_MODE, anahtar(), new GCMParameterSpec(128, iv));
        return new String(c.doFinal(ct), StandardCharsets.UTF_8);
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Şifreleyip diske yaz. true = kaydetti · false = kaydedemedi (kasa temizlenir). */
    static boolean sakla(Context c, String u, String p) {
        try {
            // Both fields go into one edit, so they are written together. apply saves them
            // asynchronously.
            sp(c).edit().putString(K_U, sifrele(u)).putString(K_P, sifrele(p)).apply();
            return true;
        } catch (Exception e) {
            unut(c);
            return false;
        }
    }

    /** Diskteki kaydı çözüp döndür. null = kayıt yok ya da çözülemedi. */
    static String[] al(Context c) {
        try {
            String u = sp(c).getString(K_U, null);
            String p = sp(c).getString(K_P, null);
            // A record with only one field returns null and leaves the store as it is.
            if (u == null || p == null) return null;
            return new String[] { coz(u), coz(p) };
        } catch (Exception e) {
            unut(c);
            return null;
        }
    }

    static void unut(Context c) {
        // Removes every key in "lu_kasa". The keystore key itself stays and is reused by the next
        // save.
        sp(c).edit().clear().apply();
    }
}
