/*
 * Runs one login session against a list of servers. It uses a numbered login state machine with a
 * second-connection redirect, then sends each inbound data packet to a handler chosen by its
 * opcode. runLoginStep must be called over and over; each call runs at most one stage of loginStep
 * against reader and packetQueue, and from step 8 on it drains every queued packet. Outbound
 * operations either transmit a built packet directly or pass an Object[] through sendPacket. While
 * isPendingLogin() is true, sendPacket stores that array in outbox under the packet's request id,
 * with a boxed kind number and context objects. channels, their entries and ownId are shared state
 * read by allocateId and the per-entry handlers.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Both constructors pass mode 1 to the base session, and both mark the root channel keepOpen
 * before storing it.
 */
public final class LoginSession extends BaseSession {
	/**
	 * Parsed from the host string or, when restored from a packet, from username. It is sent as a
	 * little-endian int in sendCredentials and createEntry, and used for the user-info request in
	 * step 7.
	 */
	public int worldId;
	/**
	 * Value of TLV 6 from the step 5 redirect reply, sent once in step 7 and then set to null.
	 */
	public byte[] keyBytes;
	/**
	 * Count of server addresses still untried. Step 1 picks address parts.size() - remainingSteps,
	 * so with 3 addresses and a value of 3 it uses the first, and with 1 it uses the last.
	 */
	public int remainingSteps;
	public int progressCode;
	public int reservedValue;
	/**
	 * Reset to 0 just before the roster request in step 7; opcode 4870 clears existing entries
	 * only while it is 0.
	 */
	public int rosterState;
	/**
	 * Excluded from allocateId results and sent in the visibility update from setLoginResult.
	 */
	public int ownId;
	public final Hashtable sessionsByName;
	public final Hashtable sessionsById;
	public final Hashtable sessionsByKey;
	/**
	 * Adopted by commitVersion only when it lies in 1..5, and then cleared to 0.
	 */
	public int pendingVersion;
	/**
	 * Kept in 1..5, default 4. On the wire it rides in the high 16 bits of clientFlags.
	 */
	public int protocolVersion;

	/**
	 * host must be a decimal integer string, or parseInt throws NumberFormatException. windowMode
	 * -1 marks the session offline, which makes getIconCode return 255.
	 */
	public LoginSession(int sessionClientType, String host, String credentials) {
		super(sessionClientType, host, credentials, 1);
		worldId = Integer.parseInt(host);
		windowMode = -1;
		clientFlags = 0;
		protocolVersion = 4;
		Channel root = new Channel(
				this, 0, Strings.text(1153));
		((ChannelBase) root).keepOpen = true;
		rootChannel = root;
		sessionsByName = new Hashtable();
		sessionsById = new Hashtable();
		sessionsByKey = new Hashtable();
	}

	/**
	 * worldId is re-parsed only after the base class accepts the arguments; a non-zero base code
	 * is returned with worldId unchanged.
	 */
	public final int applyArgs(String host, String credentials) {
		int rc;
		if ((rc = super.applyArgs(host, credentials)) != 0) {
			return rc;
		}
		worldId = Integer.parseInt(host);
		return 0;
	}

	/**
	 * Restores a saved session. clientFlags arrives packed, e.g. 0x40020 gives version 4 and flags
	 * 0x20. A version of 0 or above 5 falls back to 4. Channels are read count-first and the root
	 * channel last, so the writer must use the same order.
	 */
	public LoginSession(Packet packet) {
		super(packet, 1);
		protocolVersion = clientFlags >>> 16;
		if (protocolVersion <= 0 || protocolVersion > 5) {
			protocolVersion = 4;
		}
		clientFlags &= 0xffff;
		worldId = Integer.parseInt(username);

		// The loop runs exactly readSize() times; a count of 0 reads no channels.
		for (int count = packet.readSize();
				--count >= 0; addChannel(new Channel(this, packet))) {
		}
		Channel root = new Channel(this, packet);
		((ChannelBase) root).keepOpen = true;
		rootChannel = root;
		sessionsByName = new Hashtable();
		sessionsById = new Hashtable();
		sessionsByKey = new Hashtable();
	}

	public final BaseSession decodeFrom(Packet packet, boolean mask) {
		// Rebuilds the packed form while the base class handles the packet, mirroring the split
		// in the Packet constructor, then puts the plain flags back. For example, version 4 with
		// flags 0x20 gives 0x40020.
		int flags = clientFlags;
		clientFlags = (clientFlags & 0xffff) + (protocolVersion << 16);
		BaseSession saved = super.decodeFrom(packet, mask);
		// Restoring after the base call keeps the in-memory clientFlags as the plain 16-bit value
		// that getClientType switches on.
		clientFlags = flags;
		return saved;
	}

	/**
	 * The four channel factories use the fixed ids -1 to -4, which allocateId never returns
	 * because its results start at 4096.
	 */
	public final ChannelBase createWorldChannel() {
		return new Channel(this, -1,
				Strings.text(1154));
	}

	public final ChannelBase createPrivateChannel() {
		return new Channel(this, -2,
				Strings.text(1156));
	}

	public final ChannelBase createFriendChannel() {
		return new Channel(this, -3,
				Strings.text(1155));
	}

	public final ChannelBase createGuildChannel() {
		return new Channel(this, -4,
				Strings.text(1157));
	}

	/**
	 * After the base succeeds, resets the retry budget to the number of space-separated addresses
	 * in text 248; for example "a b c" gives 3.
	 */
	public final int initWorlds() {
		int rc;
		if ((rc = super.initWorlds()) != 0) {
			return rc;
		}
		Vector parts = TextUtil.split(
				Strings.text(248), ' ');
		remainingSteps = parts.size();
		StringBuilders.releaseVector(parts);
		return 0;
	}

	/**
	 * An offset of 0 gives 256, and any other offset n gives n + 268, so 2 gives 270.
	 */
	public final int getBaseIndex() {
		return indexOffset == 0 ? 256 : indexOffset + 268;
	}

	/**
	 * Sets the reader to state 3 before dropping it, and clears both timeouts, the queues and
	 * outbox. It returns -1 so callers can write windowMode = resetState() and go offline in one
	 * step.
	 */
	public final int resetState() {
		if (reader != null) {
			reader.state = 3;
		}
		reader = null;
		timeoutAt = 0L;
		timeoutMs = 0L;
		clearQueues();
		outbox.removeAllElements();
		return -1;
	}

	/**
	 * Login steps 1..99 show 265. Otherwise windowMode picks the high bits, ORed with the base
	 * index. For example, mode 32 with indexOffset 0 gives 0xfa0000 | 256 = 0xfa0100. Mode -1
	 * gives 255, and any unlisted mode gives the bare base.
	 */
	public final int getIconCode() {
		if (loginStep >= 1 && loginStep < 100) {
			return 265;
		}
		int base = getBaseIndex();

		switch (windowMode) {
		case 1:
			return 0xf90000 | base;
		case 2:
			return 0xfb0000 | base;
		case 4:
			return 0xfd0000 | base;
		case 8193:
			return 0x1050000 | base;
		case 12288:
			return 0x1010000 | base;
		case 16384:
			return 0x1020000 | base;
		case 20480:
			return 0x1030000 | base;
		case 24576:
			return 0x1040000 | base;
		case 256:
			return 0xfc0000 | base;
		case 32:
			return 0xfa0000 | base;
		case 16:
			return 0xfe0000 | base;
		case -1:
			return 255;
		default:
			return base;
		}
	}

	/**
	 * value must be an Object[] whose first element is a Packet. That element is swapped for the
	 * boxed request id so the outbox record keeps the id and the context objects, and the Packet
	 * itself is returned for the caller to transmit. When isPendingLogin() is false, it returns
	 * null and stores nothing.
	 */
	public final Packet sendPacket(Object value) {
		if (isPendingLogin()) {
			Object[] args = (Object[]) value;
			Packet packet = (Packet) args[0];
			args[0] = PacketFactory.box(packet.requestId());
			outbox.addElement(value);
			return packet;
		}
		return null;
	}

	/**
	 * With 2 addresses, the first failure drops the count from 2 to 1 and step 1 retries with the
	 * second. The second failure drops it to 0, reports 456 and aborts.
	 */
	private void tryNextServer() {
		if (--remainingSteps <= 0) {
			SessionEvents.reportError(this, 456);
			abortLogin();
			return;
		}
		reader.state = 3;
		reader = null;
		loginStep = 1;
	}

	/**
	 * Stages: 1 opens the first connection; 2 waits for it; 3 waits for sign-on and sends the
	 * username; 4 answers the server key with a digest; 5 reads the redirect or an error; 6 and 7
	 * connect to the redirect address and send the key and setup requests. Step 8 and above is the
	 * running session. Default and negative steps do no stage work.
	 */
	public final void runLoginStep() {
		if (loginStep <= 0) {
			// A step of 0 or below means not logged in, so the icon stays 255.
			windowMode = -1;
		}
		Packet packet;
		switch (loginStep) {
		default:
			break;
		case 0:
			packetQueue.clear();
			progress = 0;
			break;
		case 1:
			progress = 20;
			progressCode = 1291;
			Vector parts =
					TextUtil.split(
							Strings.text(248), ' ');
			// The address is the chosen part joined by ':' to raw text 249.
			reader = new ResponseReader(StringBuilders.toText(
					StringBuilders.obtain()
					.append(parts.elementAt(parts.size() - remainingSteps))
					.append(':').append(Strings.rawText(249))));
			StringBuilders.releaseVector(parts);
			loginStep = 2;
			PacketSender.pending = true;
			break;
		case 2:
			try {
				if (reader.status() == 2) {
					loginStep = 3;
					progress = 30;
					PacketSender.pending = true;
					break;
				}
				// Status 0 or below moves to step -1, which the switch ignores, so the login
				// stalls there.
				if (reader.status() <= 0) {
					loginStep = -1;
				}
			} catch (Throwable ex) {
				tryNextServer();
			}
			break;
		case 3:
			reader.readFrom(packetQueue);
			if ((packet = packetQueue.poll()) != null) {
				PacketSender.pending = true;
				progress = 40;
				PacketSender.dispatchInbound(this, packet);
				// Only a sign-on packet advances; any other packet is dispatched and this step
				// waits for the next.
				if (PacketFactory.isSignOn(packet)) {
					enqueue(PacketFactory
							.frame(this, 1).writeInt(1).finish());
					enqueue(PacketSender.buildPacket(
							this, 0x1706, new Packet()
							.writeShort(1).writeString(username)));
					loginStep = 4;
				}
			}
			break;
		case 4:
			reader.readFrom(packetQueue);
			if ((packet = packetQueue.poll()) != null) {
				PacketSender.pending = true;
				progress = 50;
				PacketSender.dispatchInbound(this, packet);
				if (PacketFactory.isData(packet)) {
					// The key length follows 16 bytes that are skipped unread.
					packet.skip(16);
					String pass = password;
					// Only the first 8 characters go into the digest; "secretpassword" becomes
					// "secretpa".
					if (pass.length() > 8) {
						pass = pass.substring(0, 8);
					}
					Packet flow = new Packet()
							.writeShort(1).writeString(username)
							.writeShort(37);
					// length-prefixed key sent by the server
					int keyLength = packet.readShort();
					// With a 40-byte buffer at position 30, a length of 12 exceeds the 10 bytes
					// left, so the next server is tried instead of reading past the end.
					if (keyLength < 0
							|| keyLength > packet.buffer.length - packet.position) {
						tryNextServer();
						break;
					}
					// The digest covers the key bytes, then the ASCII password, then resource 972,
					// and is sent as a block after the username and the short 37.
					enqueue(PacketSender.buildPacket(
							this,
							0x1702,
							flow.writeBlock(new Packet()
									.write(packet.readBytes(
											new byte[keyLength], 0,
											keyLength))
									.writeAscii(pass)
									.writeResource(972)
									.digest())));
					loginStep = 5;
				}
			}
			break;
		case 5:
			reader.readFrom(packetQueue);
			if ((packet = packetQueue.poll()) != null) {
				progress = 70;
				PacketSender.pending = true;
				PacketSender.dispatchInbound(this, packet);
				if (PacketFactory.isSignOff(packet)) {
					tryNextServer();
				} else if (PacketFactory.isData(packet)) {
					if (progress < 75) {
						progress = 75;
						PacketSender.pending = true;
					}
					if (PacketSender.peekOpcode(packet) == 0x1703) {
						progress = 80;
						PacketSender.pending = true;
						Packet sub = PacketFactory.payload(packet);
						// TLV 5 holds the next connection address and TLV 6 the key for step 7. If
						// either is null, the reply is handled as an error.
						byte[] line = PacketFactory.tlvBytes(sub, 5);
						keyBytes = PacketFactory.tlvBytes(sub, 6);
						// error code is the value of a two-byte TLV of type 8
						int errCode = -1;
						// Each TLV is a 2-byte type, a 2-byte length and the value, so the next
						// one starts at i + 4 + length. If no type-8 TLV of length 2 is found,
						// errCode stays -1 and the default branch reports it.
						for (int i = 0, used = 0; i < sub.length; used = 4 + i + sub
								.shortAt(i + 2), i = used) {
							int id = sub.shortAt(i);
							int sz = sub.shortAt(2 + i);
							if (id == 8 && sz == 2) {
								errCode = sub.shortAt(i + 4);
								break;
							}
						}
						// The first connection is closed whether the reply succeeded or failed.
						reader.state = 3;
						if (line == null || keyBytes == null) {
							// Codes 4 and 5 take the retry abort without reporting. The other
							// listed codes map in pairs to texts 451 to 454, and any other code is
							// reported as is.
							switch (errCode) {
							case 1:
								SessionEvents.reportError(this, 451);
								abortLogin();
								break;

							case 4:
							case 5:
								abortLoginWithRetry();
								break;

							case 7:
							case 8:
								SessionEvents.reportError(this, 452);
								abortLogin();
								break;

							case 21:
							case 22:
								SessionEvents.reportError(this, 453);
								abortLogin();
								break;

							case 24:
							case 29:
								SessionEvents.reportError(this, 454);
								abortLogin();
								break;

							default:
								SessionEvents.reportErrorCode(this, errCode);
								abortLogin();
								break;
							}
						} else {
							progressCode = 28179;
							// new String(byte[]) decodes the TLV 5 bytes with the platform default
							// charset.
							reader = new ResponseReader(new String(line));
							loginStep = 6;
						}
					}
				}
			}
			break;
		case 6:
			// Works like step 2, but with no exception handling and no fall-back to another
			// server.
			if (reader.status() == 2) {
				loginStep = 7;
				break;
			}
			if (reader.status() <= 0) {
				loginStep = -1;
			}
			break;
		case 7:
			reader.readFrom(packetQueue);
			if ((packet = packetQueue.poll()) != null) {
				PacketSender.pending = true;
				progress = 85;
				PacketSender.dispatchInbound(this, packet);
				if (PacketFactory.isSignOn(packet)) {
					// Sets a 60-second keepalive; from step 8, frame type 5 is sent whenever
					// PacketSender.isDue(timeoutAt) holds while connected.
					timeoutMs = 60000L;
					timeoutAt = System.currentTimeMillis() + 60000L;
					startTimers();
					// Sends the saved key as a TLV of type 6 with a 2-byte length. Clearing
					// keyBytes afterwards means it goes out only once.
					enqueue(PacketFactory.frame(this, 1)
							.writeInt(1).writeShort(6)
							.writeShort(keyBytes.length)
							.write(keyBytes)
							.finish());
					keyBytes = null;
					// Order sent: queued outbox, request 0x402, client-type status 0x11e tracked
					// as kind 17, roster request 0x1304 tracked as kind 6, then user info for
					// worldId.
					enqueue(PacketSender.flushOutbox(this));
					enqueue(PacketSender.buildPacket(
							this, 0x402, new Packet().writeResource(973)));
					enqueue(sendPacket(new Object[] {
							PacketSender.buildPacket(
									this, 0x11e, new Packet()
									.writeShort(6).writeShort(4)
									.writeInt(0x10000000 | getClientType())
									.writeResource(964)),
							PacketFactory.box(17)
					}));
					// Clearing this before the roster request makes the first 4870 reply drop
					// stale entries.
					rosterState = 0;
					enqueue(sendPacket(new Object[] {
							PacketSender.buildPacket(this, 0x1304, null),
							PacketFactory.box(6)
					}));
					enqueue(SessionEvents
							.userInfoRequest(this, worldId));
					loginStep = 8;
				}
			}
			break;
		}
		// Every queued packet is drained in one call. Opcode, request id and the short at offset
		// 10 are read before packet is replaced by its payload.
		if (loginStep >= 8) {
			reader.readFrom(packetQueue);
			while ((packet = packetQueue.poll()) != null) {
				PacketSender.dispatchInbound(this, packet);
				progress = 90;
				if (PacketFactory.isData(packet)) {
					int opcode = PacketSender.peekOpcode(packet);
					int sessionId = packet.requestId();
					int snacFlags = packet.shortAt(10);
					packet = PacketFactory.payload(packet);

					// Opcodes are decimal: 4870 is 0x1306, 1031 is 0x407, and 779 and 780 are
					// 0x30b and 0x30c, which both feed applyEntryData.
					switch (opcode) {
					default:
						break;
					case 271:
						PacketSender.handleRaw(this, packet, sessionId);
						break;
					case 779:
						applyEntryData(packet.readName(), packet);
						break;
					case 780:
						applyEntryData(packet.readName(), packet);
						break;
					case 1025:
						PendingReplies.removeAll(this, sessionId);
						break;
					case 1031:
						SessionEvents.handleMessage(this, packet);
						break;
					case 1035: {
						// The 8-byte cookie and a short come before the name; 1035 marks the
						// message with 64 and 1036 with 128.
						long cookie = packet.readLong();
						packet.readShort();
						markMessage(packet.readName(), cookie, 64);
						break;
					}
					case 1036: {
						long cookie = packet.readLong();
						packet.readShort();
						markMessage(packet.readName(), cookie, 128);
						break;
					}
					case 1044: {
						// A short of 0 after the sender means typing stopped; any other value
						// means it started.
						packet.skip(10);
						String sender = packet.readName();
						if (packet.readShort() == 0) {
							typingStopped(sender);
							break;
						}
						typingStarted(sender);
						break;
					}
					case 4870:
						if (rosterState == 0) {
							clearEntries();
						}
						PendingReplies.handleReply(this, packet, sessionId, snacFlags);
						break;
					case 4878:
						PendingReplies.handleReply(this, packet, sessionId, 0);
						break;
					case 4885: {
						ListEntry item;
						if (null != (item = get(packet.readName()))) {
							item.markAuthorized();
						}
						break;
					}
					case 4889:
						SessionEvents.notifyEvent(3);
						addNotice(packet.readName(), 0L, packet.readString());
						break;
					case 4891: {
						String sender = packet.readName();
						byte granted = packet.readByte();
						// The notice is text 492, then text 493 if granted is 1 or text 494
						// otherwise, then the reason. Only a grant marks the entry authorized.
						String reason = packet.readString();
						addNotice(sender, 0L,
								new StringBuffer().append(Strings.text(492))
								.append(Strings.text(granted == 1 ? 493 : 494))
								.append(reason).toString());
						ListEntry item;
						if (granted == 1 && null != (item = get(sender))) {
							item.markAuthorized();
						}
						break;
					}
					case 4892:
						addNotice(packet.readName(), 0L, Strings.text(489));
						break;
					case 5377:
						// Logs text 490, 1501, '/', the short read from the payload and text 491,
						// then drops every pending reply for this request id.
						SessionEvents.log(StringBuilders.toText(StringBuilders.obtain()
								.append(Strings.text(490)).append(1501).append('/')
								.append(packet.readShort())
								.append(Strings.text(491))));
						PendingReplies.removeAll(this, sessionId);
						break;
					case 5379:
						PendingReplies.handleReply(this, packet, sessionId, snacFlags);
						break;
					}
					// Set after any data or sign-off packet, whether or not the opcode matched.
					PacketSender.flushNeeded = true;
				} else if (PacketFactory.isSignOff(packet)) {
					PacketSender.handleSignOff(this, packet);
					PacketSender.flushNeeded = true;
				}
				packet.release();
			}
			// A reader status of 0 while online means the connection dropped, so the session
			// returns to step 0 and goes offline.
			if (windowMode != -1 && reader != null && reader.status() == 0) {
				loginStep = 0;
				windowMode = resetState();
			}
			if (timeoutMs > 0L && isConnected() && PacketSender.isDue(timeoutAt)) {
				transmit(PacketFactory.frame(this, 5));
			}
		}
	}

	/**
	 * Step -8 is terminal: the switch has no case for it, so no stage runs until something resets
	 * loginStep.
	 */
	private void abortLogin() {
		reader.state = 3;
		reader = null;
		loginStep = -8;
		windowMode = resetState();
	}

	/**
	 * Reads an entry's element list: a 2-byte type and 2-byte length per element. Unknown or
	 * blocked entries are skipped. Icon and flags are reset first, so elements that are absent
	 * leave the defaults 255 and false.
	 */
	private void applyEntryData(String name, Packet packet) {
		ContactEntry entry = (ContactEntry) get(name);
		if (entry == null || entry.isBlocked()) {
			return;
		}
		boolean wasFlag30 = entry.flagSet;
		entry.iconCode = 255;
		entry.flagSet = false;
		entry.isFriend = false;
		entry.isGuild = false;
		entry.busy = true;
		int payloadLen;
		try {
			packet.skip(2);
			int elementCount = packet.readShort();

			for (int idx = 0; idx < elementCount; idx++) {
				int elemType = packet.readShort();
				payloadLen = packet.readShort();
				if (elemType == 6) {
					int flags = packet.readInt() & 0xffff;
					int iconCode;
					// Tests run in order, so earlier masks win. Flags 0x120 match 0x100 before
					// 0x20 and give 16515328, which is 0xfc0100. Flags 0x6000 give 17039616, which
					// is 0x1040100.
					if (flags == 0) {
						iconCode = 256;
					} else if (flags == 19) {
						iconCode = 16449792;
					} else if (flags == 17) {
						iconCode = 16646400;
					} else if ((flags & 0x6000) == 24576) {
						iconCode = 17039616;
					} else if ((flags & 0x5000) == 20480) {
						iconCode = 16974080;
					} else if ((flags & 0x4000) == 16384) {
						iconCode = 16908544;
					} else if ((flags & 0x3000) == 12288) {
						iconCode = 16843008;
					} else if ((flags & 0x2000) == 8192) {
						iconCode = 17105152;
					} else if ((flags & 0x100) == 256) {
						iconCode = 16515328;
					} else if ((flags & 0x20) == 32) {
						iconCode = 16384256;
					} else if ((flags & 0x10) == 16) {
						iconCode = 16646400;
					} else if ((flags & 0x4) == 4) {
						iconCode = 16580864;
					} else if ((flags & 0x2) == 2) {
						iconCode = 16449792;
					} else if ((flags & 0x1) == 1) {
						iconCode = 16318720;
					} else {
						iconCode = 256;
					}
					entry.iconCode = iconCode;
					// The 4 bytes just read are subtracted so that the skip after each element
					// consumes only the rest.
					payloadLen -= 4;
					entry.flagSet = true;
				} else if (elemType == 13) {
					byte[] friendTag = Strings.bytes(967);
					byte[] guildTag = Strings.bytes(968);
					byte[] serverRegex = Strings.bytes(970);
					byte[] rawData = packet.buffer;
					int offset = packet.position;

					int i;
					int ench;
					// The payload is scanned in 16-byte blocks without moving the position, so the
					// skip after the element passes over all of it. Each block is compared against
					// 36 records of serverRegex (576 / 16). A match at record offset 32 sets the
					// low 16 bits to 2 + 269 = 271.
					for (int j = 0; j < payloadLen; j += 16) {
						i = j + offset;

						for (ench = 0; ench < 576; ench += 16) {
							if (TextUtil.regionEquals(serverRegex, ench, rawData, i, 16)) {
								entry.iconCode &= ~0xffff;
								entry.iconCode |= (ench >> 4) + 269;
							}
						}

						if (TextUtil.regionEquals(friendTag, 0, rawData, i, 16)) {
							entry.isFriend = true;
						} else if (TextUtil.regionEquals(guildTag, 0, rawData, i, 16)) {
							entry.isGuild = true;
						}
					}
				} else if (elemType == 29) {
					// Sub-items are a 2-byte key and a length taken from the low 8 bits. Key 14
					// text with the decoded prefix yields a number from character 7 on, and a
					// result of 0 or more sets the low icon bits to that number + 269.
					while (0 < payloadLen - 4) {
						int k = packet.readShort();
						payloadLen -= 2;
						int len = packet.readShort() & 0xff;
						payloadLen -= 2;
						if ((len & 0x80) != 0
								|| payloadLen < (len & 0x80)) {
							packet.skip(len);
							payloadLen -= len;
						} else if (k == 14) {
							byte[] dataBuf = new byte[len];
							packet.readFully(dataBuf);
							String text = new String(dataBuf);

							if (text.startsWith(Strings.decode(28270022039266153L))) {
								int est = TextUtil.parseNumber(
										text.substring(7), 0, 23, -1);

								if (est >= 0) {
									entry.iconCode &= ~0xffff;
									entry.iconCode |= est + 269;
								}
							}

							StringBuilders.releaseBytes(dataBuf);
							payloadLen -= len;
						} else {
							packet.skip(len);
							payloadLen -= len;
						}
					}
				}
				packet.skip(payloadLen);
			}

		} catch (Throwable exc) {
		}
		entry.finish();
		// Event 1 fires only when a type-6 element appears for an entry that had none before.
		if (!wasFlag30 && entry.flagSet) {
			SessionEvents.notifyEvent(1);
		}
	}

	/**
	 * After the base accepts, sendCount is incremented and the message is encoded one of two ways.
	 * Non-guild targets use channel 1; guild targets use channel 2. Friends (flags 1) use the
	 * writeUtf16 or writeUtf8 text form. For channel 1 with flags 0 and innerLen 10, the TLV 2
	 * length is 0 + 9 + 10 = 19.
	 */
	public final int sendMessage(ListEntry target, String message, long timestamp) {
		int rc;
		if (0 != (rc = super.sendMessage(
				target, message, timestamp))) {
			return rc;
		}
		sendCount++;

		ContactEntry e = (ContactEntry) target;
		int flags = e.isFriend ? 1 : 0;
		int channel = e.isGuild ? 2 : 1;
		Packet request;
		int innerLen;
		Packet pkt = new Packet().writeLong(timestamp)
				.writeShort(channel)
				.writeName(e.displayName);
		Packet inner = new Packet();
		if (channel == 1) {
			if (flags == 1) {
				inner.writeShort(2).writeShort(0).writeUtf16(message);
			} else {
				inner.writeIntLe(0).writeText(message);
			}
			innerLen = inner.length;
			pkt.writeShort(2).writeShort(flags + 9 + innerLen).writeShort(1281)
					.writeShort(flags + 1);
			if (flags == 1) {
				pkt.writeShort(262);
			} else {
				pkt.writeByte(1);
			}
			request = PacketSender.buildPacket(this, 0x406,
					pkt.writeShort(257).writeBlock(inner).writeShort(6).writeShort(0));
		} else {
			if (flags == 1) {
				inner.writeUtf8(message);
			} else {
				inner.writeText(message);
			}
			inner.writeByte(0);
			innerLen = inner.length;
			// For non-friends 42 is subtracted. A friend with innerLen 20 gets TLV 5 length 20 +
			// 143 = 163 and inner length 20 + 103 = 123.
			int adjustedLen = innerLen - (flags == 1 ? 0 : 42);
			Packet envelope = pkt
					.writeShort(5).writeShort(adjustedLen + 143).writeShort(0)
					.writeLong(timestamp)
					.writeResource(968)
					.writeShort(10)
					.writeShort(2).writeShort(1).writeShort(15).writeShort(0)
					.writeShort(10001)
					.writeShort(adjustedLen + 103)
					.writeShortLe(27).writeShortLe(8);
			request = PacketSender.buildPacket(this, 0x406, envelope
					.writeIntLe(0).writeIntLe(0).writeIntLe(0).writeIntLe(0)
					.writeShort(0)
					.writeIntLe(3)
					.writeByte(0).writeShort(0)
					.writeIntLe(14)
					.writeIntLe(0).writeIntLe(0).writeIntLe(0)
					.writeShortLe(1).writeShortLe(getClientType()).writeShortLe(1)
					.writeShortLe(innerLen)
					.append(inner)
					.writeResource(flags + 974)
					.writeShort(3).writeShort(0));
		}
		return transmit(request);
	}

	/**
	 * Sends request 0x1309 with encodeEntry(3, newName, serverId). Kind 0, the entry and the new
	 * name stay in the outbox record so the reply can apply the rename.
	 */
	public final int renameEntry(ListEntry entry, Object[] info) {
		int rc;
		if (0 != (rc = super.renameEntry(
				entry, info))) {
			return rc;
		}
		ContactEntry target = (ContactEntry) entry;
		String newName = (String) info[0];
		return transmit(sendPacket(new Object[] {
				PacketSender.buildPacket(
						this, 0x1309, target.encodeEntry(3,
								newName, target.serverId)),
				PacketFactory.box(0), target, newName
		}));
	}

	/**
	 * Stores n as the new clientFlags. While connected, it sends visibility, the 0x11e status and
	 * the outbox. While login is pending, it returns 498 without sending. Otherwise initWorlds
	 * starts over.
	 */
	public final int setLoginResult(int n) {
		clientFlags = n;
		if (isConnected()) {
			transmit(SessionEvents
					.visibilityUpdate(this, ownId));
			transmit(sendPacket(new Object[] {
					PacketSender.buildPacket(
							this, 0x11e, new Packet().writeShort(6).writeShort(4)
							.writeInt(0x10000000 | getClientType())),
					PacketFactory.box(17)
			}));
			return transmit(PacketSender.flushOutbox(this));
		}
		if (isPendingLogin()) {
			return 498;
		}
		return initWorlds();
	}

	/**
	 * Returns 295 when offline. Otherwise it stores a Profile for the entry's numeric display name
	 * in Strings.slots[1435] and requests that user's info.
	 */
	public final int sendEntryDelete(ListEntry entry) {
		if (!isConnected()) {
			return 295;
		}
		ContactEntry contact = (ContactEntry) entry;
		Strings.slots[1435] =
				Profile.create(this)
						.setUin(TextUtil.toInt(contact.displayName));
		return transmit(SessionEvents
				.userInfoRequest(this, TextUtil.toInt(
						contact.displayName)));
	}

	/**
	 * editStart goes first, then 0x130a tracked as kind 10 with the entry, channel and diff kept
	 * as context.
	 */
	public final int sendFriendEntry(ListEntry entry, ChannelBase channel, ChannelBase diff) {
		int rc;
		if (0 != (rc = super.sendFriendEntry(
				entry, channel, diff))) {
			return rc;
		}
		transmit(PacketFactory.editStart(this));
		ContactEntry contact = (ContactEntry) entry;
		return transmit(sendPacket(new Object[] {
				PacketSender.buildPacket(
						this, 0x130a, contact.encodeEntry(2, contact.channelName,
								contact.serverId)),
				PacketFactory.box(10), contact, channel,
				diff
		}));
	}

	/**
	 * Sends 0x1309 with the channel encoded under the new text, tracked as kind 1.
	 */
	public final int sendChannelName(ChannelBase channel, String text) {
		int rc;
		if ((rc = super.sendChannelName(channel, text)) != 0) {
			return rc;
		}
		Channel chan = (Channel) channel;
		return transmit(sendPacket(new Object[] {
				PacketSender.buildPacket(this,
						0x1309,
						chan.encodeChannel(text, -1, -1)),
				PacketFactory.box(1), chan, text
		}));
	}

	/**
	 * editStart, then the group packet, both transmitted directly without an outbox record.
	 */
	public final int sendChannelJoin(String channelName) {
		int rc;
		if ((rc = super.sendChannelJoin(channelName)) != 0) {
			return rc;
		}
		transmit(PacketFactory.editStart(this));
		return transmit(
				PacketFactory.groupPacket(this, channelName));
	}

	/**
	 * editStart, then 0x130a with the channel's current name, tracked as kind 2.
	 */
	public final int sendChannelLeave(ChannelBase channel) {
		int rc;
		if (0 != (rc = super.sendChannelLeave(channel))) {
			return rc;
		}
		transmit(PacketFactory.editStart(this));
		Channel chan = (Channel) channel;
		return transmit(sendPacket(new Object[] {
				PacketSender.buildPacket(this,
						0x130a,
						chan.encodeChannel(((ChannelBase) chan).name, -1, -1)),
				PacketFactory.box(2), chan
		}));
	}

	/**
	 * A blocked entry is discarded locally and 0 is returned with nothing sent. Otherwise the
	 * ignore, permit and deny packets are sent according to the entry's state, then 0x130a tracked
	 * as kind 5.
	 */
	public final int sendEntryAdd(ListEntry entry) {
		int rc;
		ContactEntry contact;
		if (0 != (rc = super.sendEntryAdd(contact = (ContactEntry) entry))) {
			return rc;
		}
		if (contact.isBlocked()) {
			discardEntry(contact, true);
			return 0;
		}
		if (contact.isOnline()) {
			transmit(SessionEvents
					.ignorePacket(this, contact));
		}
		if (contact.isAdded()) {
			transmit(SessionEvents
					.permitPacket(this, contact));
		}
		if (contact.isRemoved()) {
			transmit(SessionEvents
					.denyPacket(this, contact));
		}
		return transmit(sendPacket(new Object[] {
				PacketSender.buildPacket(this, 0x130a, contact
						.encodeEntry(2, contact.channelName, contact.serverId)),
				PacketFactory.box(5), contact
		}));
	}

	/**
	 * The 0x1314 query is always sent first. An existing, unblocked entry gets only an auth
	 * request. Otherwise 0x1308 adds the key under a fresh id from allocateId, tracked as kind 14
	 * with key, name, channel, id and encoded as context.
	 */
	public final int sendSessionJoin(String sessionKey, String displayName, String encoded, ChannelBase channel) {
		int rc;
		if (0 != (rc = super.sendSessionJoin(
				sessionKey, displayName, encoded, channel))) {
			return rc;
		}
		Packet query = new Packet()
				.writeName(sessionKey)
				.writeIntLe(0);
		transmit(PacketSender.buildPacket(
				this, 0x1314, query));
		ContactEntry existing;
		if (null != (existing = (ContactEntry) get(sessionKey)) && !existing.isBlocked()) {
			return transmit(SessionEvents
					.authRequest(this, existing, encoded));
		}
		transmit(PacketFactory.editStart(this));
		Channel chan = (Channel) channel;
		int assignedId;
		return transmit(sendPacket(new Object[] {
				PacketSender.buildPacket(
						this, 0x1308, new Packet()
						.writeString(sessionKey)
						.writeShort(chan.channelId)
						.writeShort(assignedId = allocateId())
						.writeShort(0)
						.writeBlock(new Packet()
								.writeShort(102)
								.writeShort(0)
								.writeShort(347)
								.writeShort(1)
								.writeByte(32)
								.writeShort(305)
								.writeUtf8String(displayName))),
				PacketFactory.box(14),
				sessionKey, displayName, chan, PacketFactory
				.box(assignedId), encoded
		}));
	}

	/**
	 * 2 maps to 19, 4 to 5 and 16 to 17; any other value returns its low 16 bits, so 32 gives 32.
	 */
	public final int getClientType() {
		switch (clientFlags) {
		case 2:
			return 19;
		case 4:
			return 5;
		case 16:
			return 17;
		default:
			return clientFlags & 0xffff;
		}
	}

	/**
	 * A candidate keeps bits 0-11 and 13-14 of the random value, then adds 4096, so it lies in
	 * 4096..32767. For example, 0x1234 & 0x6fff gives 0x234, and adding 4096 gives 4660. It
	 * retries until the value matches none of ownId, any channel id or any entry's four ids.
	 */
	public final int allocateId() {
		while (true) {
			int candidate = (TextUtil.random() & 0x6fff) + 4096;
			boolean conflict;
			if (!(conflict = candidate == ownId)) {
				int ci = channels.size();
				while (--ci >= 0) {
					Channel ch = (Channel) channels.elementAt(ci);
					if (ch.channelId == candidate) {
						conflict = true;
					}
					Vector entries = ((ChannelBase) ch).entries;
					int ei = entries.size();
					while (--ei >= 0) {
						ContactEntry e = (ContactEntry) entries
								.elementAt(ei);
						int probe = candidate;
						if ((e.primaryId == probe
								|| e.altId1 == probe
								|| e.altId2 == probe
								|| e.altId3 == probe)) {
							conflict = true;
						}
					}
				}
			}
			if (!conflict) {
				return candidate;
			}
		}
	}

	/**
	 * A blocked entry returns 305 with nothing sent.
	 */
	public final int sendEntryMoveTo(ListEntry entry) {
		if (entry.isBlocked()) {
			return 305;
		}
		return transmit(SessionEvents.ignorePacket(this,
				(ContactEntry) entry));
	}

	/**
	 * Deny is sent first only for removed entries that are not added; permit is always sent
	 * afterwards.
	 */
	public final int addEntry(ListEntry entry) {
		ContactEntry contact = (ContactEntry) entry;
		if (contact.isRemoved() && !contact.isAdded()) {
			transmit(SessionEvents
					.denyPacket(this, contact));
		}
		return transmit(SessionEvents
				.permitPacket(this, contact));
	}

	/**
	 * Permit is sent first only for added entries that are not removed; deny is always sent
	 * afterwards.
	 */
	public final int updateEntry(ListEntry entry) {
		ContactEntry contact = (ContactEntry) entry;
		if (!contact.isRemoved() && contact.isAdded()) {
			transmit(SessionEvents
					.permitPacket(this, contact));
		}
		return transmit(SessionEvents.denyPacket(this, contact));
	}

	/**
	 * After the base accepts, frame type 4 is sent, the reader is closed and the session returns
	 * to step 0, offline.
	 */
	public final int logout() {
		int rc;
		if (0 != (rc = super.logout())) {
			return rc;
		}
		transmit(PacketFactory.frame(this, 4));
		reader.state = 3;
		reader = null;
		loginStep = 0;
		windowMode = resetState();
		return 0;
	}

	/**
	 * Always returns 757 without sending anything, as does rejectRequest.
	 */
	public final int rejectEntry(ListEntry entry) {
		return 757;
	}

	public final int rejectRequest(Object obj) {
		return 757;
	}

	/**
	 * A non-empty fields[0] sends a numeric lookup under 0x3601. Otherwise the length of fields[1]
	 * and little-endian TLVs from fields[2] to fields[7] are sent, so the array then needs at
	 * least 8 elements. A 20-byte inner body is wrapped as short 1, short 22, then LE 20. Tracked
	 * as kind 9.
	 */
	public final int sendCredentials(Object creds) {
		String[] fields = (String[]) creds;

		Packet inner = new Packet()
				.writeIntLe(worldId)
				.writeShortLe(2000)
				.writeShort(0)
				.writeShortLe(1375);

		String userName = fields[0];

		if (userName.length() > 0) {
			inner.writeShort(0x3601)
					.writeShortLe(4)
					.writeIntLe(TextUtil.toInt(
							userName));
		} else {
			inner.writeShort(0x3002)
					.writeShortLe(1)
					.writeByte(fields[1].length())
					.writeLeTlv(21505, fields[2])
					.writeLeTlv(16385, fields[3])
					.writeLeTlv(18945, fields[4])
					.writeLeTlv(24065, fields[5])
					.writeLeTlv(36865, fields[6])
					.writeLeTlv(9730, fields[7]);
		}
		Object[] job = new Object[] {
				PacketSender.buildPacket(
						this, 0x1502, new Packet()
						.writeShort(1)
						.writeShort(2 + inner.length)
						.writeShortLe(inner.length)
						.append(inner)),
				PacketFactory.box(9)
		};
		return transmit(sendPacket(job));
	}

	/**
	 * The entry joins the root channel before any reply, then the same numeric lookup as
	 * sendCredentials is sent, tracked as kind 21. displayName is read as a number by
	 * TextUtil.toInt.
	 */
	public final ListEntry createEntry(String displayName) {
		ContactEntry entry = new ContactEntry(
				this, -1, -1, displayName, displayName, true);
		rootChannel.addMember(entry);
		Packet inner = new Packet()
				.writeIntLe(worldId)
				.writeShortLe(2000)
				.writeShort(0)
				.writeShortLe(1375)
				.writeShort(0x3601)
				.writeShortLe(4)
				.writeIntLe(TextUtil.toInt(
						displayName));
		transmit(sendPacket(new Object[] {
				PacketSender.buildPacket(
						this, 0x1502, new Packet()
						.writeShort(1)
						.writeShort(2 + inner.length)
						.writeShortLe(inner.length)
						.append(inner)),
				PacketFactory.box(21)
		}));
		return entry;
	}

	/**
	 * Modes 0..4 map to flag values 0, 32, 1, 2 and 256; any other mode logs out.
	 */
	public final void setWindowMode(int mode) {
		switch (mode) {
		case 0:
			setLoginResult(0);
			break;
		case 1:
			setLoginResult(32);
			break;
		case 2:
			setLoginResult(1);
			break;
		case 3:
			setLoginResult(2);
			break;
		case 4:
			setLoginResult(256);
			break;
		default:
			logout();
			break;
		}
	}

	public final int commitVersion() {
		if (pendingVersion > 0 && pendingVersion <= 5) {
			protocolVersion = pendingVersion;
			pendingVersion = 0;
		}
		return protocolVersion;
	}

	/**
	 * Version 4 gives 334.
	 */
	public final int getVersionCode() {
		return 330 + protocolVersion;
	}

	public final void reset() {
		super.reset();
		// pendingCount is cleared only after the base reset has run.
		pendingCount = 0;
	}
}
