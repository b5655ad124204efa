/*
 * One contact as the session stores it: ids, names, flags and message history. The setters end in
 * finish, which raises PacketSender.pending so the view redraws.
 */
package unnamed;

import java.util.Vector;

public abstract class ListEntry {
	public String displayName;
	public String channelName;
	public int serverId;
	public int primaryId;
	public int altId1;
	public int altId2;
	public int altId3;
	public int iconCode = 255;
	public boolean flagSet;
	public boolean isFriend;
	public boolean isGuild;
	public boolean busy;
	public boolean awaitingAuth;
	public boolean typing;
	// Object[] {Long time, String text, Integer mark}: mark 1 sent by us, | 128 server took it, | 64 contact got it.
	public final Vector history = new Vector();

	public final boolean isBlocked() {
		return primaryId == -1;
	}

	public final boolean isAdded() {
		return altId1 != 0;
	}

	public final boolean isRemoved() {
		return altId2 != 0;
	}

	public final boolean isOnline() {
		return altId3 != 0;
	}

	/**
	 * List types 2, 3 and 14 set altId1, altId2 and altId3, the same types the permit, deny and
	 * ignore toggles send; any other type is ignored.
	 */
	public final void setValue(int type, int id) {
		if (type == 2) {
			altId1 = id;
		} else if (type == 3) {
			altId2 = id;
		} else if (type == 14) {
			altId3 = id;
		}
	}

	public final void setName(String alias) {
		channelName = alias;
		finish();
	}

	public final void markAuthorized() {
		awaitingAuth = false;
		finish();
	}

	public final void updateStatus(int status) {
		// Status 1 gives icon 256; any other status gives 255.
		iconCode = status == 1 ? 256 : 255;
		finish();
	}

	public final void finish() {
		PacketSender.pending = true;
	}
}
