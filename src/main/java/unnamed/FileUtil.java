package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtil {

	/**
	 * Deletes the file, or the folder with all it holds now, when the JVM exits. A folder is
	 * registered before its content, so it is deleted after it.
	 */
	public static void forceDeleteOnExit(File file) throws IOException {
		// A file that vanishes during the walk throws and stops it.
		if (!file.exists()) throw new FileNotFoundException(file.getPath());
		file.deleteOnExit();
		// null for a plain file or an unreadable folder, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				forceDeleteOnExit(child);
		}
	}
}
