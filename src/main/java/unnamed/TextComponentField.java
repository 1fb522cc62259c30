/*
 * Adapts an AWT TextComponent to the CommonTextField interface, so code written against that
 * interface can drive a plain AWT text field or area. Most methods forward to the wrapped
 * component inside a try block that returns 0, false or null, or does nothing, when the base
 * exception is caught. Calls with no AWT counterpart, such as displayed char, validation pattern,
 * alignment and empty text, do nothing or return a fixed value. The allowInsert flag is only
 * stored and reported. The optional container, when present, takes part in deciding what isShowing
 * reports.
 */
package unnamed;

import base.CommonTextComponentWrapper$ArrayOutOfBoundsException;
import base.CommonTextField;
import base.IInsertTextHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.TextComponent;
import java.awt.event.KeyListener;

public class TextComponentField implements CommonTextField {
	private final TextComponent textComponent;
	private boolean allowInsert = true;
	private Component container;

	/**
	 * creates a field wrapping a given TextComponent
	 * @param textComponent the wrapped component
	 * @param container
	 * 	the field will be visible when this container is visible
	 * 	(may be null)
	 */
	public TextComponentField(TextComponent textComponent, Component container) {
		// A null component is rejected up front, so the other methods use textComponent without
		// null checks.
		if (textComponent==null) throw new NullPointerException();
		this.textComponent = textComponent;
		this.container = container;
	}
	
	// standard methods from CommonTextField
	
	@Override
	public Component getComponent() { 
// Returns the wrapped component itself, so layouts add it directly rather than this wrapper.
return textComponent;
}
	@Override
	public int getCaretPosition() { 
try {
return textComponent.getCaretPosition();
} catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) { return 0;}}
	@Override
	public int getSelectionStart() {
	try {
	return textComponent.getSelectionStart();
} catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) { return 0;}
	}
	@Override
	public int getSelectionEnd() {

		try {return textComponent.getSelectionEnd();
} catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) {return 0;}
	}
	@Override
	public String getText() {

		// If the base exception is caught this yields null rather than an empty string, so callers
		// must handle null.
		try {return textComponent.getText();
} catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) {return null;}
	}
	@Override
	public void setText(String text) { 
	try {
	textComponent.setText(text);
} catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) {return;}
	}
	
	@Override
	public void setDisplayedChar(char displayedChar) {}
	/**
	 * Reports char 0 because setDisplayedChar stores nothing.
	 */
	@Override
	public char getDisplayedChar() {return 0;}
	
	@Override
	public void setCaretPosition(int position) {
		
		try {
textComponent.setCaretPosition(position);
} catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) { return;}
	}
	@Override
	public void moveCaretPosition(int position) { 
	try {// TextComponent has no moveCaretPosition, so the selection end is moved instead
	textComponent.setSelectionEnd(position); 
} catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) {return;}
	}
	@Override
	public boolean isEditable() { 
	try {return textComponent.isEditable();
} catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) {return false;}
	}
	@Override
	public void setEditable( boolean editable)  { 

		try {textComponent.setEditable(editable); 
} catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) {return;}
	}
	
/**
 * sets the background color of this field
 * @param color
 */
@Override
public void setBackground(Color color)   { 
try 
 {textComponent.setBackground(color); 
}catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) {}
}
	
	// other standard methods (from various components)
	@Override
	public void requestFocus()   { 
// Focus goes through AppletUtils.requestFocusOnce instead of the component's own requestFocus.
try {AppletUtils.requestFocusOnce(textComponent);
} catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) { }
	}
	@Override
	public void selectAll() {
try {
	textComponent.selectAll();
} catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) { }
	}
	@Override
	public void select( int selectionStart, int selectionEnd )   { 
try {
	// AWT's TextComponent.select silently adjusts out-of-range or inverted positions, so callers
	// need not clamp them.
	textComponent.select( selectionStart, selectionEnd ); 
} catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) { }
	}
	@Override
	public void setForeground( Color c) {

		try {textComponent.setForeground(c); 
}catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) { }
}
	
	public void setContainer(Component container) { 
	
	}
	
	// the methods relating to validation are ignored
	@Override
	public void setValidationPattern( String validationPattern )   { }
	
	@Override
	public void setAlignmentX( float alignmentX)   { }

	@Override
	public void setFont( Font font)   { 
		try {textComponent.setFont(font);
}catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) { }
	}
	@Override
	public void addKeyListener(KeyListener l)   { 
	try {
textComponent.addKeyListener(l);
} catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) { }
	}
	@Override
	public int getHeight() { 
	// Size getters fall back to 0 when the base exception is caught.
	try {return textComponent.getHeight();
} catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) { return 0;}
	}
	@Override
	public Color getForeground()   { 
	try {return textComponent.getForeground();
	}catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) {  return null;}
	}
	@Override
	public void paint(Graphics graphics)   
{
		try {textComponent.paint(graphics); 
}catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) { }}
		
	
	@Override
	public int getWidth() { 
		
		try {return textComponent.getWidth();
}catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) { return 0;}}


	@Override
	public void setSize(int width, int height) { 
		try {textComponent.setSize(width, height);
}catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) { }}

	@Override
	public Font getFont()   {  
		try {return textComponent.getFont();
}catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) { return null;}}


	@Override
	public void bringWindowToFront() { 
	// The enclosing window is brought forward via AppletUtils.focusFrame, starting from the text
	// component.
	try {AppletUtils.focusFrame(textComponent);
} catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) { }
	}

	@Override
	public IInsertTextHandler getInsertTextHandler()   { return null;}


	@Override
	public boolean isAllowInsert() {return allowInsert;}


	@Override
	public void setAllowInsert(boolean allowInsert) { 
try {this.allowInsert = allowInsert;
} catch (CommonTextComponentWrapper$ArrayOutOfBoundsException ex) { }
	}

	@Override
	public boolean isShowing()   { 
		 // With a container, the field counts as showing only when the container is on screen and
		 // the component is marked visible; e.g. a visible field inside a hidden container is not
		 // showing. Without a container, the component's own isShowing decides.
		 return container!=null
		 	? container.isShowing() && textComponent.isVisible()
		 	: textComponent.isShowing();
	}

	@Override
	public void setEmptyText(String text) {}
}
