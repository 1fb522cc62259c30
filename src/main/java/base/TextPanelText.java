/*
 * Holds a colour, font size and text in final fields. getTextPanelText builds one from a Protocol
 * message, reading the colour of its DEFAULT_COLOR sub-message, the FONTSIZE byte of its
 * DEFAULT_FONTSIZE sub-message and its TEXT string.
 */
package base;

import base.module.Protocol;

import java.awt.Color;

public class TextPanelText {
	public final Color color;
	public final byte fontSize;
	public final String text;


	public TextPanelText(final Color color, final byte fontSize, final String text) {
		this.color = color;
		this.fontSize = fontSize;
		this.text = text;
	}
	
	
	public static TextPanelText getTextPanelText(final Protocol message) {
		try {
			final Protocol colorMessage = message.get_2("DEFAULT_COLOR");
			final Color color = colorMessage.getColor();

			final Protocol fontSizeMessage = message.get_2("DEFAULT_FONTSIZE");
			final byte fontSize = fontSizeMessage.getByte("FONTSIZE");

			final String text = message.getString("TEXT");

			return new TextPanelText(color, fontSize, text);
		} 
		catch (TextPanelTextException ex) {
			// A TextPanelTextException while reading any of the three parts yields null rather
			// than a partial object, so callers must check for null.
			return null;
		}
	}
}
