package unnamed;

/**
 * The set whose entries lapse after the given milliseconds, under the name AppletUtils uses.
 */
public class LimitedSet<E> extends ExpiringSet<E> {
	private static final long serialVersionUID = 1L;

	public LimitedSet(long timeoutMillis) {
		super(timeoutMillis);
	}
}
