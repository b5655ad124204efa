package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public abstract class PendingReplies {
    /// Drops every pending request of the given family.
    public static final void removeAll(Session s, int family) {
        // Walks backwards so that removing an element does not shift any element still to be
        // checked.
        int k = s.entries.size();
        while (--k >= 0) {
            if (((Integer) ((Object[]) s.entries.elementAt(k))[0]).intValue() == family) {
                s.entries.removeElementAt(k);
            }
        }
    }

    /// Applies a reply to the newest pending request of the given family.
    /// The request is removed once its reply is complete.
    public static final void handleReply(Session s, Packet packet, int family, int flags) {
        // Searches from the end, so the newest matching request wins. Returns silently when no
        // request of this family is pending.
        int index = s.entries.size();
        Object[] entry;
        do {
            if (--index < 0) {
                return;
            }
        } while (((Integer) (entry = (Object[]) s.entries.elementAt(index))[0]).intValue() != family);
        // Finished by default. Only multi-part kinds clear it to keep the entry for the next part.
        boolean finished = true;
        switch (((Integer) entry[1]).intValue()) {
            case 0:
                // A zero result code means success. Any other code is reported and local state is
                // left as it was.
                int code = packet.readVarInt();
                if (code == 0) {
                    ((Contact) entry[2]).setName((String) entry[3]);
                } else {
                    Notices.requestFailed(entry, code);
                }
                break;
            case 1:
                code = packet.readVarInt();
                if (code == 0) {
                    ((Group) entry[2]).setName((String) entry[3]);
                } else {
                    Notices.requestFailed(entry, code);
                }
                break;
            case 2:
                code = packet.readVarInt();
                if (code == 0) {
                    s.setChannel((Group) entry[2]);
                    s.queuePacket(Requests.refresh(s));
                } else {
                    Notices.groupRequestFailed(entry, code);
                }
                break;
            case 3:
                code = packet.readVarInt();
                if (code == 0) {
                    s.queuePacket(Requests.endEdit(s));
                } else {
                    Notices.show((Object) Pool.text(Pool.buffer().append(Resources.string(457)).append(Resources.string(445)).append(code)));
                }
                break;
            case 4:
                code = packet.readVarInt();
                if (code == 0) {
                    // The new group's id comes from entry[3] and its name from entry[2].
                    s.registerChannel(new Group(s, ((Integer) entry[3]).intValue(), (String) entry[2]));
                    s.queuePacket(Requests.refresh(s));
                } else {
                    Notices.createRequestFailed(entry, code);
                }
                break;
            case 5:
                code = packet.readVarInt();
                if (code == 0) {
                    s.applyEntry((Contact) entry[2], true);
                    s.queuePacket(Requests.endEdit(s));
                } else {
                    Notices.groupRequestFailed(entry, code);
                }
                break;
            case 19:
                code = packet.readVarInt();
                if (code == 0) {
                    ((Contact) entry[2]).setValue(((Integer) entry[3]).intValue(), 0);
                } else {
                    Notices.requestFailed(entry, code);
                }
                break;
            case 18:
                code = packet.readVarInt();
                if (code == 0) {
                    ((Contact) entry[2]).setValue(((Integer) entry[3]).intValue(), ((Integer) entry[4]).intValue());
                } else {
                    Notices.requestFailed(entry, code);
                }
                break;
            case 17:
                // This kind reads nothing from the packet. It keeps the low 16 bits of rawFlags as
                // the session flags.
                s.flags = s.rawFlags & 65535;
                break;
            case 16:
                code = packet.readVarInt();
                if (code == 0) {
                    s.queuePacket(Requests.endEdit(s));
                    s.queuePacket(Notices.authRequest(s, (Contact) entry[7], (String) entry[6]));
                } else {
                    Notices.requestFailed(entry, code);
                }
                break;
            // The new contact exists locally before the server confirms step 16. The update
            // request sits between its own start and end edit markers.
            case 15: {
                code = packet.readVarInt();
                if (code == 0) {
                    Group chat = (Group) entry[4];
                    Contact newEntry = new Contact(s, ((Integer) entry[5]).intValue(), chat.id, (String) entry[2], (String) entry[3], true);
                    chat.addMember((Object) newEntry);
                    s.queuePacket(Requests.endEdit(s));
                    s.queuePacket(Requests.startEdit(s));
                    s.queuePacket(s.trackRequest(new Object[]{Messages.create(s, 4873, newEntry.buildUpdate(5, newEntry.slot, newEntry.groupId)), Requests.box(16), entry[2], entry[3], entry[4], entry[5], entry[6], newEntry}));
                    s.queuePacket(Requests.endEdit(s));
                } else {
                    Notices.requestFailed(entry, code);
                }
                break;
            }
            // First step of adding a contact to a chat. Steps 14, 15 and 16 chain the same way as
            // the move.
            case 14: {
                code = packet.readVarInt();
                if (code == 0) {
                    Group chat = (Group) entry[4];
                    s.queuePacket(s.trackRequest(new Object[]{Messages.create(s, 4873, chat.requestFor(((BaseGroup) chat).linkedEntry, -1, ((Integer) entry[5]).intValue())), Requests.box(15), entry[2], entry[3], chat, entry[5], entry[6]}));
                } else {
                    Notices.requestFailed(entry, code);
                }
                break;
            }
            // Last step of the move: local state is updated only after the server accepted every
            // step.
            case 13: {
                code = packet.readVarInt();
                if (code == 0) {
                    Contact subject = (Contact) entry[2];
                    Group chat = (Group) entry[4];
                    ((Group) entry[3]).attach(subject);
                    chat.addMember((Object) subject);
                    subject.groupId = chat.id;
                    s.queuePacket(Requests.endEdit(s));
                } else {
                    Notices.requestFailed(entry, code);
                }
                break;
            }
            case 12: {
                code = packet.readVarInt();
                if (code == 0) {
                    Contact subject = (Contact) entry[2];
                    Object source = entry[3];
                    Group dest = (Group) entry[4];
                    s.queuePacket(s.trackRequest(new Object[]{Messages.create(s, 4873, dest.requestFor(((BaseGroup) dest).linkedEntry, -1, subject.sortKey)), Requests.box(13), subject, source, dest}));
                } else {
                    Notices.requestFailed(entry, code);
                }
                break;
            }
            case 11: {
                code = packet.readVarInt();
                if (code == 0) {
                    Contact subject = (Contact) entry[2];
                    Object source = entry[3];
                    Group dest = (Group) entry[4];
                    s.queuePacket(s.trackRequest(new Object[]{Messages.create(s, 4872, subject.buildUpdate(4, subject.slot, dest.id)), Requests.box(12), subject, source, dest}));
                } else {
                    Notices.requestFailed(entry, code);
                }
                break;
            }
            // First step of moving a contact between groups. Each step that succeeds tracks a
            // request for the next step (10, 11, 12, 13) while the current entry is dropped. Local
            // membership changes only in step 13.
            case 10: {
                code = packet.readVarInt();
                if (code == 0) {
                    Contact subject = (Contact) entry[2];
                    Group source = (Group) entry[3];
                    Object dest = entry[4];
                    s.queuePacket(s.trackRequest(new Object[]{Messages.create(s, 4873, source.requestFor(((BaseGroup) source).linkedEntry, subject.sortKey, -1)), Requests.box(11), subject, source, dest}));
                } else {
                    Notices.requestFailed(entry, code);
                }
                break;
            }
            case 9: {
                Vector result = Resources.vector(1436);
                packet.skip(10);
                if (packet.readShort() == 2010) {
                    packet.readShort();
                    int kind = packet.readShort();
                    if ((420 == kind || 430 == kind) && packet.readByte() == 10) {
                        packet.readVarInt();
                        Profile found = Profile.create(s).setUin(packet.readInt()).setNick(packet.readText()).setFirstName(packet.readText()).setLastName(packet.readText()).setEmail(packet.readText());
                        packet.readByte();
                        result.addElement(found.setStatus(packet.readShort()).setGender(packet.readByte()).setAge(packet.readShort()));
                    }
                    // Kind 430 marks the last search result, which publishes the result list and
                    // closes the request. Kind 420 keeps it open for more. A reply without the
                    // 2010 marker closes it with finished still true.
                    if (kind == 430) {
                        result = Resources.vector(1436);
                        Resources.slots[1437] = result;
                        Resources.changed(1436);
                        finished = true;
                    } else {
                        finished = false;
                    }
                }
                break;
            }
            case 8: {
                // The first reply of a session leaves state 1567 untouched; every later one resets
                // it to 0 before parsing.
                if (0 != s.retries++) {
                    Resources.setState(1567, 0);
                }
                packet.skip(10);
                int kind = packet.readShort();
                packet.readShort();
                switch (kind) {
                    case 65:
                        int sender = packet.readInt();
                        int year = packet.readShort();
                        byte month = packet.readByte();
                        byte day = packet.readByte();
                        byte hours = packet.readByte();
                        byte min = packet.readByte();
                        byte febDays = (byte) ((year % 4 == 0 && year != 2000) ? 29 : 28);
                        // Days since 1970 from the packed date. Example: year 2004, month 1, day 1
                        // gives 34 * 365 + 9 + 1 + 28 - 29 = 12419, then minus 1 for years from
                        // 2000, so 12418 days.
                        int days = (year - 1970) * 365 + (year - 1968) / 4 + day + 28 - febDays;
                        if (year >= 2000) {
                            --days;
                        }
                        byte[] monthDays = Resources.bytes(1025);
                        // Adds whole months before the given one. February takes febDays instead
                        // of its table value, and the loop stops at the table's length.
                        for (int i = 0; i < month - 1 && i < monthDays.length; ++i) {
                            days += (i == 1) ? febDays : monthDays[i];
                        }
                        // The time of day is added and the total is scaled to milliseconds;
                        // multiplying by long constants keeps it in long arithmetic.
                        long timestamp = 1000L * (86400L * days + hours * 3600 + min * 60);
                        packet.readVarInt();
                        if (sender != 1004) {
                            String status = packet.readMessage();
                            s.applyEntryData(Integer.toString(sender), timestamp, status);
                        }
                        // Kind 65 is one record of a longer reply, so the entry stays pending.
                        // Only kind 66 finishes it.
                        finished = false;
                        break;
                    case 66:
                        Resources.setState(1567, 1);
                        s.queuePacket(Messages.create(s, 5378, new Packet().writeByte(1).writeByte(10).writeShort(8).writeInt(s.worldId).writeShort(62).writeByte(0)));
                        break;
                    default:
                        finished = false;
                        break;
                }
                break;
            }
            case 7: {
                packet.skip(10);
                if (packet.readShort() == 2010) {
                    packet.readShort();
                    int kind = packet.readShort();
                    packet.readByte();
                    Profile detail = (Profile) Resources.slots[1435];
                    if (detail == null) {
                        detail = Profile.create(s);
                    }
                    switch (kind) {
                        case 230:
                            detail.setAbout(packet.readText());
                            break;
                        case 220: {
                            Profile more = detail.setAge(packet.readShort()).setGender(packet.readByte()).setHomepage(packet.readText());
                            int year = packet.readShort();
                            byte month = packet.readByte();
                            byte day = packet.readByte();
                            // A negative day means no birthday is set. The day is shown one higher
                            // than sent.
                            if (day >= 0) {
                                more.setBirthday(Pool.text(Pool.buffer().append(Strings.twoDigits(day + 1)).append('/').append(Strings.twoDigits(month)).append('/').append(year)));
                            }
                            break;
                        }
                        case 200: {
                            String nick = packet.readText();
                            Profile basic = detail.setNick(nick).setFirstName(packet.readText()).setLastName(packet.readText()).setEmail(packet.readText()).setCity(packet.readText());
                            packet.readText();
                            basic.setPhone(packet.readText()).setFax(packet.readText()).setAddress(packet.readText()).setCellular(packet.readText());
                            // When the profile is the session's own, its nick becomes the
                            // session's own name.
                            if (s.worldId == ((Integer) entry[2]).intValue()) {
                                s.setOwnName(nick);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Same multi-part rule. The profile built in slot 1435 is published to slot
                    // 1434 only when the last part arrives.
                    finished = (flags & 1) == 0;
                    if (finished) {
                        Resources.slots[1434] = Resources.slots[1435];
                        Resources.changed(1435);
                    }
                }
                break;
            }
            case 6: {
                // Bit 0 of flags marks that more parts of this reply follow. The finishing work
                // below runs only on the last part.
                finished = (flags & 1) == 0;
                packet.skip(1);
                Vector pending = Pool.vector();
                int count = packet.readVarInt();
                for (int i = 0; i < count; ++i) {
                    String name = packet.readName();
                    int kind = packet.readVarInt();
                    int sortKey = packet.readVarInt();
                    int type = packet.readVarInt();
                    int payload = packet.readVarInt();
                    switch (type) {
                        case 4:
                            while (payload > 0) {
                                int tag = packet.readVarInt();
                                int fieldLength = packet.readVarInt();
                                if (tag == 202) {
                                    s.ownId = sortKey;
                                }
                                packet.skip(fieldLength);
                                // Each field is charged its length plus 4 header bytes against the
                                // record's payload.
                                payload -= fieldLength + 4;
                            }
                            break;
                        case 14:
                            s.sessionsByKey.put(name, Requests.box(sortKey));
                            packet.skip(payload);
                            break;
                        case 3:
                            s.sessionsByName.put(name, Requests.box(sortKey));
                            packet.skip(payload);
                            break;
                        case 2:
                            s.sessionsById.put(name, Requests.box(sortKey));
                            packet.skip(payload);
                            break;
                        case 1:
                            if (kind != 0) {
                                s.channels.addElement(new Group(s, kind, name));
                            }
                            packet.skip(payload);
                            break;
                        case 0:
                            String displayName = name;
                            boolean busy = false;
                            while (payload > 0) {
                                int tag = packet.readVarInt();
                                // The field length is peeked, not consumed. Both branches move
                                // past the field, and payload is charged len + 4 either way.
                                int len = packet.peek(0);
                                if (tag == 305) {
                                    displayName = packet.readName();
                                } else {
                                    if (tag == 102) {
                                        busy = true;
                                    }
                                    packet.skip(len + 2);
                                }
                                payload -= len + 4;
                            }
                            pending.addElement(new Contact(s, sortKey, kind, name, displayName, busy));
                            break;
                        default:
                            packet.skip(payload);
                    }
                }
                s.initState = count;
                // Contacts are placed only after all records are read, so a group listed later in
                // the same part is still found. Contacts whose groupId matches no channel are not
                // added to any channel here.
                int index2 = pending.size();
                while (--index2 >= 0) {
                    Contact entry2 = (Contact) pending.elementAt(index2);
                    int needed = entry2.groupId;
                    Group channel = null;
                    int channelIndex = s.channels.size();
                    while (--channelIndex >= 0) {
                        Group candidate = (Group) s.getChannel(channelIndex);
                        if (candidate.id == needed) {
                            channel = candidate;
                            break;
                        }
                    }
                    if (null != channel) {
                        channel.addMember((Object) entry2);
                    }
                }
                if (finished) {
                    s.sendPacket(Messages.create(s, 4871, null));
                    if (0 != s.ownId) {
                        s.sendPacket(Notices.infoRequest(s, s.ownId));
                    }
                    s.sendPacket(Messages.create(s, 258, new Packet().writeVarInt(965)));
                    s.sendPacket(s.trackRequest(new Object[]{Messages.create(s, 5378, new Packet().writeByte(1).writeByte(10).writeShort(8).writeInt(s.worldId).writeShort(60).writeByte(0)), Requests.box(8)}));
                    Enumeration contacts = s.entryMap.elements();
                    while (contacts.hasMoreElements()) {
                        Contact contact = (Contact) contacts.nextElement();
                        Object value;
                        // The three lookup tables are filled across all parts and applied to every
                        // contact only on the last part. They are then cleared so the next reply
                        // starts empty.
                        if (null != (value = s.sessionsById.get(contact.key))) {
                            contact.sessionId = ((Integer) value).intValue();
                        }
                        if (null != (value = s.sessionsByName.get(contact.key))) {
                            contact.nameId = ((Integer) value).intValue();
                        }
                        if (null != (value = s.sessionsByKey.get(contact.key))) {
                            contact.keyId = ((Integer) value).intValue();
                        }
                    }
                    s.sessionsById.clear();
                    s.sessionsByName.clear();
                    s.sessionsByKey.clear();
                    // If no group exists after the full list, one default group is requested.
                    if (s.channels.size() == 0) {
                        s.sendPacket(Requests.addGroup(s, Resources.packedString(30506441440650567L)));
                    }
                    s.viewHeight = 100;
                    s.viewWidth = 100;
                }
                Pool.recycle(pending);
                break;
            }
            case 21: {
                packet.skip(10);
                if (packet.readShort() == 2010) {
                    packet.readShort();
                    int kind = packet.readShort();
                    if ((420 == kind || 430 == kind) && packet.readByte() == 10) {
                        packet.readVarInt();
                        Profile found = Profile.create(s).setUin(packet.readInt()).setNick(packet.readText()).setFirstName(packet.readText()).setLastName(packet.readText()).setEmail(packet.readText());
                        packet.readByte();
                        Profile chatInfo = found.setStatus(packet.readShort()).setGender(packet.readByte()).setAge(packet.readShort());
                        BaseContact contact = (Contact) s.entryMap.get(chatInfo.lookupKey(60));
                        if (null != contact) {
                            contact.updateStatus(chatInfo.getStatus());
                        }
                    }
                    // The entry stays pending until a kind 430 reply. A reply without the 2010
                    // marker finishes it.
                    finished = kind == 430;
                    break;
                }
                break;
            }
            case 20:
                code = packet.readVarInt();
                if (code != 0) {
                    Notices.show((Object) Pool.text(Pool.buffer().append(Resources.string(458)).append(Resources.string(445)).append(code)));
                }
                break;
        }
        // Every kind that does not clear finished, including failures and unknown kinds, drops the
        // entry.
        if (finished) {
            s.entries.removeElementAt(index);
        }
    }
}
