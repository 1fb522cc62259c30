/*
 * An AWT TextArea that paints a light gray hint string while its text is empty and turns key
 * events into old-style Event objects passed to handleEvent. Its key listener consumes Enter and
 * Tab without Shift, and consumes Up or Down when the caret cannot move. Such an Up or Down
 * release can then be handed to an optional HistoryKeyHandler. keyPressed records the caret and
 * Ctrl state that keyReleased compares against, so each press must come before its release.
 * historyNavigating is true only while that handler runs.
 */
package unnamed;

import base.CommonTextField;
import base.IInsertTextHandler;
import base.OldTextArea$ArrayOutOfBoundsException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.annotation.Nullable;

public class HintTextArea extends TextArea implements CommonTextField, MouseListener {
    private static final long serialVersionUID = 2828563055125518062L;
    private String            emptyText;
    /**
     * The hint drawn by the previous paint, or null if none was drawn; paint compares it with the
     * current hint to decide whether old hint pixels must be erased.
     */
    private String            shownEmptyText;
    private Color             hintColor        = Color.LIGHT_GRAY;
    private final boolean     hintEnabled      = true;

    /**
     * Set only around handleHistoryEvent in keyReleased, so code reached from that handler can
     * read isHistoryNavigating to tell history replacement apart from user typing.
     */
    public boolean            historyNavigating= false;
    @Nullable
    public HistoryKeyHandler           historyHandler;
    private boolean           allowInsert      = true;

    public HintTextArea(@Nullable HistoryKeyHandler historyHandler) {
        this();
        this.historyHandler = historyHandler;
    }
    public HintTextArea() {
        // Zero rows and columns, so the size comes from the explicit sizing below rather than from
        // a character grid.
        super("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
        // The first call keeps the current width and sets only the height; the next lines then fix
        // both size and preferred size at 100 by 46, and any Exception from them is caught so
        // construction still finishes.
        setSize(getWidth(), 46);
        try {
            Dimension dimension = new Dimension(100, 46);
            setSize(dimension);
            setPreferredSize(dimension);
        } catch (Exception e) {
        }

        addMouseListener(this);
        addKeyListener(new KeyListener() {
            private int caretBeforeKey;
            private boolean ctrlBeforeKey;
            @Override
            public void keyTyped(KeyEvent event) {
                // Enter and Tab without Shift are consumed, and so are Up and Down with or without
                // Shift; the event is forwarded afterwards either way.
                if (!event.isShiftDown() && (event.getKeyCode() == KeyEvent.VK_ENTER || event.getKeyCode() == KeyEvent.VK_TAB)
                     || (event.getKeyCode() == KeyEvent.VK_UP || event.getKeyCode() == KeyEvent.VK_DOWN)) {
                    event.consume();
                }
                forwardEvent(event);
            }
            @Override
            public void keyReleased(KeyEvent event) {
                if (!event.isShiftDown() && (event.getKeyCode() == KeyEvent.VK_ENTER || event.getKeyCode() == KeyEvent.VK_TAB)
                        || (event.getKeyCode() == KeyEvent.VK_UP || event.getKeyCode() == KeyEvent.VK_DOWN)) {
                    event.consume();
                }
                Event awtEvent;
                // If convert returns null, neither history handling nor handleEvent runs for this
                // release.
                if ((awtEvent = AWTEventTranslator.convert(event)) != null) {
                    HistoryKeyHandler historyHandler2 = historyHandler;
                    // History runs only for Up/Down pressed without Ctrl (the handler takes Ctrl on
                    // the press) and released without Shift on this component, and only when the
                    // caret did not move since keyPressed. That means the caret was already at an
                    // edge, so the key has nothing left to do inside the text.
                    if (historyHandler2 != null && (event.getComponent() == HintTextArea.this && (!event.isShiftDown() && !ctrlBeforeKey && (event.getKeyCode() == KeyEvent.VK_UP || event.getKeyCode() == KeyEvent.VK_DOWN)))) {
                        int curpos = getCaretPosition();
                        if (caretBeforeKey == curpos) {
                            historyNavigating = true;
                            // Measured on the old text before the handler can replace it, so the
                            // caret rules below compare old positions with the new text.
                            int firstNl = getText().indexOf('\n');
                            int lastNl = getText().lastIndexOf('\n');
                            int length = getText().length();
                            if (historyHandler2.handleHistoryEvent(event)) {
                                event.consume();
                                int nextNl = getText().indexOf('\n');
                                // Up puts the caret at the end of the new text; Down puts it one
                                // before the first newline. For example, new text "ab\ncd" gives 5
                                // for Up and 1 for Down, and with no newline both give the text
                                // length.
                                int newpos = event.getKeyCode() == KeyEvent.VK_UP ? getText().length() : (nextNl == -1 ? getText().length()
                                        : nextNl - 1);
                                // A caret that started at the beginning of the old last line goes
                                // to 0. For example, old text "ab\ncd" has lastNl 2, so a caret at
                                // 3 moves to 0.
                                if (lastNl > -1 && caretBeforeKey == lastNl + 1) {
                                    setCaretPosition(0);
                                } else if (curpos > newpos || (caretBeforeKey == length || caretBeforeKey == firstNl - 1)) {
                                    setCaretPosition(newpos);
                                } else {
                                    setCaretPosition(curpos);
                                }
                            }
                            historyNavigating = false;
                        }
                    }
                    // Runs whether or not the history handler took the key, so handleEvent still
                    // sees every converted release.
                    handleEvent(awtEvent);
                }
            }

            @Override
            public void keyPressed(KeyEvent event) {
                // Saved here so keyReleased can tell whether the key moved the caret or came with
                // Ctrl.
                caretBeforeKey = getCaretPosition();
                ctrlBeforeKey = event.isControlDown();
                // Shift+Tab is consumed here but still forwarded below.
                if (event.isShiftDown() && event.getKeyCode() == KeyEvent.VK_TAB) {
                    event.consume();
                }
                if (!event.isShiftDown() && (event.getKeyCode() == KeyEvent.VK_ENTER || event.getKeyCode() == KeyEvent.VK_TAB)) {
                    event.consume();
                }
                // Up at position 0 and Down at the end are consumed. In exactly these cases the
                // caret stays put, so keyReleased finds it unchanged and offers the key to
                // history.
                if (!event.isShiftDown() && (event.getKeyCode() == KeyEvent.VK_UP && getCaretPosition() == 0 || event.getKeyCode() == KeyEvent.VK_DOWN
                        && getCaretPosition() == getText().length())) {
                    event.consume();
                }
                // On macOS, Shift+Return (key char 13) appends a newline at the end of the text,
                // not at the caret.
                if (AppUtil.isMacOs && (event.isShiftDown() && event.getKeyChar() == 13)) {
                    setText(getText() + '\n');
                    event.consume();
                }
                forwardEvent(event);
            }

            // Shared by keyTyped and keyPressed; an event that convert maps to null is dropped.
            private final void forwardEvent(KeyEvent event) {
                Event awtEvent;
                if ((awtEvent = AWTEventTranslator.convert(event)) != null) {
                    handleEvent(awtEvent);
                }
            }
        });
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public void setValidationPattern(String string) {
    }

    @Override
    public void setAlignmentX(float f) {
    }

    @Override
    public char getDisplayedChar() {
        // Always '*', and setDisplayedChar ignores its argument, so the text is never masked.
        return '*';
    }

    @Override
    public void setDisplayedChar(char c) {
    }

    @Override
    public void moveCaretPosition(int position) {
        try {
            // Moves only the selection end, so the selection grows or shrinks from its current
            // start.
            super.setSelectionEnd(position);
        } catch (OldTextArea$ArrayOutOfBoundsException e) {
        }
    }

    @Override
    public void bringWindowToFront() {
        try {
            AppUtil.focusFrame(this);
        } catch (OldTextArea$ArrayOutOfBoundsException e) {
        }
    }

    @Nullable
    @Override
    public IInsertTextHandler getInsertTextHandler() {
        return null;
    }

    @Override
    public void paint(Graphics g) {
        try {
            super.paint(g);
            // text is the hint from the last paint; nowEmptyText is the hint only while the field
            // is empty, else null.
            String text = shownEmptyText;
            String nowEmptyText = "".equals(getText()) ? emptyText : null;
            // Outside macOS, when a hint was drawn before, the field is still empty and the hint
            // has changed, the inside (inset 1 pixel) is filled with the background so the old
            // string does not show under the new one.
            if (!AppUtil.isMacOs && (text != null && (!text.equals(nowEmptyText) && "".equals(getText())))) {
                g.setColor(getBackground());
                g.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
            }
            shownEmptyText = nowEmptyText;
            if (nowEmptyText != null && hintEnabled) {
                g.setColor(hintColor);
                // Drawn at x 6 and baseline 17, near the top-left of the first text line.
                g.drawString(nowEmptyText, 6, 17);
            }
        } catch (OldTextArea$ArrayOutOfBoundsException e) {
        }
    }
    public String getEmptyText() {
        return emptyText;
    }
    @Override
    public void setEmptyText(String string) {
        try {
            emptyText = string;
            // Repaint so paint picks up the new hint on its next run.
            repaint();
        } catch (OldTextArea$ArrayOutOfBoundsException e) {
        }
    }
    public Color getHintColor() {
        return hintColor;
    }
    public void setHintColor(Color color) {
        try {
            // No repaint here, so the new color appears at the next paint.
            hintColor = color;
        } catch (OldTextArea$ArrayOutOfBoundsException e) {
        }
    }
    public boolean isHistoryNavigating() {
        return historyNavigating;
    }
    @Override
    public synchronized int getCaretPosition() {
        try {
            return super.getCaretPosition();
        } catch (OldTextArea$ArrayOutOfBoundsException e) {
        }
        // Returned when the superclass call throws OldTextArea$ArrayOutOfBoundsException; the key
        // listener then sees caret 0.
        return 0;
    }
    @Override
    public void mouseClicked(MouseEvent e) {
        try {
            // A click brings the window forward through AppUtil and then asks for keyboard focus.
            AppUtil.activateMacWindow(this);
            requestFocus();
        } catch (OldTextArea$ArrayOutOfBoundsException e1) {
        }
    }
    @Override
    public void mousePressed(MouseEvent e) {
    }
    @Override
    public void mouseReleased(MouseEvent e) {
    }
    @Override
    public void mouseEntered(MouseEvent e) {
    }
    @Override
    public void mouseExited(MouseEvent e) {
    }
    @Override
    public boolean isAllowInsert() {
        return allowInsert;
    }
    @Override
    public void setAllowInsert(boolean allowInsert) {
        try {
            this.allowInsert = allowInsert;
        } catch (OldTextArea$ArrayOutOfBoundsException e) {
        }
    }
    @Override
    public Point getLocationOnScreen() {
        return super.getLocationOnScreen();
    }
}
