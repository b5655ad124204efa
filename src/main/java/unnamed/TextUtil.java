/*
 * Small helpers for splitting text, comparing byte ranges, parsing bounded numbers and drawing
 * random ints.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class TextUtil {
	private static final Random random = new Random();

	public static final Vector split(String text, char separator) {
		Vector parts = StringBuilders.vector();
		for (int start = 0, end; start <= text.length(); start = end + 1) {
			end = text.indexOf(separator, start);
			if (end < 0) {
				end = text.length();
			}
			// Empty pieces are dropped, so "a,,b," gives a and b; the Vector comes from the
			// StringBuilders pool and can go back through releaseVector.
			if (end > start) {
				parts.addElement(text.substring(start, end));
			}
		}
		return parts;
	}

	public static final boolean regionEquals(byte[] a, int aOffset, byte[] b, int bOffset, int count) {
		// A range that runs past either array gives false instead of an exception.
		if (aOffset + count > a.length || bOffset + count > b.length) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			if (a[aOffset + i] != b[bOffset + i]) {
				return false;
			}
		}
		return true;
	}

	public static final int parseNumber(String text, int min, int max, int fallback) {
		try {
			int value = Integer.parseInt(text.trim());
			// The text is trimmed, and out-of-range or unparseable values give the fallback:
			// parseNumber(" 12 ", 1, 10, 5) returns 5.
			return value < min || value > max ? fallback : value;
		} catch (NumberFormatException ex) {
			return fallback;
		}
	}

	public static final int random() {
		return random.nextInt();
	}

	public static final int toInt(String text) {
		return parseNumber(text, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
	}
}
