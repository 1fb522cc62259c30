package stapp.persistence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes a CookieMap to its file as one serialized object, the form the program reads back at
 * start. It writes a temporary file first and then replaces the old one, so a crash while writing
 * leaves the last good file.
 */
public class CookiePersistence {

	private final File file;

	public CookiePersistence(File file) {
		this.file = file;
	}

	public void save(CookieMap map) {
		// Made absolute so a bare name still has a parent: "cookies" gives "cookies.tmp" beside
		// it. Same directory keeps the move a rename on one file system.
		File tmp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
			try {
				out.writeObject(map);
			} finally {
				// Closed even when writeObject throws; the exception then skips the move, and the
				// old file stays.
				out.close();
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// A failed save is only printed. The caller isn't told, and the map keeps its changes
			// in memory.
			e.printStackTrace();
		}
	}
}
