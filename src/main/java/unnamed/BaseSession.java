/*
 * Holds one account's login state, its contact groups and the outgoing frame path, with a subclass
 * supplying resetState and createEntry. loginStep drives the gate checks: above 0 means a login is
 * under way and 8 or more means connected, while abortLoginWithRetry sets -1 and
 * PacketSender.handleSignOff sets 0. Outgoing frames go through transmit, which refuses them until
 * connected, then enqueue, which stamps the sequence number and length and hands them to the
 * ResponseReader. Contacts sit both in the group Vectors and in entryMap keyed by display name, so
 * the two must be kept in step. Group and entry changes such as addChannel, setChannel, addNotice
 * and typing updates set PacketSender.pending so the view redraws.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BaseSession {
	public String username;
	public String password;
	public String ownName;
	public int clientFlags;
	public int windowMode = -1;
	public int loginStep;
	public int progress;
	public int indexOffset;
	public int errorCode;
	public ResponseReader reader;
	public final ConcurrentLinkedQueue<Packet> packetQueue = new ConcurrentLinkedQueue<Packet>();
	public final Vector outbox = new Vector();
	public long timeoutAt;
	public long timeoutMs;
	public final Vector channels = new Vector();
	/**
	 * Kept apart from channels: decodeFrom writes it after them, and clearEntries and discardEntry
	 * use it directly, so it must be set before any of these run.
	 */
	public ChannelBase rootChannel;
	public final Hashtable entryMap = new Hashtable();
	public int sendCount;
	public int pendingCount;
	public int retries;
	public int viewWidth;
	/**
	 * Only its low 16 bits reach the wire; it goes up by one for each frame enqueue sends.
	 */
	private int sequence;

	protected BaseSession(int type, String number, String password, int kind) {
		username = number;
		this.password = password;
	}

	// Reads the account as decodeFrom writes it; the subclass reads the groups.
	protected BaseSession(Packet saved, int kind) {
		username = saved.readString();
		password = saved.readString();
		clientFlags = saved.readInt();
	}

	public abstract int resetState();

	public abstract ListEntry createEntry(String displayName);

	/**
	 * Writes the account and its groups in the order the BaseSession(Packet, int) and
	 * Channel(BaseSession, Packet) constructors read them back, with an empty string in place of
	 * the password when mask is set. The count covers channels only, but the loop runs one step
	 * further to write rootChannel last, so one more group record follows than the count says.
	 */
	public BaseSession decodeFrom(Packet packet, boolean mask) {
		packet.writeString(username).writeString(mask ? "" : password).writeInt(clientFlags).writeShort(channels.size());
		for (int i = 0; i <= channels.size(); i++) {
			Channel channel = (Channel) (i < channels.size() ? channels.elementAt(i) : rootChannel);
			packet.writeShort(channel.channelId).writeString(channel.name).writeShort(channel.entries.size());
			for (int j = 0; j < channel.entries.size(); j++) {
				ListEntry e = (ListEntry) channel.entries.elementAt(j);
				// Per entry: both ids, both names, the authorization flag as one byte, then the
				// three list ids.
				packet.writeShort(e.primaryId).writeShort(e.serverId).writeString(e.displayName)
						.writeString(e.channelName).writeByte(e.awaitingAuth ? 1 : 0)
						.writeShort(e.altId1).writeShort(e.altId2).writeShort(e.altId3);
			}
		}
		return this;
	}

	public final boolean isConnected() {
		return loginStep >= 8;
	}

	public final boolean isPendingLogin() {
		return loginStep > 0;
	}

	public int initWorlds() {
		loginStep = 1;
		return 0;
	}

	public int applyArgs(String number, String password) {
		// Account details can change only while no login is under way; otherwise 498 comes back
		// and nothing is changed.
		if (isPendingLogin()) {
			return 498;
		}
		username = number;
		this.password = password;
		return 0;
	}

	private int connected() {
		// Shared by the send methods below, which in this class only check the connection and
		// return 0 or 295.
		return isConnected() ? 0 : 295;
	}

	public int sendMessage(ListEntry target, String message, long timestamp) {
		if (!isConnected()) {
			return 295;
		}
		// In this class the message is only recorded, with mark 1; the timestamp doubles as the
		// cookie that markMessage later matches.
		target.history.addElement(new Object[] {Long.valueOf(timestamp), message, PacketFactory.box(1)});
		return 0;
	}

	public int renameEntry(ListEntry entry, Object[] info) {
		return connected();
	}

	public int sendFriendEntry(ListEntry entry, ChannelBase channel, ChannelBase diff) {
		return connected();
	}

	public int sendChannelName(ChannelBase channel, String text) {
		return connected();
	}

	public int sendChannelJoin(String channelName) {
		return connected();
	}

	public int sendChannelLeave(ChannelBase channel) {
		return connected();
	}

	public int sendEntryAdd(ListEntry entry) {
		return connected();
	}

	public int sendSessionJoin(String sessionKey, String displayName, String encoded, ChannelBase channel) {
		return connected();
	}

	public int logout() {
		// 295 when no reader is attached, otherwise 0.
		return reader == null ? 295 : 0;
	}

	public void reset() {
		sendCount = 0;
	}

	public final void markMessage(String name, long cookie, int flag) {
		ListEntry entry = get(name);
		// Walks history from newest to oldest; a missing entry makes the start 0, so the body
		// never runs and the null entry is never touched.
		for (int i = entry == null ? 0 : entry.history.size(); --i >= 0;) {
			Object[] record = (Object[]) entry.history.elementAt(i);
			if (((Long) record[0]).longValue() == cookie) {
				// Flags are ORed into the mark, so mark 1 with flag 128 becomes 129; every record
				// with that cookie is updated.
				record[2] = PacketFactory.box(((Integer) record[2]).intValue() | flag);
				entry.finish();
			}
		}
	}

	public final void addNotice(String name, long time, String text) {
		ListEntry entry = get(name);
		if (entry == null) {
			entry = createEntry(name);
		}
		// A time of 0 stands for now, and mark 0 tells a received notice from a sent message (mark
		// 1).
		entry.history.addElement(new Object[] {Long.valueOf(time == 0L ? System.currentTimeMillis() : time), text, PacketFactory.box(0)});
		pendingCount++;
		entry.finish();
	}

	public final int transmit(Packet packet) {
		if (!isConnected()) {
			return 295;
		}
		enqueue(packet);
		return 0;
	}

	public final void enqueue(Packet packet) {
		// Without a reader, for example after abortLoginWithRetry, the packet is dropped silently.
		if (packet == null || reader == null) {
			return;
		}
		// The sequence goes big-endian into header bytes 2 and 3, so 258 gives 0x01, 0x02 and the
		// header value wraps after 65535; finish then fills in the length before the send.
		packet.buffer[2] = (byte) (sequence >> 8);
		packet.buffer[3] = (byte) sequence++;
		reader.send(packet.finish());
		// Each send pushes the timeout deadline to now plus timeoutMs.
		startTimers();
	}

	public final void startTimers() {
		timeoutAt = System.currentTimeMillis() + timeoutMs;
	}

	public final void abortLoginWithRetry() {
		// State 3 tells the reader thread to close; the reader must still be set, because it is
		// used before it is cleared.
		reader.state = 3;
		reader = null;
		// -1 makes both isPendingLogin and isConnected false.
		loginStep = -1;
		windowMode = resetState();
	}

	public final void clearQueues() {
		packetQueue.clear();
	}

	public final void clearEntries() {
		channels.removeAllElements();
		// rootChannel must be set here.
		rootChannel.entries.removeAllElements();
		entryMap.clear();
	}

	public final void discardEntry(ListEntry entry, boolean forget) {
		// Removes the entry from every group and from the root through attach; entryMap keeps the
		// name unless forget is set.
		for (int i = channels.size(); --i >= 0;) {
			getChannel(i).attach(entry);
		}
		rootChannel.attach(entry);
		if (forget) {
			entryMap.remove(entry.displayName);
		}
	}

	public final ListEntry get(String name) {
		return (ListEntry) entryMap.get(name);
	}

	public final ChannelBase getChannel(int index) {
		return (ChannelBase) channels.elementAt(index);
	}

	public final void addChannel(ChannelBase channel) {
		channels.addElement(channel);
		// Raises the shared flag so the view redraws.
		PacketSender.pending = true;
	}

	// Drops a group the server has deleted.
	public final void setChannel(ChannelBase channel) {
		channels.removeElement(channel);
		PacketSender.pending = true;
	}

	public final void typingStarted(String name) {
		setTyping(name, true);
	}

	public final void typingStopped(String name) {
		setTyping(name, false);
	}

	private void setTyping(String name, boolean typing) {
		ListEntry entry = get(name);
		// Typing events for names not in entryMap are ignored.
		if (entry != null) {
			entry.typing = typing;
			entry.finish();
		}
	}

	public final void setOwnName(String name) {
		ownName = name;
	}
}
