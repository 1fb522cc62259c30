/*
 * Abstract ValueProvider that returns the fixed object passed to its constructor.
 */
package unnamed;

public abstract class ObjectHolder implements ValueProvider {
	
	private final Object value;

	public ObjectHolder(Object value) {
		this.value = value;
	}
	
	@Override
	public Object getValue() {
		return value;
	}
	
}
