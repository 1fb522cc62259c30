/*
 * Unchecked exception type with only the implicit no-argument constructor.
 */
package base.extension.events;

public class EnterChannelEvent$Exception extends RuntimeException {

	}
