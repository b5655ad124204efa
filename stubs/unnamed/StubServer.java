// Stand-in for the messaging server, which can't be had here; for the tests and the example.
// Listens on one loopback port and keeps the accounts of an account file (number, password, nick,
// first, last, email), their lists, statuses and offline messages in memory.
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Vector;

public final class StubServer implements Runnable {
	public final ServerSocket listener;
	// number -> String[] {number, password, nick, first, last, email}
	final Hashtable accounts = new Hashtable();
	// number -> Vector of records Object[] {name, Integer group, Integer item, Integer type, byte[] tlvs}
	final Hashtable lists = new Hashtable();
	// number -> its signed-in StubConnection
	final Hashtable online = new Hashtable();
	// sign-in cookie -> number
	final Hashtable cookies = new Hashtable();
	// number -> Vector of Object[] {String sender, Long time, String text}
	final Hashtable offline = new Hashtable();
	final Vector connections = new Vector();

	public StubServer(int port, String accountFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(accountFile))) {
			String[] account = line.trim().split(" +");
			if (account.length == 6) {
				accounts.put(account[0], account);
				Vector list = new Vector();
				// The settings record, visible (TLV 202 = 4).
				list.addElement(new Object[] {"", PacketFactory.box(0), PacketFactory.box(1), PacketFactory.box(4),
						new byte[] {0, (byte) 202, 0, 1, 4}});
				lists.put(account[0], list);
			}
		}
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		try {
			while (true) {
				new StubConnection(this, listener.accept());
			}
		} catch (IOException ex) {
		}
	}

	public synchronized void close() throws IOException {
		listener.close();
		for (int i = connections.size(); --i >= 0;) {
			((StubConnection) connections.elementAt(i)).close();
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/accounts.txt");
		System.out.println("stand-in server on " + server.listener.getLocalSocketAddress());
		Thread.currentThread().join();
	}
}
