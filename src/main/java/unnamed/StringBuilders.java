/*
 * Keeps pools of StringBuffers and Vectors for reuse: obtain and vector take one or make a new
 * one, and toText and releaseVector empty it and put it back.
 */
package unnamed;

import java.util.Arrays;
import java.util.Vector;

public final class StringBuilders {
	private static final Vector buffers = new Vector();
	private static final Vector vectors = new Vector();

	private static synchronized Object take(Vector pool) {
		return pool.isEmpty() ? null : pool.remove(pool.size() - 1);
	}

	public static final StringBuffer obtain() {
		StringBuffer buffer = (StringBuffer) take(buffers);
		return buffer != null ? buffer : new StringBuffer();
	}

	public static final String toText(StringBuffer buffer) {
		String text = buffer.toString();
		// The buffer returns to the pool here, so the caller must not use it after toText.
		buffer.setLength(0);
		buffers.addElement(buffer);
		return text;
	}

	public static final Vector vector() {
		Vector vector = (Vector) take(vectors);
		return vector != null ? vector : new Vector();
	}

	public static final void releaseVector(Vector vector) {
		vector.removeAllElements();
		vectors.addElement(vector);
	}

	// Wipes a released text buffer.
	public static final void releaseBytes(byte[] data) {
		Arrays.fill(data, (byte) 0);
	}
}
