// Stand-in for javax.jnlp.FileOpenService (Java Web Start API, not in JDK 17).
package javax.jnlp;

import java.io.IOException;

public interface FileOpenService {
	/** @return the chosen file, null if the user cancelled */
	public FileContents openFileDialog(String pathHint, String[] extensions) throws IOException;
}
