/*
 * Draws a drop-down selector inside a TextPanel and, on click, opens a popup list placed through
 * the panel's InstantWhoisTarget. The popup is an AWT List or a Swing JList, chosen by the panel's
 * scrollbar setting. createTextPanel builds and measures an instance from a parameter table. paint
 * fixes the font and row height on its first call and records textOffset, which handleClick later
 * uses to position the popup. Releasing the mouse on the list sets selectedIndex and, if it
 * changed, sends the onchange script with placeholders filled. actionPerformed clears the popup so
 * the next click opens a fresh one.
 */
package base;

import ani.Stage;

import base.instantwhois.InstantWhoisTarget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.List;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JList;

import unnamed.PulldownListener2;
import unnamed.StringUtil;
import unnamed.AppUtil;

public class TextPanelChoiceBox implements ItemListener, MouseMotionListener, MouseListener, ActionListener {
    /**
     * Zero until set from the "width" parameter or filled in by measureText.
     */
    private int width = 0;

    private int height = 0;

    /**
     * Widest element in pixels plus 8, set by measureText; the popup is never narrower than this.
     */
    private int textWidth = 0;

    private Font font;

    /**
     * Stays -1 until the first paint sets it from the font's line height; popup sizing and hover
     * hit-testing divide by it.
     */
    private int rowHeight = -1;

    private Color foreground;

    private Color borderColor;

    private Color background;

    private int imageOffset;

    private Color[] gradientColors;

    private Color textColor;

    /**
     * Display labels in list order; elementIDs holds matching ids by index and may be shorter, in
     * which case getSelectedId yields an empty string.
     */
    public Vector<String> elements = new Vector<String>();

    public Vector<String> elementIDs = new Vector<String>();

    /**
     * -1, or any index outside elements, means no selection and an empty displayed text.
     */
    public int selectedIndex = -1;

    private ImageObserver imgObs;

    private final TextPanel panel;

    /**
     * Non-null while a popup is open; a click in that state only dismisses it.
     */
    private PulldownListener2 popup;

    /**
     * Vertical shift computed in paint and reused by handleClick so the popup lines up with the
     * drawn box.
     */
    private int textOffset;

    private String onChangeScript;

    public static String getWord() {
        return TextPanel.CHOICE;
    }

    /**
     * Only "onchange" is read here; elements, ids and sizes are filled in by createTextPanel.
     */
    public TextPanelChoiceBox(TextPanel textPanel, Hashtable param) {
        panel = textPanel;
        imageOffset = 1;
        foreground = Color.black;
        this.onChangeScript = (String) param.get("onchange");
        borderColor = new Color(112, 112, 112);
        textColor = Color.black;
        background = Color.white;
        gradientColors = new Color[] { new Color(242, 242, 242), new Color(235, 235, 235), new Color(219, 219, 219),
                new Color(207, 207, 207) };
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void handleClick(int mx, int my, int scrollX, int scrollY, boolean pressed, boolean visible, boolean hovering, boolean enabled, TextPanel textPanel) {
        try {
            // A second click while the popup is open closes it instead of opening another.
            if (popup != null) {
                popup.dismiss();
                return;
            }
            InstantWhoisTarget whoisTar = textPanel.getInstantWhoisTarget();
            if (whoisTar == null) {
                return;
            }
            // The list is built before sizing so that setLocation and setSize below apply to it.
            Component comp = panel.isUseAwtScrollbars() ? createAwtList() : createSwingList();
            int maxHeight = whoisTar.getInstantWhoisParentSize().height;
            // One row per element, plus 4 pixels for the AWT list; for example, 5 rows of 16
            // pixels give 84 with AWT and 80 with Swing.
            int popupHeight = rowHeight * elements.size() + (panel.isUseAwtScrollbars() ? 4 : 0);
            int xdiff, ydiff;
            // For a Stage, the offset is the panel's location minus half its size, so the location
            // is treated as the panel's centre.
            if (whoisTar instanceof Stage) {
                Point p = ((Stage) whoisTar).getLocation(textPanel);
                ydiff = p.y - textPanel.getHeight() / 2;
                xdiff = p.x - textPanel.getWidth() / 2;
                p = new Point(xdiff, ydiff);
                xdiff = p.x;
                ydiff = p.y;
            } else {
                // Otherwise the offset is the screen-space difference between the panel and the
                // target component.
                Point offset = textPanel.getLocationOnScreen();
                Point p = whoisTar.getInstantWhoisTargetComponent().getLocationOnScreen();
                xdiff = offset.x - p.x;
                ydiff = offset.y - p.y;
            }
            int popupWidth = Math.max(textWidth, getWidth());
            int top = scrollY + ydiff + textOffset;
            int lowerDiff = scrollY + ydiff + textOffset - height;
            int upperDiff = maxHeight - (scrollY + ydiff + textOffset);
            // The popup opens downward when the room from the start point to maxHeight fits it or
            // is at least the room above the box; otherwise it opens upward.
            if (upperDiff >= popupHeight || upperDiff >= lowerDiff) {
                top = scrollY + ydiff + textOffset - 1;
                comp.setLocation(scrollX + xdiff, top);
                if (top + popupHeight > maxHeight) {
                    popupHeight = maxHeight - top;
                    // Trims to whole rows plus 4: with maxHeight 300, top 225 and rows of 16, 75
                    // becomes 75 - (11 - 4) = 68.
                    popupHeight -= (popupHeight % rowHeight) - 4;
                    // A shortened list is widened by the box height, at least 20 pixels.
                    popupWidth = Math.max(textWidth + Math.max(height, 20), getWidth());
                }
                comp.setSize(popupWidth, popupHeight);
            } else {
                // Moves the popup up so that it ends just above the box.
                top = top - popupHeight - height + 1;
                if (top < 0) {
                    // A negative top is snapped into view: with top -10 and rows of 16, -10 % 16
                    // is -10, so top becomes 6 and the height loses 16, one row.
                    int snappedTop = rowHeight + (top % rowHeight);
                    popupHeight += top - snappedTop;
                    top = snappedTop;
                    popupWidth = Math.max(textWidth + Math.max(height, 20), getWidth());
                }
                comp.setLocation(scrollX + xdiff, top);
                comp.setSize(popupWidth, popupHeight);
            }
            // The popup is added to the target, and the target component gets the
            // PulldownListener2 as a mouse listener; actionPerformed removes that listener again.
            Component[] tar = { comp };
            whoisTar.addInstantWhois(tar);
            popup = new PulldownListener2(tar, whoisTar, textPanel, null);
            popup.setRemoveListener(this);
            whoisTar.getInstantWhoisTargetComponent().addMouseListener(popup);
        } catch (TextPanelChoiceBox$IOException e) {
            return;
        }
    }

    /**
     * Fills placeholders in the onchange script: "pick(SELECTED_INDEX)" with index 2 becomes
     * "pick(2)". With no valid selection, the text and id placeholders become empty strings.
     */
    private final void fireChange() {
        if (onChangeScript != null) {
            String cmd = onChangeScript.replace("SELECTED_TEXT", getSelectedText()).replace("SELECTED_ID", getSelectedId())
                    .replace("SELECTED_INDEX", String.valueOf(selectedIndex));
            panel.getGroupChatInstance().sendWithAppletCommands(cmd, GroupChat.getTopParent(panel));
        }
    }

    private final Component createSwingList() {
        JList swingList = new JList(elements.toArray());
        // The pre-selection is skipped when the index is out of range, so the list opens with
        // nothing highlighted.
        if (selectedIndex > -1 && selectedIndex < elements.size()) {
            swingList.setSelectedIndex(selectedIndex);
        }
        swingList.setFixedCellHeight(rowHeight);
        swingList.setFont(font);
        swingList.addMouseMotionListener(this);
        swingList.addMouseListener(this);
        return swingList;
    }

    /**
     * Uses this object as its mouse listeners, so hovering moves the highlight and releasing the
     * button commits the choice.
     */
    private final Component createAwtList() {
        try {
            List awtList = new List();
            for (int i = 0; i < elements.size(); i++) {
                awtList.add(elements.elementAt(i).toString());
            }
            if (selectedIndex > -1 && selectedIndex < elements.size()) {
                awtList.select(selectedIndex);
            }
            awtList.setFont(font);
            awtList.addMouseMotionListener(this);
            awtList.addMouseListener(this);
            awtList.addItemListener(this);
            return awtList;
        } catch (TextPanelChoiceBox$IOException e) {
            return null;
        }
    }

    /**
     * Explicit sizes win. Otherwise height is the font's line height, at least 10, and width is
     * textWidth + height, leaving a square for the arrow button. For example, a widest label of 60
     * gives textWidth 68, and with height 15 the width is 83.
     */
    private final void measureText() {
        FontMetrics fm = AppUtil.getToolkit().getFontMetrics(font);
        int maxLength = 0;
        for (int i = 0; i < elements.size(); i++) {
            maxLength = Math.max(maxLength, fm.stringWidth(elements.elementAt(i).toString()));
        }
        textWidth = maxLength + 8;
        if (height <= 0)
            height = Math.max(fm.getHeight(), 10);
        if (width <= 0)
            width = textWidth + height;
    }

    public void paint(Graphics g, int x, int y, int charHeight, Font font) {
        int w = getWidth(), h = getHeight();
        String text = getSelectedText();
        // Font and rowHeight come from the first paint's font only; later calls use their font
        // argument for drawing.
        if (rowHeight < 0) {
            this.font = font;
            FontMetrics fm = g.getFontMetrics(font);
            rowHeight = fm.getHeight();
        }
        // Centres the box on the text line: h 20 and charHeight 14 give (20 - 14) / 2 - 1 = 2.
        textOffset = (h - charHeight) / 2 - 1;
        g.translate(x, y - h + textOffset);
        g.setColor(Color.white);
        g.fillRect(0, 1, w - 1, h - 2);
        g.setColor(Color.gray);
        g.drawRect(0, 1, w - 1, h - 2);
        paintComboBoxSelect(g, w, h, null, imgObs, foreground, font, rowHeight, text, borderColor, background, this.imageOffset,
                this.gradientColors, this.textColor);
        // Undoes the translate above exactly, so the caller's Graphics origin is unchanged.
        g.translate(-x, -y + h - textOffset);
    }

    /**
     * Returns an empty string rather than null when nothing valid is selected, so string
     * replacement and drawing never see null.
     */
    private final String getSelectedText() {
        return (elements != null && selectedIndex >= 0 && selectedIndex < elements.size()) ? elements.elementAt(selectedIndex) : "";
    }

    private final String getSelectedId() {
        try {
            return ((elementIDs != null && selectedIndex >= 0 && selectedIndex < elementIDs.size()) ? elementIDs.elementAt(selectedIndex)
                    : "");
        } catch (TextPanelChoiceBox$IOException e) {
            return null;
        }
    }

    /**
     * Labels and ids are split on ';'. "height" and "width" are parsed through toString, so a
     * non-numeric value throws NumberFormatException to the caller. measureText runs last, so
     * explicit sizes are kept.
     */
    public static TextPanelChoiceBox createTextPanel(int chars, Hashtable param, TextPanel panel, Font font) {
        TextPanelChoiceBox textPanel = new TextPanelChoiceBox(panel, param);
        textPanel.font = font;
        if (param.containsKey("elements")) {
            Object o = param.get("elements");
            if (o != null) {
                String elements = (String) o;
                String[] splitted = StringUtil.splitChar(elements, ';');
                for (int i = 0; i < splitted.length; i++) {
                    textPanel.elements.add(splitted[i]);
                }
            }
            // chars becomes the initial selection, but only when an "elements" key is present,
            // even if its value is null.
            textPanel.selectedIndex = chars;
        }
        if (param.containsKey("ids")) {
            Object o = param.get("ids");
            if (o != null) {
                String ids = (String) o;
                String[] splitted = StringUtil.splitChar(ids, ';');
                for (int i = 0; i < splitted.length; i++) {
                    textPanel.elementIDs.add(splitted[i]);
                }
            }
        }
        if (param.containsKey("height")) {
            textPanel.height = Integer.parseInt(param.get("height").toString());
        }
        if (param.containsKey("width")) {
            textPanel.width = Integer.parseInt(param.get("width").toString());
        }
        textPanel.measureText();
        return textPanel;
    }

    /**
     * Draws a box of the given width and height at the current origin.
     */
    public static void paintComboBoxSelect(Graphics g, int width, int height, 
    									   KImage image, ImageObserver imgObs, 
    									   Color fore, Font font,
    		                               int rowHeight, String selText, 
    		                               Color borderColor, Color bkg, 
    		                               int imageOffset, Color[] gradientColors,
    		                               Color textColor) {
        int xOffs = 4;
        // The image is drawn only when it is neither null nor the shared empty image, and the text
        // then starts 2 pixels after the image's width.
        if (image != KImage.NULLIMAGE && image != null) {
            g.drawImage(image.getImage(), xOffs, height / 2 - image.getHeight(null) / 2 + imageOffset, imgObs);
            xOffs += image.getImage().getWidth(null) + 2;
        }
        g.setColor(fore);
        if (font != null)
            g.setFont(font);
        // cropping
        Shape oldClip = g.getClip();
        if (oldClip != null) {
            // Narrows any existing clip to the inner box instead of replacing it, so the text
            // never spills outside either area; the old clip is restored after drawing.
            g.setClip(oldClip.getBounds().intersection(new Rectangle(1, 1, width - 2, height - 2)));
        } else {
            g.setClip(1, 1, width - 2, height - 2);
        }
        // Text
        int textY = height - (height - g.getFontMetrics().getAscent()) / 2 - 2;
        g.drawString(selText, xOffs, textY);
        // cropping
        g.setClip(oldClip);
        // Button-Border
        int size = height - 2;
        // The outer square is height - 2 on a side at the right edge; an inner square 2 pixels
        // smaller is then drawn in the background colour.
        g.setColor(borderColor);
        g.drawRect(width - size - 1, 1, size, size);
        g.setColor(bkg);
        size -= 2;
        g.drawRect(width - size - 2, 2, size, size);
        // Highlighting
        TextPanel.drawTrend(g, 3, 3 + size - 1, width - size - 1, width - size - 1, width - 2, width - 2, gradientColors[0], gradientColors[3]);
        // Arrow
        int triX = width - height / 2 + 1, triY = height / 2 + 1;
        // Draws a downward triangle centred in the button, whose middle vertex is the lowest:
        // height 20 gives size 16, xw 4 and yw 2.
        int xw = (int) (size / 3.5), yw = size / 6;
        g.setColor(textColor);
        g.fillPolygon(new Polygon(new int[] { triX - xw, triX, triX + xw }, new int[] { triY - yw, triY + yw, triY - yw }, 3));
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        ;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        ;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        ;
    }

    @Override
    public void mouseExited(MouseEvent e) {
        ;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        ;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Takes the selection from whichever list type raised the event, then closes the popup.
        Component c = (Component) e.getSource();
        if (c instanceof List) {
            setSelection(((List) c).getSelectedIndex());
        } else if (c instanceof JList) {
            setSelection(((JList) c).getSelectedIndex());
        }
        if (popup != null)
            popup.dismiss();
    }

    private final void setSelection(int newSelection) {
        // Ignores a repeat of the current index, so the onchange script is sent only on a real
        // change.
        if (newSelection != selectedIndex) {
            selectedIndex = newSelection;
            fireChange();
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        ;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        Component c = (Component) e.getSource();
        // Highlights the row under the pointer, y / rowHeight (y 37 with rows of 16 gives row 2),
        // but only while the list is tall enough to show every row.
        if (c.getHeight() >= elements.size() * rowHeight) {
            if (c instanceof List) {
                ((List) c).select(e.getY() / rowHeight);
            } else {
                ((JList) c).setSelectedIndex(e.getY() / rowHeight);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // The source must be a PulldownListener2, or the cast fails. popup is cleared only if it
        // is that same listener, and the panel is repainted.
        PulldownListener2 listener = (PulldownListener2) source;
        listener.getTarget().getInstantWhoisTargetComponent().removeMouseListener(listener);
        if (popup == source)
            popup = null;
        if (panel != null)
            panel.repaint();
    }
}
