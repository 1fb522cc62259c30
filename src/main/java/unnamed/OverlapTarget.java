package unnamed;

import base.instantwhois.InstantWhoisTarget;

import java.awt.Container;

/**
 * An instant whois target that is itself a component inside a window.
 */
public interface OverlapTarget extends InstantWhoisTarget {
	/**
	 * Same signature as java.awt.Component.getParent, so a component implementing this interface
	 * needs no code for it.
	 */
	Container getParent();
}
