// Stand-in for the commercial Chromium browser component's lightweight rendering widget: renders nothing, takes input for no page.
package com.teamdev.jxbrowser.chromium.swing.internal;

import com.teamdev.jxbrowser.chromium.swing.internal.events.LightWeightWidgetListener;

import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class LightWeightWidget extends JComponent {

    private static final long serialVersionUID = 1L;

    private static final Image BLANK = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

    /** the page as painted: blank */
    public Image getImage() {
        // A fixed blank 1×1 image; the real widget returns the rendered page.
        return BLANK;
    }

    /** nothing is ever painted, so there is no repaint to report */
    public void addLightWeightWidgetListener(LightWeightWidgetListener listener) {
    }

    // Input forwarded to the page goes nowhere: there is no page.

    public void forwardKeyTypedEvent(KeyEvent event) {
    }

    public void forwardKeyPressedEvent(KeyEvent event) {
    }

    public void forwardKeyReleasedEvent(KeyEvent event) {
    }

    public void forwardMouseEvent(MouseEvent event) {
    }

    public void forwardMouseWheelEvent(MouseWheelEvent event) {
    }

    public void focus() {
    }

    public void unfocus() {
    }
}
