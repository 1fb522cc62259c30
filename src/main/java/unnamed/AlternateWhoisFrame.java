package unnamed;

import java.awt.Frame;

/**
 * A profile (whois) window other than Whois2Frame; its text panels use the whois frame delay for
 * instant whois popups.
 */
public class AlternateWhoisFrame extends Frame {
	/**
	 * A fixed ID, so the compiler derives none from the class.
	 */
	private static final long serialVersionUID = 1L;
}
