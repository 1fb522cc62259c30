package unnamed;

/** InstantWhoisManager's static addComponents and removeComponents under the name ChatFormFrame uses. */
public class InstantWhoisHelper extends InstantWhoisManager {
    /**
     * Private, so no instance is made; the class is used for its inherited static methods.
     */
    private InstantWhoisHelper() {
        super(null);
    }
}
