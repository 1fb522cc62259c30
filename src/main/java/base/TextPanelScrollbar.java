/*
 * Declares what a text panel needs from a scrollbar: reading and setting position and range, line
 * and page step sizes, adjustment listeners, enabled, visible and colour state, orientation and
 * repainting. getComponent exposes the AWT component that implements it. The method shapes follow
 * java.awt.Scrollbar, including setValues taking value, visible amount, minimum and maximum.
 */
package base;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.AdjustmentListener;

public interface TextPanelScrollbar {
	public abstract void setLineIncrement(final int lineIncrement) ;
	public abstract void setPageIncrement(final int pageIncrement) ;
	public abstract void addAdjustmentListener(final AdjustmentListener adjustmentListener) ;
	public abstract void setEnabled(final boolean enable) ;
	public abstract void setBackground(final Color c) ;
	public abstract void setVisible(final boolean visible) ;
	public abstract Component getComponent() ;
	public abstract int getVisibleAmount() ;
	public abstract int getMaximum() ;
	public abstract void setValue(final int newIndex) ;
	public abstract int getValue() ;
	public abstract void setValues(final int value, final int visibleAmount, final int minRange, final int maxRange) ; 
	public abstract void removeAdjustmentListener(final AdjustmentListener listener) ;
	public abstract void repaint() ;
	public abstract void setOrientation(final int orientation) ;
	
	public abstract boolean isEnabled();
	
	public abstract int getUnitIncrement() ;
	public abstract int getBlockIncrement() ;
}
