/*
 * Builds WSSE UsernameToken credentials for request headers. The constructor fixes a UTC timestamp
 * from App's current date and a random nonce, then hashes nonce, timestamp and secret with SHA-1
 * and encodes the result as Base64. getWsseHeader and getAuthorizationHeader supply the values for
 * the X-WSSE and Authorization headers.
 */
package com.obnomex.util;

import android.util.Base64;

import com.obnomex.p4p.core.App;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class WsseToken {

    public final static String HEADER_WSSE = "X-WSSE";
    public final static String HEADER_AUTHORIZATION = "Authorization";
    private String userName = null;
    private String nonce = null;
    private String createdAt = null;
    private String digest = null;
    
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    
	public WsseToken(String userName, String secret) {

		// Timestamp and nonce must be set before generateDigest, which concatenates them with the
		// secret.
		this.createdAt = generateTimestamp();
		this.nonce = generateNonce();
		this.digest = generateDigest(secret);
		this.userName = userName;

	}
    
 
    private String generateTimestamp() {
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    	return sdf.format(App.get().currDate());
    }

    /**
     * Ten random seed bytes give a 20-character uppercase hex string.
     */
    private String generateNonce() {
    	return bytesToHex(new SecureRandom().generateSeed(10));
    }

    private String generateDigest(String secret) {
    	
    	String ret = null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((nonce + createdAt + secret).getBytes());
            ret = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ret;
    }

	public String getAuthorizationHeader() {
		return "WSSE profile=\"UsernameToken\"";
	}

	public String getWsseHeader() {
		// The digest is computed over the hex nonce itself, while the header sends the Base64 of
		// that hex text.
		String nonceB64 = Base64.encodeToString(nonce.getBytes(), Base64.NO_WRAP);
		return "UsernameToken Username=\"" + userName  + "\", PasswordDigest=\"" + digest + "\", Nonce=\"" + nonceB64
				+ "\", Created=\"" + createdAt + "\"";
	}

	/**
	 * Each byte becomes two characters, high nibble first: 0x0A gives "0A" and -1 (0xFF) gives
	 * "FF".
	 */
	public static String bytesToHex(byte[] bytes) {
		final char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for (int j = 0; j < bytes.length; j++) {
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
}
