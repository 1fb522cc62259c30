package unnamed;

/**
 * InstantWhoisManager's static helpers (addComponents, removeComponents) under the name the form
 * frames use.
 */
public class InstantWhoisHelper extends InstantWhoisManager {

	private InstantWhoisHelper() {
		super(null);
	}
}
