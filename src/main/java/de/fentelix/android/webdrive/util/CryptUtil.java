package de.fentelix.android.webdrive.util;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES encryption of short texts such as the stored password. The cipher text is Base64 encoded,
 * so it survives being stored as a String.
 */
public final class CryptUtil {

	private CryptUtil() { }

	public static byte[] encrypt(String key, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
		return Base64.encodeBase64(cipher.doFinal(text.getBytes("UTF-8")));
	}

	public static String decrypt(String key, String encrypted) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
		return new String(cipher.doFinal(Base64.decodeBase64(encrypted.getBytes("UTF-8"))), "UTF-8");
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}
}
