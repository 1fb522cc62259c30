/*
 * Closes a pulldown made of the given components once its parent TextPanel changes in a way that
 * could leave it misplaced. The constructors register this one object on the panel, its content
 * area inhalt, its scrollbar, its property support and an optional parent component. A mouse press
 * not on the pulldown's own sprites, a hide or move, a scroll, an arrow or page key, or a
 * true-valued property event all lead to dismiss. That removes the components from the target,
 * unregisters the listeners, fires ACTION_CLOSE on each TextPanel component and finally calls the
 * remove listener.
 */
package unnamed;

import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.GroupChat;
import base.TextPanel;
import base.instantwhois.InstantWhoisTarget;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

public class PulldownListener2 implements MouseListener,ComponentListener,AdjustmentListener,KeyListener,PropertyChangeListener {
	public static final String ACTION_REMOVE = "REMOVE_PULLDOWN";
	public static final String ACTION_CLOSE = "CLOSE_PULLDOWN";
	private final InstantWhoisTarget target;
	public final Component[] components;
	public final Component parentComponent; 
	private ActionListener removeListener; 
	public final TextPanel panel;
	public final long createdTime=System.currentTimeMillis();
	
	public PulldownListener2(TextPanel panel, InstantWhoisTarget target,TextPanel parentpanel,Component parentDiv) {
		this(new Component[]{panel}, target, parentpanel, parentDiv);
		// The pulldown panel itself also gets this listener, so property events fired on it can
		// close the pulldown.
		panel.propertyChangeSupport.addPropertyChangeListener(this);
	}
	
	public PulldownListener2(Component[] components,InstantWhoisTarget target,TextPanel parentpanel,Component parentDiv) {
		this.components=components;
		this.target=target;
		this.panel=parentpanel;
		this.parentComponent=parentDiv;
		panel.addMouseListener(this);
		panel.inhalt.addMouseListener(this);
		panel.addComponentListener(this);
		panel.inhalt.addComponentListener(this);
		panel.schieber.addAdjustmentListener(this);
		panel.addKeyListener(this);
		panel.inhalt.addKeyListener(this);
		panel.propertyChangeSupport.addPropertyChangeListener(this);
		try {
			// Hooks mouse-wheel input on inhalt to this key listener; any Throwable is ignored,
			// and removeOwnWheelListeners later finds the hook by that key listener.
			WheelToKeyListener.install(panel.inhalt,this);
			} 
		catch (Throwable t) {}
		// parentDiv may be null; when given it gets the same mouse, component and key listeners.
		if (parentDiv!=null) {
			parentDiv.addMouseListener(this);
			parentDiv.addComponentListener(this);
			parentDiv.addKeyListener(this);
			}
		}
	
	public void mouseClicked(MouseEvent e) {}
	
	public void mouseEntered(MouseEvent e) {}
	
	public void mouseExited(MouseEvent e) {}
	
	public void mousePressed(MouseEvent e) {
		if (target instanceof ImageObserverProvider) {
			// A target that is an ImageObserverProvider must also be a Stage. A press on a
			// scrollbar or text panel sprite belonging to one of components returns early; any
			// other press dismisses.
			Enumeration en = ((Stage)target).getSpritesAt(e.getX(),e.getY()).elements();
			while (en.hasMoreElements()) {
				Sprite sp = (Sprite)en.nextElement();
				if (sp!=null) {
					Component c=null;
					if (sp instanceof ScrollbarSprite2) {
						c=((ScrollbarSprite2)sp).getComponent();
						}
					else if (sp instanceof TextPanelSprite) {
						c=((TextPanelSprite)sp).getPanel();
						}
					// a click on one of the own components keeps the pulldown open
					if (c!=null)
						for (int i=0;i<components.length;i++) {
							if(components[i]==c) {
								return; 
								}
							}
					}					
				}
			}
		dismiss();
		}
	
	public void mouseReleased(MouseEvent e) {}
	
	public void dismiss() {
		if (components!=null&&getTarget()!=null) getTarget().removeInstantWhois(components);
		if (panel!=null) {
			panel.removeMouseListener(this);
			panel.removeComponentListener(this);
			panel.removeKeyListener(this);
			if (panel.inhalt!=null) {
				panel.inhalt.removeComponentListener(this);
				panel.inhalt.removeMouseListener(this);
				panel.inhalt.removeKeyListener(this);
				}
			if (panel.schieber!=null) {
				panel.schieber.removeAdjustmentListener(this);
				}
			panel.propertyChangeSupport.removePropertyChangeListener(this);
			try {
					// Wheel hooks are only removed on non-legacy JVMs, and any Throwable while
					// doing so is ignored so the rest of the teardown still runs.
					if (!AppletUtils.legacyJvm) 
						removeOwnWheelListeners();
				} 
			catch (Throwable T) {      
				}
			for (int i=0;i<components.length;i++) {
				// The identity hash as new value tells listeners which panel is closing.
				if (components[i] instanceof TextPanel) 
					(((TextPanel)components[i])).propertyChangeSupport.firePropertyChange(ACTION_CLOSE,new Integer(0),new Integer(System.identityHashCode(components[i])));
				}
			}
		if (parentComponent!=null) {
			parentComponent.removeMouseListener(this);
			parentComponent.removeComponentListener(this);
			parentComponent.removeKeyListener(this);
			}
		// Called last, once all listeners are gone, with this as source and command "remove".
		if (removeListener!=null) removeListener.actionPerformed(new ActionEvent(this,0,"remove"));
		}

	/**
	 * Removes only wheel listeners on inhalt whose wrapped key listener is this instance, leaving
	 * other hooks in place.
	 */
	private final void removeOwnWheelListeners() {
		final Object[] ow=GroupChat.getMouseWheelListeners(panel.inhalt);
		for (int i=0;i<ow.length;i++) {
			if (ow[i] instanceof WheelToKeyListener) {
				if (((WheelToKeyListener)ow[i]).getKeyListener()==this) 
					GroupChat.removeMouseWheelListeners(panel.inhalt,ow[i]);
				}
		}
	}

	public void componentHidden(ComponentEvent e) {
		dismiss();
		}
	
	/**
	 * Moving or hiding a watched component closes the pulldown; resizing and showing do not.
	 */
	public void componentMoved(ComponentEvent e) {
		dismiss();
		}
	
	public void componentResized(ComponentEvent e) {}
	
	public void componentShown(ComponentEvent e) {}
	
	public void adjustmentValueChanged(AdjustmentEvent e) {
		dismiss();
		}
	
	public void keyPressed(KeyEvent ke) {
		// Only up, down, page up and page down close it; other keys leave the pulldown open.
		switch (ke.getKeyCode()) {
		case KeyEvent.VK_UP:
		case KeyEvent.VK_DOWN:
		case KeyEvent.VK_PAGE_UP:
		case KeyEvent.VK_PAGE_DOWN:
			dismiss();
			break;
		}
		
	}
	
	public void keyReleased(KeyEvent ke) {}
	
	public void keyTyped(KeyEvent ke) {}
	
	public void handleAction(ActionEvent e) {
		if (ACTION_REMOVE.equals(e.getActionCommand())) dismiss();
	}
	
	public void propertyChange(final PropertyChangeEvent evt) {
		// Both property names close the pulldown only when the new value is Boolean.TRUE; false or
		// null values are ignored.
		if (ACTION_REMOVE.equals(evt.getPropertyName())) {
			if (Boolean.TRUE.equals(evt.getNewValue())) dismiss();
		}
		else if ("wntTBHdn".equals(evt.getPropertyName())) {
			if (Boolean.TRUE.equals(evt.getNewValue())) dismiss();
		}
	}
	
	public void setRemoveListener(ActionListener al) {
		this.removeListener = al;
	}
	
	public ActionListener getRemoveListener() {
		return removeListener;
	}
	
	public InstantWhoisTarget getTarget() {
		return target;
	}
}
