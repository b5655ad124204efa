// Stand-in for the messaging server: one client connection of StubServer, answering from its state.
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Imitates one client connection of the messaging server, answering only a fixed set of commands
 * from the in-memory tables of its StubServer, which it locks while it handles each frame. Before
 * sign-on, only the key request (0x1706) and the login request (0x1702) are answered, and any
 * other opcode gets no reply at any time. Incoming sequence numbers and the 0x2A marker are never
 * checked, and frames on channels other than 1, 2 and 4 are read and dropped. Lists, statuses and
 * offline messages last only as long as the StubServer object.
 */
final class StubConnection implements Runnable {
	private static final Random random = new Random();
	private final StubServer server;
	private final Socket socket;
	private final OutputStream out;
	private String number;
	private String key;
	private byte[] status = new byte[4];
	private byte[] tags = new byte[0];
	private int sequence;
	private boolean closed;

	StubConnection(StubServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		out = socket.getOutputStream();
		server.connections.addElement(this);
		send(1, new Packet().writeInt(1));
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	private synchronized void send(int channel, Packet data) {
		Packet frame = new Packet().writeByte(0x2A).writeByte(channel).writeShort(sequence++).writeShort(data.length).append(data);
		try {
			out.write(frame.buffer, 0, frame.length);
			out.flush();
		} catch (IOException ex) {
			close();
		}
	}

	private void reply(int opcode, int flags, int requestId, Packet body) {
		send(2, new Packet().writeShort(opcode >> 8).writeShort(opcode & 255).writeShort(flags).writeInt(requestId).append(body));
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[6];
			while (true) {
				in.readFully(head);
				byte[] data = new byte[(head[4] & 255) << 8 | head[5] & 255];
				in.readFully(data);
				if (head[1] == 4) {
					break;
				}
				synchronized (server) {
					if (head[1] == 1) {
						signOn(new Packet().write(data));
					} else if (head[1] == 2) {
						command(new Packet().write(data));
					}
				}
			}
		} catch (IOException ex) {
		}
		close();
	}

	void close() {
		synchronized (server) {
			if (closed) {
				return;
			}
			closed = true;
			server.connections.removeElement(this);
			if (number != null && server.online.get(number) == this) {
				server.online.remove(number);
				tellWatchers(0x030c, new Packet().writeName(number).writeShort(0).writeShort(0));
			}
		}
		try {
			socket.close();
		} catch (IOException ex) {
		}
	}

	// The second connection signs on with the cookie of the first.
	private void signOn(Packet p) {
		p.skip(4);
		byte[] cookie = PacketFactory.tlvBytes(p, 6);
		if (cookie == null) {
			return;
		}
		number = (String) server.cookies.remove(new String(cookie));
		if (number == null) {
			send(4, new Packet());
			close();
			return;
		}
		server.online.put(number, this);
	}

	private void command(Packet p) {
		int opcode = p.readVarInt() << 8 | p.readVarInt();
		int flags = p.readVarInt();
		int id = p.readInt();
		if (opcode == 0x1706) {
			key = Integer.toString(random.nextInt(1000000000));
			reply(0x1707, 0, id, new Packet().writeString(key));
		} else if (opcode == 0x1702) {
			String who = new String(PacketFactory.tlvBytes(p, 1));
			String[] account = (String[]) server.accounts.get(who);
			Packet body = new Packet().writeShort(1).writeString(who);
			if (account == null || key == null) {
				body.writeShort(8).writeShort(2).writeShort(1);
			} else if (!Arrays.equals(PacketFactory.tlvBytes(p, 37), new Packet().writeAscii(key)
					.writeAscii(account[1].length() > 8 ? account[1].substring(0, 8) : account[1]).writeResource(972).digest().buffer)) {
				body.writeShort(8).writeShort(2).writeShort(5);
			} else {
				String cookie = Long.toHexString(random.nextLong());
				server.cookies.put(cookie, who);
				body.writeShort(5).writeString(socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort())
						.writeShort(6).writeString(cookie);
			}
			reply(0x1703, 0, id, body);
		} else if (number == null) {
			return;
		} else if (opcode == 0x0204) {
			tags = PacketFactory.tlvBytes(p, 5);
		} else if (opcode == 0x011e) {
			status = PacketFactory.tlvBytes(p, 6);
			reply(0x010f, 0, id, new Packet().writeName(number).writeShort(0).writeShort(1).writeShort(6).writeShort(4).write(status));
			tellWatchers(0x030b, presence());
		} else if (opcode == 0x1304) {
			Vector list = (Vector) server.lists.get(number);
			int i = 0;
			do {
				int count = Math.min(10, list.size() - i);
				Packet body = new Packet().writeByte(0).writeShort(count);
				for (int end = i + count; i < end; i++) {
					Object[] r = (Object[]) list.elementAt(i);
					body.writeString((String) r[0]).writeShort(((Integer) r[1]).intValue()).writeShort(((Integer) r[2]).intValue())
							.writeShort(((Integer) r[3]).intValue()).writeShort(((byte[]) r[4]).length).write((byte[]) r[4]);
				}
				reply(0x1306, i < list.size() ? 1 : 0, id, body.writeInt((int) (System.currentTimeMillis() / 1000)));
			} while (i < list.size());
		} else if (opcode == 0x1307) {
			Vector list = (Vector) server.lists.get(number);
			for (int i = 0; i < list.size(); i++) {
				Object[] r = (Object[]) list.elementAt(i);
				StubConnection contact = (StubConnection) server.online.get(r[0]);
				if (((Integer) r[3]).intValue() == 0 && contact != null) {
					reply(0x030b, 0, 0, contact.presence());
				}
			}
		} else if (opcode >= 0x1308 && opcode <= 0x130a) {
			editList(opcode, id, p);
		} else if (opcode == 0x0406) {
			message(id, p);
		} else if (opcode == 0x040b || opcode == 0x0414 || opcode == 0x1314 || opcode == 0x1318 || opcode == 0x131a) {
			// Passed on to the named user with the sender's name in its place.
			int at = opcode >> 8 == 4 ? p.position + 10 : p.position;
			p.position = at;
			StubConnection to = (StubConnection) server.online.get(p.readName());
			if (to != null) {
				to.reply(opcode >> 8 == 4 ? opcode : opcode + 1, 0, 0, new Packet().write(Arrays.copyOfRange(p.buffer, 10, at))
						.writeName(number).write(Arrays.copyOfRange(p.buffer, p.position, p.length)));
			}
		} else if (opcode == 0x1502) {
			meta(id, new Packet().write(PacketFactory.tlvBytes(p, 1)));
		}
	}

	private Packet presence() {
		return new Packet().writeName(number).writeShort(0).writeShort(2).writeShort(6).writeShort(status.length).write(status)
				.writeShort(13).writeShort(tags.length).write(tags);
	}

	// Sends an 0x030b / 0x030c body to every signed-in user whose list holds this number.
	private void tellWatchers(int opcode, Packet body) {
		for (java.util.Enumeration e = server.online.keys(); e.hasMoreElements();) {
			Object watcher = e.nextElement();
			Vector list = (Vector) server.lists.get(watcher);
			for (int i = 0; i < list.size(); i++) {
				Object[] r = (Object[]) list.elementAt(i);
				if (number.equals(r[0]) && ((Integer) r[3]).intValue() == 0) {
					((StubConnection) server.online.get(watcher)).reply(opcode, 0, 0, body);
					break;
				}
			}
		}
	}

	// 0x1308 adds, 0x1309 updates, 0x130a deletes records; 3 when an added one exists, 2 when one is missing.
	private void editList(int opcode, int id, Packet p) {
		Vector list = (Vector) server.lists.get(number);
		Packet codes = new Packet();
		while (p.position < p.length) {
			Object[] r = {p.readString(), PacketFactory.box(p.readVarInt()), PacketFactory.box(p.readVarInt()),
					PacketFactory.box(p.readVarInt()), null};
			int length = p.readVarInt();
			r[4] = p.readBytes(new byte[length], 0, length);
			int at = -1;
			for (int i = 0; i < list.size(); i++) {
				Object[] old = (Object[]) list.elementAt(i);
				if (old[1].equals(r[1]) && old[2].equals(r[2]) && old[3].equals(r[3])) {
					at = i;
				}
			}
			int code = opcode == 0x1308 ? (at >= 0 ? 3 : 0) : (at < 0 ? 2 : 0);
			if (code == 0 && opcode == 0x1308) {
				list.addElement(r);
				StubConnection added = (StubConnection) server.online.get(r[0]);
				if (added != null && ((Integer) r[3]).intValue() == 0) {
					added.reply(0x131c, 0, 0, new Packet().writeName(number));
				}
			} else if (code == 0 && opcode == 0x1309) {
				list.setElementAt(r, at);
			} else if (code == 0) {
				list.removeElementAt(at);
			}
			codes.writeShort(code);
		}
		reply(0x130e, 0, id, codes);
	}

	// A message goes to the addressee; a plain one to an absent addressee is kept for later.
	private void message(int id, Packet p) {
		long cookie = p.readLong();
		int channel = p.readShort();
		String to = p.readName();
		Packet back = new Packet().writeLong(cookie).writeShort(channel).writeName(to);
		StubConnection target = (StubConnection) server.online.get(to);
		if (target != null) {
			Packet body = new Packet().writeLong(cookie).writeShort(channel).writeName(number).writeShort(0).writeShort(0);
			while (p.position < p.length) {
				int type = p.readVarInt();
				int length = p.readVarInt();
				byte[] value = p.readBytes(new byte[length], 0, length);
				if (type != 3 && type != 6) {
					body.writeShort(type).writeShort(length).write(value);
				}
			}
			target.reply(0x0407, 0, 0, body);
			reply(0x040c, 0, id, back);
		} else if (channel == 1) {
			Vector kept = (Vector) server.offline.get(to);
			if (kept == null) {
				server.offline.put(to, kept = new Vector());
			}
			kept.addElement(new Object[] {number, Long.valueOf(System.currentTimeMillis()),
					SessionEvents.plainText(new Packet().write(PacketFactory.tlvBytes(p, 2)))});
			reply(0x040c, 0, id, back);
		} else {
			reply(0x0401, 0, id, new Packet().writeShort(4));
		}
	}

	private static Packet text(Packet p, String text) {
		byte[] data = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		return p.writeShortLe(data.length + 1).write(data).writeByte(0);
	}

	private void metaReply(int id, int flags, int type, int seq, Packet data) {
		Packet inner = new Packet().writeIntLe(Integer.parseInt(number)).writeShortLe(type).writeShort(seq).append(data);
		reply(0x1503, flags, id, new Packet().writeShort(1).writeShort(inner.length + 2).writeShortLe(inner.length).append(inner));
	}

	// TLV 1 of 0x1502: {length, number, type, seq, ...}, little-endian.
	private void meta(int id, Packet t) {
		t.skip(6);
		int type = t.readShortLe();
		int seq = t.readVarInt();
		if (type == 60) {
			Vector kept = (Vector) server.offline.get(number);
			for (int i = 0; kept != null && i < kept.size(); i++) {
				Object[] m = (Object[]) kept.elementAt(i);
				Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				at.setTimeInMillis(((Long) m[1]).longValue());
				metaReply(id, 1, 65, seq, text(new Packet().writeIntLe(Integer.parseInt((String) m[0])).writeShortLe(at.get(Calendar.YEAR))
						.writeByte(at.get(Calendar.MONTH) + 1).writeByte(at.get(Calendar.DAY_OF_MONTH))
						.writeByte(at.get(Calendar.HOUR_OF_DAY)).writeByte(at.get(Calendar.MINUTE)).writeByte(1).writeByte(0), (String) m[2]));
			}
			metaReply(id, 0, 66, seq, new Packet().writeByte(0));
		} else if (type == 62) {
			server.offline.remove(number);
		} else if (type == 2000 && t.readShortLe() == 1202) {
			String[] a = (String[]) server.accounts.get(Integer.toString(t.readIntLe()));
			if (a == null) {
				reply(0x1501, 0, id, new Packet().writeShort(1));
				return;
			}
			Packet basic = new Packet().writeShortLe(200).writeByte(10);
			for (int i = 2; i < 12; i++) {
				text(basic, i < 6 ? a[i] : "");
			}
			metaReply(id, 1, 2010, seq, basic);
			metaReply(id, 1, 2010, seq, text(new Packet().writeShortLe(220).writeByte(10).writeShortLe(0).writeByte(0), "")
					.writeShortLe(0).writeByte(0).writeByte(-1));
			metaReply(id, 0, 2010, seq, text(new Packet().writeShortLe(230).writeByte(10), ""));
		} else if (type == 2000) {
			search(id, seq, t);
		}
	}

	// Subtype 1375: by number (0x3601) or by nick, first, last name and email; each given one must match.
	private void search(int id, int seq, Packet t) {
		Hashtable wanted = new Hashtable();
		while (t.position + 4 <= t.length) {
			int type = t.readVarInt();
			int length = t.readShortLe();
			int field = type == 0x3601 ? 0 : type == 0x5401 ? 2 : type == 0x4001 ? 3 : type == 0x4A01 ? 4 : type == 0x5E01 ? 5 : -1;
			String value = field == 0 ? Integer.toString(t.readIntLe()) : field > 0 ? t.readText() : null;
			if (field < 0) {
				t.skip(length);
			} else if (value.length() > 0) {
				wanted.put(PacketFactory.box(field), value);
			}
		}
		Vector found = new Vector();
		for (java.util.Enumeration e = server.accounts.elements(); e.hasMoreElements() && !wanted.isEmpty();) {
			String[] a = (String[]) e.nextElement();
			boolean match = true;
			for (java.util.Enumeration k = wanted.keys(); k.hasMoreElements();) {
				Integer field = (Integer) k.nextElement();
				match &= a[field.intValue()].equalsIgnoreCase((String) wanted.get(field));
			}
			if (match) {
				found.addElement(a);
			}
		}
		if (found.isEmpty()) {
			metaReply(id, 0, 2010, seq, new Packet().writeShortLe(430).writeByte(50));
		}
		for (int i = 0; i < found.size(); i++) {
			String[] a = (String[]) found.elementAt(i);
			Packet record = new Packet().writeIntLe(Integer.parseInt(a[0]));
			for (int f = 2; f < 6; f++) {
				text(record, a[f]);
			}
			record.writeByte(0).writeShortLe(server.online.containsKey(a[0]) ? 1 : 0).writeByte(0).writeShortLe(0);
			metaReply(id, 0, 2010, seq, new Packet().writeShortLe(i == found.size() - 1 ? 430 : 420).writeByte(10)
					.writeShortLe(record.length).append(record));
		}
	}
}
