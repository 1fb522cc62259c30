// Stand-in for javax.jnlp.FileContents (Java Web Start API, not in JDK 17).
package javax.jnlp;

import java.io.IOException;
import java.io.InputStream;

/** a file the user chose in an open or save dialog */
public interface FileContents {
	public String getName() throws IOException;
	public InputStream getInputStream() throws IOException;
	public boolean canRead() throws IOException;
	public boolean canWrite() throws IOException;
}
