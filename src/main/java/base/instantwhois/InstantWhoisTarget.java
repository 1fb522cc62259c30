/*
 * Contract for a host that registers and unregisters AWT components, either as arrays or one at a
 * time with a wrapping factory. It also exposes its target container, parent bounds and a
 * PrivateFrameParent.
 */
package base.instantwhois;

import ani.Sprite;
import ani.Stage;

import base.PrivateFrameParent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

public interface InstantWhoisTarget {
    void addInstantWhois(Component[] comps);

    void addInstantWhois(Component comp, InstantWhoisTarget.InstantWhoisComponentWrapperFactory factory);

    PrivateFrameParent getPrivateFrameParentForInstantWhois();

    void removeInstantWhois(Component[] comps);

    Container getInstantWhoisTargetComponent();

    Rectangle getInstantWhoisParentSize();

    /**
     * Turns one component and a string into a Sprite on the given Stage, for components registered
     * through the single-component overload.
     */
    public interface InstantWhoisComponentWrapperFactory {
        Sprite wrap(Component component, String string, Stage stage);
    }
}
