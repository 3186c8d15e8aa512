/*
 * Returns the SHA-256 digest of a string's UTF-8 bytes as lowercase hex, or an empty string for
 * null; failures to find the encoding or the algorithm are rethrown unchecked.
 */
package com.almeren.client.android;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex encoded SHA-256 hash of a string.
 */
class Sha256Util {

	public static String sha256Hex(String valueToHash) {

		if (null == valueToHash) {
			return "";
		}

		String returnVal = "";
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] encodedBytes = digest.digest(valueToHash.getBytes("UTF-8"));
			// Signum 1 reads the digest as a positive number, so toString(16) has no minus sign.
			returnVal = new BigInteger(1, encodedBytes).toString(16); // hex encode
		} catch (final UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		}
		return returnVal;

	}
}
