// Stand-in for javax.jnlp.ClipboardService (Java Web Start API, not in JDK 17).
package javax.jnlp;

import java.awt.datatransfer.Transferable;

public interface ClipboardService {
	public Transferable getContents();
	public void setContents(Transferable contents);
}
