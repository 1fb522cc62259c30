/*
 * Adapts AWT action, key and mouse listener callbacks to an IEventObserver. Each callback copies
 * the AWT event into a subclass that also implements IEventToken and passes it to the delegate's
 * treat. The copies report their source or component as the token, so observers can tell which
 * widget fired. treat itself forwards tokens from other sources unchanged.
 */
package unnamed;

import base.GroupChat;
import base.event.EventObserverAdapter$ArrayOutOfBoundsException;
import base.event.IEventObserver;
import base.event.IEventToken;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class AwtEventForwarder implements IEventObserver, ActionListener,
		KeyListener, MouseListener {
	public AwtEventForwarder(IEventObserver delegate) {
		this.observer = delegate;
	}

	/**
	 * Returns the delegate's answer; the listener callbacks below discard it because AWT listener
	 * methods return void.
	 */
	public boolean treat(IEventToken token) {
		try {
			return this.observer.treat(token);
		} catch (EventObserverAdapter$ArrayOutOfBoundsException ex) {
		}
		return false;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			// The copy keeps the source, id, command, time and modifiers of the original event.
			this.observer.treat(new ActionEventToken(e));
		} catch (EventObserverAdapter$ArrayOutOfBoundsException ex) {
		}
	}

	public void mouseClicked(MouseEvent e) {
		try {
			this.observer.treat(MouseEventToken.fromMouseEvent(e));
		} catch (EventObserverAdapter$ArrayOutOfBoundsException ex) {
		}
	}

	public void mousePressed(MouseEvent e) {
		try {
			this.observer.treat(MouseEventToken.fromMouseEvent(e));
		} catch (EventObserverAdapter$ArrayOutOfBoundsException ex) {
		}
	}

	public void mouseReleased(MouseEvent e) {
		try {
			this.observer.treat(MouseEventToken.fromMouseEvent(e));
		} catch (EventObserverAdapter$ArrayOutOfBoundsException ex) {
		}
	}

	public void mouseEntered(MouseEvent e) {
		try {
			this.observer.treat(MouseEventToken.fromMouseEvent(e));
		} catch (EventObserverAdapter$ArrayOutOfBoundsException ex) {
		}
	}

	public void mouseExited(MouseEvent e) {
		try {
			this.observer.treat(MouseEventToken.fromMouseEvent(e));
		} catch (EventObserverAdapter$ArrayOutOfBoundsException ex) {
		}
	}

	public void keyTyped(KeyEvent e) {
		try {
			this.observer.treat(new KeyEventToken(e));
		} catch (EventObserverAdapter$ArrayOutOfBoundsException ex) {
		}
	}

	public void keyPressed(KeyEvent e) {
		try {
			this.observer.treat(new KeyEventToken(e));
		} catch (EventObserverAdapter$ArrayOutOfBoundsException ex) {
		}
	}

	public void keyReleased(KeyEvent e) {
		try {
			this.observer.treat(new KeyEventToken(e));
		} catch (EventObserverAdapter$ArrayOutOfBoundsException ex) {
		}
	}

	/**
	 * Delegate that receives every forwarded token, fixed at construction.
	 */
	public final IEventObserver observer;

	public static class ActionEventToken extends ActionEvent implements
			IEventToken {
		public ActionEventToken(ActionEvent parent) {
			super(parent.getSource(), parent.getID(), parent
					.getActionCommand(), parent.getWhen(), parent
					.getModifiers());
		}

		public Object getToken() {
			return getSource();
		}

		private static final long serialVersionUID = 5757990199467701067L;
	}

	public static class MouseEventToken extends MouseEvent implements
			IEventToken {

		/**
		 * Tries the constructor that also records screen coordinates through GroupChat; if that
		 * throws anything, errors included, it builds the token again without them.
		 */
		public static MouseEventToken fromMouseEvent(MouseEvent event) {
			try {
				return new MouseEventToken(event);
			} catch (Throwable e) {
				return new MouseEventToken(event, true);
			}
		}

		/**
		 * Follows the eleven-argument MouseEvent order: position, then screen position, click
		 * count, popup flag and button.
		 */
		private MouseEventToken(MouseEvent parent) {
			super(parent.getComponent(), parent.getID(), parent.getWhen(),
					parent.getModifiers(), parent.getX(), parent.getY(),
					GroupChat.getXOnScreen(parent), GroupChat
							.getYOnScreen(parent), parent
							.getClickCount(), parent.isPopupTrigger(), parent
							.getButton());
		}

		/**
		 * The flag only selects this overload; its value is never read.
		 */
		private MouseEventToken(MouseEvent parent, boolean doesntMatter) {
			super(parent.getComponent(), parent.getID(), parent.getWhen(),
					parent.getModifiers(), parent.getX(), parent.getY(), parent
							.getClickCount(), parent.isPopupTrigger(), parent
							.getButton());
		}

		public Object getToken() {
			return getComponent();
		}

		private static final long serialVersionUID = 6631331493661445707L;
	}

	public static class KeyEventToken extends KeyEvent implements IEventToken {

		/**
		 * Copies key code and key char through the six-argument KeyEvent constructor, so the copy
		 * reports KEY_LOCATION_UNKNOWN as its key location.
		 */
		public KeyEventToken(KeyEvent parent) {
			super(parent.getComponent(), parent.getID(), parent.getWhen(),
					parent.getModifiers(), parent.getKeyCode(), parent
							.getKeyChar());
		}

		/**
		 * Same token rule as the mouse copy: the component the key event came from.
		 */
		public Object getToken() {
			return getComponent();
		}

		private static final long serialVersionUID = -4780810393090074437L;
	}
}
