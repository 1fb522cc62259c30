/*
 * Single-line Swing text field that also draws itself through paintComponent(g, hasFocus). That
 * overload paints the background, the border, the text in three runs around the selection and a
 * blinking caret, and scrolls horizontally to keep the caret in view. Colours, size, input limits,
 * alignment, preselection and an onEnter function name come from a Hashtable of properties applied
 * once in the constructor. Key events received as a KeyListener are retargeted to this field,
 * processed by Swing and followed by a repaint of the field and its parent; Enter also fires the
 * listener given to setActionListener. requestFocus is routed to the panel's showing tab using
 * focusId.
 */
package base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

import unnamed.AppUtil;
import unnamed.DocumentSizeFilter;

public class TextPanelTextfield extends JTextField implements KeyListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Identifier handed to the showing tab's setFocusOnTextfield when focus is requested.
	 */
	private final int focusId;
	/**
	 * paintComponent draws the one-pixel border only while this is non-null.
	 */
	private Color borderColor;
	/**
	 * Raw onEnter property, null when absent; the shown code only hands it out through
	 * getOnEnterFunction.
	 */
	private String onEnterFunction;
	private final Component parentComponent;
	private ActionListener actionListener;
	/**
	 * Horizontal scroll in pixels, kept between paints so the view moves only when the caret nears
	 * an edge; recomputed by clampScroll on each paint.
	 */
	private float scrollOffset = 0;
	private TextPanel panel;	
	
	/**
	 * A missing key makes toString throw on null, and a failing parse throws as well; both cases
	 * return def.
	 */
	private final Color getColorProperty(final Hashtable props, final String key, final Color def) {
		try {
			final String val = props.get(key).toString();
			return AppUtil.parseNamedColor(val);
		} 
		catch (Exception e) {}
		return def;
	}
	
	/**
	 * A missing key or text that is not a plain integer, e.g. "75px", throws inside the try and
	 * returns def.
	 */
	private final int getIntProperty(final Hashtable props, final String key, final int def) {
		try {
			final Object o = props.get(key);
			return Integer.parseInt(o.toString());
		} 
		catch (Exception e) {}
		return def;
	}

	/**
	 * Colour and integer properties fall back to defaults when missing or malformed; onEnter,
	 * allowedChars and align are read as Strings as they stand.
	 */
	private final void applyProperties(final Hashtable props) {
		// background-color
		setBackground(getColorProperty(props, "backgroundColor", Color.white));
		
		// border-color
		borderColor = getColorProperty(props, "borderColor", Color.black);
		
		// onEnter function
		onEnterFunction = (String)props.get("onEnter");
		
		// max length, if has value (int), need document-filter
		final String allowedChars = (String)props.get("allowedChars");
		// maxLength defaults to -1, so the filter is installed only when a non-negative maxLength
		// or an allowedChars string is present; what the filter does with them is up to
		// DocumentSizeFilter.
		final int maxLength = getIntProperty(props, "maxLength", -1);
		if (maxLength > -1 || allowedChars != null) {
			final Document doc = getDocument();
			// setDocumentFilter exists only on AbstractDocument; with any other document type both
			// limits are skipped.
			if(doc instanceof AbstractDocument) {
				final DocumentFilter filter = new DocumentSizeFilter(maxLength, allowedChars);
				((AbstractDocument)doc).setDocumentFilter(filter);
			}
		}
		
		// align
		if("right".equalsIgnoreCase((String)props.get("align"))) {
			// Any other align value, or none, keeps the field's current alignment.
			setHorizontalAlignment(JTextField.RIGHT);
		}
		
		// size
		final int width = getIntProperty(props, "width", 75);
		// Default height is the font size plus 4 pixels, e.g. 16 for a 12-point font.
		final int height = getIntProperty(props, "height", getFont().getSize() + 4);
		// Sets the actual bounds size, not the preferred size.
		setSize(new Dimension(width, height));
		
		// is the text selected ?
		if (getIntProperty(props, "select", 0) == 1) {
			// Only select=1 selects the whole text; any other value or a parse failure leaves the
			// selection as it is.
			selectAll();
		}		
	}

	public void setActionListener(final ActionListener l) {
		try {
			actionListener = l;
		} 
		catch (TextPanelTextfieldException ex) {} 
	}

	/**
	 * Blinks with a one-second period: true in even half-second slots of the wall clock, e.g.
	 * 1,200 ms is slot 2 (visible) and 1,700 ms slot 3 (hidden). Being static, every field blinks
	 * in step.
	 */
	public static boolean caretIsInVisibleBlinkingPhase() {
		return ((System.currentTimeMillis() / 500) & 1) == 0;
	}
	
	public TextPanelTextfield(final int focusId, final String text, final int fontSize, final Component parent, final Hashtable props, final Color textColor, final TextPanel panel) {
		this.focusId = focusId;
		this.parentComponent = parent;
		this.panel = panel;
		
		setText(text);
		setForeground(textColor);
		// Must come before applyProperties, whose default height reads getFont().
		setFont(AppUtil.getDefaultFont(false, false, fontSize));
		applyProperties(props);
		setEnabled(true);
		setVisible(true);
		getCaret().setVisible(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

		// Runs one Swing paint pass into a throwaway 1x1 offscreen image; nothing drawn there is
		// kept.
		final Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR).getGraphics();
		super.paint(g);		
	}

	public String getOnEnterFunction() {
		return onEnterFunction;
	}
	
	/**
	 * Takes the text, selection and caret from the Swing model but draws everything itself;
	 * hasFocus only decides whether the caret is drawn.
	 */
	public void paintComponent(final Graphics g, final boolean hasFocus) {
		final Color color = getForeground();
		final FontMetrics fm = g.getFontMetrics();

		int selectionStart = getSelectionStart();
		int selectionEnd = getSelectionEnd();
		// The caret sits at one end of the selection; at the start end the selection width is not
		// added to its x position.
		final boolean selectionStartIsCaretPos = selectionStart == getCaretPosition();

		String textBeforeSelection = getText();
		String selText = "";
		String textAfterSelection = "";
		// Splits the text around the selection, e.g. "hello" with selection 1 to 3 gives "h", "el"
		// and "lo"; with no selection start equals end and the middle run is empty.
		if (selectionStart != -1 && selectionEnd != -1) {
			textAfterSelection = textBeforeSelection.substring(selectionEnd);
			selText = textBeforeSelection.substring(selectionStart, selectionEnd);
			textBeforeSelection = textBeforeSelection.substring(0, selectionStart);			
		}
		else if (selectionStart != -1) {
			textAfterSelection = textBeforeSelection.substring(selectionEnd);			
			textBeforeSelection = textBeforeSelection.substring(0, selectionStart);
		}
		final Rectangle2D beforeRect = fm.getStringBounds(textBeforeSelection, g);
		final Rectangle2D selRect = fm.getStringBounds(selText, g);
		final Rectangle2D afterRect = fm.getStringBounds(textAfterSelection, g);
		// Caret x from the text start, e.g. "h" 7 px and "el" 13 px wide with the caret at the
		// selection end gives 20.
		float caretPixelPosition = (float)(beforeRect.getWidth() + (selectionStartIsCaretPos ? 0 : selRect.getWidth()));
		
		// draw background
		final Dimension dim = getSize();
		if(getBackground() != null) {
			g.setColor(getBackground());
			g.fillRect(0, 0, dim.width, dim.height);
		}
		if(borderColor != null) {
			g.setColor(borderColor);
			g.drawRect(0, 0, dim.width - 1, dim.height - 1);
		}
		
		// align right
		final float availableWidth = (float)(getWidth() - beforeRect.getWidth() - selRect.getWidth() - afterRect.getWidth());
		// Right alignment shifts the caret by the free space minus 6 px, e.g. a 75 px field with
		// 40 px of text shifts by 29.
		if(getHorizontalAlignment() == JTextField.RIGHT) caretPixelPosition += availableWidth - 6;
		
		// calc scrolling
		scrollOffset = clampScroll(scrollOffset, caretPixelPosition, (float)(beforeRect.getWidth() + selRect.getWidth() + afterRect.getWidth()), dim.width);		
		// One pixel below the top edge plus the font's maximum ascent, so the tallest glyphs fit.
		final int baseline = 1 + fm.getMaxAscent();
		// Text starts 2 px in from the left edge and moves left by the clamped scroll, so
		// scrolled-off text is drawn at negative x.
		float drawOffset = -scrollOffset + 2;
		if(getHorizontalAlignment() == JTextField.RIGHT) drawOffset += availableWidth - 6;

		// draw text before the selection, the blue selection and the text after it
		g.setColor(color);
		g.drawString(textBeforeSelection, (int)drawOffset, baseline);
		drawOffset += beforeRect.getWidth();
		
		g.setColor(Color.blue);
		// String bounds have a negative y above the baseline, so the box spans from the ascent top
		// to the descent bottom; an empty selection has zero width and fills nothing.
		final Rectangle2D.Double r = new Rectangle2D.Double(drawOffset + selRect.getX(), baseline + selRect.getY(), selRect.getWidth(), selRect.getHeight());
		g.fillRect((int)r.getX(), (int)r.getY(), (int)r.getWidth(), (int)r.getHeight());
		
		g.setColor(Color.white);
		// Selected text is drawn in white over the blue box.
		g.drawString(selText, (int)(drawOffset), baseline);
		drawOffset += selRect.getWidth();
		
		g.setColor(color);
		g.drawString(textAfterSelection, (int)(drawOffset), baseline);
		
		if (hasFocus && (caretIsInVisibleBlinkingPhase())) {  
			g.setColor(color);
			// The caret runs from y 3 down to one pixel below the baseline but stops 3 px above
			// the bottom, e.g. height 16 and baseline 13 gives 13.
			final int caretY = (baseline + 1 >= dim.height - 3) ? (dim.height - 3) : baseline + 1;
			// The caret uses the same scroll and 2 px inset as the text; any right-alignment shift
			// is already in caretPixelPosition.
			g.drawLine((int)(caretPixelPosition - scrollOffset + 2), 3, (int)(caretPixelPosition - scrollOffset + 2), caretY);
		}
	}
	
	/**
	 * Keeps pixelPos at least 5 px inside both edges of the visible window, then pulls back so the
	 * view ends no more than 5 px past the text, and never goes below 0. Example: scroll 0, caret
	 * 80, width 75 gives 80 + 5 - 75 = 10, kept if the text is 100 wide; text only 30 wide gives
	 * 35 - 75 = -40, clamped to 0.
	 */
	private final float clampScroll(float scroll, final float pixelPos, final float textWidth, final int availWidth) {
		try {
			final int scrollBorder = 5;
			if(pixelPos < scroll + scrollBorder) scroll = pixelPos - scrollBorder;
			else if(pixelPos > scroll + availWidth - scrollBorder) scroll = pixelPos + scrollBorder - availWidth;
			if(scroll + availWidth > textWidth + scrollBorder) scroll = textWidth + scrollBorder - availWidth;
			if(scroll < 0) scroll = 0;
			return scroll;
		}
		catch (TextPanelTextfieldException e) {
			return 0;
		}
	}

	@Override
	public void keyPressed(final KeyEvent e) {
		// Retargets the event at this field so Swing's key handling treats it as its own.
		e.setSource(this);
		processKeyEvent(e);
		// Checked after Swing has processed the key, so the action command is the text as it
		// stands after this key.
		if(e.getKeyChar() == '\n' && actionListener != null) {
			final ActionEvent evtOut = new ActionEvent(this, 0, getText(), e.getWhen(), e.getModifiers());
			actionListener.actionPerformed(evtOut);
		}
		repaint();
	}
	@Override
	public void keyReleased(final KeyEvent e) {
		try {
			e.setSource(this);
			processKeyEvent(e);
			repaint();
		}
		catch (TextPanelTextfieldException e1) {}
	}
	@Override
	public void keyTyped(final KeyEvent e) {
		try {
			e.setSource(this);
			processKeyEvent(e);
			repaint();
		}
		catch (TextPanelTextfieldException e1) {}
	}
	
	@Override
	public void processMouseEvent(final MouseEvent e)  {
		try {
			super.processMouseEvent(e);
		}
		catch (TextPanelTextfieldException e1) {} 
	}
	
	@Override
	public void processMouseMotionEvent(final MouseEvent e)  {
		try {
			super.processMouseMotionEvent(e);
		}
		catch (TextPanelTextfieldException e1) {}
	}

	// from Component
	@Override
	public void repaint() {
		// The parent, when one was given, is repainted together with the field.
		super.repaint();
		if(parentComponent != null) parentComponent.repaint();
	}
	

	// frees up memory
	public void releaseMem() {
		// Detaches the caret and the action listener; after this Enter fires no action.
		try {
			setCaret(null);
			actionListener = null;
		}
		catch (TextPanelTextfieldException e1) {}
	}

	@Override
	public void requestFocus() {
		try {
			// Focus is not taken directly; the panel's showing tab is asked to focus the field
			// with this focusId.
			panel.inhalt.getShowingTab().setFocusOnTextfield(focusId);
		}
		catch (TextPanelTextfieldException e1) {}
	}

}
