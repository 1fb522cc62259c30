/*
 * Action listener that is initialised with a server and a protocol, tests protocols through treat,
 * and can show itself.
 */
package unnamed;

import base.module.Protocol;
import base.module.Server;

import java.awt.event.ActionListener;

public interface ProtocolHandler extends ActionListener {
	
	public boolean treat(Protocol p);
	
	public void show();

	public void init(Server c, Protocol copy);
}
