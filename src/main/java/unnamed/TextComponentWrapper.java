/*
 * Adapts any JTextComponent to the shared CommonTextField interface by forwarding calls to it.
 * Most forwarding members catch CommonJTextComponentWrapper$ParseException and return a neutral
 * value: 0 for positions and sizes, null for text, font and colour, and false for booleans. The
 * display character, alignment, owner setter, placeholder and validation pattern members do
 * nothing. The allowInsert flag is kept only in this wrapper, and isShowing combines the owner's
 * visibility with the component's.
 */
package unnamed;

import base.CommonJTextComponentWrapper$ParseException;
import base.CommonTextField;
import base.IInsertTextHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyListener;

import javax.swing.text.JTextComponent;

public class TextComponentWrapper implements CommonTextField {

    private final JTextComponent textComponent;
    /**
     * This flag is read and written only here and is never pushed to the component; it defaults to
     * true.
     */
    private boolean allowInsert = true;
    /**
     * Set only by the constructor, because setOwner ignores its argument; it is read only by
     * isShowing.
     */
    private Component owner;

    public TextComponentWrapper(JTextComponent textComponent, Component owner) {
        // Rejecting null up front lets every forwarding member dereference the component without a
        // check.
        if (textComponent == null) {
            throw new NullPointerException();
        }
        this.textComponent = textComponent;
        this.owner = owner;
    }

    @Override
    public Component getComponent() {
        return textComponent;
    }

    /**
     * On failure this returns 0, which is also a valid caret position, so callers cannot tell the
     * two apart.
     */
    public int getCaretPosition() {
        try {
            return textComponent.getCaretPosition();
        } catch (CommonJTextComponentWrapper$ParseException e) {
            return 0;
        }
    }

    public int getSelectionStart() {
        try {
            return textComponent.getSelectionStart();
        } catch (CommonJTextComponentWrapper$ParseException e) {
            return 0;
        }
    }

    public int getSelectionEnd() {
        try {
            return textComponent.getSelectionEnd();
        } catch (CommonJTextComponentWrapper$ParseException e) {
            return 0;
        }
    }

    /**
     * Unlike the numeric getters, failure yields null, so callers must handle a null text.
     */
    public String getText() {
        try {
            return textComponent.getText();
        } catch (CommonJTextComponentWrapper$ParseException e) {
            return null;
        }
    }

    public void setText(String text) {
        try {
            textComponent.setText(text);
        } catch (CommonJTextComponentWrapper$ParseException e) {
        }
    }

    public void setCaretPosition(int pos) {
        try {
            textComponent.setCaretPosition(pos);
        } catch (CommonJTextComponentWrapper$ParseException e) {
        }
    }

    /**
     * Moves the caret to pos, selecting from the mark to pos.
     */
    public void moveCaretPosition(int pos) {
        try {
            textComponent.moveCaretPosition(pos);
        } catch (CommonJTextComponentWrapper$ParseException e) {

        }
    }

    public boolean isEditable() {
        try {
            return textComponent.isEditable();
        } catch (CommonJTextComponentWrapper$ParseException e) {
            return false;
        }
    }

    public void setEditable(boolean editable) {
        try {
            textComponent.setEditable(editable);
        } catch (CommonJTextComponentWrapper$ParseException e) {
        }
    }

    @Override
    public void setValidationPattern(String pattern) {
        // otherwise nothing to do - we can't set a pattern
    }

    public void setBackground(Color bg) {
        try {
            textComponent.setBackground(bg);
        } catch (CommonJTextComponentWrapper$ParseException e) {

        }
    }

    public void requestFocus() {
        try {
            // Focus goes through AppletUtils.requestFocusOnce rather than the component's own
            // requestFocus.
            AppletUtils.requestFocusOnce(textComponent);
        } catch (CommonJTextComponentWrapper$ParseException e) {
        }
    }

    public void selectAll() {
        try {
            textComponent.selectAll();
        } catch (CommonJTextComponentWrapper$ParseException e) {
        }
    }

    public void select(int sel1, int sel2) {
        try {
            textComponent.select(sel1, sel2);
        } catch (CommonJTextComponentWrapper$ParseException e) {
        }
    }

    public void setForeground(Color c) {
        try {
            textComponent.setForeground(c);
        } catch (CommonJTextComponentWrapper$ParseException e) {
        }
    }

    /**
     * The argument is ignored, and the owner passed to the constructor stays in effect.
     */
    public void setOwner(Component owner) {

    }

    public void setAlignmentX(float alignmentX) {
        // doesnt make sense for textcomponents

    }

    public void setDisplayedChar(char c) {

    }

    @Override
    public char getDisplayedChar() {
        return 0;
    }

    public void setFont(Font font) {
        try {
            textComponent.setFont(font);
        } catch (CommonJTextComponentWrapper$ParseException e) {
        }

    }

    public void addKeyListener(KeyListener keyListener) {
        try {
            textComponent.addKeyListener(keyListener);
        } catch (CommonJTextComponentWrapper$ParseException e) {
        }
    }

    /**
     * Sizes fall back to 0 on failure, as getWidth does.
     */
    public int getHeight() {
        try {
            return textComponent.getHeight();
        } catch (CommonJTextComponentWrapper$ParseException e) {
            return 0;
        }
    }

    public Color getForeground(){
        try {
            return textComponent.getForeground();
        } catch (CommonJTextComponentWrapper$ParseException e) {
            return null;
        }
    }

    public void paint(Graphics g) {
        try {
            textComponent.paint(g);
        } catch (CommonJTextComponentWrapper$ParseException e) {
        }
    }

    public int getWidth() {
        try {
            return textComponent.getWidth();
        } catch (CommonJTextComponentWrapper$ParseException e) {
            return 0;
        }
    }

    public void setSize(int width, int height) {
        try {
            textComponent.setSize(width, height);
        } catch (CommonJTextComponentWrapper$ParseException e) {
        }
    }

    public Font getFont() {
        try {
            return textComponent.getFont();
        } catch (CommonJTextComponentWrapper$ParseException e) {
            return null;
        }
    }

    @Override
    public void bringWindowToFront() {
        try {
            // The text component is passed to AppletUtils.focusFrame.
            AppletUtils.focusFrame(textComponent);
        } catch (CommonJTextComponentWrapper$ParseException e) {
            //ignore
        }
    }

    @Override
    public void setEmptyText(String text) {

    }

    @Override
    public IInsertTextHandler getInsertTextHandler() {
        // No insert handler is provided, so callers receive null.
        return null;
    }

    @Override
    public boolean isAllowInsert() {
        return allowInsert;
    }

    @Override
    public void setAllowInsert(boolean allowInsert) {
        try {
            this.allowInsert = allowInsert;
        } catch (CommonJTextComponentWrapper$ParseException e) {
        }
    }

    @Override
    public boolean isShowing() {
        try {
            // With an owner, the result is true only if the owner is showing and the component's
            // own visible flag is set. Without an owner, Swing's isShowing applies, which also
            // requires every ancestor to be showing.
            return owner != null ? owner.isShowing() && textComponent.isVisible() : textComponent.isShowing();
        } catch (CommonJTextComponentWrapper$ParseException e) {
            return false;
        }
    }

}
