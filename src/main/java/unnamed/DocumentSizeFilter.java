/*
 * Caps a Swing document at maxLength characters. When allowedChars is non-null, every character
 * outside that set is stripped first. Inserts and replacements that would overflow are cut to what
 * fits, and the toolkit beeps.
 */
package unnamed;

import base.CustomDocumentFilter$NullPointerException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class DocumentSizeFilter extends DocumentFilter {
	private boolean debug = false;

	private int maxLength;
	private String allowedChars;

	public DocumentSizeFilter(int maxLength, String allowedChars) {
		this.maxLength = maxLength;
		this.allowedChars = allowedChars;
	}

	@Override
	public void insertString(FilterBypass fb, int offs, String str, AttributeSet a) throws BadLocationException {
		if (debug) System.out.println("in DocumentSizeFilter's insertString method");
		// allowedChars is placed inside a regex class [^...] exactly as given, so characters like
		// ] or - act as regex syntax.
		if (allowedChars != null)
			str = str.replaceAll("[^" + allowedChars + "]", "");

		// If the insertion would make the contents too long,
		// only the part that still fits is inserted.
		if ((fb.getDocument().getLength() + str.length()) <= maxLength)
			super.insertString(fb, offs, str, a);
		else {
			// Math.max keeps the cut length at zero or more. For example, with length 8 and max
			// 10, inserting "abcd" inserts only "ab".
			super.insertString(fb, offs,
					str.substring(0, Math.max(0, Math.min(
							maxLength - fb.getDocument().getLength(), str.length()))), a);
			AppletUtils.getToolkit().beep();
		}
	}

	@Override
	public void replace(FilterBypass fb, int offs, int length, String str, AttributeSet a)
			throws BadLocationException {
		try {
			if (debug) System.out.println("in DocumentSizeFilter's replace method");
			if (allowedChars != null)
				str = str.replaceAll("[^" + allowedChars + "]", "");

			// If the replacement would make the contents too long,
			// only the part that still fits is used.
			if ((fb.getDocument().getLength() + str.length() - length) <= maxLength)
				super.replace(fb, offs, length, str, a);
			else {
				// The replaced span is added back to the room available. For example, with length
				// 10 and max 10, replacing 3 characters with 5 keeps the first 3.
				super.replace(fb, offs, length,
						str.substring(0, Math.max(0, Math.min(
								maxLength - fb.getDocument().getLength() + length, str.length()))), a);
				AppletUtils.getToolkit().beep();
			}
		} catch (CustomDocumentFilter$NullPointerException e) {
		}
	}
}
