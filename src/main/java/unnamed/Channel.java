package unnamed;

public final class Channel extends ChannelBase {
	public final int channelId;

	public Channel(BaseSession session, int id, String name) {
		super(session, name);
		channelId = id;
	}

	// Reads a group as BaseSession.decodeFrom writes it.
	public Channel(BaseSession session, Packet saved) {
		this(session, saved.readShort(), saved.readString());
		for (int count = saved.readSize(); --count >= 0;) {
			ContactEntry entry = new ContactEntry(session, saved.readShort(), saved.readShort(),
					saved.readString(), saved.readString(), saved.readByte() != 0);
			entry.altId1 = saved.readShort();
			entry.altId2 = saved.readShort();
			entry.altId3 = saved.readShort();
			addMember(entry);
		}
	}

	// The group record: TLV 200 lists the members' item ids, less removeId, plus addId.
	public final Packet encodeChannel(String text, int removeId, int addId) {
		Packet ids = new Packet();
		for (int i = 0; i < entries.size(); i++) {
			int id = ((ListEntry) entries.elementAt(i)).primaryId;
			if (id != removeId) {
				ids.writeShort(id);
			}
		}
		if (addId != -1) {
			ids.writeShort(addId);
		}
		return record(text, channelId, ids);
	}

	// A group record: name, group id, item 0, type 1, TLV 200 holding the ids.
	public static final Packet record(String text, int groupId, Packet ids) {
		return new Packet().writeString(text).writeShort(groupId).writeShort(0).writeShort(1)
				.writeBlock(new Packet().writeShort(200).writeBlock(ids));
	}
}
