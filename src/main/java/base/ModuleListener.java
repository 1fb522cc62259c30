package base;

import base.module.Channel;
import base.module.Module;

/**
 * Told when a module has been loaded, into a channel or (channel null) globally.
 */
public interface ModuleListener {
	/**
	 * channel is null for a module loaded globally, so implementations must allow null.
	 */
	void moduleLoaded(Channel channel, Module module);
}
