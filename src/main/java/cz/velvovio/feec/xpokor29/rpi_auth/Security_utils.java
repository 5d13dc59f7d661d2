package cz.velvovio.feec.xpokor29.rpi_auth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Spravuje úložiště klíčů uživatelů (PKCS12 v pracovním adresáři) a šifrování databáze uživatelů.
 * Klíč uživatele je PBKDF2WithHmacSHA256 (256 bitů) z hesla a salt; šifrování je AES-GCM
 * s 12bytovým IV na začátku dat a 128bitovým tagem.
 */
public class Security_utils {

	static final String KEYSTORE_FILE = "keystore.p12";
	static final int PBKDF2_ITERATIONS = 65536, KEY_BITS = 256, IV_LENGTH = 12, TAG_BITS = 128;
	/** Aliasy uživatelů jsou hexadecimální, takže tento alias žádné uživatelské jméno nezíská. */
	private static final String DATABASE_ALIAS = "database";
	private static final char[] KEYSTORE_PASSWORD = "rpi_auth".toCharArray();
	private final KeyStore keyStore;

	/**
	 * Otevře úložiště klíčů, při prvním spuštění ho vytvoří.
	 */
	Security_utils() {
		try {
			keyStore = KeyStore.getInstance("PKCS12");
			if (new File(KEYSTORE_FILE).exists()) {
				try (InputStream in = new FileInputStream(KEYSTORE_FILE)) {
					keyStore.load(in, KEYSTORE_PASSWORD);
				}
			} else {
				keyStore.load(null, null);
				saveKeyStore();
			}
		} catch (Exception e) {
			throw new IllegalStateException("Uloziste klicu nelze otevrit.", e);
		}
	}

	/** Úložiště PKCS12 nerozlišuje velikost písmen v aliasech, proto se uživatelské jméno ukládá hexadecimálně. */
	private static String alias(String uid) {
		return Formatter.toHexString(uid.getBytes(StandardCharsets.UTF_8));
	}

	private void saveKeyStore() throws Exception {
		try (OutputStream out = new FileOutputStream(KEYSTORE_FILE)) {
			keyStore.store(out, KEYSTORE_PASSWORD);
		}
	}

	private void setKey(String alias, SecretKey key) throws Exception {
		keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(KEYSTORE_PASSWORD));
		saveKeyStore();
	}

	private static SecretKey deriveKey(String pass, byte[] salt) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_BITS);
		byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		return new SecretKeySpec(encoded, "AES");
	}

	/**
	 * Odvodí klíč uživatele z hesla a salt a uloží ho do úložiště pod uživatelským jménem.
	 */
	void generateSecretKey(String uid, String pass, byte[] salt) {
		try {
			setKey(alias(uid), deriveKey(pass, salt));
		} catch (Exception e) {
			System.out.println("Klic se nepodarilo ulozit.");
		}
	}

	/**
	 * @return Klíč uživatele, nebo null, pokud v úložišti není.
	 */
	Key getKeyEntry(String uid) {
		try {
			return keyStore.getKey(alias(uid), KEYSTORE_PASSWORD);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/**
	 * @return true, pokud klíč odvozený z hesla a salt odpovídá uloženému klíči.
	 */
	boolean verify(String uid, String pass, byte[] salt) {
		Key stored = getKeyEntry(uid);
		try {
			return stored != null && MessageDigest.isEqual(stored.getEncoded(), deriveKey(pass, salt).getEncoded());
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * Odstraní klíč uživatele z úložiště.
	 */
	void deleteKeyEntry(String uid) {
		try {
			keyStore.deleteEntry(alias(uid));
			saveKeyStore();
		} catch (Exception e) {
			System.out.println("Klic se nepodarilo odstranit.");
		}
	}

	/**
	 * Serializuje databázi, zašifruje ji databázovým klíčem (vytvořeným při prvním zápisu) a zapíše.
	 */
	void storeAndEncryptDatabase(OutputStream out, Map<?, ?> db) throws Exception {
		ByteArrayOutputStream serialized = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(serialized)) {
			oos.writeObject(db);
		}
		Key key = keyStore.getKey(DATABASE_ALIAS, KEYSTORE_PASSWORD);
		if (key == null) {
			key = new SecretKeySpec(Authentication.getRandomBytes(KEY_BITS / 8), "AES");
			setKey(DATABASE_ALIAS, (SecretKey) key);
		}
		byte[] iv = Authentication.getRandomBytes(IV_LENGTH);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
		try (out) {
			out.write(iv);
			out.write(cipher.doFinal(serialized.toByteArray()));
		}
	}

	/**
	 * Přečte a dešifruje databázi.
	 * @return Proud, ze kterého se databáze načte metodou readObject.
	 */
	ObjectInputStream loadEncryptedDatabase(InputStream in) throws Exception {
		byte[] data;
		try (in) {
			data = in.readAllBytes();
		}
		return new ObjectInputStream(new ByteArrayInputStream(decrypt(data, keyStore.getKey(DATABASE_ALIAS, KEYSTORE_PASSWORD))));
	}

	private static byte[] decrypt(byte[] data, Key key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	/**
	 * Dešifruje data (12bytový IV a šifrový text AES-GCM s tagem) klíčem uživatele.
	 * @return Otevřená data, nebo null, pokud je dešifrovat nelze.
	 */
	byte[] decryptDataByAES(byte[] data, String uid) {
		try {
			return decrypt(data, getKeyEntry(uid));
		} catch (Exception e) {
			return null;
		}
	}
}
