package com.obnomex.util;

import android.util.Base64;

import com.obnomex.p4p.core.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Hashing and encryption helpers. Encrypted data uses AES/GCM with a key derived from the password
 * (SHA-256), so a wrong password or altered data fails with an exception instead of giving garbage.
 */
public final class CryptoUtil {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final String GCM_TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int GCM_IV_LENGTH = 12;
	private static final int GCM_TAG_BITS = 128;

	private static final SecureRandom RANDOM = new SecureRandom();

	private CryptoUtil() {
	}

	/**
	 * @return the MD5 of the UTF-8 bytes of s as 32 lowercase hex digits
	 */
	public static String calculateMD5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes(UTF8));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16));
				sb.append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts the UTF-8 bytes of plain.
	 *
	 * @return Base64 text (no line breaks) of IV and cipher text
	 */
	public static String encryptString(String plain, byte[] password) throws GeneralSecurityException {
		byte[] enc = encrypt(plain.getBytes(UTF8), password);
		return Base64.encodeToString(enc, Base64.NO_WRAP);
	}

	/**
	 * Reverses {@link #encryptString(String, byte[])}.
	 *
	 * @throws GeneralSecurityException when the password is wrong or the text was altered
	 */
	public static String decryptString(String cipherText, byte[] password) throws GeneralSecurityException {
		byte[] enc;
		try {
			enc = Base64.decode(cipherText, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("not base64", e);
		}
		return new String(decrypt(enc, password), UTF8);
	}

	/**
	 * Encrypts data with AES/GCM under a key derived from password.
	 *
	 * @return a random 12 byte IV followed by the cipher text and its tag
	 */
	public static byte[] encrypt(byte[] data, byte[] password) throws GeneralSecurityException {
		byte[] iv = new byte[GCM_IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(GCM_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password), new GCMParameterSpec(GCM_TAG_BITS, iv));
		byte[] enc = cipher.doFinal(data);
		byte[] out = new byte[iv.length + enc.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(enc, 0, out, iv.length, enc.length);
		return out;
	}

	/**
	 * Reverses {@link #encrypt(byte[], byte[])}.
	 *
	 * @throws GeneralSecurityException when the password is wrong or the data was altered
	 */
	public static byte[] decrypt(byte[] data, byte[] password) throws GeneralSecurityException {
		if (data == null || data.length < GCM_IV_LENGTH + GCM_TAG_BITS / 8)
			throw new GeneralSecurityException("encrypted data too short");
		Cipher cipher = Cipher.getInstance(GCM_TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, deriveKey(password), new GCMParameterSpec(GCM_TAG_BITS, data, 0, GCM_IV_LENGTH));
		return cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
	}

	/**
	 * @return a 256 bit AES key: the SHA-256 of the password
	 */
	public static SecretKey deriveKey(byte[] password) throws GeneralSecurityException {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		return new SecretKeySpec(sha.digest(password), "AES");
	}

	/**
	 * Pads the password with zero bytes to a length AES accepts as key (16, 24 or 32 bytes); a
	 * longer password is cut to 32 bytes.
	 */
	public static byte[] genPaddedPass(byte[] password) {
		int len;
		if (password.length <= 16) len = 16;
		else if (password.length <= 24) len = 24;
		else len = 32;
		return Arrays.copyOf(password, len);
	}

	/**
	 * Builds a trust manager that trusts only the certificates in the given files (X.509, PEM or
	 * DER). A name that is no existing file is opened from the app's assets.
	 *
	 * @param keyStorePassword the password of the in-memory key store that holds the certificates
	 */
	public static X509TrustManager trustManagerForCertificates(char[] keyStorePassword, String... certFiles) throws GeneralSecurityException {
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			keyStore.load(null, keyStorePassword);
		} catch (IOException e) {
			throw new GeneralSecurityException(e);
		}
		int index = 0;
		for (String certFile : certFiles) {
			InputStream in = null;
			try {
				File f = new File(certFile);
				in = f.exists() ? new FileInputStream(f) : App.get().getAssets().open(certFile);
				Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(in);
				for (Certificate certificate : certificates) {
					keyStore.setCertificateEntry(Integer.toString(index++), certificate);
				}
			} catch (IOException e) {
				throw new GeneralSecurityException("can't read certificate " + certFile, e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
		if (index == 0) throw new GeneralSecurityException("no certificates");

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		TrustManager[] trustManagers = tmf.getTrustManagers();
		for (TrustManager tm : trustManagers) {
			if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
		}
		throw new GeneralSecurityException("no X509TrustManager");
	}
}
