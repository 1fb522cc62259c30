// Stand-in for javax.jnlp.ServiceManager (Java Web Start API, not in JDK 17): desktop services on the system clipboard and Swing file dialogs.
package javax.jnlp;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class ServiceManager {

	private static final DesktopServices SERVICES = new DesktopServices();

	private ServiceManager() {
	}

	/**
	 * @param name the interface name of the service, e.g. "javax.jnlp.ClipboardService"
	 * @throws UnavailableServiceException for other names, and for all of them without a display
	 */
	public static Object lookup(String name) throws UnavailableServiceException {
		if (GraphicsEnvironment.isHeadless()) throw new UnavailableServiceException("no display: " + name);
		// The real ServiceManager throws for every name outside Java Web Start; here these three
		// work whenever a display exists.
		if ("javax.jnlp.ClipboardService".equals(name) || "javax.jnlp.FileOpenService".equals(name)
				|| "javax.jnlp.FileSaveService".equals(name)) return SERVICES;
		throw new UnavailableServiceException(name);
	}

	private static final class DesktopServices implements ClipboardService, FileOpenService, FileSaveService {
		@Override
		public Transferable getContents() {
			return Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		}
		@Override
		public void setContents(Transferable contents) {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents, null);
		}
		@Override
		public FileContents openFileDialog(String pathHint, String[] extensions) {
			File f = choose(pathHint, extensions, null, JFileChooser.OPEN_DIALOG);
			return f == null ? null : new LocalFile(f);
		}
		@Override
		public FileContents saveFileDialog(String pathHint, String[] extensions, InputStream stream, String name) throws IOException {
			File f = choose(pathHint, extensions, name, JFileChooser.SAVE_DIALOG);
			if (f == null) return null;
			// the stream stays open; it belongs to the caller
			try (OutputStream out = new FileOutputStream(f)) {
				stream.transferTo(out);
			}
			return new LocalFile(f);
		}
		/** the path hint picks the start folder (a file in it will do) */
		private static File choose(String pathHint, String[] extensions, String name, int dialogType) {
			JFileChooser chooser = new JFileChooser(pathHint);
			if (extensions != null && extensions.length > 0) {
				chooser.setFileFilter(new FileNameExtensionFilter(String.join(", ", extensions), extensions));
			}
			if (name != null) chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), name));
			int result = dialogType == JFileChooser.SAVE_DIALOG ? chooser.showSaveDialog(null) : chooser.showOpenDialog(null);
			return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
		}
	}

	private static final class LocalFile implements FileContents {
		private final File file;
		private LocalFile(File file) {
			this.file = file;
		}
		@Override
		public String getName() {
			return file.getName();
		}
		@Override
		public InputStream getInputStream() throws IOException {
			return new FileInputStream(file);
		}
		@Override
		public boolean canRead() {
			return file.canRead();
		}
		@Override
		public boolean canWrite() {
			return file.canWrite();
		}
	}
}
