/*
 * A Swing text area that paints a grey placeholder while it is empty and implements the shared
 * text-field interface, with several members left empty. paint lets Swing draw the area first;
 * then, if the text is empty, it draws emptyText at (6,17) in emptyTextColor. drawnEmptyText
 * remembers what was painted last, so a changed placeholder can be erased before the new one is
 * drawn.
 */
package unnamed;

import base.ChatJTextField$Exception;
import base.CommonTextField;
import base.IInsertTextHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTextArea;

public class PlaceholderTextArea extends JTextArea implements CommonTextField{

    private static final long serialVersionUID = 2828563055125518062L;

    private String emptyText;
    /** the empty text we last drew - used to check if we need to clear the previous text */
    private String drawnEmptyText;

    private Color emptyTextColor = Color.LIGHT_GRAY;

    public PlaceholderTextArea() {
        // Rows and columns of 0 leave the preferred size to the text and the layout.
        super("", 0, 0);
    }

    /**
     * The flag is final and true, and setAllowInsert ignores its argument, so isAllowInsert always
     * reports true.
     */
    private final boolean allowInsert = true;

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public void paint(Graphics g) {
        try {
            super.paint(g);
            String lastDrawnText = drawnEmptyText;
            String emptyTextNow = "".equals(getText()) ? emptyText : null;
            // Example: if the placeholder changes from "Type here" to "Wait" while the field is
            // empty, the old string differs from the new one, so the inside is filled with the
            // background. This fill is skipped on macOS.
            if (!AppletUtils.isMacOs && lastDrawnText != null && !lastDrawnText.equals(emptyTextNow) && "".equals(getText())) {
                g.setColor(getBackground());
                g.fillRect(1,1,getWidth()-2,getHeight()-2);
            }
            // The value is null whenever the field has text, so going from typed text to empty
            // triggers no fill.
            drawnEmptyText = emptyTextNow;
            if (emptyTextNow != null) {
                g.setColor(emptyTextColor);
                g.drawString(emptyTextNow, 6, 17);
            }
        } catch (ChatJTextField$Exception e) {
        }
    }

    public String getEmptyText() {
        return emptyText;
    }

    @Override
    public void setEmptyText(String text) {
        try {
            this.emptyText = text;
            // A repaint is needed because paint is the only place the placeholder is drawn.
            repaint();
        } catch (ChatJTextField$Exception e) {
        }
    }

    public Color getEmptyTextColor() {
        return emptyTextColor;
    }

    public void setEmptyTextColor(Color emptyTextColor) {
        try {
            this.emptyTextColor = emptyTextColor;
        } catch (ChatJTextField$Exception e) {
        }
    }

    public void setValidationPattern(String pattern){
        return; //nothing for us to do
    }

    public void setDisplayedChar(char c) {

    }

    @Override
    public char getDisplayedChar() {
        return 0;
    }

    @Override
    public void bringWindowToFront() {

    }

    @Override
    public IInsertTextHandler getInsertTextHandler() {
        return null;
    }


    @Override
    public boolean isAllowInsert() {
        return allowInsert;
    }

    @Override
    public void setAllowInsert(boolean allowInsert) {

    }

}
