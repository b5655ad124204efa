package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public final class Strings {
	// Values of the data file by id: "id=text" gives a String, "id#hex" a byte[].
	public static final Object[] slots = new Object[2048];

	static {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				Strings.class.getResourceAsStream("/strings.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				int cut = 0;
				while (cut < line.length() && Character.isDigit(line.charAt(cut))) {
					cut++;
				}
				if (cut == 0 || cut == line.length()) {
					continue;
				}
				String value = line.substring(cut + 1);
				if (line.charAt(cut) == '#') {
					byte[] data = new byte[value.length() / 2];
					for (int i = 0; i < data.length; i++) {
						data[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
					}
					slots[Integer.parseInt(line.substring(0, cut))] = data;
				} else {
					slots[Integer.parseInt(line.substring(0, cut))] = value;
				}
			}
		} catch (Exception ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	public static final String rawText(int id) {
		return slots[id] instanceof String ? (String) slots[id] : null;
	}

	public static final String text(int id) {
		String text = rawText(id);
		return text != null ? text : "[" + id + "]";
	}

	public static final byte[] bytes(int id) {
		return slots[id] instanceof byte[] ? (byte[]) slots[id] : new byte[0];
	}

	// Hidden strings stay hidden: the number reads back as it stands.
	public static final String decode(long packed) {
		return String.valueOf(packed);
	}

	public static final String twoDigits(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	public static final Vector vector(int id) {
		if (!(slots[id] instanceof Vector)) {
			slots[id] = new Vector();
		}
		return (Vector) slots[id];
	}

	// The result built in slot id is published: the slot is cleared and the view redrawn.
	public static final void changed(int id) {
		slots[id] = null;
		PacketSender.pending = true;
	}

	public static final void setState(int id, int value) {
		slots[id] = PacketFactory.box(value);
	}
}
