/*
 * Keeps an API key pair and uid on the device, encrypted with an AES-GCM key held in the Android
 * Keystore. save seals the JSON of the three values and stores the IV and ciphertext in a
 * SharedPreferences file named per scope. load reverses this, remove clears that file, and exists
 * only checks for the ciphertext. Every scope shares one Keystore key, but the scope is mixed into
 * the associated data, so decryption only succeeds under the scope used to save.
 */
package kr.melnofen.trade.preview;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class DeviceCredentials {
    private static final String ALIAS = "dreamtrade-device-api-v1", PREF = "device-api-v1";
    private final Context context; private final String scope;
    public DeviceCredentials(Context context, String scope) { this.context = context; this.scope = scope; }
    /**
     * Returns the key stored under the alias, or creates it on first use without requiring user
     * authentication. Required randomized encryption means the cipher chooses the IV at encrypt
     * init.
     */
    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS)) return (SecretKey) ks.getKey(ALIAS, null);
        KeyGenerator gen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes("GCM").setEncryptionPaddings("NoPadding")
                .setRandomizedEncryptionRequired(true).setUserAuthenticationRequired(false).build());
        return gen.generateKey();
    }
    public void save(String publicKey, String secretKey, String uid) throws Exception {
        byte[] raw = new JSONObject().put("api_key", publicKey).put("api_secret", secretKey).put("uid", uid)
                .toString().getBytes(StandardCharsets.UTF_8);
        // The plaintext bytes are zeroed in the finally whether encryption and storing succeed or
        // fail.
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // The scope is bound as associated data so sealed blobs cannot be swapped between scopes
            cipher.updateAAD((ALIAS + scope).getBytes(StandardCharsets.UTF_8));
            // The IV is read back after init and stored next to the ciphertext, because load needs
            // it to decrypt.
            String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
            String sealed = Base64.encodeToString(cipher.doFinal(raw), Base64.NO_WRAP);
            // commit writes synchronously and returns false on failure, which becomes
            // DEVICE_SAVE_FAILED.
            if (!context.getSharedPreferences(PREF + scope, Context.MODE_PRIVATE).edit()
                    .putString("iv", iv).putString("sealed", sealed).commit())
                throw new Exception("DEVICE_SAVE_FAILED");
        } finally { Arrays.fill(raw, (byte) 0); }
    }
    public JSONObject load() throws Exception {
        String iv = context.getSharedPreferences(PREF + scope, Context.MODE_PRIVATE).getString("iv", null);
        String sealed = context.getSharedPreferences(PREF + scope, Context.MODE_PRIVATE).getString("sealed", null);
        // Returns null when nothing was saved for this scope or when either of the two entries is
        // missing.
        if (iv == null || sealed == null) return null;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // doFinal throws rather than returning data if the scope, IV or ciphertext differ from
        // what save produced.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        cipher.updateAAD((ALIAS + scope).getBytes(StandardCharsets.UTF_8));
        byte[] raw = cipher.doFinal(Base64.decode(sealed, Base64.NO_WRAP));
        try { return new JSONObject(new String(raw, StandardCharsets.UTF_8)); }
        finally { Arrays.fill(raw, (byte) 0); }
    }
    /**
     * Clears every entry in this scope's preferences file. The Keystore key is kept because all
     * scopes share it.
     */
    public void remove() throws Exception {
        if (!context.getSharedPreferences(PREF + scope, Context.MODE_PRIVATE).edit().clear().commit())
            throw new Exception("DEVICE_DELETE_FAILED");
    }
    /**
     * Looks only for the ciphertext entry, without decrypting or checking for the IV.
     */
    public boolean exists() { return context.getSharedPreferences(PREF + scope, Context.MODE_PRIVATE).contains("sealed"); }
}
