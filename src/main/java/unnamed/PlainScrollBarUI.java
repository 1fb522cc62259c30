/*
 * Scroll bar look based on the platform UI, painting the track as a flat fill in the component's
 * background colour.
 */
package unnamed;

import base.KnuddelsScrollBarUI$Exception;

import com.sun.java.swing.plaf.windows.WindowsScrollBarUI;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class PlainScrollBarUI extends WindowsScrollBarUI {

    // override paints
    public void paintTrack(Graphics g, JComponent c, Rectangle r) {
    	try{
        g.setColor(c.getBackground());
        ((Graphics2D) g).fill(r);
    	}catch(KnuddelsScrollBarUI$Exception ex){}
    }
}
