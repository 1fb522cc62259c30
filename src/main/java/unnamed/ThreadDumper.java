package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Writes the stacks of all threads to a new file in the logs folder, for a hang to be looked
 * into after the program was ended.
 */
public class ThreadDumper {

	public static void dumpStackTrace() {
		// The name has second resolution, so a second dump within the same second replaces the
		// first.
		File file = new File("logs", "threaddump-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".txt");
		// Relative to the working directory; creates "logs" when it is missing.
		file.getParentFile().mkdirs();
		try {
			PrintWriter out = new PrintWriter(file, "UTF-8");
			try {
				for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
					out.println(thread.getKey() + " " + thread.getKey().getState());
					for (StackTraceElement frame : thread.getValue()) {
						out.println("\tat " + frame);
					}
					out.println();
				}
			} finally {
				out.close();
			}
			System.out.println("Stack dump written to " + file.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
