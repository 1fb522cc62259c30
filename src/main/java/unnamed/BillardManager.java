/*
 * Empty subclass that inherits all of its behavior from BillardManagerBase.
 */
package unnamed;

public class BillardManager extends BillardManagerBase {
}
