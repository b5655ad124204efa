/*
 * Tests LoginSession without a network. It checks that saved state round-trips, that icon and
 * version codes follow from session fields, and that PendingReplies pairs incoming replies with
 * queued outbox requests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.PacketFactory.box;

import org.junit.Test;

public class BuildTest {
	@Test
	public void savesAndRestoresAnAccount() {
		LoginSession s = new LoginSession(0, "1001", "secret1");
		s.clientFlags = 0x20;
		s.protocolVersion = 3;
		Channel group = new Channel(s, 7, "friends");
		s.addChannel(group);
		ContactEntry bob = new ContactEntry(s, 4100, 7, "1002", "Bob", true);
		bob.altId1 = 4200;
		bob.altId3 = 4300;
		group.addMember(bob);
		// Round trip: saved has decodeFrom write the session, with its group and member, into a
		// Packet, and the LoginSession(Packet) constructor reads it back.
		LoginSession back = new LoginSession(saved(s, false));
		assertEquals(1001, back.worldId);
		assertEquals("secret1", back.password);
		assertEquals(0x20, back.clientFlags);
		assertEquals(3, back.protocolVersion);
		Channel g = (Channel) back.getChannel(0);
		assertEquals(7, g.channelId);
		assertEquals("friends", g.name);
		ContactEntry b = (ContactEntry) back.get("1002");
		assertTrue(g.entries.contains(b));
		// altId2 was never set, so it comes back as 0 beside the other restored fields.
		assertEquals("Bob 4100 7 4200 0 4300 true", b.channelName + " " + b.primaryId + " " + b.serverId + " " + b.altId1 + " "
				+ b.altId2 + " " + b.altId3 + " " + b.awaitingAuth);
		// With mask true the password is written empty, and a protocolVersion of 9 is expected to
		// come back as 4.
		s.protocolVersion = 9;
		LoginSession masked = new LoginSession(saved(s, true));
		assertEquals("", masked.password);
		assertEquals(4, masked.protocolVersion);
		// Saving also changes the live session: after a save with clientFlags 2, getClientType
		// gives 19.
		s.clientFlags = 2;
		saved(s, false);
		assertEquals(19, s.getClientType());
	}

	@Test
	public void statusIconAndVersion() {
		LoginSession s = new LoginSession(0, "1001", "x");
		assertEquals(255, s.getIconCode());
		// From loginStep 100 on, each windowMode maps to a high value shifted left 16 and ORed
		// with 256. For example, mode 1 gives 0xf9 << 16 | 256 = 0xf90100, and mode 0 gives plain
		// 256.
		s.loginStep = 100;
		int[] modes = {1, 2, 4, 8193, 12288, 16384, 20480, 24576, 256, 32, 16, 0};
		int[] high = {0xf9, 0xfb, 0xfd, 0x105, 0x101, 0x102, 0x103, 0x104, 0xfc, 0xfa, 0xfe, 0};
		for (int i = 0; i < modes.length; i++) {
			s.windowMode = modes[i];
			assertEquals(high[i] << 16 | 256, s.getIconCode());
		}
		s.indexOffset = 3;
		assertEquals(271, s.getIconCode());
		// The step advances by 98, so only steps 1 and 99, the two ends of the range below 100,
		// are checked; both give 265.
		for (int step = 1; step < 100; step += 98) {
			s.loginStep = step;
			assertEquals(265, s.getIconCode());
		}
		s.pendingVersion = 5;
		assertEquals(5, s.commitVersion());
		assertEquals(335, s.getVersionCode());
		// A second commit does not replace the committed version: it still returns 5, and
		// pendingVersion keeps 6.
		s.pendingVersion = 6;
		assertEquals(5, s.commitVersion());
		assertEquals(6, s.pendingVersion);
	}

	@Test
	public void repliesMatchTheirRequests() {
		LoginSession s = new LoginSession(0, "1001", "x");
		ContactEntry bob = new ContactEntry(s, 4100, 0, "1002", "Bob", false);
		s.outbox.addElement(new Object[] {box(9), box(0), bob, "older"});
		s.outbox.addElement(new Object[] {box(9), box(0), bob, "newest"});
		// A reply of type 8 matches no queued request of type 9, so both stay queued.
		PendingReplies.handleReply(s, new Packet().writeShort(0), 8, 0);
		assertEquals(2, s.outbox.size());
		// The type 9 reply with status 0 takes the most recently added request and applies its
		// name. The next one, with status 2, takes "older" without renaming.
		PendingReplies.handleReply(s, new Packet().writeShort(0), 9, 0);
		assertEquals("newest", bob.channelName);
		PendingReplies.handleReply(s, new Packet().writeShort(2), 9, 0);
		assertEquals("newest", bob.channelName);
		assertTrue(s.outbox.isEmpty());
		s.outbox.addElement(new Object[] {box(3), box(6)});
		// A reply whose last argument is 1 leaves the type 3 request queued; with 0 it removes the
		// request and loginStep becomes 100.
		PendingReplies.handleReply(s, new Packet().writeByte(0).writeShort(0), 3, 1);
		assertEquals(1, s.outbox.size());
		PendingReplies.handleReply(s, new Packet().writeByte(0).writeShort(0), 3, 0);
		assertTrue(s.outbox.isEmpty());
		assertEquals(100, s.loginStep);
		s.outbox.addElement(new Object[] {box(4), box(17)});
		s.outbox.addElement(new Object[] {box(5), box(17)});
		s.outbox.addElement(new Object[] {box(4), box(19)});
		// removeAll drops every request of type 4 whatever its second value, keeping only the type
		// 5 one.
		PendingReplies.removeAll(s, 4);
		assertEquals(1, s.outbox.size());
	}

	private static Packet saved(LoginSession s, boolean mask) {
		Packet p = new Packet();
		s.decodeFrom(p, mask);
		return p;
	}
}
