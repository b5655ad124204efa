/*
 * Holds a user's details as strings keyed by field number, built through chained setters that each
 * return the same Profile. lookupKey returns null for a field that was never set, and create does
 * not use its session.
 */
package unnamed;

import java.util.Hashtable;

// A user's details, kept by field number; 60 is the number.
public final class Profile {
	private final Hashtable fields = new Hashtable();
	private int status;

	public static final Profile create(BaseSession session) {
		return new Profile();
	}

	private Profile put(int field, Object value) {
		// Every value, numbers included, is stored as String.valueOf, so setAge(30) reads back as
		// "30" from lookupKey(14).
		fields.put(PacketFactory.box(field), String.valueOf(value));
		return this;
	}

	public final String lookupKey(int field) {
		return (String) fields.get(PacketFactory.box(field));
	}

	public final int getStatus() {
		return status;
	}

	public final Profile setStatus(int value) {
		status = value;
		// Status is kept both as an int for getStatus and as text under field 61.
		return put(61, value);
	}

	public final Profile setUin(int value) {
		return put(60, value);
	}

	public final Profile setNick(String value) {
		return put(1, value);
	}

	public final Profile setFirstName(String value) {
		return put(2, value);
	}

	public final Profile setLastName(String value) {
		return put(3, value);
	}

	public final Profile setEmail(String value) {
		return put(4, value);
	}

	public final Profile setCity(String value) {
		return put(5, value);
	}

	public final Profile setPhone(String value) {
		return put(6, value);
	}

	public final Profile setFax(String value) {
		return put(7, value);
	}

	public final Profile setAddress(String value) {
		return put(8, value);
	}

	public final Profile setCellular(String value) {
		return put(9, value);
	}

	public final Profile setHomepage(String value) {
		return put(10, value);
	}

	public final Profile setAbout(String value) {
		return put(11, value);
	}

	public final Profile setBirthday(String value) {
		return put(12, value);
	}

	public final Profile setGender(int value) {
		return put(13, value);
	}

	public final Profile setAge(int value) {
		return put(14, value);
	}
}
