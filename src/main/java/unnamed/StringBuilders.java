package unnamed;

import java.util.Arrays;
import java.util.Vector;

public final class StringBuilders {
	private static final Vector buffers = new Vector();
	private static final Vector vectors = new Vector();

	public static synchronized StringBuffer obtain() {
		if (buffers.isEmpty()) {
			return new StringBuffer();
		}
		StringBuffer buffer = (StringBuffer) buffers.lastElement();
		buffers.removeElementAt(buffers.size() - 1);
		return buffer;
	}

	public static synchronized String toText(StringBuffer buffer) {
		String text = buffer.toString();
		buffer.setLength(0);
		buffers.addElement(buffer);
		return text;
	}

	public static synchronized Vector vector() {
		if (vectors.isEmpty()) {
			return new Vector();
		}
		Vector vector = (Vector) vectors.lastElement();
		vectors.removeElementAt(vectors.size() - 1);
		return vector;
	}

	public static synchronized void releaseVector(Vector vector) {
		vector.removeAllElements();
		vectors.addElement(vector);
	}

	// Wipes a released text buffer.
	public static void releaseBytes(byte[] data) {
		Arrays.fill(data, (byte) 0);
	}
}
