/*
 * Sprite contract for items drawn in a text panel. Each exposes a name, id and size, a painted
 * flag the caller sets and reads, background and bounded paint calls that take an attribute table,
 * and repaint preferences.
 */
package base;

import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

import unnamed.Sprite;

public interface ITextPanelSprite extends Sprite {
	public String getName();
	public int getID();
	public int getHeight();
	public int getWidth();
	public void setPaintedFlag(boolean painted);
	public boolean getPaintedFlag();
	public boolean isDetachedFromText();
	public void paintOnBackground(Graphics g, int x, int y, ImageObserver observer, Hashtable att);
	public boolean paint(Graphics g, int x, int y, int width, int height, ImageObserver observer, Hashtable att);
	public boolean wantsAutoRepaint();
	public boolean getUseSlowRepaint();
	public void kill();
}
