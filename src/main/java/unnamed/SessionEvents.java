/*
 * Turns session events into log lines and error reports, parses incoming message bodies, and
 * builds the list-edit and user-info request packets. Requests go to LoginSession.sendPacket as an
 * Object[] holding the packet, then a kind number and values. The list record types 2, 3 and 14
 * match ListEntry.setValue.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

public final class SessionEvents {
	public static String lastLog;

	public static final void log(String text) {
		lastLog = text;
		System.out.println(text);
	}

	public static final void show(Object message) {
		log(String.valueOf(message));
	}

	// No speaker or vibrator here: the event is logged.
	public static final void notifyEvent(int event) {
		log("event " + event);
	}

	public static final void reportError(BaseSession s, int code) {
		s.errorCode = code;
		// An id with no text shows as "[id]" through Strings.text.
		show(Strings.text(code));
	}

	public static final void reportErrorCode(BaseSession s, int code) {
		s.errorCode = code;
		// The text for id 445, followed directly by the code.
		show(StringBuilders.toText(StringBuilders.obtain().append(Strings.text(445)).append(code)));
	}

	public static final void requestFailed(Object[] request, int code) {
		show(StringBuilders.toText(StringBuilders.obtain().append(request[1]).append(Strings.text(445)).append(code)));
	}

	public static final void groupRequestFailed(Object[] request, int code) {
		requestFailed(request, code);
	}

	public static final void createRequestFailed(Object[] request, int code) {
		requestFailed(request, code);
	}

	// The text of a channel-1 message TLV 2, as sendMessage writes it: charset 2 is UTF-16.
	public static final String plainText(Packet tlv) {
		while (tlv.position + 4 <= tlv.length) {
			// Each TLV is a type short and an unsigned length short; TLVs other than 0x0101 are
			// skipped by their length.
			int type = tlv.readShort();
			int length = tlv.readVarInt();
			if (type == 0x0101) {
				int charset = tlv.readShort();
				tlv.skip(2);
				// The length includes the charset and subset shorts, so a length of 10 leaves 6
				// text bytes, three UTF-16 characters.
				return new String(tlv.readBytes(new byte[length - 4], 0, length - 4),
						charset == 2 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
			}
			tlv.skip(length);
		}
		return "";
	}

	// An incoming message {cookie, channel, sender, 0, 0, TLVs}; channel 2 is acknowledged.
	public static final void handleMessage(LoginSession s, Packet body) {
		long cookie = body.readLong();
		int channel = body.readShort();
		String sender = body.readName();
		// Skips the two zero shorts after the sender name.
		body.skip(4);
		byte[] data = PacketFactory.tlvBytes(body, channel == 1 ? 2 : 5);
		if (data == null) {
			return;
		}
		Packet tlv = new Packet().write(data);
		String text;
		if (channel == 1) {
			text = plainText(tlv);
		} else {
			// Channel 2: 26 fixed bytes are skipped, then TLVs are walked until type 10001. Its
			// length, two little-endian length-prefixed blocks and 6 more bytes are skipped to
			// reach the message length.
			tlv.skip(26);
			while (tlv.readShort() != 10001) {
				tlv.skip(tlv.readVarInt());
			}
			tlv.skip(2);
			tlv.skip(tlv.readShortLe());
			tlv.skip(tlv.readShortLe() + 6);
			int length = tlv.readShortLe();
			// The last byte is dropped as the terminating zero; a length of 0 gives empty text.
			byte[] raw = tlv.readBytes(new byte[length], 0, length);
			// The 50-byte trailer follows UTF-8 text, the 8-byte one plain text.
			text = new String(raw, 0, Math.max(length - 1, 0),
					tlv.length - tlv.position > 8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
			// Acknowledges with 0x040b carrying the cookie, channel 2 and the sender; transmit
			// drops it while not connected.
			s.transmit(PacketSender.buildPacket(s, 0x040b, new Packet().writeLong(cookie).writeShort(2).writeName(sender)));
		}
		// Time 0 makes addNotice stamp the current time.
		s.addNotice(sender, 0L, text);
	}

	private static Packet meta(LoginSession s, Packet inner) {
		// Wraps inner in TLV 1, whose length is 2 plus the inner length, followed by that inner
		// length little-endian: a 14-byte inner gives 16, then 14.
		return PacketSender.buildPacket(s, 0x1502,
				new Packet().writeShort(1).writeShort(2 + inner.length).writeShortLe(inner.length).append(inner));
	}

	public static final Packet userInfoRequest(LoginSession s, int number) {
		// The inner record is 4+2+2+2+4 = 14 bytes.
		return s.sendPacket(new Object[] {
				meta(s, new Packet().writeIntLe(s.worldId).writeShortLe(2000).writeShort(0).writeShortLe(1202)
						.writeIntLe(number)),
				PacketFactory.box(7), PacketFactory.box(number)
		});
	}

	// The settings record: TLV 202 is 3 while invisible, else 4.
	public static final Packet visibilityUpdate(LoginSession s, int itemId) {
		// editStart is sent first without waiting. The 5 after type 4 is the TLV block size: type
		// 202, length 1 and one byte.
		s.transmit(PacketFactory.editStart(s));
		return s.sendPacket(new Object[] {
				PacketSender.buildPacket(s, 0x1309, new Packet().writeString("").writeShort(0).writeShort(itemId)
						.writeShort(4).writeShort(5).writeShort(202).writeShort(1)
						.writeByte((s.clientFlags & 0x100) != 0 ? 3 : 4)),
				PacketFactory.box(3)
		});
	}

	public static final Packet permitPacket(LoginSession s, ContactEntry c) {
		return toggle(s, c, 2, c.altId1);
	}

	public static final Packet denyPacket(LoginSession s, ContactEntry c) {
		return toggle(s, c, 3, c.altId2);
	}

	public static final Packet ignorePacket(LoginSession s, ContactEntry c) {
		return toggle(s, c, 14, c.altId3);
	}

	// On the list of that type: the record is deleted; else it is added under a new id.
	private static Packet toggle(LoginSession s, ContactEntry c, int type, int id) {
		if (id != 0) {
			return s.sendPacket(new Object[] {
					PacketSender.buildPacket(s, 0x130a, record(c, id, type)), PacketFactory.box(19), c, PacketFactory.box(type)
			});
		}
		// No id yet, so a new one from allocateId is added with 0x1308 under kind 18; an existing
		// id is deleted with 0x130a under kind 19.
		id = s.allocateId();
		return s.sendPacket(new Object[] {
				PacketSender.buildPacket(s, 0x1308, record(c, id, type)), PacketFactory.box(18), c, PacketFactory.box(type),
				PacketFactory.box(id)
		});
	}

	private static Packet record(ContactEntry c, int id, int type) {
		// Group 0 and an empty TLV block.
		return new Packet().writeString(c.displayName).writeShort(0).writeShort(id).writeShort(type).writeShort(0);
	}

	public static final Packet authRequest(LoginSession s, ContactEntry c, String reason) {
		return PacketSender.buildPacket(s, 0x1318, new Packet().writeName(c.displayName).writeString(reason).writeShort(0));
	}
}
