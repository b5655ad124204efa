package unnamed;

// Logs in against the stand-in server, prints the groups and contacts with their icon codes, sends a
// text when given a number and a text, prints what arrives, and logs out.
// Usage: Example number password [to text]
public class Example {
	private static void run(LoginSession s, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && s.loginStep >= 0; Thread.sleep(10)) {
			s.runLoginStep();
		}
	}

	public static void main(String[] args) throws Exception {
		LoginSession s = new LoginSession(0, args[0], args[1]);
		s.setWindowMode(0);
		run(s, 3000);
		System.out.println("logged in as " + s.ownName + ", step " + s.loginStep + ", icon " + s.getIconCode());
		for (int i = 0; i < s.channels.size(); i++) {
			ChannelBase group = s.getChannel(i);
			System.out.println("group " + group.name);
			for (int j = 0; j < group.entries.size(); j++) {
				ListEntry e = (ListEntry) group.entries.elementAt(j);
				System.out.println("  " + e.displayName + " " + e.channelName + " icon " + e.iconCode);
			}
		}
		if (args.length > 3) {
			ListEntry to = s.get(args[2]) != null ? s.get(args[2]) : s.createEntry(args[2]);
			System.out.println("send: " + s.sendMessage(to, args[3], System.currentTimeMillis()));
		}
		run(s, 3000);
		for (java.util.Enumeration e = s.entryMap.elements(); e.hasMoreElements();) {
			ListEntry entry = (ListEntry) e.nextElement();
			for (int i = 0; i < entry.history.size(); i++) {
				Object[] m = (Object[]) entry.history.elementAt(i);
				System.out.println(entry.displayName + (((Integer) m[2]).intValue() == 0 ? " says: " : " was told: ") + m[1]);
			}
		}
		s.logout();
	}
}
