// Stand-in for javax.jnlp.FileSaveService (Java Web Start API, not in JDK 17).
package javax.jnlp;

import java.io.IOException;
import java.io.InputStream;

public interface FileSaveService {
	/** writes the stream to a file the user chooses; @return that file, null if the user cancelled */
	public FileContents saveFileDialog(String pathHint, String[] extensions, InputStream stream, String name) throws IOException;
}
