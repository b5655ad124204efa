package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.PacketFactory.box;

import java.util.Vector;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;

public abstract class SessionTestCase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(0, "stubs/accounts.txt");
		Strings.slots[248] = "127.0.0.1";
		Strings.slots[249] = String.valueOf(server.listener.getLocalPort());
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	// Runs the sessions' login steps until done holds; fails after 5 seconds.
	protected static void await(BooleanSupplier done, LoginSession... sessions) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(2)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			for (LoginSession s : sessions) {
				s.runLoginStep();
			}
		}
	}

	protected static void settle(LoginSession... sessions) throws InterruptedException {
		await(() -> {
			for (LoginSession s : sessions) {
				if (!s.outbox.isEmpty()) {
					return false;
				}
			}
			return true;
		}, sessions);
		Thread.sleep(50);
		for (LoginSession s : sessions) {
			s.runLoginStep();
		}
	}

	protected static LoginSession login(String number, String password) throws InterruptedException {
		LoginSession s = new LoginSession(0, number, password);
		s.setWindowMode(0);
		await(() -> s.windowMode == 0 && s.outbox.isEmpty(), s);
		return s;
	}

	// Adds a record to an account's list on the stand-in.
	protected void put(String owner, String name, int group, int item, int type, byte... tlvs) {
		((Vector) server.lists.get(owner)).addElement(new Object[] {name, box(group), box(item), box(type), tlvs});
	}

	// Puts a group and its contacts (item id = number, alias "a" + number) in an account's list.
	protected void list(String owner, int group, String... numbers) {
		put(owner, "group" + group, group, 0, 1);
		for (String number : numbers) {
			Packet alias = new Packet().writeShort(305).writeString("a" + number);
			put(owner, number, group, Integer.parseInt(number), 0, java.util.Arrays.copyOf(alias.buffer, alias.length));
		}
	}

	// The stand-in's record of that name and type in an account's list, or null.
	protected Object[] record(String owner, String name, int type) {
		Vector records = (Vector) server.lists.get(owner);
		for (int i = 0; i < records.size(); i++) {
			Object[] r = (Object[]) records.elementAt(i);
			if (r[0].equals(name) && r[3].equals(box(type))) {
				return r;
			}
		}
		return null;
	}

	// A session that seems logged in but sends nothing: replies are fed into its queue.
	protected static LoginSession offline(int step) {
		LoginSession s = new LoginSession(0, "1001", "x");
		s.loginStep = step;
		s.reader = new ResponseReader("127.0.0.1:1");
		return s;
	}

	protected static void feed(LoginSession s, int opcode, int flags, int requestId, Packet body) {
		s.packetQueue.add(frame(opcode, flags, requestId, body));
		s.runLoginStep();
	}

	// A received command frame.
	protected static Packet frame(int opcode, int flags, int requestId, Packet body) {
		Packet p = new Packet().writeByte(0x2A).writeByte(2).writeShort(0).writeShort(10 + body.length)
				.writeShort(opcode >> 8).writeShort(opcode & 255).writeShort(flags).writeInt(requestId);
		return new Packet().append(p.append(body));
	}
}
