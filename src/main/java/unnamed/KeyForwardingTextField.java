/*
 * Text field that, when given a target component, translates each of its key events with
 * AWTEventTranslator and passes the result to the target's old-style action method. Enter and Tab
 * without Shift are consumed, so the field itself does not act on them, yet they are still
 * forwarded. Paint errors of one exception type end the paint quietly.
 */
package unnamed;

import base.event.EventDelegateTextFieldException;

import java.awt.Component;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * A text field that forwards its key events to another component.
 */

public class KeyForwardingTextField extends TextField {

	private static final long serialVersionUID = -7748406809633359041L;

	
	/**
	 * @param cols the number of columns
	 * @param target the component that receives the translated key events, may be null
	 */
	public KeyForwardingTextField (int cols, final Component target) {
		super(cols);
		// With a null target no listener is added and the field behaves as a plain TextField.
		if(target!= null) {
			addKeyListener(new KeyListener() {

				@Override
				public void keyTyped(KeyEvent e) {
					if(!e.isShiftDown() && (e.getKeyCode()==KeyEvent.VK_ENTER || e.getKeyCode()==KeyEvent.VK_TAB))
						e.consume();
					Event a; 
					// Events the translator maps to null are not forwarded.
					if((a = AWTEventTranslator.convert(e))!=null){
						target.action(a, null);
					}
				}

				@Override
				public void keyReleased(KeyEvent e) {
					if(!e.isShiftDown() && (e.getKeyCode()==KeyEvent.VK_ENTER || e.getKeyCode()==KeyEvent.VK_TAB))
						e.consume();
					Event a; 
					if((a = AWTEventTranslator.convert(e))!=null){
						target.action(a, null);
					}
				}

				@Override
				public void keyPressed(KeyEvent e) {
					if(!e.isShiftDown() && (e.getKeyCode()==KeyEvent.VK_ENTER || e.getKeyCode()==KeyEvent.VK_TAB))
						e.consume();
					Event a; 
					if((a = AWTEventTranslator.convert(e))!=null){
						target.action(a, null);
					}
				}
			});
		
			
		}
		
		}
	
	@Override
	public void paint(Graphics g){
		try {
			super.paint(g);
		} catch (EventDelegateTextFieldException e){
			return;
		}
	}

}
