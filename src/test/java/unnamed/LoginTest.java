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
			await(() -> s.loginStep == 8, s);
			assertEquals(-1, s.windowMode);
		}
		assertTrue(s.progress >= 85);
		await(() -> s.windowMode == 0 && "ann".equals(s.ownName), s);
		assertEquals(256, s.getIconCode());
	}
}
