/*
 * Drives LoginSession through runLoginStep against the StubServer. It covers the step sequence,
 * failures during login, status changes seen by a contact, logout, keep-alive and loss of the
 * connection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends SessionTestCase {
	@Test
	public void logsIn() throws Exception {
		LoginSession s = new LoginSession(0, "1001", "secret1");
		s.setWindowMode(0);
		await(() -> s.loginStep == 7, s);
		// Holding the stand-in keeps the status reply back.
		synchronized (server) {
			// StubConnection handles each command inside synchronized (server). While this block
			// holds that lock, step 8 is reached with windowMode still -1.
			await(() -> s.loginStep == 8, s);
			assertEquals(-1, s.windowMode);
		}
		assertTrue(s.progress >= 85);
		// Once the lock is released, the status reply sets windowMode 0 and the account name
		// arrives.
		await(() -> s.windowMode == 0 && "ann".equals(s.ownName), s);
		assertEquals(256, s.getIconCode());
	}

	@Test
	public void loginErrors() throws Exception {
		LoginSession wrong = new LoginSession(0, "1001", "wrong");
		wrong.setWindowMode(0);
		// A wrong password stops at step -1 with errorCode 0. An unknown number stops at -8 with
		// 451, matching RulesTest's code mapping.
		await(() -> wrong.loginStep == -1, wrong);
		assertEquals(0, wrong.errorCode);
		LoginSession unknown = new LoginSession(0, "1999", "x");
		unknown.setWindowMode(0);
		await(() -> unknown.loginStep == -8, unknown);
		assertEquals(451, unknown.errorCode);
		server.close();
		Strings.slots[248] = "127.0.0.1 localhost";
		LoginSession none = new LoginSession(0, "1001", "secret1");
		none.setWindowMode(0);
		// With the server closed, login ends at -8 with 456 after remainingSteps runs down to 0.
		await(() -> none.loginStep == -8, none);
		assertEquals(456, none.errorCode);
		assertEquals(0, none.remainingSteps);
	}

	@Test
	public void statusChangeReachesContacts() throws Exception {
		list("1002", 5, "1001");
		LoginSession ann = login("1001", "secret1");
		LoginSession bob = login("1002", "secret2");
		ListEntry seen = bob.get("1001");
		int[] flags = {32, 1, 2, 256};
		int[] icons = {0xfa0100, 0xf90100, 0xfb0100, 0xfc0100};
		for (int mode = 1; mode <= 4; mode++) {
			ann.setWindowMode(mode);
			int m = mode - 1;
			// Each mode sets a windowMode flag, and the session and the contact must agree on the
			// icon. For example, mode 1 gives flag 32, which becomes 0xfa0100.
			await(() -> ann.windowMode == flags[m] && seen.iconCode == icons[m], ann, bob);
			assertEquals(icons[m], ann.getIconCode());
		}
	}

	@Test
	public void logoutDropAndKeepAlive() throws Exception {
		list("1002", 5, "1001");
		LoginSession ann = login("1001", "secret1");
		LoginSession bob = login("1002", "secret2");
		await(() -> bob.get("1001").iconCode == 256, bob);
		assertEquals(0, ann.logout());
		assertEquals(0, ann.loginStep);
		await(() -> bob.get("1001").iconCode == 255, bob);
		bob.timeoutMs = 50;
		long before = System.currentTimeMillis();
		// With timeoutAt already past, one step sends a keep-alive and moves the deadline at least
		// timeoutMs ahead.
		bob.timeoutAt = before - 1;
		bob.runLoginStep();
		assertTrue("keep-alive sent", bob.timeoutAt >= before + 50);
		server.close();
		// Losing the connection returns the session to step 0 with icon 255.
		await(() -> bob.loginStep == 0, bob);
		assertEquals(255, bob.getIconCode());
	}
}
