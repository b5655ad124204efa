/*
 * Builds request frames from one request counter shared by all sessions and handles a few kinds of
 * server frames. The static pending and flushNeeded flags are raised from many places in the
 * program.
 */
package unnamed;

import java.util.Arrays;

public final class PacketSender {
	// Something the view shows has changed.
	public static boolean pending;
	public static boolean flushNeeded;
	public static long received;
	private static int lastRequestId;

	public static synchronized Packet buildPacket(BaseSession s, int opcode, Packet body) {
		// 6-byte header on channel 2, family and subtype as shorts, zero flags and a 4-byte
		// request id: 16 bytes before the body, which is where PacketFactory.payload starts
		// copying. Synchronized so each request id is used once.
		Packet p = PacketFactory.frame(s, 2).writeShort(opcode >> 8).writeShort(opcode & 255).writeShort(0)
				.writeInt(++lastRequestId);
		return body == null ? p : p.append(body);
	}

	public static final int peekOpcode(Packet p) {
		// Undoes the split in buildPacket: 0x1311 stored as 0x0013, 0x0011 reads back as 0x1311.
		return p.shortAt(6) << 8 | p.shortAt(8);
	}

	public static final boolean isDue(long time) {
		return System.currentTimeMillis() >= time;
	}

	public static final void dispatchInbound(BaseSession s, Packet p) {
		received += p.length;
	}

	public static final void handleRaw(LoginSession s, Packet p, int requestId) {
		PendingReplies.handleReply(s, p, requestId, 0);
	}

	// The server ended the session: its reason is TLV 9 of the sign-off frame.
	public static final void handleSignOff(LoginSession s, Packet p) {
		// Skips the 6-byte header so tlvBytes scans the TLVs; a missing code, or one shorter than
		// 2 bytes, is reported as 0.
		p.skip(6);
		byte[] code = PacketFactory.tlvBytes(p, 9);
		SessionEvents.reportErrorCode(s, code == null || code.length < 2 ? 0 : (code[0] & 255) << 8 | code[1] & 255);
		s.loginStep = 0;
		s.windowMode = s.resetState();
	}

	// Own capability tags: 967, 968 and, with an extra status, its tag from table 970.
	public static final Packet flushOutbox(BaseSession s) {
		Packet tags = new Packet().writeResource(967).writeResource(968);
		if (s.indexOffset > 0) {
			// indexOffset 1 takes bytes 0 to 15 of the table and 2 takes bytes 16 to 31;
			// copyOfRange pads with zeros past the table's end.
			tags.write(Arrays.copyOfRange(Strings.bytes(970), (s.indexOffset - 1) * 16, s.indexOffset * 16));
		}
		return buildPacket(s, 0x0204, new Packet().writeShort(5).writeBlock(tags));
	}
}
