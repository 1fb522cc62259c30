/*
 * Holds a numbered anchor's word index and its position in a TextPanel, with x plus scrolled and
 * static y, and reports moves to the panel's property-change listeners.
 */
package base;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;

public class TextPanelAnchor {
    public final int id;

    public volatile String meta;

    public volatile int word = -1;

    public volatile int x;

    public volatile int yScrolled;

    public volatile int yStatic;

    public final TextPanel textPanel;

    public TextPanelAnchor(int id, String meta, TextPanel textPanel) {
        super();
        this.id = id;
        this.meta = meta;
        this.textPanel = textPanel;
    }

    /**
     * Keeps the lowest word index seen, where -1 means unset: with word 5, newWord 7 only logs a
     * duplicate warning, while newWord 3 replaces it. The event is named "anchor" plus the id and
     * carries (x, yStatic) points, so PropertyChangeSupport drops it when only yScrolled changed.
     */
    public void setPos(int newWord, int x, int yScrolled, int yStatic, int charCount) {
        if (newWord >= word && word != -1) {
            if (word != newWord) {
                GroupChat.debug("Warning: Duplicate °>{anchor}" + id + "<°");
            }
        } else {
            word = newWord;
        }
        if (this.x != x || this.yScrolled != yScrolled || this.yStatic != yStatic) {
            Point old = new Point(this.x, this.yStatic);
            this.x = x;
            this.yStatic = yStatic;
            this.yScrolled = yScrolled;
            Point p = new Point(this.x, this.yStatic);
            PropertyChangeSupport support = textPanel.propertyChangeSupport;
            if (support != null) {
                support.firePropertyChange(
                    new PropertyChangeEvent(this, "anchor" + id, old, p));
            }
        }
    }

    public Point getPosScrolled() {
        try {
            return new Point(x, yScrolled);
        } catch (TextPanelAnchor$NullPointerException e) {
            return null;
        }
    }

    public Point getPosStatic() {
        try {
            return new Point(x, yStatic);
        } catch (TextPanelAnchor$NullPointerException e) {
            return null;
        }
    }
}
