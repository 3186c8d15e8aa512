/*
 * Encodes bytes as standard Base64, three input bytes to four characters, padding a short last
 * group with '=' and, unless NO_WRAP is set, adding newlines.
 */
package com.almeren.client.android.persistent.encoding;

/**
 * Base 64 encoder for platforms without android.util.Base64. Takes the same flags: DEFAULT breaks
 * lines at 76 characters and ends with a newline, NO_WRAP gives one line.
 */
public class Base64Compat {
	/**
	 * Only this bit of flags is read; any other bits make no difference.
	 */
	private static final int NO_WRAP = 2;

	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static String encodeToString(byte[] input, int flags) {
		boolean wrap = (flags & NO_WRAP) == 0;
		StringBuilder sb = new StringBuilder();
		int lineLength = 0;
		// A one-byte input 0x4D gives b0 = 77, so 77 >> 2 = 19 gives 'T' and (77 & 3) << 4 = 16
		// gives 'Q', followed by two '=': "TQ==".
		for (int i = 0; i < input.length; i += 3) {
			int b0 = input[i] & 0xff;
			int b1 = i + 1 < input.length ? input[i + 1] & 0xff : 0;
			int b2 = i + 2 < input.length ? input[i + 2] & 0xff : 0;
			sb.append(ALPHABET[b0 >> 2]);
			sb.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
			sb.append(i + 1 < input.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
			sb.append(i + 2 < input.length ? ALPHABET[b2 & 0x3f] : '=');
			lineLength += 4;
			// 76 characters is 19 groups of four.
			if (wrap && lineLength == 76) {
				sb.append('\n');
				lineLength = 0;
			}
		}
		// A line that ended exactly at 76 already has its newline, so this only closes a partial
		// line; empty input returns an empty string with no newline.
		if (wrap && lineLength > 0) {
			sb.append('\n');
		}
		return sb.toString();
	}
}
