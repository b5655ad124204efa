/*
 * Checks messages relayed by StubConnection between two sessions, plus stored offline messages,
 * typing and authorization notices, and server errors. A history item is an Object[] of time, text
 * and mark. last gives the newest item, or three nulls when the history is empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.PacketFactory.box;

import org.junit.Test;

public class MessagesTest extends SessionTestCase {
	private static Object[] last(ListEntry entry) {
		return entry.history.isEmpty() ? new Object[3] : (Object[]) entry.history.lastElement();
	}

	@Test
	public void sendsOnEachPath() throws Exception {
		list("1001", 5, "1002");
		list("1002", 5, "1001");
		LoginSession ann = login("1001", "secret1");
		LoginSession bob = login("1002", "secret2");
		ListEntry toBob = ann.get("1002");
		ListEntry fromAnn = bob.get("1001");
		// flagSet on ann's entry for bob shows that bob's presence has arrived before sending.
		await(() -> toBob.flagSet, ann);
		String[] texts = {"plain café", "Grüße ☺", "канал два ☺"};
		int[] marks = {129, 129, 193};
		// isFriend and isGuild choose the send path: neither, friend only, then both. The text
		// must arrive intact each time, including non-ASCII characters.
		for (int path = 0; path < 3; path++) {
			toBob.isFriend = path > 0;
			toBob.isGuild = path == 2;
			long time = 1000 + path;
			assertEquals(0, ann.sendMessage(toBob, texts[path], time));
			int p = path;
			// Once confirmed, the sender's own copy is marked 129 on the first two paths and 193
			// on the third.
			await(() -> fromAnn.history.size() == p + 1 && ((Integer) last(toBob)[2]).intValue() == marks[p], ann, bob);
			assertEquals(texts[path], last(fromAnn)[1]);
			assertEquals(Long.valueOf(time), last(toBob)[0]);
		}
		// Each of the three received messages adds to bob's pendingCount.
		assertEquals(3, bob.pendingCount);
	}

	@Test
	public void unknownSenderBecomesTemporaryContact() throws Exception {
		list("1001", 5, "1002");
		LoginSession ann = login("1001", "secret1");
		LoginSession bob = login("1002", "secret2");
		// With isGuild off, the message goes by the path the first loop step used.
		ann.get("1002").isGuild = false;
		ann.sendMessage(ann.get("1002"), "hello", 77);
		// Bob has no list entry for ann, so the message creates a blocked temporary contact in the
		// root channel.
		await(() -> bob.get("1001") != null, bob);
		ListEntry stranger = bob.get("1001");
		assertTrue(stranger.isBlocked());
		assertTrue(bob.rootChannel.entries.contains(stranger));
		assertEquals("hello", last(stranger)[1]);
		assertEquals(1, bob.pendingCount);
	}

	@Test
	public void offlineMessagesArriveOnceWithTheirMinute() throws Exception {
		list("1001", 5, "1002");
		LoginSession ann = login("1001", "secret1");
		ListEntry toBob = ann.get("1002");
		long sent = System.currentTimeMillis();
		// Bob is offline and the message goes on channel 1, so StubConnection stores it and still
		// confirms it with mark 129.
		ann.sendMessage(toBob, "while you were out", sent);
		await(() -> ((Integer) last(toBob)[2]).intValue() == 129, ann);
		LoginSession bob = login("1002", "secret2");
		await(() -> bob.get("1001") != null, bob);
		Object[] got = last(bob.get("1001"));
		assertEquals("while you were out", got[1]);
		long minute = ((Long) got[0]).longValue();
		// StubConnection passes only year through minute, so the received time is a whole UTC
		// minute no later than the send and less than two minutes before it.
		assertTrue(minute % 60000 == 0 && minute <= sent && sent - minute < 120000);
		bob.logout();
		LoginSession again = login("1002", "secret2");
		settle(again);
		// The second login delivers nothing, so no entry for 1001 is made and each stored message
		// arrives only once.
		assertEquals(null, again.get("1001"));
	}

	@Test
	public void typingNotices() throws Exception {
		list("1002", 5, "1001");
		LoginSession ann = login("1001", "secret1");
		LoginSession bob = login("1002", "secret2");
		// Type 2 sets typing and type 0 clears it; the loop steps by -2 to cover exactly those
		// two.
		for (int type = 2; type >= 0; type -= 2) {
			ann.transmit(PacketSender.buildPacket(ann, 0x0414, new Packet().writeLong(1).writeShort(1).writeName("1002").writeShort(type)));
			boolean typing = type == 2;
			await(() -> bob.get("1001").typing == typing, bob);
		}
	}

	@Test
	public void authorizationEvents() throws Exception {
		list("1002", 5, "1001");
		LoginSession ann = login("1001", "secret1");
		LoginSession bob = login("1002", "secret2");
		ListEntry entry = bob.get("1001");
		// StubConnection forwards 0x1318 as 0x1319 with the sender's name. The text lands in
		// history, and event 3 is logged.
		ann.transmit(PacketSender.buildPacket(ann, 0x1318, new Packet().writeName("1002").writeString("may I").writeShort(0)));
		await(() -> "may I".equals(last(entry)[1]), bob);
		assertEquals("event 3", SessionEvents.lastLog);
		entry.awaitingAuth = true;
		for (int granted = 0; granted <= 1; granted++) {
			ann.transmit(PacketSender.buildPacket(ann, 0x131a, new Packet().writeName("1002").writeByte(granted).writeString("r" + granted)));
			// The notice is text 492, then text 493 or 494 by the granted byte, then the reason.
			// awaitingAuth clears only when granted is 1.
			String notice = Strings.text(492) + Strings.text(granted == 1 ? 493 : 494) + "r" + granted;
			await(() -> notice.equals(last(entry)[1]), bob);
			assertEquals(granted == 0, entry.awaitingAuth);
		}
		entry.awaitingAuth = true;
		// 0x1314, forwarded as 0x1315, clears awaitingAuth as well.
		ann.transmit(PacketSender.buildPacket(ann, 0x1314, new Packet().writeName("1002").writeIntLe(0)));
		await(() -> !entry.awaitingAuth, bob);
	}

	@Test
	public void serverErrorsDropTheirRequests() throws Exception {
		LoginSession ann = login("1001", "secret1");
		ListEntry nobody = ann.createEntry("1999");
		settle(ann);
		// 1999 is no account, so the lookup is answered with an error. The request is then dropped
		// and no profile is stored in slot 1434.
		ann.sendEntryDelete(nobody);
		assertEquals(1, ann.outbox.size());
		settle(ann);
		assertEquals(null, Strings.slots[1434]);
		// A message on channel 2 to 1003, who is not signed on, gets an 0x0401 error. The queued
		// request must then leave the outbox.
		ann.transmit(ann.sendPacket(new Object[] {
				PacketSender.buildPacket(ann, 0x0406, new Packet().writeLong(5).writeShort(2).writeName("1003")), box(20)}));
		assertEquals(1, ann.outbox.size());
		settle(ann);
	}
}
