/*
 * Feeds hand-built reply frames into offline sessions from SessionTestCase, with no server, to pin
 * down the rules. It covers the presence flags that pick an icon, the timestamps of offline
 * messages and the mapping of login error codes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.PacketFactory.box;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import org.junit.Test;

public class RulesTest {
	private static ListEntry contact(LoginSession s) {
		ContactEntry bob = new ContactEntry(s, 4100, 0, "1002", "Bob", false);
		s.rootChannel.addMember(bob);
		return bob;
	}

	@Test
	public void presenceFlagsPickTheIcon() {
		LoginSession s = SessionTestCase.offline(100);
		ListEntry bob = contact(s);
		// Where flags combine, one wins. For example, 19 (16 | 2 | 1) gives the same 0xfb0100 as
		// 2, and 17 gives 0xfe0100 like 16. 0x8000 gives plain 256 like 0.
		int[] flags = {0, 19, 17, 0x7000, 0x5000, 0x4000, 0x3000, 0x2000, 0x100, 0x20, 0x10, 4, 2, 1, 0x8000};
		int[] icons = {256, 0xfb0100, 0xfe0100, 0x1040100, 0x1030100, 0x1020100, 0x1010100, 0x1050100, 0xfc0100, 0xfa0100,
				0xfe0100, 0xfd0100, 0xfb0100, 0xf90100, 256};
		for (int i = 0; i < flags.length; i++) {
			SessionEvents.lastLog = null;
			SessionTestCase.feed(s, 0x030b, 0, 0, new Packet().writeName("1002").writeShort(0).writeShort(1)
					.writeShort(6).writeShort(4).writeInt(0x10000000 | flags[i]));
			assertEquals(icons[i], bob.iconCode);
			// Only the first presence logs "event 1"; later ones log nothing.
			assertEquals(i == 0 ? "event 1" : null, SessionEvents.lastLog);
		}
		byte[] extra = java.util.Arrays.copyOfRange(Strings.bytes(970), 32, 48);
		// TLV 13, built from three Strings byte tables and declared as 48 bytes, gives icon 271
		// with isFriend and isGuild set.
		SessionTestCase.feed(s, 0x030b, 0, 0, new Packet().writeName("1002").writeShort(0).writeShort(2).writeShort(6).writeShort(4)
				.writeInt(0).writeShort(13).writeShort(48).write(Strings.bytes(968)).write(extra).write(Strings.bytes(967)));
		assertEquals(271, bob.iconCode);
		assertTrue(bob.isFriend && bob.isGuild);
		// An 0x030c body resets the icon to 255 and clears flagSet and isFriend.
		SessionTestCase.feed(s, 0x030c, 0, 0, new Packet().writeName("1002").writeShort(0).writeShort(0));
		assertEquals(255, bob.iconCode);
		assertTrue(!bob.flagSet && !bob.isFriend);
	}

	private static Packet offlineMessage(int sender, int year, int month, int day, int hour, int minute) {
		// The body follows StubConnection's type 65 meta reply: sender, year and a 1-based month,
		// then day, hour and minute, most fields little-endian. The text "hi" has length 3 for its
		// trailing zero.
		return new Packet().writeShort(1).writeShort(0).writeShortLe(0).writeIntLe(1001).writeShortLe(65).writeShort(0)
				.writeIntLe(sender).writeShortLe(year).writeByte(month).writeByte(day).writeByte(hour).writeByte(minute)
				.writeShort(256).writeShortLe(3).writeAscii("hi").writeByte(0);
	}

	@Test
	public void offlineMessageTime() {
		LoginSession s = SessionTestCase.offline(100);
		ListEntry bob = contact(s);
		s.outbox.addElement(new Object[] {box(4), box(8)});
		int[][] dates = {{2004, 3, 1, 12, 34}, {2027, 1, 15, 8, 5}, {2024, 12, 31, 23, 59}};
		for (int[] d : dates) {
			SessionTestCase.feed(s, 0x1503, 0, 4, offlineMessage(1002, d[0], d[1], d[2], d[3], d[4]));
			Object[] got = (Object[]) bob.history.lastElement();
			// The date fields are read as UTC. For example, 2004-03-01 12:34 must equal that
			// instant's epoch seconds times 1000.
			assertEquals(LocalDateTime.of(d[0], d[1], d[2], d[3], d[4]).toEpochSecond(ZoneOffset.UTC) * 1000, ((Long) got[0]).longValue());
		}
		// 1004 is not a contact: the message is dropped, no entry is made, and the queued {4, 8}
		// request stays.
		SessionTestCase.feed(s, 0x1503, 0, 4, offlineMessage(1004, 2024, 1, 1, 0, 0));
		assertEquals(3, bob.history.size());
		assertNull(s.get("1004"));
		assertEquals(1, s.outbox.size());
	}

	@Test
	public void loginErrorCodes() {
		// Each case is the server code, the expected errorCode and the expected step. For example,
		// 1 gives 451 at -8, 5 gives 0 at -1, and an unlisted 99 is kept as is.
		int[][] cases = {{1, 451, -8}, {5, 0, -1}, {8, 452, -8}, {21, 453, -8}, {29, 454, -8}, {99, 99, -8}};
		for (int[] c : cases) {
			LoginSession s = SessionTestCase.offline(5);
			SessionTestCase.feed(s, 0x1703, 0, 0, new Packet().writeShort(1).writeShort(0).writeShort(8).writeShort(2).writeShort(c[0]));
			assertEquals(c[2], s.loginStep);
			assertEquals(c[1], s.errorCode);
			// Every failed login drops the reader.
			assertNull(s.reader);
		}
		LoginSession on = SessionTestCase.offline(100);
		// A channel 4 frame with TLV 9 of value 1 ends a logged-in session: the step becomes 0 and
		// errorCode 1.
		on.packetQueue.add(new Packet().writeByte(0x2A).writeByte(4).writeShort(0).writeShort(6).writeShort(9).writeShort(2).writeShort(1));
		on.runLoginStep();
		assertEquals(0, on.loginStep);
		assertEquals(1, on.errorCode);
	}
}
