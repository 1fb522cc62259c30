package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Desktop shortcuts that start the desktop program with a login, as launcher files (.desktop) in
 * the user's Desktop folder. A shortcut runs the same Java, class path and working folder (where
 * the remembered logins are kept) as the running program.
 */
public class DesktopShortcutManager {

	private final File desktop = new File(System.getProperty("user.home"), "Desktop");

	private final File file(String name) {
		// Spaces and slashes become underscores so the name stays one file inside the Desktop
		// folder. Names that differ only there share a file.
		return new File(desktop, name.replace(' ', '_').replace('/', '_') + ".desktop");
	}

	public boolean hasShortcut(String name) {
		return file(name).exists();
	}

	/** Named after the nick; logs it in to the channel. */
	public void createShortcut(String nick, String password, String host, int port, String channel) {
		createNamedShortcut(nick, nick, password, host, port, channel);
	}

	/** Named after the channel; logs the nick in to it. */
	public void createChannelShortcut(String nick, String password, String host, int port, String channel) {
		createNamedShortcut(channel, nick, password, host, port, channel);
	}

	/**
	 * Empty nick, password or channel are left out of the command, so the shortcut opens the
	 * login screen. Nick and channel hold "_" for a space, as the command line expects them.
	 */
	public void createNamedShortcut(String name, String nick, String password, String host, int port, String channel) {
		StringBuilder exec = new StringBuilder();
		exec.append(quote(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"));
		exec.append(" -cp ").append(quote(System.getProperty("java.class.path"))).append(" base.GroupChatStandalone");
		// Without a host the port is left out too.
		if (host != null) {
			exec.append(' ').append(quote(host)).append(' ').append(port);
		}
		if (nick != null && !nick.isEmpty()) {
			exec.append(' ').append(quote("nick=" + nick));
		}
		if (password != null && !password.isEmpty()) {
			exec.append(' ').append(quote("pw=" + password));
		}
		if (channel != null && !channel.isEmpty()) {
			exec.append(' ').append(quote("channel=" + channel));
		}
		File file = file(name);
		// Creates a missing Desktop folder before the file is written.
		desktop.mkdirs();
		try {
			PrintWriter out = new PrintWriter(file, "UTF-8");
			try {
				out.println("[Desktop Entry]");
				out.println("Type=Application");
				out.println("Name=" + name);
				out.println("Exec=" + exec);
				// The working folder at the time of creation, so the shortcut finds the same
				// remembered logins.
				out.println("Path=" + new File("").getAbsolutePath());
				out.println("Terminal=false");
			} finally {
				out.close();
			}
			// A launcher file has to be executable before the desktop starts it.
			file.setExecutable(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An argument of the Exec key: quoted, with the launcher spec's quoting escapes, then its
	 * string escape of the backslash, and "%" doubled.
	 */
	private static String quote(String arg) {
		// First the quoting escape: a backslash goes before each ", `, $ and backslash.
		String escaped = arg.replaceAll("[\"`$\\\\]", "\\\\$0");
		// Then every backslash is doubled and "%" becomes "%%". Example: a"b gives a\"b, then
		// "a\\"b"; 50% gives "50%%".
		return "\"" + escaped.replace("\\", "\\\\").replace("%", "%%") + "\"";
	}
}
