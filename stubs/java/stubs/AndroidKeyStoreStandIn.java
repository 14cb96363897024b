/*
 * Registers an in-memory provider named AndroidKeyStore whose store and AES generator share one
 * static key map, which install() empties.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have: an
 * in-memory KeyStore of secret keys plus an AES KeyGenerator that takes KeyGenParameterSpec and
 * keeps the generated key under the spec's alias. The cipher work stays on the JDK's providers;
 * nothing of the hardware-backed behaviour is emulated. Installed by the host side (Host.up), never
 * by app code.
 */
public final class AndroidKeyStoreStandIn extends Provider {
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  /** Installs the provider (idempotent) and forgets all keys. */
  public static void install() {
    KEYS.clear();
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    /**
     * Gives the time of each call, unlike the device keystore, which gives the time the entry was
     * created.
     */
    @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { }
    @Override public void engineLoad(InputStream stream, char[] password) { }
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
    @Override protected void engineInit(int keysize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      spec = (KeyGenParameterSpec) params;
    }
    /**
     * Makes a plain SunJCE key and ignores the spec's purposes and other limits, whereas device
     * keystore keys enforce them and return no encoded bytes.
     */
    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator jdk = KeyGenerator.getInstance("AES", "SunJCE");
        jdk.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
        SecretKey key = jdk.generateKey();
        KEYS.put(spec.getKeystoreAlias(), key);
        return key;
      } catch (Exception e) { throw new IllegalStateException(e); }
    }
  }
}
