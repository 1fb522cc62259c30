package unnamed;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Deletes the files of the temporary folder that the registered collectors pick, for instance
 * what a browser engine unpacked there. The desktop program runs it as a shutdown hook.
 */
public class TempFolderCleaner implements Runnable {

	public static final TempFolderCleaner INSTANCE = new TempFolderCleaner();

	/**
	 * Copy-on-write, so collectors may be added while run iterates over them.
	 */
	private final List<TempFileCollector> collectors = new CopyOnWriteArrayList<TempFileCollector>();

	/**
	 * Called with each entry of the temporary folder; adds the files to delete at or below it.
	 */
	public interface TempFileCollector {
		void collect(File file, Set<File> fileSet);
	}

	public void addFileFilter(TempFileCollector collector) {
		collectors.add(collector);
	}

	public void run() {
		File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles();
		// listFiles gives null when the folder is missing or cannot be read; nothing is deleted
		// then.
		if (files == null) {
			return;
		}
		// A set, so a file picked by several collectors is deleted once.
		Set<File> toDelete = new HashSet<File>();
		for (File file : files) {
			for (TempFileCollector collector : collectors) {
				collector.collect(file, toDelete);
			}
		}
		for (File file : toDelete) {
			// A failure is only reported; the other files are still tried.
			if (!file.delete()) {
				System.err.println("Could not delete temporary file: " + file);
			}
		}
	}
}
