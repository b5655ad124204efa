/*
 * Runs contact-list operations end to end between LoginSession and the StubServer that
 * SessionTestCase starts for each test. Records placed with list and put are checked after login.
 * Edits made through the session are checked both in its channels and, through record, in the
 * server's lists. settle waits until every given outbox is empty, so an assertion after it sees
 * the reply to the request just made.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.PacketFactory.box;

import org.junit.Test;

public class ContactsTest extends SessionTestCase {
	@Test
	public void emptyListGetsDefaultGroupAndKeepsIt() throws Exception {
		// No records are put for this account here, so login leaves exactly one group, whose name
		// is compared with a decoded Strings value.
		LoginSession ann = login("1001", "secret1");
		assertEquals(1, ann.ownId);
		assertEquals(1, ann.channels.size());
		assertEquals(Strings.decode(30506441440650567L), ann.getChannel(0).name);
		ann.logout();
		// A second login finds that group on the server instead of making another: the count stays
		// 1 and the channelId matches.
		LoginSession again = login("1001", "secret1");
		assertEquals(1, again.channels.size());
		assertEquals(((Channel) ann.getChannel(0)).channelId, ((Channel) again.getChannel(0)).channelId);
	}

	@Test
	public void listArrivesInParts() throws Exception {
		// Group 5 with 11 contacts is 12 records, plus one here, three below and group 6, giving
		// 17. StubConnection sends at most 10 records per 0x1306 reply, so login must join two
		// parts.
		list("1001", 5, "1002", "1003", "2001", "2002", "2003", "2004", "2005", "2006", "2007", "2008", "2009");
		put("1001", "2010", 5, 2010, 0, new byte[] {0, 102, 0, 0});
		// Records of types 2, 3 and 14 add no members; they set altId1, altId2 and altId3 of 1002,
		// 1003 and 2001.
		put("1001", "1002", 0, 4200, 2);
		put("1001", "1003", 0, 4201, 3);
		put("1001", "2001", 0, 4202, 14);
		list("1001", 6);
		LoginSession ann = login("1001", "secret1");
		assertEquals(2, ann.channels.size());
		// 11 listed numbers plus 2010 make the 12 entries. Group 6 stays empty but still counts as
		// the second channel.
		assertEquals(12, ann.getChannel(0).entries.size());
		ContactEntry bob = (ContactEntry) ann.get("1002");
		// The alias comes from TLV 305 that list writes, the primaryId from the record's item id,
		// and the serverId from its group.
		assertEquals("a1002", bob.channelName);
		assertEquals(1002, bob.primaryId);
		assertEquals(5, bob.serverId);
		assertEquals(4200, bob.altId1);
		assertEquals(4201, ann.get("1003").altId2);
		assertEquals(4202, ann.get("2001").altId3);
		// Only 2010's record carries the TLV bytes 0, 102, 0, 0, and only that contact comes out
		// awaitingAuth.
		assertTrue(ann.get("2010").awaitingAuth);
		assertFalse(bob.awaitingAuth);
	}

	@Test
	public void presenceSetsIconTagsAndEventOnce() throws Exception {
		list("1002", 5, "1001");
		LoginSession bob = login("1002", "secret2");
		ListEntry ann = bob.get("1001");
		LoginSession annSession = login("1001", "secret1");
		// When ann signs on, bob's entry shows icon 256 with isFriend and isGuild set, and one
		// "event 1" is logged.
		await(() -> ann.iconCode == 256, bob);
		assertTrue(ann.isFriend && ann.isGuild);
		assertEquals("event 1", SessionEvents.lastLog);
		SessionEvents.lastLog = null;
		// A later status change updates the icon to 0xfb0100 but logs no event, so the event is
		// tied to coming online.
		annSession.setWindowMode(3);
		await(() -> ann.iconCode == 0xfb0100, annSession, bob);
		assertNull(SessionEvents.lastLog);
		// On logout the icon falls back to 255 and flagSet is cleared.
		annSession.logout();
		await(() -> ann.iconCode == 255 && !ann.flagSet, bob);
	}

	@Test
	public void addContact() throws Exception {
		LoginSession ann = login("1001", "secret1");
		LoginSession bob = login("1002", "secret2");
		Channel group = (Channel) ann.getChannel(0);
		// A return of 0 means the add was sent. After settle, ann has a ContactEntry under the
		// alias in that group, and the server record of type 0 sits in the group's id.
		assertEquals(0, ann.sendSessionJoin("1002", "Bobby", "let me add you", group));
		settle(ann, bob);
		ContactEntry added = (ContactEntry) ann.get("1002");
		assertTrue(group.entries.contains(added));
		assertEquals("Bobby", added.channelName);
		assertEquals(group.channelId, ((Integer) record("1001", "1002", 0)[1]).intValue());
		// Bob's entry for ann gets two history items: the text of Strings slot 489, then the
		// request text.
		ListEntry adder = bob.get("1001");
		assertEquals(2, adder.history.size());
		assertEquals(Strings.text(489), ((Object[]) adder.history.elementAt(0))[1]);
		assertEquals("let me add you", ((Object[]) adder.history.elementAt(1))[1]);
		int records = ((java.util.Vector) server.lists.get("1001")).size();
		// Adding again gets code 3 from StubConnection for the existing record, so the record
		// count is unchanged, yet the new text still reaches bob's history.
		ann.sendSessionJoin("1002", "Bobby", "again", group);
		settle(ann, bob);
		assertEquals(records, ((java.util.Vector) server.lists.get("1001")).size());
		assertEquals("again", ((Object[]) adder.history.lastElement())[1]);
	}

	@Test
	public void renameMoveAndDelete() throws Exception {
		list("1001", 5, "1002", "2001");
		put("1001", "2001", 0, 4200, 2);
		list("1001", 6);
		LoginSession ann = login("1001", "secret1");
		ContactEntry bob = (ContactEntry) ann.get("1002");
		ann.renameEntry(bob, new Object[] {"Robert"});
		settle(ann);
		assertEquals("Robert", bob.channelName);
		Channel from = (Channel) ann.getChannel(0);
		Channel to = (Channel) ann.getChannel(1);
		// The move waits for the reply: bob stays in the old group until settle. He then moves to
		// group 6, and both his serverId and the server record change.
		ann.sendFriendEntry(bob, from, to);
		assertTrue(from.entries.contains(bob));
		settle(ann);
		assertFalse(from.entries.contains(bob));
		assertTrue(to.entries.contains(bob));
		assertEquals(6, bob.serverId);
		assertEquals(box(6), record("1001", "1002", 0)[1]);
		// sendEntryAdd on a listed contact removes it from the session and drops its type 0 and
		// type 2 records on the server.
		ann.sendEntryAdd(ann.get("2001"));
		settle(ann);
		assertNull(ann.get("2001"));
		assertNull(record("1001", "2001", 0));
		assertNull(record("1001", "2001", 2));
		ListEntry temporary = ann.createEntry("1003");
		settle(ann);
		int sent = ann.outbox.size();
		// For a temporary contact the same call returns 0 and removes it locally without queuing a
		// request.
		assertEquals(0, ann.sendEntryAdd(temporary));
		assertNull(ann.get("1003"));
		assertEquals(sent, ann.outbox.size());
	}

	@Test
	public void privacyListsToggle() throws Exception {
		list("1001", 5, "1002");
		LoginSession ann = login("1001", "secret1");
		ContactEntry bob = (ContactEntry) ann.get("1002");
		// sendEntryMoveTo toggles: the first call adds a type 14 record holding bob's altId3 and
		// isOnline turns true; the second removes both.
		ann.sendEntryMoveTo(bob);
		settle(ann);
		assertTrue(bob.isOnline());
		assertEquals(box(bob.altId3), record("1001", "1002", 14)[2]);
		ann.sendEntryMoveTo(bob);
		settle(ann);
		assertFalse(bob.isOnline());
		assertNull(record("1001", "1002", 14));
		ann.addEntry(bob);
		settle(ann);
		assertTrue(bob.isAdded());
		// updateEntry swaps states: isAdded turns false and isRemoved true, and on the server a
		// type 3 record replaces the type 2 one.
		ann.updateEntry(bob);
		settle(ann);
		assertTrue(bob.isRemoved() && !bob.isAdded());
		assertNotNull(record("1001", "1002", 3));
		assertNull(record("1001", "1002", 2));
		// On a temporary contact the call refuses with 305.
		assertEquals(305, ann.sendEntryMoveTo(ann.createEntry("1003")));
		ann.setWindowMode(4);
		settle(ann);
		// Changing the window mode writes a nameless type 4 record whose TLV bytes hold 3 at index
		// 4.
		assertEquals(3, ((byte[]) record("1001", "", 4)[4])[4]);
	}

	@Test
	public void groupsAddRenameDeleteAndRefusal() throws Exception {
		LoginSession ann = login("1001", "secret1");
		ann.sendChannelJoin("work");
		settle(ann);
		assertEquals(2, ann.channels.size());
		Channel work = (Channel) ann.getChannel(1);
		assertEquals("work", work.name);
		ann.sendChannelName(work, "job");
		settle(ann);
		assertEquals("job", work.name);
		assertEquals("job", record("1001", "job", 1)[0]);
		ann.sendChannelLeave(work);
		settle(ann);
		assertEquals(1, ann.channels.size());
		assertNull(record("1001", "job", 1));
		// Leaving an already deleted group gets code 2 back, which ends the logged message.
		ann.sendChannelLeave(work);
		settle(ann);
		assertTrue(SessionEvents.lastLog.endsWith("2"));
		Channel kept = (Channel) ann.getChannel(0);
		((java.util.Vector) server.lists.get("1001")).removeElement(record("1001", kept.name, 1));
		ann.sendChannelName(kept, "gone");
		settle(ann);
		assertEquals(Strings.decode(30506441440650567L), kept.name);
		assertTrue(SessionEvents.lastLog.endsWith("2"));
	}
}
