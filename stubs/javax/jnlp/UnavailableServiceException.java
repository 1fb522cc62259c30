// Stand-in for javax.jnlp.UnavailableServiceException (Java Web Start API, not in JDK 17).
package javax.jnlp;

/** thrown by {@link ServiceManager#lookup(String)} for a service it cannot give */
public class UnavailableServiceException extends Exception {
	public UnavailableServiceException(String message) {
		super(message);
	}
}
