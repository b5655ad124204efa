/*
 * Matches server replies to requests waiting in a session's outbox and applies their effects. Each
 * outbox entry is an Object array: slot 0 holds a family number, slot 1 a request kind, and later
 * slots the request's own data. handleReply picks the newest entry of the reply's family and reads
 * the reply according to that kind. It then updates the session, its channels and contacts, or
 * shared Strings slots, and often queues follow-up packets. Some kinds form chains in which a
 * successful reply registers the next request through sendPacket, so the local change happens only
 * when the last link succeeds.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds only static helpers; all state they touch lives in the LoginSession passed in and in
 * Strings slots.
 */
public abstract class PendingReplies {
    /// Drops every pending request of the given family.
    public static final void removeAll(LoginSession s, int family) {
        // Walks from the end so that removing index k shifts only entries already checked; with
        // families [3,5,3] and family 3 it removes index 2, then index 0, without skipping any.
        int k = s.outbox.size();
        while (--k >= 0) {
            if (((Integer) ((Object[]) s.outbox.elementAt(k))[0]).intValue() == family) {
                s.outbox.removeElementAt(k);
            }
        }
    }

    /// Applies a reply to the newest pending request of the given family.
    /// The request is removed once its reply is complete.
    public static final void handleReply(LoginSession s, Packet packet, int family, int flags) {
        // Searches backwards, so the newest matching entry wins; with families [4,7,4] a family 4
        // reply goes to index 2. If nothing matches, or the outbox is empty, it returns before
        // reading anything from the packet.
        int index = s.outbox.size();
        Object[] entry;
        do {
            if (--index < 0) {
                return;
            }
        } while (((Integer) (entry = (Object[]) s.outbox.elementAt(index))[0]).intValue() != family);
        // Starts true, so any kind that never sets it, including a kind absent from the switch,
        // drops its entry after one reply; only kinds 6, 7, 8, 9 and 21 can keep an entry open for
        // further parts.
        boolean finished = true;
        // Most kinds begin the reply with a varint code; zero applies the change, and any other
        // value hands the entry and code to a SessionEvents handler.
        switch (((Integer) entry[1]).intValue()) {
            case 0:
                int code = packet.readVarInt();
                // Slot 2 is the contact and slot 3 its new name; kind 1 below does the same for a
                // channel.
                if (code == 0) {
                    ((ContactEntry) entry[2]).setName((String) entry[3]);
                } else {
                    SessionEvents.requestFailed(entry, code);
                }
                break;
            case 1:
                code = packet.readVarInt();
                if (code == 0) {
                    ((Channel) entry[2]).setName((String) entry[3]);
                } else {
                    SessionEvents.requestFailed(entry, code);
                }
                break;
            case 2:
                code = packet.readVarInt();
                // Makes the channel in slot 2 current and asks for a refresh; failures go to the
                // group handler.
                if (code == 0) {
                    s.setChannel((Channel) entry[2]);
                    s.enqueue(PacketFactory.refresh(s));
                } else {
                    SessionEvents.groupRequestFailed(entry, code);
                }
                break;
            case 3:
                code = packet.readVarInt();
                // Success only closes the edit; failure shows a message built from two text
                // resources followed by the code.
                if (code == 0) {
                    s.enqueue(PacketFactory.endEdit(s));
                } else {
                    SessionEvents.show((Object) StringBuilders.toText(StringBuilders.obtain().append(Strings.text(457)).append(Strings.text(445)).append(code)));
                }
                break;
            case 4:
                code = packet.readVarInt();
                if (code == 0) {
                    // The channel is built locally only after success, with slot 3 as its number
                    // and slot 2 as its name.
                    s.addChannel(new Channel(s, ((Integer) entry[3]).intValue(), (String) entry[2]));
                    s.enqueue(PacketFactory.refresh(s));
                } else {
                    SessionEvents.createRequestFailed(entry, code);
                }
                break;
            case 5:
                code = packet.readVarInt();
                if (code == 0) {
                    s.discardEntry((ContactEntry) entry[2], true);
                    s.enqueue(PacketFactory.endEdit(s));
                } else {
                    SessionEvents.groupRequestFailed(entry, code);
                }
                break;
            case 19:
                code = packet.readVarInt();
                // Kind 19 sets the value keyed by slot 3 to zero; kind 18 below sets it to slot
                // 4's value instead.
                if (code == 0) {
                    ((ContactEntry) entry[2]).setValue(((Integer) entry[3]).intValue(), 0);
                } else {
                    SessionEvents.requestFailed(entry, code);
                }
                break;
            case 18:
                code = packet.readVarInt();
                if (code == 0) {
                    ((ContactEntry) entry[2]).setValue(((Integer) entry[3]).intValue(), ((Integer) entry[4]).intValue());
                } else {
                    SessionEvents.requestFailed(entry, code);
                }
                break;
            case 17:
                // Reads nothing from the packet and keeps the low 16 bits of clientFlags, so
                // 0x12345 becomes 0x2345.
                s.windowMode = s.clientFlags & 65535;
                break;
            case 16:
                code = packet.readVarInt();
                // Last link of the chain that kind 14 starts: closes the edit and queues an
                // authRequest for the contact in slot 7 with the text in slot 6.
                if (code == 0) {
                    s.enqueue(PacketFactory.endEdit(s));
                    s.enqueue(SessionEvents.authRequest(s, (ContactEntry) entry[7], (String) entry[6]));
                } else {
                    SessionEvents.requestFailed(entry, code);
                }
                break;
            case 15: {
                code = packet.readVarInt();
                if (code == 0) {
                    Channel chat = (Channel) entry[4];
                    // Creates the contact locally with slot 5 as its id, the chat's channelId and
                    // the strings from slots 2 and 3, then adds it to the chat.
                    ContactEntry newEntry = new ContactEntry(s, ((Integer) entry[5]).intValue(), chat.channelId, (String) entry[2], (String) entry[3], true);
                    chat.addMember((Object) newEntry);
                    s.enqueue(PacketFactory.endEdit(s));
                    // The kind 16 request is enqueued between editStart and endEdit; it passes
                    // slots 2 to 6 on and adds the new contact as slot 7.
                    s.enqueue(PacketFactory.editStart(s));
                    s.enqueue(s.sendPacket(new Object[]{PacketSender.buildPacket(s, 4873, newEntry.encodeEntry(5, newEntry.channelName, newEntry.serverId)), PacketFactory.box(16), entry[2], entry[3], entry[4], entry[5], entry[6], newEntry}));
                    s.enqueue(PacketFactory.endEdit(s));
                } else {
                    SessionEvents.requestFailed(entry, code);
                }
                break;
            }
            case 14: {
                code = packet.readVarInt();
                if (code == 0) {
                    Channel chat = (Channel) entry[4];
                    // First link of this chain: on success it sends a 4873 packet from the chat's
                    // name, -1 and slot 5, registered as kind 15.
                    s.enqueue(s.sendPacket(new Object[]{PacketSender.buildPacket(s, 4873, chat.encodeChannel(((ChannelBase) chat).name, -1, ((Integer) entry[5]).intValue())), PacketFactory.box(15), entry[2], entry[3], chat, entry[5], entry[6]}));
                } else {
                    SessionEvents.requestFailed(entry, code);
                }
                break;
            }
            case 13: {
                code = packet.readVarInt();
                // Ends the chain 10, 11, 12. The subject is attached to slot 3's channel, added to
                // dest's members and given dest's channelId as serverId only after all three
                // earlier replies succeeded.
                if (code == 0) {
                    ContactEntry subject = (ContactEntry) entry[2];
                    Channel chat = (Channel) entry[4];
                    ((Channel) entry[3]).attach(subject);
                    chat.addMember((Object) subject);
                    subject.serverId = chat.channelId;
                    s.enqueue(PacketFactory.endEdit(s));
                } else {
                    SessionEvents.requestFailed(entry, code);
                }
                break;
            }
            case 12: {
                code = packet.readVarInt();
                if (code == 0) {
                    ContactEntry subject = (ContactEntry) entry[2];
                    Object source = entry[3];
                    Channel dest = (Channel) entry[4];
                    // Sends a 4873 packet encoded from dest with the subject's primaryId as third
                    // argument and registers kind 13 with the same three slots.
                    s.enqueue(s.sendPacket(new Object[]{PacketSender.buildPacket(s, 4873, dest.encodeChannel(((ChannelBase) dest).name, -1, subject.primaryId)), PacketFactory.box(13), subject, source, dest}));
                } else {
                    SessionEvents.requestFailed(entry, code);
                }
                break;
            }
            case 11: {
                code = packet.readVarInt();
                if (code == 0) {
                    ContactEntry subject = (ContactEntry) entry[2];
                    Object source = entry[3];
                    Channel dest = (Channel) entry[4];
                    // Sends a 4872 packet encoded from the subject with dest's channelId and
                    // registers kind 12.
                    s.enqueue(s.sendPacket(new Object[]{PacketSender.buildPacket(s, 4872, subject.encodeEntry(4, subject.channelName, dest.channelId)), PacketFactory.box(12), subject, source, dest}));
                } else {
                    SessionEvents.requestFailed(entry, code);
                }
                break;
            }
            case 10: {
                code = packet.readVarInt();
                if (code == 0) {
                    ContactEntry subject = (ContactEntry) entry[2];
                    Channel source = (Channel) entry[3];
                    Object dest = entry[4];
                    // Starts the chain: a 4873 packet from source with the subject's primaryId as
                    // second argument, registered as kind 11. A failure at any link ends the chain
                    // in requestFailed, with no local change.
                    s.enqueue(s.sendPacket(new Object[]{PacketSender.buildPacket(s, 4873, source.encodeChannel(((ChannelBase) source).name, subject.primaryId, -1)), PacketFactory.box(11), subject, source, dest}));
                } else {
                    SessionEvents.requestFailed(entry, code);
                }
                break;
            }
            case 9: {
                // Collects profiles into the vector in Strings slot 1436; each part skips a
                // 10-byte header and is parsed only when the next little-endian short is 2010.
                Vector result = Strings.vector(1436);
                packet.skip(10);
                if (packet.readShortLe() == 2010) {
                    packet.readShortLe();
                    int kind = packet.readShortLe();
                    // Only record kinds 420 and 430 followed by byte 10 carry a profile. Fields
                    // are read in wire order with one unread byte between email and status, so the
                    // reads must stay in this order.
                    if ((420 == kind || 430 == kind) && packet.readByte() == 10) {
                        packet.readVarInt();
                        Profile found = Profile.create(s).setUin(packet.readIntLe()).setNick(packet.readText()).setFirstName(packet.readText()).setLastName(packet.readText()).setEmail(packet.readText());
                        packet.readByte();
                        result.addElement(found.setStatus(packet.readShortLe()).setGender(packet.readByte()).setAge(packet.readShortLe()));
                    }
                    // Kind 430 ends the results: the vector is fetched again, stored in slot 1437
                    // and slot 1436 reported changed. Kind 420 keeps the entry open, and a part
                    // without the 2010 marker leaves finished true.
                    if (kind == 430) {
                        result = Strings.vector(1436);
                        Strings.slots[1437] = result;
                        Strings.changed(1436);
                        finished = true;
                    } else {
                        finished = false;
                    }
                }
                break;
            }
            case 8: {
                // Post-increment: the first kind 8 reply leaves state 1567 alone, and every later
                // one resets it to 0.
                if (0 != s.retries++) {
                    Strings.setState(1567, 0);
                }
                packet.skip(10);
                int kind = packet.readShortLe();
                packet.readShortLe();
                switch (kind) {
                    case 65:
                        int sender = packet.readIntLe();
                        int year = packet.readShortLe();
                        byte month = packet.readByte();
                        byte day = packet.readByte();
                        byte hours = packet.readByte();
                        byte min = packet.readByte();
                        // The day count adds leap days through (year - 1968) / 4, then whole
                        // months from the Strings.bytes(1025) table with February taken from
                        // febDays. For year 2001 and day 5, before the month loop: 11315 + 8 + 5 +
                        // 28 - 28 = 11328, then 11327 since the year is at least 2000.
                        byte febDays = (byte) ((year % 4 == 0) ? 29 : 28);
                        int days = (year - 1970) * 365 + (year - 1968) / 4 + day + 28 - febDays;
                        if (year >= 2000) {
                            --days;
                        }
                        byte[] monthDays = Strings.bytes(1025);
                        // Bounded by the table length, so a month beyond the table adds only the
                        // months present.
                        for (int i = 0; i < month - 1 && i < monthDays.length; ++i) {
                            days += (i == 1) ? febDays : monthDays[i];
                        }
                        // Converts to milliseconds; 11327 days, 10 hours and 30 minutes give 1000
                        // * (978652800 + 36000 + 1800) = 978690600000.
                        long timestamp = 1000L * (86400L * days + hours * 3600 + min * 60);
                        packet.readVarInt();
                        // For sender 1004 the text is not read and no notice is added; every kind
                        // 65 record keeps the entry open.
                        if (sender != 1004) {
                            String status = packet.readText();
                            s.addNotice(Integer.toString(sender), timestamp, status);
                        }
                        finished = false;
                        break;
                    case 66:
                        // Sets state 1567 to 1 and sends a 5378 request carrying worldId and the
                        // short 62, where the kind 6 completion sends 60. It leaves finished true,
                        // so the entry is removed; any other record kind keeps it.
                        Strings.setState(1567, 1);
                        s.enqueue(PacketSender.buildPacket(s, 5378, new Packet().writeShort(1).writeShort(10).writeShortLe(8).writeIntLe(s.worldId).writeShortLe(62).writeShort(0)));
                        break;
                    default:
                        finished = false;
                        break;
                }
                break;
            }
            case 7: {
                packet.skip(10);
                if (packet.readShortLe() == 2010) {
                    packet.readShortLe();
                    int kind = packet.readShortLe();
                    packet.readByte();
                    // Fills the Profile in Strings slot 1435, or a fresh one when that slot is
                    // null; each part carries one section chosen by kind.
                    Profile detail = (Profile) Strings.slots[1435];
                    if (detail == null) {
                        detail = Profile.create(s);
                    }
                    switch (kind) {
                        case 230:
                            detail.setAbout(packet.readText());
                            break;
                        case 220: {
                            Profile more = detail.setAge(packet.readShortLe()).setGender(packet.readByte()).setHomepage(packet.readText());
                            int year = packet.readShortLe();
                            byte month = packet.readByte();
                            byte day = packet.readByte();
                            // A negative day byte leaves the birthday unset; otherwise the day is
                            // shown one higher, so day 4, month 7, year 1990 gives
                            // twoDigits(5)/twoDigits(7)/1990.
                            if (day >= 0) {
                                more.setBirthday(StringBuilders.toText(StringBuilders.obtain().append(Strings.twoDigits(day + 1)).append('/').append(Strings.twoDigits(month)).append('/').append(year)));
                            }
                            break;
                        }
                        case 200: {
                            String nick = packet.readText();
                            // Wire order again; one text between city and phone is read and
                            // discarded.
                            Profile basic = detail.setNick(nick).setFirstName(packet.readText()).setLastName(packet.readText()).setEmail(packet.readText()).setCity(packet.readText());
                            packet.readText();
                            basic.setPhone(packet.readText()).setFax(packet.readText()).setAddress(packet.readText()).setCellular(packet.readText());
                            // When slot 2 names the session's own worldId, the nick also becomes
                            // the session's own name.
                            if (s.worldId == ((Integer) entry[2]).intValue()) {
                                s.setOwnName(nick);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // While bit 0 of flags is set the entry stays for more parts. Once it is
                    // clear, slot 1435's profile is copied to slot 1434 and 1435 is reported
                    // changed.
                    finished = (flags & 1) == 0;
                    if (finished) {
                        Strings.slots[1434] = Strings.slots[1435];
                        Strings.changed(1435);
                    }
                }
                break;
            }
            case 6: {
                // Bit 0 of flags works as in kind 7; the closing steps further down run only on
                // the part where it is clear.
                finished = (flags & 1) == 0;
                packet.skip(1);
                Vector pending = StringBuilders.vector();
                // Each record is name, kind, sortKey, type and payload length; unknown types skip
                // the whole payload.
                int count = packet.readVarInt();
                for (int i = 0; i < count; ++i) {
                    String name = packet.readString();
                    int kind = packet.readVarInt();
                    int sortKey = packet.readVarInt();
                    int type = packet.readVarInt();
                    int payload = packet.readVarInt();
                    switch (type) {
                        case 4:
                            // The payload is a run of tag, length and data fields, each costing
                            // its length plus 4; tag 202 makes sortKey the session's ownId.
                            while (payload > 0) {
                                int tag = packet.readVarInt();
                                int fieldLength = packet.readVarInt();
                                if (tag == 202) {
                                    s.ownId = sortKey;
                                }
                                packet.skip(fieldLength);
                                payload -= fieldLength + 4;
                            }
                            break;
                        case 14:
                            // Types 14, 3 and 2 only park name to sortKey in three maps, which are
                            // matched to contacts on the last part.
                            s.sessionsByKey.put(name, PacketFactory.box(sortKey));
                            packet.skip(payload);
                            break;
                        case 3:
                            s.sessionsByName.put(name, PacketFactory.box(sortKey));
                            packet.skip(payload);
                            break;
                        case 2:
                            s.sessionsById.put(name, PacketFactory.box(sortKey));
                            packet.skip(payload);
                            break;
                        case 1:
                            // A type 1 record becomes a channel numbered by kind; kind 0 adds
                            // nothing.
                            if (kind != 0) {
                                s.channels.addElement(new Channel(s, kind, name));
                            }
                            packet.skip(payload);
                            break;
                        case 0:
                            String displayName = name;
                            boolean busy = false;
                            // The field length is peeked, not consumed. Tag 305 is read as a
                            // string, and other tags skip length plus 2; a field of length 6 skips
                            // 8 bytes and lowers payload by 10.
                            while (payload > 0) {
                                int tag = packet.readVarInt();
                                int len = packet.peek(0);
                                if (tag == 305) {
                                    displayName = packet.readString();
                                } else {
                                    if (tag == 102) {
                                        busy = true;
                                    }
                                    packet.skip(len + 2);
                                }
                                payload -= len + 4;
                            }
                            pending.addElement(new ContactEntry(s, sortKey, kind, name, displayName, busy));
                            break;
                        default:
                            packet.skip(payload);
                    }
                }
                // Records the record count of this part only.
                s.rosterState = count;
                int index2 = pending.size();
                // Contacts are attached after the loop, so a channel listed after its contact in
                // the same part is still found. A contact whose serverId matches no channelId
                // joins no channel here.
                while (--index2 >= 0) {
                    ContactEntry entry2 = (ContactEntry) pending.elementAt(index2);
                    int needed = entry2.serverId;
                    Channel channel = null;
                    int channelIndex = s.channels.size();
                    while (--channelIndex >= 0) {
                        Channel candidate = (Channel) s.getChannel(channelIndex);
                        if (candidate.channelId == needed) {
                            channel = candidate;
                            break;
                        }
                    }
                    if (null != channel) {
                        channel.addMember((Object) entry2);
                    }
                }
                if (finished) {
                    // Sends a 4871 packet and, when ownId was set, a visibility update. It then
                    // sends a 258 packet with resource 965 and a 5378 request registered as kind
                    // 8, which handles the records read in kind 8 above.
                    s.transmit(PacketSender.buildPacket(s, 4871, null));
                    if (0 != s.ownId) {
                        s.transmit(SessionEvents.visibilityUpdate(s, s.ownId));
                    }
                    s.transmit(PacketSender.buildPacket(s, 258, new Packet().writeResource(965)));
                    s.transmit(s.sendPacket(new Object[]{PacketSender.buildPacket(s, 5378, new Packet().writeShort(1).writeShort(10).writeShortLe(8).writeIntLe(s.worldId).writeShortLe(60).writeShort(0)), PacketFactory.box(8)}));
                    // Each contact takes altId1, altId2 and altId3 from the maps by displayName;
                    // map entries with no matching contact are lost when the maps are cleared.
                    Enumeration contacts = s.entryMap.elements();
                    while (contacts.hasMoreElements()) {
                        ContactEntry contact = (ContactEntry) contacts.nextElement();
                        Object value;
                        if (null != (value = s.sessionsById.get(contact.displayName))) {
                            contact.altId1 = ((Integer) value).intValue();
                        }
                        if (null != (value = s.sessionsByName.get(contact.displayName))) {
                            contact.altId2 = ((Integer) value).intValue();
                        }
                        if (null != (value = s.sessionsByKey.get(contact.displayName))) {
                            contact.altId3 = ((Integer) value).intValue();
                        }
                    }
                    s.sessionsById.clear();
                    s.sessionsByName.clear();
                    s.sessionsByKey.clear();
                    // With no channels at all, a group packet is sent with a name from
                    // Strings.decode.
                    if (s.channels.size() == 0) {
                        s.transmit(PacketFactory.groupPacket(s, Strings.decode(30506441440650567L)));
                    }
                    s.loginStep = 100;
                    s.viewWidth = 100;
                }
                // The pending vector is released on every part, finished or not.
                StringBuilders.releaseVector(pending);
                break;
            }
            case 21: {
                // Parses the same 420 and 430 records as kind 9, but only updates the status of an
                // existing contact found through lookupKey(60).
                packet.skip(10);
                if (packet.readShortLe() == 2010) {
                    packet.readShortLe();
                    int kind = packet.readShortLe();
                    if ((420 == kind || 430 == kind) && packet.readByte() == 10) {
                        packet.readVarInt();
                        Profile found = Profile.create(s).setUin(packet.readIntLe()).setNick(packet.readText()).setFirstName(packet.readText()).setLastName(packet.readText()).setEmail(packet.readText());
                        packet.readByte();
                        Profile chatInfo = found.setStatus(packet.readShortLe()).setGender(packet.readByte()).setAge(packet.readShortLe());
                        ListEntry contact = (ContactEntry) s.entryMap.get(chatInfo.lookupKey(60));
                        if (null != contact) {
                            contact.updateStatus(chatInfo.getStatus());
                        }
                    }
                    // Only record kind 430 finishes; a part without the 2010 marker leaves
                    // finished true.
                    finished = kind == 430;
                    break;
                }
                break;
            }
            case 20:
                code = packet.readVarInt();
                // Success does nothing; a nonzero code shows a message from two text resources and
                // the code.
                if (code != 0) {
                    SessionEvents.show((Object) StringBuilders.toText(StringBuilders.obtain().append(Strings.text(458)).append(Strings.text(445)).append(code)));
                }
                break;
        }
        if (finished) {
            // An unfinished entry stays in place and takes the next reply of its family, unless a
            // newer entry of that family is added.
            s.outbox.removeElementAt(index);
        }
    }
}
