/*
 * Gives callers one set of calls for driving a text input, whatever component backs it. It covers
 * text, caret and selection control, editing and insert permission, colors, font and size,
 * painting, key listeners, a validation pattern, a displayed masking character and text for an
 * empty field. getComponent exposes the underlying AWT Component for layout.
 */
package base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyListener;

public interface CommonTextField {
	Component getComponent();

	int getCaretPosition();

	int getSelectionStart();

	int getSelectionEnd();

	String getText();

	void setText(String s);

	void setCaretPosition(int position);

	void moveCaretPosition(int position);

	boolean isEditable();

	void setEditable(boolean b);

	void setBackground(Color c);

	void requestFocus();

	void selectAll();

	void select(int start, int end);

	void setForeground(Color c);

	void setValidationPattern(String pattern);

	void setAlignmentX(float alignmentX);

	void setDisplayedChar(char echoChar);

	char getDisplayedChar();

	void setFont(Font font);

	void addKeyListener(KeyListener listener);

	int getHeight();

	Color getForeground();

	void paint(Graphics g);

	int getWidth();

	void setSize(int width, int height);

	Font getFont();

	void bringWindowToFront();

	IInsertTextHandler getInsertTextHandler();

	boolean isAllowInsert();
	void setAllowInsert(boolean isallowed);

	boolean isShowing();

	void setEmptyText(String emptyText);

}
