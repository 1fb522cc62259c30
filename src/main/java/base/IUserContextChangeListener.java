/*
 * Single-method callback that receives a UserContext when that context changes.
 */
package base;

public interface IUserContextChangeListener {
	void onUserContextChange(UserContext context);
}
