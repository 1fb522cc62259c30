/*
 * Shows a countdown warning label for an AWT TextArea as its text nears a maximum length. Every
 * key event calls updateWarning. It counts characters without line breaks and acts only when that
 * count differs from the last one seen. It then looks the label up by name in the registry, shows
 * it past the warning threshold, colours it red past the stricter red threshold and fills in the
 * remaining or overflow count.
 */
package unnamed;

import base.CountdownLabelKeyListener$NullPointerException;
import base.GroupChat;
import base.TransLabel;

import java.awt.Color;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class CharCountListener implements KeyListener {
	private final GroupChat chat;
	private final TextArea textArea;
	private final ChatFormFrame labelRegistry;
	private final String labelName;
	private final int maxLength;
	private final int warnThreshold;
	private final int redThreshold;
	private int lastCount = 0;

	public CharCountListener(GroupChat chat, TextArea textArea, ChatFormFrame labelRegistry, 
	String labelName, int maxLength) 
{
		this.chat = chat;
		this.textArea = textArea;
		this.labelRegistry = labelRegistry;
		this.labelName = labelName;
		this.maxLength = maxLength;
		// The warning margin is a tenth of maxLength, kept within 10..200; e.g. maxLength 500
		// gives a margin of 50, so the label appears from 451 characters.
		this.warnThreshold = maxLength - Math.max(10, Math.min(200, maxLength/10));
		// The red margin is a twentieth of maxLength, kept within 10..50; for 500 it is 25, so the
		// text turns red above 475.
		this.redThreshold = maxLength - Math.max(10, Math.min(50, maxLength/20));
		// Because lastCount starts at 0, an empty area makes no label change here.
		updateWarning();
	}

	
	
	private final void updateWarning() 


{	if (lastCount != currentLength()) 
{
	
		// Storing the count first lets later key events that leave the length unchanged, such as
		// arrow keys, skip the label work.
		lastCount = currentLength();
		TransLabel warnLabel = getLabel();
		if (warnLabel != null) 
{
	
			warnLabel.setVisible(exceedsWarning());
			if (exceedsWarning()) 
{
	
				warnLabel.setForeground(exceedsLimit() ? Color.RED : Color.BLACK);
				warnLabel.setText(buildMessage());
			}
		}
	}
}

	
	
	private final String buildMessage() 
{	try {
	final int remaining = maxLength - currentLength();
	// A non-negative remainder fills the first text; past the limit the second text gets the
	// overflow as a positive number, e.g. 505 of 500 gives 5.
	if (remaining >= 0) return TextLookup.getById(123).replace("$COUNT", String.valueOf(remaining));
	else return TextLookup.getById(124).replace("$COUNT", String.valueOf(-remaining));
	} catch (CountdownLabelKeyListener$NullPointerException e) { return null; }
}

	
	
	private final TransLabel getLabel() 
{	try {
	TransLabel warnLabel = (TransLabel) labelRegistry
			.findComponent(labelName);
	return warnLabel;
	} catch (CountdownLabelKeyListener$NullPointerException e) { return null; }
}

	
	
	private final boolean exceedsWarning() 


{	return currentLength() > warnThreshold;
}

	
	
	private final boolean exceedsLimit() 
{	try {
	return currentLength() > redThreshold;
	} catch (CountdownLabelKeyListener$NullPointerException e) { return false; }
}

	
	
	@Override
	public void keyPressed(KeyEvent e) {
		updateWarning();
	}

	@Override
	public void keyReleased(KeyEvent e) {
		updateWarning();
	}

	@Override
	public void keyTyped(KeyEvent e) {
		updateWarning();
	}

	public int currentLength() 
{
	try {
		// Line breaks are removed before counting, so a CRLF pair adds nothing.
		String text = textArea.getText().replace("\n", "").replace("\r", "");
		return text.length();
	} catch (CountdownLabelKeyListener$NullPointerException e) { return 0; }
}
}
