package com.almeren.client.android.persistent.encoding;

import android.os.Build;
import android.util.Base64;

public class Base64Helper {

	
	/**
	 * Both paths receive the same flag, given as an android.util.Base64 constant like NO_WRAP.
	 */
	public static String encodeBase64(final byte[] byteArray, final int base64Flag) {
		// android.util.Base64 only exists from API level 8 on; older versions use the bundled encoder
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			return Base64.encodeToString(byteArray, base64Flag);
		} else {
			return Base64Compat.encodeToString(byteArray, base64Flag);
		}

	}
}
