/*
 * Checks profile lookup, search and temporary contacts through what the session leaves in
 * Strings.slots. Slot 1435 holds the Profile being filled, 1434 the finished one, and 1437 the
 * Vector of search results.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

public class ProfileTest extends SessionTestCase {
	@Test
	public void userInfoFillsOneProfile() throws Exception {
		list("1001", 5, "1002");
		LoginSession ann = login("1001", "secret1");
		Strings.slots[1434] = null;
		ann.sendEntryDelete(ann.get("1002"));
		Profile asked = (Profile) Strings.slots[1435];
		settle(ann);
		// The same Profile object moves from 1435 to 1434, and 1435 is cleared.
		assertTrue(asked == Strings.slots[1434]);
		assertNull(Strings.slots[1435]);
		assertEquals("bob Bob Baker bob@example.org", asked.lookupKey(1) + " " + asked.lookupKey(2) + " "
				+ asked.lookupKey(3) + " " + asked.lookupKey(4));
		assertNull(asked.lookupKey(12));
	}

	/**
	 * sendCredentials takes eight fields: the number first, names at 3 and 4, email at 5. Fields
	 * not given are padded with empty strings, which the search ignores.
	 */
	private static Vector search(LoginSession s, String... fields) throws Exception {
		Strings.slots[1437] = null;
		String[] all = {"", "", "", "", "", "", "", ""};
		System.arraycopy(fields, 0, all, 0, fields.length);
		s.sendCredentials(all);
		settle(s);
		return (Vector) Strings.slots[1437];
	}

	@Test
	public void searchByNumberAndByFields() throws Exception {
		LoginSession ann = login("1001", "secret1");
		login("1002", "secret2");
		Vector found = search(ann, "1002");
		assertEquals(1, found.size());
		assertEquals("1002", ((Profile) found.elementAt(0)).lookupKey(60));
		// getStatus is 1 for an account that is signed on and 0 for one that is not.
		assertEquals(1, ((Profile) found.elementAt(0)).getStatus());
		found = search(ann, "", "", "", "Cid", "Cooper");
		assertEquals(1, found.size());
		assertEquals("cid", ((Profile) found.elementAt(0)).lookupKey(1));
		assertEquals(0, ((Profile) found.elementAt(0)).getStatus());
		// A search with no match returns an empty Vector rather than null.
		assertEquals(0, search(ann, "", "", "", "", "", "nobody@example.org").size());
	}

	@Test
	public void temporaryContactFollowsStatus() throws Exception {
		LoginSession ann = login("1001", "secret1");
		login("1002", "secret2");
		ListEntry online = ann.createEntry("1002");
		ListEntry away = ann.createEntry("1003");
		// createEntry puts the contact in the root channel at once, before any reply.
		assertTrue(ann.rootChannel.entries.contains(online) && ann.rootChannel.entries.contains(away));
		settle(ann);
		// After settle each icon follows the number's status: 256 when signed on, 255 when not.
		assertEquals(256, online.iconCode);
		assertEquals(255, away.iconCode);
	}
}
