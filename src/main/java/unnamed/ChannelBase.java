/*
 * A named group of entries tied to its session; adding a member also registers it in the session's
 * entryMap under its display name.
 */
package unnamed;

import java.util.Vector;

public abstract class ChannelBase {
	protected final BaseSession session;
	public String name;
	public final Vector entries = new Vector();
	public boolean keepOpen;

	protected ChannelBase(BaseSession session, String name) {
		this.session = session;
		this.name = name;
	}

	public final void addMember(Object entry) {
		entries.addElement(entry);
		// A second entry with the same name replaces the first in entryMap, but both stay in
		// entries.
		session.entryMap.put(((ListEntry) entry).displayName, entry);
	}

	public final void attach(Object entry) {
		entries.removeElement(entry);
	}

	public final void setName(String text) {
		name = text;
		PacketSender.pending = true;
	}
}
