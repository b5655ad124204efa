/*
 * A growable byte buffer used both to build frames and to parse them. Writes append at length,
 * big-endian unless the method name ends in Le, and strings carry a byte-count prefix of 2 bytes
 * (writeString) or 1 byte (writeName). Reads move position forward on their own and do not compare
 * it with length. A frame starts with a 6-byte header whose length field finish fills in, and
 * PacketSender puts the opcode at offset 6 and the request id at offset 12.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public final class Packet {
	public byte[] buffer = new byte[0];
	public int position;
	public int length;

	/**
	 * Grows to at least the needed size and at least doubles: with length 10 and capacity 16,
	 * writing 10 more bytes gives max(20, 32) = 32.
	 */
	private void ensure(int count) {
		if (length + count > buffer.length) {
			buffer = Arrays.copyOf(buffer, Math.max(length + count, 2 * buffer.length));
		}
	}

	private Packet put(int value, int count, boolean littleEndian) {
		ensure(count);
		for (int i = 0; i < count; i++) {
			// The shift takes byte i from the top for big-endian and from the bottom for
			// little-endian, so 0x1234 over 2 bytes gives 0x12 0x34, or 0x34 0x12.
			buffer[length++] = (byte) (value >> 8 * (littleEndian ? i : count - 1 - i));
		}
		return this;
	}

	private long get(int count, boolean littleEndian) {
		long value = 0;
		for (int i = 0; i < count; i++) {
			value |= (buffer[position++] & 255L) << 8 * (littleEndian ? i : count - 1 - i);
		}
		return value;
	}

	public final Packet writeByte(int value) {
		return put(value, 1, false);
	}

	public final Packet writeShort(int value) {
		return put(value, 2, false);
	}

	public final Packet writeInt(int value) {
		return put(value, 4, false);
	}

	public final Packet writeLong(long value) {
		return writeInt((int) (value >> 32)).writeInt((int) value);
	}

	public final Packet writeShortLe(int value) {
		return put(value, 2, true);
	}

	public final Packet writeIntLe(int value) {
		return put(value, 4, true);
	}

	public final Packet write(byte[] data) {
		ensure(data.length);
		System.arraycopy(data, 0, buffer, length, data.length);
		length += data.length;
		return this;
	}

	public final Packet append(Packet p) {
		return write(Arrays.copyOf(p.buffer, p.length));
	}

	public final Packet writeBlock(Packet p) {
		return writeShort(p.length).append(p);
	}

	public final Packet writeString(String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		return writeShort(data.length).write(data);
	}

	public final Packet writeUtf8String(String text) {
		return writeString(text);
	}

	public final Packet writeName(String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		return writeByte(data.length).write(data);
	}

	public final Packet writeAscii(String text) {
		return write(text.getBytes(StandardCharsets.US_ASCII));
	}

	public final Packet writeText(String text) {
		return write(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	public final Packet writeUtf8(String text) {
		return write(text.getBytes(StandardCharsets.UTF_8));
	}

	public final Packet writeUtf16(String text) {
		return write(text.getBytes(StandardCharsets.UTF_16BE));
	}

	public final Packet writeResource(int id) {
		return write(Strings.bytes(id));
	}

	public final Packet writeLeTlv(int type, String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		// Type, then a little-endian outer length of data+3 and an inner length of data+1, the
		// text and a zero byte: "ab" gives 5, 3, a, b, 0, the layout readText reads back.
		return writeShort(type).writeShortLe(data.length + 3).writeShortLe(data.length + 1).write(data).writeByte(0);
	}

	public final Packet digest() {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(buffer, 0, length);
			return new Packet().write(md5.digest());
		} catch (java.security.NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	// Stamps the frame's data length behind its 6-byte header.
	public final Packet finish() {
		// For example, a 26-byte frame stores 20 here as 0x00 0x14.
		buffer[4] = (byte) (length - 6 >> 8);
		buffer[5] = (byte) (length - 6);
		return this;
	}

	public final byte readByte() {
		return (byte) get(1, false);
	}

	public final int readShort() {
		// The short cast sign-extends, so 0xFFFF reads as -1; readVarInt and readSize return the
		// same bytes unsigned, 0 to 65535.
		return (short) get(2, false);
	}

	public final int readVarInt() {
		return (int) get(2, false);
	}

	public final int readSize() {
		return readVarInt();
	}

	public final int readInt() {
		return (int) get(4, false);
	}

	public final long readLong() {
		return get(8, false);
	}

	public final int readShortLe() {
		return (int) get(2, true);
	}

	public final int readIntLe() {
		return (int) get(4, true);
	}

	public final int peek(int offset) {
		return shortAt(position + offset);
	}

	public final int shortAt(int index) {
		return (buffer[index] & 255) << 8 | buffer[index + 1] & 255;
	}

	public final int requestId() {
		// Bytes 12 to 15, where buildPacket writes the request id.
		return shortAt(12) << 16 | shortAt(14);
	}

	public final byte[] readBytes(byte[] data, int offset, int count) {
		System.arraycopy(buffer, position, data, offset, count);
		position += count;
		return data;
	}

	public final void readFully(byte[] data) {
		readBytes(data, 0, data.length);
	}

	private String readUtf8(int count) {
		return new String(readBytes(new byte[count], 0, count), StandardCharsets.UTF_8);
	}

	public final String readName() {
		return readUtf8(readByte() & 255);
	}

	public final String readString() {
		return readUtf8(readVarInt());
	}

	// Little-endian length, then the text with its trailing zero.
	public final String readText() {
		int count = readShortLe();
		// A count of 3 reads 2 text bytes and skips the zero; a count of 0 reads and skips
		// nothing.
		String text = readUtf8(Math.max(count - 1, 0));
		skip(count > 0 ? 1 : 0);
		return text;
	}

	public final void skip(int count) {
		position += count;
	}

	public final void release() {
		// Keeps the buffer, so the packet can be refilled without allocating again.
		position = length = 0;
	}
}
