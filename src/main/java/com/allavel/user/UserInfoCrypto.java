package com.allavel.user;

import android.util.Base64;

import com.allavel.common.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The user and favorite servers send their replies AES-encrypted and Base64-encoded.
 */
public class UserInfoCrypto {
	private static String TAG = "UserInfoCrypto";
	/**
	 * AES needs a 16, 24 or 32 byte key, and every server reply must decrypt with this one.
	 */
	private static final byte[] KEY = "userinfo-crypto!".getBytes();

	/**
	 * @return the plain text, or null for null or undecodable text
	 */
	public static String decrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			// Bad Base64, bad padding or a wrong key all end in the catch and give null.
			return new String(cipher.doFinal(Base64.decode(text.trim(), Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			Log.v(TAG, "cannot decrypt: " + e.getMessage());
			return null;
		}
	}
}
