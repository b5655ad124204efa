package unnamed;

import java.util.Arrays;

public final class PacketFactory {
	public static final Integer box(int value) {
		return Integer.valueOf(value);
	}

	// Frame header: 0x2A, channel, sequence and data length (both stamped when sent).
	public static final Packet frame(BaseSession s, int channel) {
		return new Packet().writeByte(0x2A).writeByte(channel).writeShort(0).writeShort(0);
	}

	public static final boolean isSignOn(Packet p) {
		return p.buffer[1] == 1;
	}

	public static final boolean isData(Packet p) {
		return p.buffer[1] == 2;
	}

	public static final boolean isSignOff(Packet p) {
		return p.buffer[1] == 4;
	}

	public static final Packet payload(Packet p) {
		return new Packet().write(Arrays.copyOfRange(p.buffer, 16, p.length));
	}

	// The value of the first TLV of that type from the read position on, or null.
	public static final byte[] tlvBytes(Packet p, int type) {
		for (int i = p.position; i + 4 <= p.length; i += 4 + p.shortAt(i + 2)) {
			if (p.shortAt(i) == type) {
				return Arrays.copyOfRange(p.buffer, i + 4, i + 4 + p.shortAt(i + 2));
			}
		}
		return null;
	}

	public static final Packet editStart(LoginSession s) {
		return PacketSender.buildPacket(s, 0x1311, null);
	}

	public static final Packet endEdit(LoginSession s) {
		return PacketSender.buildPacket(s, 0x1312, null);
	}

	public static final Packet groupPacket(LoginSession s, String name) {
		int id = s.allocateId();
		return s.sendPacket(new Object[] {
				PacketSender.buildPacket(s, 0x1308, new Packet().writeString(name).writeShort(id)
						.writeShort(0).writeShort(1).writeShort(0)),
				box(4), name, box(id)
		});
	}

	// The root record lists every group id in TLV 200.
	public static final Packet refresh(LoginSession s) {
		Packet ids = new Packet();
		for (int i = 0; i < s.channels.size(); i++) {
			ids.writeShort(((Channel) s.getChannel(i)).channelId);
		}
		return PacketSender.buildPacket(s, 0x1309, Channel.record("", 0, ids));
	}
}
