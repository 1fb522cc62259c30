/*
 * Restyles a Windows scroll bar: the track becomes a flat fill in the component's background
 * color, the thumb a rounded rectangle with a white-to-gray gradient, and both arrow buttons
 * StyledArrowButton instances with their own gradient and triangle. Thumb and button widths come
 * from the fixed buttonSize, not from the bounds Swing passes in; only heights are taken from
 * there.
 */
package unnamed;

import base.extension.tmpl4stage.sprites.KnuddelsScrollBarUI$IOException;

import com.sun.java.swing.plaf.windows.WindowsScrollBarUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicArrowButton;

public class ScrollBarStyleUI extends WindowsScrollBarUI {
	
	/**
	 * Fixed 16-px width used for the thumb, the button outlines and the gradient end points.
	 */
	private final int buttonSize = 16;

	@Override
    public void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
		try{
		g.setColor(c.getBackground());
		((Graphics2D)g).fill(trackBounds);
		}catch(KnuddelsScrollBarUI$IOException e){}
	}
	
	@Override
	public void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
		try{
		Graphics2D g2d = (Graphics2D) g;
		
		// White outer outline
		g2d.setColor(Color.WHITE);
		// The white outline starts at x, while the fill and the gray stroke start at x+1, so the
		// white shows as a 1-px edge on the left.
		g2d.drawRoundRect(thumbBounds.x, thumbBounds.y, buttonSize - 1, thumbBounds.height - 1 + 1, 3, 3);
		
		// Horizontal gradient from white to light gray
		g2d.setPaint(new LinearGradientPaint(thumbBounds.x+1, thumbBounds.y, buttonSize - 1, thumbBounds.y,
				new float[] { 0.3F, 1.0F }, new Color[] { Color.WHITE, Color.LIGHT_GRAY }));
						
		// Fill styled rectangle shape
		g2d.fillRoundRect(thumbBounds.x + 1, thumbBounds.y, buttonSize - 1, thumbBounds.height - 2 + 1, 3, 3);
		
		// Draw styled rectangle stroke
		g2d.setColor(new Color(151, 151, 151));
		g2d.drawRoundRect(thumbBounds.x + 1, thumbBounds.y, buttonSize - 1, thumbBounds.height - 2 + 1, 3, 3);
		}catch(KnuddelsScrollBarUI$IOException e){}
	}
	
	/**
	 * Both arrow buttons use one class; the orientation passed in picks the direction of the
	 * triangle.
	 */
	public JButton createDecreaseButton(int orientation) {
		try{return new StyledArrowButton(orientation);
	}
	catch(KnuddelsScrollBarUI$IOException e){
		return null;
	}
	}
	
	public JButton createIncreaseButton(int orientation) {
		try{return new StyledArrowButton(orientation);
	}catch(KnuddelsScrollBarUI$IOException e){
		return null;
	}
	}
	
	@Override
	public void paintDecreaseHighlight(Graphics g) {
		try{
		super.paintDecreaseHighlight(g);
	}catch(KnuddelsScrollBarUI$IOException e){}
	}
	
	@Override
    public void paintIncreaseHighlight(Graphics g) {
		try{
        super.paintIncreaseHighlight(g);
	}catch(KnuddelsScrollBarUI$IOException e){}
    }

	public class StyledArrowButton extends BasicArrowButton {
		
		private static final long serialVersionUID = 4318550218738724391L;

		public StyledArrowButton(int direction) {
			super(direction);
		}

		@Override
		public void paint(Graphics g) {
			try{
			boolean isPressed = getModel().isPressed();

			Graphics2D g2d = (Graphics2D) g;
			
			// Draw rectangle's stroke
			g2d.setColor(Color.WHITE);
			g2d.drawRoundRect(0, 0, buttonSize - 1, getHeight() - 1, 3, 3);

			// Pressing darkens both gradient stops: the start goes from 227 to 207 and the end
			// from 242 to 227.
			Color start = isPressed ? new Color(207, 207, 207) : new Color(227, 227, 227);
			Color end = isPressed ? new Color(227, 227, 227) : new Color(242, 242, 242);

			// Gradient fill, darker while pressed
			g2d.setPaint(new LinearGradientPaint(1, 0, buttonSize - 1, getHeight() - 1,
					new float[] { 0.3F, 1.0F }, new Color[] { start, end }));

			// Fill styled rectangle shape
			g2d.fillRoundRect(1, 0, buttonSize - 1, getHeight() - 1, 3, 3);
			
			// Draw styled rectangle stroke
			g2d.setColor(new Color(227, 227, 227));
			g2d.drawRoundRect(1, 0, buttonSize - 1, getHeight() - 1, 3, 3);

			// The 4-px triangle sits at x = 7 and is centered vertically; a 16-px button puts it
			// at y = 6.
			paintTriangle(g, 7, (getHeight() - 4) / 2, 4, direction, true);
		}
		catch(KnuddelsScrollBarUI$IOException e){}
	}
		@Override
	    public Dimension getPreferredSize() {
	    	return super.getPreferredSize();
	    }
	    
	} 
}
