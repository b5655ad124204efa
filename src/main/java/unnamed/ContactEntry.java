package unnamed;

public final class ContactEntry extends ListEntry {
	public ContactEntry(BaseSession session, int itemId, int groupId, String number, String alias, boolean awaitingAuth) {
		primaryId = itemId;
		serverId = groupId;
		displayName = number;
		channelName = alias;
		this.awaitingAuth = awaitingAuth;
	}

	// The contact record: name, group, item, type 0, then the alias and, while awaiting authorization, TLV 102.
	public final Packet encodeEntry(int op, String alias, int group) {
		Packet tlvs = new Packet().writeShort(305).writeUtf8String(alias);
		if (awaitingAuth) {
			tlvs.writeShort(102).writeShort(0);
		}
		return new Packet().writeString(displayName).writeShort(group).writeShort(primaryId).writeShort(0).writeBlock(tlvs);
	}
}
