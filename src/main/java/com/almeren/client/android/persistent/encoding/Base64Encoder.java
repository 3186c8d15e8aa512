package com.almeren.client.android.persistent.encoding;

import android.os.Build;
import android.util.Base64;

/**
 * Class that handles encoding byte arrays into base 64
 */
public class Base64Encoder {

	/**
	 * android.util.Base64 exists only from API 8, hence the Base64Compat fallback at ECLAIR_MR1
	 * and below.
	 */
	public static String encode(byte[] input, int flags) {
		// if build is greater than base, use built-in method, else use custom implementation
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			return Base64.encodeToString(input, flags);
		} else {
			return Base64Compat.encodeToString(input, flags);
		}
	}
}
