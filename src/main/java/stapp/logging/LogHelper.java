package stapp.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging set-up of the desktop program. The libraries it runs on log through java.util.logging
 * (this build has no log4j); their informational chatter is kept off the console, warnings still
 * show.
 */
public class LogHelper {

	public static void reconfigurationOfLog4j() {
		// The root logger's level applies to every logger that has no level of its own.
		Logger.getLogger("").setLevel(Level.WARNING);
	}
}
