/*
 * A lightweight AWT component that draws one line of text over an optional background. The
 * background can be a countdown bar that shrinks as a timeout runs out, or a fade-out strip. With
 * a null label it only fills a fixed size, serving as a spacer. It can also act as a tab ("rider")
 * linked to left and right neighbours; pressing it brings it to front, pushes the neighbours back
 * with falling zIndex and fires an ActionEvent. calcExtend refreshes the text metrics that
 * getXPos, getYPos and preferredSize read, so it must run after each font or text change.
 */
package base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import unnamed.TextUtils;
import unnamed.GraphicsUtils;
import unnamed.AppletUtils;
import unnamed.KeyPairSource;

public class TransLabel extends Component implements MouseListener {
	
	/**
	 * Horizontal alignment bits of attribute: getXPos tests MIDDLE before RIGHT, and with neither
	 * set the text starts at x = 2, which is what LEFT gives.
	 */
	public final static int LEFT	 = 0x20000, MIDDLE  = 0x40000, RIGHT  = 0x80000;
	/**
	 * Vertical alignment bits: getYPos tests CEILING before FLOOR and centres the text when
	 * neither is set, so CENTERED is never tested.
	 */
	public final static int CEILING  = 0x800000, CENTERED = 0x1000000, FLOOR = 0x2000000;
	public final static int UNDERLINED = 1;



	/**
	 * Colours of the countdown bar while more than trendThreshold millis remain; after that
	 * blinkTrend takes over.
	 */
	private Color[] normalTrend = GraphicalButton.LIGHTGRAY_TREND;
	
	public String label = null;
	private Color 
		foreground = null, background = null;
	
	/**
	 * Text metrics filled by calcExtend; descent includes the font's leading, and baselineOffset
	 * is added to every y position.
	 */
	private int 
		textHeight = 0, textWidth = 0, ascent = 0, descent = 0, 
		attribute, baselineOffset;
	public ActionListener listener = null;
	/**
	 * trendEnd is the drawn end of the bar, which paint eases toward timeoutAt; trendDuration is
	 * the span that maps to the full width.
	 */
	private long trendDuration, trendEnd, timeoutAt, trendThreshold;
	private GroupChat repaintRegistry;
	private int forcedWidth, forcedHeight;
	/**
	 * A fadeoutStart of -1 means no fade; any value >= 0 makes paint draw the fade instead of the
	 * countdown.
	 */
	private int fadeoutStart = -1, fadeoutLength = -1;
	private Color 
		frontColor, nonFrontColor;
	/**
	 * Component handed to the repaint registry while the countdown bar animates.
	 */
	private Component repaintComponent = this;
	
	// riders stuff
	public boolean isClosingRider = false, isRider = false, mouseIn = false;
	public TransLabel 
		leftRider = null, rightRider = null;
	public int zIndex = 0;
	public Color onTopColor = Color.white;
	
	/**
	 * Scratch array that drawRider reuses to sort this label and its two neighbours by zIndex.
	 */
	private TransLabel[] riderOrder = new TransLabel[3];
	
	private Insets padding = new Insets(0,0,0,0);

	/**
	 * Uses a null label, so no mouse listener is added, no text is drawn and preferredSize returns
	 * the forced size.
	 */
	public static Component spacer(int width, int height) {
		return spacer(width, height, null);
	}
	public static Component spacer(int width, int height, Color fill) {
		return new TransLabel(null).forceSize(width, height, fill);
	}
	
	public TransLabel() {
		this(""); 
	}
	
	public TransLabel(String label) {
		this(label, 0, false);
	}

	public TransLabel(String label, boolean bold) {
		this(label, 0, bold);
	}

	/**
	 * The label starts with the given attribute and a plain font.
	 */
	public TransLabel(String label, int attribute) {
		this(label, attribute, false);
	}

	/**
	 * Only a non-null label gets the font and the mouse listener, which leaves spacers deaf to
	 * clicks.
	 */
	public TransLabel(String label, int attribute, boolean bold) {
		if (label != null) {
			this.label = label;
			this.setFont(new Font("Arial", bold ? Font.BOLD : Font.PLAIN, 12));
			addMouseListener(this);
		}
		this.attribute = attribute;
		this.foreground = Color.black;
	}

	/**
	 * trendEnd and timeoutAt start equal, so the first paint draws the bar at its true length
	 * without easing. For example, 30000 ms left of a 60000 ms total fills half the width.
	 */
	public void startTimeout(GroupChat repaintRegistry,
							 long millisLeft, long totalMillis, long trendThreshold) {
		this.repaintRegistry = repaintRegistry;
		this.trendEnd 
			= this.timeoutAt = System.currentTimeMillis() + millisLeft;
		this.trendDuration = totalMillis;
		this.trendThreshold = trendThreshold;
	}

	public String getText() { return label; }
	public int getAttribute() { return attribute; }

	/**
	 * XOR toggles the bit, so adding a bit that is already set clears it again.
	 */
	public void addAttribute(int attr) { attribute ^= attr; }

	/**
	 * A rider loses a third of its height on each side that has no neighbour, to make room for the
	 * slanted edge. For example, width 100, height 30, no neighbours and text 40 wide give
	 * rideWidth 10, an inner width of 80 and x = (80 - 40 + 1) / 2 + 10 = 30. RIGHT keeps a 2 px
	 * margin and never goes below 0.
	 */
	public int getXPos() {
		int width = getBounds().width, 
			rideWidth = getBounds().height * 1/3;
		if (isRider) {
			if (leftRider == null) {
				width -= rideWidth;
			}
			if (rightRider == null) {
				width -= rideWidth;
			}
			int pos = (width - textWidth + 1)/2;
			if (leftRider == null) {
				pos += rideWidth;
			}
			return pos;
		}
		else if ((attribute & MIDDLE) != 0) {
			return (width - textWidth + 1)/2;
		}
		else if ((attribute & RIGHT) != 0) {
			return Math.max(width - 2 - textWidth, 0);
		}
		return 2;
	}
	
	/**
	 * Returns the baseline y. For example, height 30, textHeight 15 and ascent 12 give (30 - 15) /
	 * 2 + 12 = 19 when centred.
	 */
	public int getYPos() {
		if ((attribute & CEILING) != 0) {
			return 2 + ascent + baselineOffset;
		}
		else if ((attribute & FLOOR) != 0) {
			return getBounds().height - 2 - textHeight + ascent + baselineOffset;
		}
		return (getBounds().height - textHeight)/2 + ascent + baselineOffset;
	}
	
	public void calcExtend() {
		if (label == null) {
			return;
		}
		FontMetrics fm = TextUtils.getFontMetrics(getFont());
		textWidth = fm.stringWidth(label);
		textHeight = fm.getHeight();
		ascent = fm.getAscent();
		descent = textHeight - ascent;
	}

	/**
	 * The forced size only matters while label is null; with text, preferredSize measures the text
	 * instead.
	 */
	public TransLabel forceSize(int width, int height, Color background) {
		forcedWidth = width;
		forcedHeight = height;
		if (background != null) {
			setBackground(background);
		}
		return this;
	}
	
	/**
	 * A null font is ignored. invalidate makes the layout ask preferredSize again for the new
	 * metrics.
	 */
	public void setFont(Font f) {
		if (f != null) {
			super.setFont(f);
		} else {
			return;
		}

		calcExtend();

		invalidate();
	}

	public void setForeground(Color foreground) {
		this.foreground = foreground;
		repaint();
	}

	public void setBackground(Color background) {
		this.background = background;
		repaint();
	}
	
	public Color getBackground() {
		return background;
	}

	public Color getForeground() {
		return foreground;
	}

	// paints without clearing first
	public void update(Graphics g) { paint(g); } 

	/**
	 * A null text keeps the old metrics, because calcExtend returns early, and paint then stops
	 * after the background.
	 */
	public void setText(String label) {
		this.label = label;
		calcExtend();
		repaint();
	}

	/**
	 * Paints the background first (fade or countdown), then the rider shape, then the text, then
	 * the optional underline.
	 */
	public void paint(Graphics g) {
		GraphicsUtils.applyTextHints(g, true);
		Rectangle b = getBounds();
		if (background != null) {
			// draw current state of fadeout
			if (fadeoutStart >= 0) {
				g.setColor(background);
				g.fillRect(0, 0, fadeoutStart, b.height);
				int i = 0, blendStep = 3;
				while (i < fadeoutLength) {
					TextPanel.blend(g, fadeoutStart + i, 0, blendStep, b.height,
								    background, 1f * i/fadeoutLength);
					i += blendStep;
				}
			}
			
			// draw the trend rect for the remaining timeout
			else {
				// Each paint moves trendEnd a fifth of the way toward timeoutAt, so a skipMillis
				// jump animates: a gap of 1000 becomes 800, then 640, and it snaps once the gap is
				// under 5 and the shift rounds to 0.
				long diff = trendEnd - timeoutAt;
				if (diff != 0) {
					// move the trend end towards the timeout step by step
					long shift = diff/5;
					trendEnd = shift == 0 ? timeoutAt : trendEnd - shift;
				}
				long now = System.currentTimeMillis();
				int width = 0;
				diff = trendEnd - now;
				if (diff > 0) { // draw trend
					Color[] trend = diff < trendThreshold ? 
									blinkTrend(now) : normalTrend;
					// For example, 15000 ms left of a 60000 ms duration on a 200 px wide label
					// gives a 50 px bar.
					width = (int)(diff * b.width / trendDuration);
					TextPanel.drawMultiColorTrendRect(
							g, 0, 0, width, b.height, trend);
					
					// Asks for another repaint only while the bar is still visible, which keeps
					// the animation going until the time runs out.
					repaintRegistry.registerForRepaint(repaintComponent, -1f);
				}
				g.setColor(background);
				g.fillRect(width, 0, b.width - width, b.height);
			}
		} // -- background != null
		
		if (label == null) {
			return;
		}

		// A closing rider draws only a double bottom border and no text.
		if (isClosingRider) {
			g.setColor(Color.black);
			g.drawLine(0, b.height - 1, b.width, b.height - 1);
			g.setColor(Color.gray);
			g.drawLine(0, b.height - 2, b.width, b.height - 2);
			return;
		}
		if (isRider) {
			drawRider(g);
		}
		g.setFont(getFont());
		g.setColor(foreground);
		
		int x = getXPos(), y = getYPos();
		if (padding != null) {
			x += padding.left;
			y += padding.top;
		}
		// Text on tabs that are not in front sits one pixel lower.
		if (isRider && zIndex != 100) {
			y++;
		}
		g.drawString(label, x, y);
		if ((attribute & UNDERLINED) != 0) {
			g.drawLine(x, y + descent/2, x + textWidth, y + descent/2);
		}
	}
	
	/**
	 * Subtraction binds tighter than &, so the colour switches between light and dark red every
	 * 512 ms of remaining time.
	 */
	private final Color[] blinkTrend(long now) {
		return (timeoutAt - now & 0x200) == 0 ? 
		GraphicalButton.LIGHTRED_TREND : GraphicalButton.DARKRED_TREND;
	}

	public Dimension minimumSize() { return preferredSize(); }
	
	/**
	 * The 4 extra pixels match the 2 px margin used by getXPos; a rider is 2 px shorter and gains
	 * textHeight in width for its slanted edges.
	 */
	public Dimension preferredSize() {
		if (label == null) {
			return new Dimension(forcedWidth, forcedHeight);
		}
		calcExtend();
		Dimension pref = new Dimension(textWidth + 4, textHeight + 4);
		if (padding != null) {
			pref.height += padding.top;
			pref.height += padding.bottom;
			pref.width += padding.left;
			pref.width += padding.right;
		}
		if (isRider) {
			pref.height -= 2;
			pref.width += textHeight;
		}
		return pref;
	}

	/**
	 * zIndex 100 marks the front tab; neighbours get 99, 98 and so on, walking outward in each
	 * direction.
	 */
	public void toFront() {
		zIndex = 100;
		if (frontColor != null) {
			foreground = frontColor;
		}
		toBack(false);
		toBack(true);
	}
	/**
	 * Recurses along the chain in one direction, each neighbour getting one less than the label
	 * before it. A label's nonFrontColor is applied to its neighbour, not to itself. The links
	 * must not loop in one direction, or the recursion never ends.
	 */
	public void toBack(boolean toLeft) {
		TransLabel rider = toLeft ? leftRider : rightRider;
		if (rider != null) {
			rider.zIndex = zIndex - 1;
			rider.toBack(toLeft);
			if (nonFrontColor != null) {
				rider.foreground = nonFrontColor; 
			}
		}
		repaint();
	}
	
	/**
	 * Goes through addAttribute, so MIDDLE is toggled rather than set, though getXPos uses the
	 * rider branch first anyway.
	 */
	public void isRider(ActionListener listener) {
		isRider = true;
		this.listener = listener;
		addAttribute(MIDDLE);
		setFont(AppletUtils.getDefaultFont(true, false, 12));
		calcExtend();
		repaint();
	}

	/**
	 * Moves null entries toward the higher index and higher zIndex toward the lower index; three
	 * calls sort the three entries, highest zIndex first.
	 */
	private final void swapIfHigher(int lowIdx, int highIdx) {
		if (riderOrder[lowIdx] == null) {
			riderOrder[lowIdx] = riderOrder[highIdx];
			riderOrder[highIdx] = null;
		}
		else if (riderOrder[highIdx] == null) {
		}
		else if (riderOrder[lowIdx].zIndex < riderOrder[highIdx].zIndex) {
			TransLabel tL = riderOrder[lowIdx];
			riderOrder[lowIdx] = riderOrder[highIdx];
			riderOrder[highIdx] = tL;
		}
	}
	/**
	 * Draws from the lowest zIndex to the highest so the highest-ranked shape ends up on top. -1
	 * places the left neighbour's shape one neighbour-width to the left, and the right neighbour
	 * starts at this label's width, all in this component's coordinates.
	 */
	public void drawRider(Graphics g) {
		Rectangle b = getBounds();
		int xLeftDrawRider;
		
		riderOrder[0] = leftRider;
		riderOrder[1] = this;
		riderOrder[2] = rightRider;
		
		swapIfHigher(0,1);
		swapIfHigher(1,2);
		swapIfHigher(0,1);
		
		for (int i = riderOrder.length - 1; i >= 0; i--) {
			if (riderOrder[i] == null) {
				continue;
			}
			xLeftDrawRider = riderOrder[i] != leftRider ? 0 : -1;
			if (xLeftDrawRider == 0 && riderOrder[i] == rightRider) {
				xLeftDrawRider = b.width;
			}
			riderOrder[i].drawRiderBackground(g, xLeftDrawRider);
		}
	}
	
	/**
	 * Builds a trapezoid whose slanted sides are a third of the height wide. Example: height 30
	 * with no left neighbour puts the bottom-left corner at x = 0 and the top-left corner at x =
	 * 10.
	 */
	public void drawRiderBackground(Graphics g, int xLeftDrawRider) {
		Rectangle b = getBounds();
		if (xLeftDrawRider < 0) {
			xLeftDrawRider = -b.width;
		}
		int rideL = b.height * 1/3,
			xLeft = 2, 
			xRight = b.width - 3;
		if (leftRider == null) {
			xLeft = rideL;
		}
		if (rightRider == null) {
			xRight -= rideL - 2;
		}
				
		int[] xRider = new int[] {
			xLeft - rideL + xLeftDrawRider, 
			xLeft + xLeftDrawRider, 
			xRight + xLeftDrawRider, 
			xRight + rideL + xLeftDrawRider
		};
		int[] yRider = new int[] {
			b.height - 1, 0, 0, b.height - 1, 
		};

		// A back tab fills its gradient only when drawn at its own offset 0, so neighbours
		// contribute just outlines; on hover the gray is mixed half and half with onTopColor.
		if (zIndex < 100) {
			if (xLeftDrawRider == 0) {
				TextPanel.drawTrend(
					g, yRider[1]+2, yRider[0] - 1, xRider[1] + 1, xRider[0] + 1, 
					xRider[2], xRider[3], mouseIn ? 
							HyperList.getMixColor(Color.gray, onTopColor, 50, 50) : 
							Color.gray,
					Color.white
				);
			}
		}
		else {
			g.setColor(onTopColor);
			g.fillPolygon(xRider, yRider, 4);
			g.drawLine(xRider[0], yRider[0], xRider[3], yRider[3]);
		}
		
		g.setColor(zIndex == 100  ? Color.black : Color.white);
		g.drawLine(xRider[0] + 1, yRider[0], xRider[1] + 1, 0);

		g.drawLine(xRider[1], 1, xRider[2], 1);
		
		g.drawLine(xRider[2] - 1, 0, xRider[3] - 1, yRider[3]);

		g.setColor(Color.gray);
		g.drawPolyline(xRider, yRider, 4);
		// Only back tabs get a bottom border, which lets the front tab merge with whatever lies
		// below it.
		if (zIndex != 100) {
			g.setColor(Color.black);
			g.drawLine(xRider[0] + (leftRider == null ? 1 : 0), yRider[0], xRider[3], yRider[3]);
			g.setColor(Color.gray);
			g.drawLine(xRider[0] + (leftRider == null ? 1 : 0), yRider[0]-1, xRider[3], yRider[3]-1);
		}

		g.setColor(Color.black);
		if (leftRider == null) {
			g.drawLine(xRider[0] + 1, yRider[0], xRider[0] + 1, yRider[0]);
		}
		else {
			g.drawLine(xRider[0], yRider[0], xRider[0], yRider[0]);
		}
		if (rightRider == null) {
			g.drawLine(xLeftDrawRider + b.width - 2, yRider[3], xLeftDrawRider + b.width - 1, yRider[3]);
		}
		else {
			g.drawLine(xRider[3], yRider[3], xRider[3], yRider[3]);
		}
	}
	
	private final void repaintRiders() {
		repaint();
		if (leftRider != null) {
			leftRider.repaint();
		}
		if (rightRider != null) {
			rightRider.repaint();
		}
	}
	
	public void mouseClicked(MouseEvent evt) {
	}
	
	/**
	 * Fires only when the tab is not already in front, so repeated presses on the front tab send
	 * nothing; the command is "_RIDER" and carries the event's modifiers.
	 */
	public void mousePressed(MouseEvent evt) {
		if (zIndex != 100) {
			toFront();
			if (listener != null) {
				listener.actionPerformed(new java.awt.event.ActionEvent(
					this, 0, "_RIDER", evt.getModifiers()
				));
			}	
		}
	}
	
	public void mouseReleased(MouseEvent evt) {
	}
	
	/**
	 * Repaints the neighbours as well, since their drawRider calls draw this tab's outline.
	 */
	public void mouseEntered(MouseEvent evt) {
		mouseIn = true;
		if (isRider && zIndex < 100) {
			repaintRiders();
		}
	}
	
	public void mouseExited(MouseEvent evt) {
		mouseIn = false;
		if (isRider && zIndex < 100) {
			repaintRiders();
		}
	}
	
	/**
	 * Negative once the timeout has passed.
	 */
	public long getTimeoutLeft(){ return (timeoutAt - System.currentTimeMillis()); }
	/**
	 * Shortens the remaining timeout.
	 * @param ms time in millis to skip.
	 */
	public void skipMillis(long ms){ timeoutAt -= ms; }
	/**
	 * Any start >= 0 switches paint from the countdown to the fade; -1 turns it off.
	 */
	public void setFadeout(int start, int length) {
		fadeoutStart = start;
		fadeoutLength = length;
	}
	public void setNormalTrend(Color[] trend){ normalTrend = trend; }
	public static String getClassUID(int longKey, int initKey) {
		try {
			KeyPairSource l = new KeyPairSource();
			longKey += l.derive(initKey);
			longKey *= l.derive(-initKey);
			return TextPanel.toString(l.first) + "I" + TextPanel.toString(l.second);
		} catch (Throwable t) {
			int key = initKey + (longKey + new Object().hashCode());
			return null;
		}
	}
	public static long[] getAddKeys(int longKey, int initKey) {
		try {
			KeyPairSource l = new KeyPairSource();
			longKey += l.derive(initKey);
			longKey *= l.derive(-initKey);
			return new long[] { l.first, l.second }; 
		} catch (Throwable t) {
			int key = initKey + (longKey + new Object().hashCode());
			return null;
		}
	}
	public void setBaselineOffset(int offset){ baselineOffset = offset; }
	public void setFrontColor(Color color){ frontColor = color; }
	public void setNonFrontColor(Color color){ nonFrontColor = color; }
	public void setPadding(int yPadding, int xPadding) {
		padding.set(yPadding, xPadding, yPadding, xPadding);
	}
	public void setPadding(int top, int left, int bottom, int right) {
		padding.set(top, left, bottom, right);
	}
	/**
	 * The countdown's repaint requests go to this component instead of the label, for example to a
	 * container that draws the label.
	 */
	public void setRepaintComponent(Component repaintComponent){
		this.repaintComponent = repaintComponent;
	}
	public Component getRepaintComponent(){ return repaintComponent; }
}
