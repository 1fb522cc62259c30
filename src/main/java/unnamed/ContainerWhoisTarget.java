/*
 * Adapts an AWT Container to InstantWhoisTarget: components are added to and removed from that
 * container through InstantWhoisManager, and the container's current size serves as the parent
 * area.
 */
package unnamed;

import base.PrivateFrameParent;
import base.instantwhois.InstantWhoisTarget;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

public class ContainerWhoisTarget implements InstantWhoisTarget {
	private Container container = null; 
 
	public ContainerWhoisTarget(Container container) {
		super();
		this.container = container;
	}

	public void addInstantWhois(Component[] c) {
		InstantWhoisManager.addComponents(container,c,0);
	}

	public void addInstantWhois(Component c,InstantWhoisComponentWrapperFactory f) {
		addInstantWhois(new Component[] { c });
	}
	
	public void removeInstantWhois(Component[] c) {
		InstantWhoisManager.removeComponents(container,c);
	}

	public Rectangle getInstantWhoisParentSize() {
		// A Rectangle built from a Dimension sits at 0,0, so only the container's width and height
		// are carried over.
		return new Rectangle(container.getSize());
		}

	public Container getInstantWhoisTargetComponent() {
		return container;
		}

	public PrivateFrameParent getPrivateFrameParentForInstantWhois() {
		return null;
	}
	
}
