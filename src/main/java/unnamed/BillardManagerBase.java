package unnamed;

/**
 * Base of the billiards manager; the game itself is not part of this client.
 */
public class BillardManagerBase {
}
