/*
 * Turns mouse wheel movement into key presses for a wrapped key listener. Unit scrolling sends up
 * or down arrows, one per scrolled unit, and block scrolling sends a single page up or page down.
 * Events are consumed after forwarding, and install attaches a converter to a component.
 */
package unnamed;

import base.MouseWheelToKeyConverter$Exception;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class WheelToKeyListener implements MouseWheelListener {

    private KeyListener keyListener;

    public WheelToKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public void mouseWheelMoved(MouseWheelEvent e) {

        int direction = e.getWheelRotation();
        int times = 1;
        int key = -1;
        
        if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
            key = direction < 0 ? KeyEvent.VK_UP : KeyEvent.VK_DOWN;
            // Units to scroll are the rotation times the scroll amount, so one notch up with an
            // amount of 3 gives -3, which becomes three up presses.
            times = e.getUnitsToScroll();
            if (times < 0)
                times = -times;
        } else {
            key = direction < 0 ? KeyEvent.VK_PAGE_UP : KeyEvent.VK_PAGE_DOWN;
        }

        // synthetic key events carry a custom event id
        for (int i = 0; i < times; i++) {
            // Only keyPressed is called; no released or typed events are sent.
            this.keyListener.keyPressed(new KeyEvent((Component) e.getSource(),
                    838383, e.getWhen(), e.getModifiers(), key));
        }
        e.consume();
    }

    public static void install(Component c, KeyListener l) {
        try{
        c.addMouseWheelListener(new WheelToKeyListener(l));
        }catch(MouseWheelToKeyConverter$Exception ex) {}
    }

    public KeyListener getKeyListener() {
        return this.keyListener;
    }

}
