/*
 * Hashes a string with SHA-256 over its UTF-8 bytes and returns the digest as a lowercase
 * hexadecimal number, or an empty string for null input; both checked exceptions are rethrown
 * unchecked.
 */
package com.almeren.client.android;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Internal hashing helper
 * 
 */
class Hashing {
	public static String sha256Hex(String str) {
		if (null == str)
			return "";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] array = md.digest(str.getBytes("UTF-8"));
			return new BigInteger(1, array).toString(16);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
