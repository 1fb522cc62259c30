/*
 * createComponents shrinks a TextPanel inward, covers the middle band with a canvas of full width,
 * and adds strips above and below whose insets follow a circle. All the canvases share one
 * background painter and one UniqueItemTimer, whose threshold is set to the number of corner
 * strips. createBorderPanels builds rows one pixel high.
 */
package unnamed;

import base.BackgroundPainter;
import base.ImageBox;
import base.RoundCornerComponentFactory$ParseException;
import base.TextPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Vector;

/**
 * Builds components with round corners by surrounding them with helper components
 * that paint the shared background line by line.
 */
public class RoundCornerFactory {

	/**
	 * Creates the component together with its corner components (helper rectangles)
	 */
	public static Component[] createComponents(String path, TextPanel comp, Rectangle rect, int edge) {
		try {
			comp.disallowScrollbar();
			comp.setBackgroundColor(Color.white);
			comp.setLinkHighlightColor(Color.red);
			ImageBox ib = ImageBox.getInstance(path, 0);
			ComponentBackgroundPainter backgr = new ComponentBackgroundPainter(ib, rect, comp);
			comp.setBackgroundPainter(backgr);
			// An edge of 0 or 1 means no rounding: only the panel is returned, with its painter
			// set and its bounds left as they are.
			if (edge <= 1) {
				return new Component[] {comp};

			} else {
				// Inset of the inner panel: edge 10 gives 10 - floor(7.07) = 3 px on each side.
				int of = (int) (edge - Math.floor(edge / 1.414213562373));
				comp.setBounds(rect.x + of, rect.y + of, rect.width - 2 * of, rect.height - 2 * of);
				UniqueItemTimer timer = new UniqueItemTimer(-1);
				PainterCanvas highCover = new PainterCanvas(backgr, timer);
				highCover.setBounds(rect.x, rect.y + edge, rect.width, rect.height - 2 * edge);
				Vector l = createCornerPanels(highCover, edge, backgr, timer);
				l.addElement(highCover);
				l.addElement(comp);
				// Order of the result: the corner strips first, then the middle canvas, then the
				// panel itself.
				Component[] result = new Component[l.size()];
				for (int i = 0; i < result.length; i++) {
					result[i] = (Component) l.elementAt(i);
				}
				
				return result;
			}
		} catch (RoundCornerComponentFactory$ParseException e) {
			return null;
		}
		
	}
	
	
	public static Component[] createBorderPanels(Component comp, int edge) {
		// Returns the edge top rows followed by the edge bottom rows. Row i is inset by i on both
		// sides and moves i pixels away from the component. Only the top rows follow the
		// component's moves.
		Component[] result = new Component[2 * edge];
		Rectangle compBounds = comp.getBounds();
		
		for (int i = 0; i < edge; i++) {
			Panel border1 = new Panel();
			border1.setBounds(compBounds.x + i, compBounds.y - i, compBounds.width - 2 * i, 1);
			comp.addComponentListener(new MoveSyncListener(border1, compBounds));
			result[i] = border1;
		}
		
		for (int i = 0; i < edge; i++) {
			Panel border2 = new Panel();
			border2.setBounds(compBounds.x + i, compBounds.y + compBounds.height + i, compBounds.width - 2 * i, 1);
			result[i + edge] = border2;
		}
				
		return result;
	}
	
	
	
	/**
	 * Creates the corner lines of a rectangle with rounded shape.
	 * Needs to know the size of the corner and the outer dimensions of the component
	 */
	public static Vector createCornerPanels(Component comp, int edge, BackgroundPainter backgr, UniqueItemTimer timer) {
		try {
			Vector result = new Vector();
			Rectangle bounds = comp.getBounds();
			// Neighbouring rows with the same inset are merged into one strip of height bl, and i
			// skips past them, so there are at most edge pairs.
			for (int i = 0; i < edge; i++) {
				int ci = cornerInset(edge, i);
				int bl = 1;
				while (i + 1 < edge && ci == cornerInset(edge, i + 1)) {
					bl++;
					i++;
				}
				PainterCanvas panel1 = new PainterCanvas(backgr, timer);
				// Example with edge 3: the insets are 0, 0 and 1. Rows 0 and 1 merge into a strip
				// at bounds.y-2 with height 2, then row 2 gives a strip at bounds.y-3 with height
				// 1.
				panel1.setBounds(bounds.x + ci, bounds.y - i - 1, bounds.width - 2 * ci, bl);
				result.addElement(panel1);
				PainterCanvas panel2 = new PainterCanvas(backgr, timer);
				panel2.setBounds(bounds.x + ci, bounds.y + bounds.height + i + 1 - bl, bounds.width - 2 * ci, bl);
				result.addElement(panel2);
			}
			// The threshold counts both the top and the bottom strips; edge 3 gives 4.
			timer.setThreshold(result.size());
			return result;
		} catch (RoundCornerComponentFactory$ParseException e) {
			return null;
		}
	}

	/**
	 * Returns the left/right inset of the i-th line in a corner rectangle
	 */
	private static int cornerInset(int edge, double i) {
		try {
			// Samples a circle of radius edge at the middle of the row: inset = edge - sqrt(edge²
			// - s²), then rounded.
			double s = i + 0.5;
			return (int) Math.round(edge - Math.sqrt(edge * edge - s * s));
		} catch (RoundCornerComponentFactory$ParseException e) {
			return 0;
		}
	}
	
	
	/**
	 * Copies show and hide from the watched component to the target, and shifts the target by each
	 * move, measured from the last bounds it saw.
	 */
	private static class MoveSyncListener implements ComponentListener {
		
		public Component target;
		public Rectangle bounds;
		
		private MoveSyncListener(Component target, Rectangle bounds) {
			super();
			this.target = target;
			this.bounds = bounds;
		}

		public void componentHidden(ComponentEvent e) {
			try {
				target.hide();
			} catch (RoundCornerComponentFactory$ParseException ex) {
			}
		}

		public void componentMoved(ComponentEvent e) {
			try {
				Rectangle nb = e.getComponent().getBounds();
				Rectangle tb = target.getBounds();
				target.move(tb.x + nb.x - bounds.x, tb.y + nb.y - bounds.y);
				bounds = nb;
			} catch (RoundCornerComponentFactory$ParseException ex) {
			}
		}

		public void componentResized(ComponentEvent e) {
		}

		public void componentShown(ComponentEvent e) {
			try {
				target.show();
			} catch (RoundCornerComponentFactory$ParseException ex) {
			}
		}
	}

}
