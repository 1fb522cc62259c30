/*
 * A custom AWT button that paints itself, optionally into an off-screen image, using a ten-step
 * color gradient or image boxes, a row of icons, a text label with an optional outline, and a
 * one-pixel border with cut corners. Mouse, key and focus listeners registered on the button
 * itself track hover, press and focus state. A completed press is routed by fireAction to a
 * GroupFrame message, to the registered ActionListeners, or to a chat command. calcSize and
 * preferredSize derive the size from font metrics and icon widths, and updateSize applies that
 * size until an explicit setSize or setBounds turns autoSize off. In analog mode, repeated presses
 * build up a progress bar; a recurring timeout callback both reports the progress in periodic
 * messages and lowers it once per cooldown interval.
 */
package base;

import ani.GraphicalCheckboxButtonExtender;

import base.module.Protocol;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import unnamed.ImageCache;
import unnamed.EventProcessor;
import unnamed.ImageUsageProvider;
import unnamed.TextUtils;
import unnamed.AppletUtils;
import unnamed.GraphicsUtil;

public class GraphicalButton extends Component implements MouseListener, Observer, EventProcessor, KeyListener, FocusListener, ImageUsageProvider {

	private static final int HORIZONTAL_PADDING = 5;
	private static final int VERTICAL_PADDING = 5;
	
	private static final String PICS_DIRECTORY = "pics/";
	
	private static final Color DEFAULT_BORDER_COLOR = new Color(186, 186, 186);

	public boolean useBuffer=true;

	private boolean labelCentered=false;
	
	public String text=null;
	
	public String metaTag;

	private Color borderColor=null;
	private Color invertedBorderColor;
	private Color backgroundColor=null;
	private Color backgroundColor2=null;
	private Color foregroundColor=null;
	
	private Color textBorderColor=Color.black;
	
	private Color disabledTextColor=Color.gray;
	
	/**
	 * width and height are explicit overrides, used by preferredSize only when above zero; the
	 * text and icon metrics are caches filled by calcSize.
	 */
	private int minWidth, width, height, textHeight=0, textWidth=0, textAscent=0, iconsWidth=0;
	private int textOffsetX=0, textOffsetY=0;
	private int moveX=0, moveY=0;
	/**
	 * Gradients for the normal, hover and pressed states; paint picks one per frame, and a null
	 * trendColors makes paint fall back to the flat backgroundColor fill.
	 */
	private Color[] trendColors=null, hoverTrend=null, pressedTrend=null;
	
	private boolean mouseOver=false, pressed=false, focused=false;

	private Image bufferImage;
	private Graphics bufferGraphics;
	
	private GroupChat chat;

	private GroupFrame frame=null;
	private String chatFunction=null;

	private final Vector<String> imageIcons=new Vector<String>();
	
	private final Hashtable<String,String> hoverReplacements=new Hashtable<String,String>();

	private Vector actionListeners;
	
	private String actionCommand;

	/**
	 * Volatile because setEnabled and the timeout that re-enables the button may run on a
	 * different thread from painting.
	 */
	private volatile boolean disabled=false;
	private boolean disableOnClick;
	
	private boolean disableWithTransparency=true;
	
	private boolean doubleHeight;
	
	/**
	 * Analog mode is on only when analogSegments > 0; analogProgress counts presses in the range
	 * 0..analogSegments and drives the width of the energy bar.
	 */
	private int analogSegments;
	private int analogProgress=0;
	private long sendInterval;
	private long lastSendTime=0;
	/**
	 * Holds the time per segment, not the total time; setCooldownInterval divides its argument by
	 * analogSegments.
	 */
	private long cooldownInterval;
	private long lastCooldownTime=0;
	
	private int animatedWidth;
	
	private Color[] energyTrend;
	private Color[] energyTrendHover;
	private Color[] energyTrendPressed;
	
	private boolean textOutlineEnabled;
	
	private int textOutlineSize=2;
	
	private boolean sendOnAction;
	private boolean sendWithCooldown;
	private long lastTimeoutCheck;
	
	private boolean drawButtonContent=true;
	
	private Point screenPos=new Point();
	
	private boolean borderEnabled=true;
	
	private ImageBox normalImageBox, hoverImageBox, pressedImageBox;
	
	private GraphicalCheckboxButtonExtender extender=null;
	
	private Component repaintTarget;
	
	private ImageCache imageCache;
	
	/**
	 * Set whenever the icon list changes and cleared by calcSize; while it is set, paint
	 * re-measures and revalidates the window instead of drawing.
	 */
	private volatile boolean sizeDirty=true;
	
	/**
	 * Set by computeIconsWidth when any icon still reports a width of zero or less, meaning it has
	 * not finished loading.
	 */
	private volatile boolean imagesLoading=false;
	
	/**
	 * The icon width summed during the last paint; when the width drawn changes, paint triggers
	 * relayout.
	 */
	private int lastDrawnWidth;
	
	private boolean onlySubmitWhenLoggedIn;
	
	private boolean autoSize=true;
	
	/**
	 * -1 means "not set", so getLayoutSize falls back to the real size for that axis.
	 */
	private int layoutHeight=-1;
	private int layoutWidth=-1;
	
	/**
	 * Reads the three colors from the SPECULAR_SHADING sub-protocol and builds a trend from them;
	 * if any of the lookups yields null, the NullPointerException is caught and null is returned.
	 */
	public static Color[] newTrendFromProtocol(Protocol prClass) {
		try {
			Protocol pr=prClass.get("SPECULAR_SHADING");
			return newTrend(pr.get("TOP_FADE_FROM").getColor(), pr.get("MIDDLE_FADE_TO").getColor(), pr.get("BOTTOM_SOLID").getColor());
		}catch(NullPointerException e) {return null;}
	}

	/**
	 * Expects at least ten entries and shifts each RGB channel by the same amount. Each channel is
	 * clamped to 0..255, so (250,10,100) shifted by +40 becomes (255,50,140). Null entries stay
	 * null.
	 */
	public static Color[] newChangeTrendBrightness(Color[] trend, int brightnessIncrease) {
		try {
			Color[] result=new Color[10];
			for(int i=0;i<10;i++) {
				result[i]=shiftColor(trend[i], brightnessIncrease);
			}
			return result;
		}catch(NullPointerException e) {return null;}
	}

	/**
	 * Any alpha of the source color is dropped, because the result is built from RGB only.
	 */
	private static Color shiftColor(Color oc, int brightnessIncrease) {
		return oc==null?null:new Color(Math.max(0, Math.min(oc.getRed()+brightnessIncrease,255)),Math.max(0, Math.min(oc.getGreen()+brightnessIncrease,255)),Math.max(0, Math.min(oc.getBlue()+brightnessIncrease,255)));
	}

	// first half fades from glow to border, second half is solid
	public static Color[] newTrend(Color glow, Color border, Color solid) {
		// Entries 0..4 receive mix weights of 100, 75, 50, 25 and 0 passed to getMixColor for glow
		// and border; entries 5..9 are all the solid color.
		Color[] trendColors=new Color[TREND_SIZE];
		int i;
		for(i=0;i<HALF_TREND_SIZE;i++) trendColors[i]=HyperList.getMixColor(glow, border, 100-25*i, 100-25*i);
		for(;i<TREND_SIZE;i++) trendColors[i]=solid;
		return trendColors;
	}
	
	/**
	 * Rotates the trend right by one place, so [a0..a9] becomes [a9,a0..a8]. The wrapped element
	 * is read at index TREND_SIZE-1, so the array is expected to hold ten entries.
	 */
	public static Color[] newCyclicShiftTrend(Color[] original) {
		try {
			Color[] cyclicShifted=new Color[original.length];
			System.arraycopy(original, 0, cyclicShifted, 1, original.length-1);
			cyclicShifted[0]=original[TREND_SIZE-1];
			return cyclicShifted;
		}catch(NullPointerException e) {return null;}
	}
	
	/**
	 * Returns a new array in reverse order; it is used for pressed states, so the highlight
	 * appears at the bottom.
	 */
	public static Color[] newReverseTrend(Color[] original) {
		try {
			Color[] reverse=new Color[original.length];
			for(int i=0;i<original.length;i++) reverse[original.length-i-1]=original[i];
			return reverse;
		}catch(NullPointerException e) {return null;}
	}

	public static final Color[] DARKRED_TREND;
	public static final Color[] LIGHTRED_TREND;

	public static final Color[] DARKGRAY_TREND;
	public static final Color[] GRAY_TREND;
	public static final Color[] LIGHTGRAY_TREND;
	public static final Color[] LIGHTGRAY_REVERSE_TREND;
	public static final Color[] LIGHTLIGHTGRAY_TREND;

	public static final Color[] BLUE_TREND;
	public static final Color[] LIGHTBLUE_TREND;
	public static final Color[] LIGHTBLUE_REVERSE_TREND;
	
	public static final Color[] GREEN_TREND;
	public static final Color[] LIGHTGREEN_TREND;
	public static final Color[] LIGHTGREEN_REVERSE_TREND;
	

	static {
		
		// These trends are built once at class load; the pressed variants are reversed copies of
		// the matching light trends.
		DARKRED_TREND=newTrend(new Color(206,112,112),new Color(107,16,16),new Color(67,15,15));
		LIGHTRED_TREND=newTrend(new Color(255,196,196),new Color(196,0,0),new Color(148,0,0));
		
		
		DARKGRAY_TREND=newTrend(new Color(100,100,100),new Color(34,34,34),Color.black);
		GRAY_TREND=newTrend(new Color(160,160,160),new Color(55,55,55),Color.black);

		LIGHTGRAY_TREND=newTrend(new Color(212,212,212),new Color(72,72,72),new Color(32,32,32));
		LIGHTGRAY_REVERSE_TREND=newReverseTrend(LIGHTGRAY_TREND);
		LIGHTLIGHTGRAY_TREND=newTrend(new Color(240,240,240),new Color(170,170,170), new Color(160, 160, 160));
		
	
		BLUE_TREND=newTrend(AppletUtils.parseHexColor("B3BCFF"),AppletUtils.parseHexColor("7684E4"), AppletUtils.parseHexColor("2637B9"));
		LIGHTBLUE_TREND=newTrend(AppletUtils.parseHexColor("BAC2FC"),AppletUtils.parseHexColor("9FA8F4"), AppletUtils.parseHexColor("404FC2"));
		LIGHTBLUE_REVERSE_TREND=newReverseTrend(LIGHTBLUE_TREND);

		
		GREEN_TREND=newTrend(AppletUtils.parseHexColor("90E0A0"),AppletUtils.parseHexColor("70E080"), AppletUtils.parseHexColor("20B030"));
		LIGHTGREEN_TREND=newTrend(AppletUtils.parseHexColor("BAFCC2"), AppletUtils.parseHexColor("9FF4A8"), AppletUtils.parseHexColor("40C24F"));
		LIGHTGREEN_REVERSE_TREND=newReverseTrend(LIGHTGREEN_TREND);
	}
	
	private static final int MIN_BORDER_WIDTH=1; 
	
	/**
	 * TREND_SIZE and HALF_TREND_SIZE are compile-time constants, so the static block above can use
	 * them even though they are declared later.
	 */
	private static final int TREND_SIZE=10;
	
	private static final int HALF_TREND_SIZE=5;
	
	public GraphicalButton(GroupChat pane, String label) {
		this(pane,label,Color.white,DEFAULT_BORDER_COLOR,Color.black,new Color(73,73,73));
	}

	/**
	 * Passing true suppresses the background, gradient and energy bar while still drawing the
	 * icons, the border and the label.
	 */
	public void setDrawButtonContentOnly(boolean onlyButtonFrame) {
		drawButtonContent=!onlyButtonFrame;
	}
	
	/**
	 * Centered mode starts the icons at x=5, doubles the reported icon width and narrows the
	 * border allowance. This keeps the label centered as if icons sat on both sides.
	 */
	public void centerLabelOnly() {
		try {
			labelCentered=true;
		}catch(NullPointerException e) {}
	}

	public GraphicalButton disableDoubleBuffering() {
		try {
			useBuffer=false;
			return this;
		}catch(NullPointerException e) {return null;}
	}
	
	public static GraphicalButton getButton(String label) {
		try {
			return getButton(null, label);
		}catch(NullPointerException e) {return null;}
	}

	public static GraphicalButton getButton(GroupChat pane, String label) {
		try {
			return getButton(pane, label, false);
		}catch(NullPointerException e) {return null;}
	}
	
	public static GraphicalButton getButton(String label, boolean withDoubleBuffering) {
		try {
			return getButton(null, label, withDoubleBuffering);
		}catch(NullPointerException e) {return null;}
	}

	/**
	 * Every factory builds a white-text button with the blue trends. Double buffering is switched
	 * off unless the caller explicitly asks for it.
	 */
	public static GraphicalButton getButton(GroupChat pane, String label, boolean withDoubleBuffering) {
		try {
			GraphicalButton result=new GraphicalButton(pane, label, Color.white, Color.darkGray, null, null);
			result.setTrend(BLUE_TREND, LIGHTBLUE_TREND, LIGHTBLUE_REVERSE_TREND);
			return withDoubleBuffering?result:result.disableDoubleBuffering();
		}catch(NullPointerException e){return null;}
	}
	
	public static void makeDefaultBlue(GraphicalButton button) {
		try {
			button.setBorderColor(Color.black);
			button.setTextOutlineEnabled(true);
			button.setTrend(BLUE_TREND, LIGHTBLUE_TREND, LIGHTBLUE_REVERSE_TREND);
		}catch(NullPointerException e) {}
	}
	
	public GraphicalButton(GroupChat pane, String label, Color foregroundColor, Color borderColor, Color backgroundColor, Color backgroundColor2) {
		this(pane, label, foregroundColor, borderColor, backgroundColor, backgroundColor2, 0, 0, 0);
	}
	
	/**
	 * setCooldownInterval divides by analogSegments, so analogSegments must be assigned before
	 * that call. calcSize and updateSize run last, because they need the font and the label to be
	 * set first.
	 */
	public GraphicalButton(GroupChat pane, String label, Color foregroundColor, Color borderColor, Color backgroundColor, Color backgroundColor2, int analogSegments, long sendInterval, long cooldownInterval) {
		this.analogSegments=analogSegments;
		this.sendInterval=sendInterval;
		setCooldownInterval(cooldownInterval);

		// The background colors live in this class's own fields; the AWT background is cleared, so
		// the parent shows through the unpainted corner pixels.
		super.setBackground(null);

		this.chat=pane;
		this.text=label;
		this.foregroundColor=foregroundColor;
		this.borderColor=borderColor;
		this.backgroundColor=backgroundColor;
		this.backgroundColor2=backgroundColor2;

		actionListeners=new Vector();
		
		imageCache=new ImageCache(chat);
		
		setFont(new Font("Arial", Font.BOLD, 14));
		
		setTrend(GRAY_TREND, LIGHTGRAY_TREND, LIGHTGRAY_REVERSE_TREND);

		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		
		addKeyListener(this);
		addFocusListener(this);
		addMouseListener(this);
		
		calcSize();
		updateSize();
	}

	public void setTextOutlineEnabled(boolean enabled) {
		try {
			textOutlineEnabled=enabled;
		}catch(NullPointerException e) {}
	}

	public void setTextOutlineSize(int textOutlineSize) {
		try {
			this.textOutlineSize=textOutlineSize;
		}catch(NullPointerException e) {}
	}

	/**
	 * Also derives the inverted color that paint and drawBorder use while the button has keyboard
	 * focus; a null border color maps to white.
	 */
	public void setBorderColor(Color borderColor) {
		try {
			this.borderColor=borderColor;
			this.invertedBorderColor=(borderColor==null?Color.white:TextPanel.requestColorInverted(borderColor));			
		}catch(NullPointerException e) {}
	}
	
	public void setTextBorderColor(Color textBorderColor) {
		try {
			this.textBorderColor=textBorderColor;
		}catch(NullPointerException e) {}
	}
	
	public Color getTextBorderColor() {
		return textBorderColor;
	}
	
	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		Component rt=getRepaintComponent();
		if (rt.isShowing() && AppletUtils.isFrameNormal(rt)) {
			if ((infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {				
				relayout();
			}
			if ((infoflags & (ERROR | ABORT)) != 0) {
				return false;
			}
			relayout();
			return true;
		}
		return false;
	}

	
	public Component getRepaintComponent() {
		// When a container draws this button itself, repaint requests and image updates are sent
		// to that container instead of to the button.
		return repaintTarget==null?this:repaintTarget;
	}
	
	public void setRepaintTarget(Component repaintTarget) {
		try {
			this.repaintTarget=repaintTarget;
		}catch(NullPointerException e) {}
	}

	@Override
	public void repaint() {
		try {
			if (repaintTarget!=null) {
				repaintTarget.repaint();
			}else{
				super.repaint();
			}
		} catch(NullPointerException e) {}
	}
	
	public String getLabel() {
		return text;
	}

	public void setLabel(String newLabel) {
		try {
			text=newLabel;
			calcSize();
			repaint();
		}catch(NullPointerException e) {}
	}
	
	/**
	 * Sums the pixel widths of all icons; as a side effect it also resets imagesLoading. An icon
	 * whose image cannot be obtained is removed from the list, and i-- keeps the loop from
	 * skipping the element that shifts into its slot. Icons that are still loading add nothing.
	 * With widths of 16 and 20 the result is 36, or 72 in centered mode.
	 */
	private final int computeIconsWidth() {
		imagesLoading=false;
		int count=0;
		for(int i=0;i<imageIcons.size();i++) {
			final KImage kimg=loadImage(imageIcons.elementAt(i));
			if (kimg!=null) {
				int width=kimg.getWidth(this);
				if (width<=0) {
					imagesLoading=true;
				}else{
					count+=width;
				}
			}else{
				imageIcons.removeElementAt(i);
				i--;
			}
		}
		if (labelCentered) {
			count<<=1;
		}
		return count;
	}

	/**
	 * Calls super.setSize because this class's own setSize override would switch autoSize off.
	 * Component.getPreferredSize delegates to the preferredSize override below. Returns true only
	 * when the size actually changed.
	 */
	public boolean updateSize() {
		if (autoSize) {
			Dimension oldDimension=getSize();
			super.setSize(getPreferredSize());
			autoSize=true;
			return !oldDimension.equals(getSize());
		}else{
			return false;
		}
	}
	
	/**
	 * Clears sizeDirty before measuring, so a repaint does not loop even when measuring fails. A
	 * null font or null text lands in the NullPointerException catch and leaves the previous
	 * metrics in place.
	 */
	public void calcSize() {
		try {
			sizeDirty=false;
			iconsWidth=computeIconsWidth();
			FontMetrics fm=TextUtils.getFontMetrics(getFont());
			textWidth=fm.stringWidth(text);
			textHeight=fm.getHeight();
			textAscent=fm.getAscent();
		}catch(NullPointerException e) {}
	}

	/**
	 * Asks the chat to return a cached image or to start loading it asynchronously, with this
	 * button as the observer. Without a chat, the NullPointerException is caught and null is
	 * returned, so computeIconsWidth drops every icon.
	 */
	private final KImage loadImage(String iconImage) {
		try {
			return chat.getImageFromCacheOrInitAsyncLoading(iconImage, this);
		}catch(NullPointerException e) {return null;}
	}
	

	public void setEnabled(boolean b) {
		try {
			disabled=!b;
			repaint();
		}catch(NullPointerException e) {}
	}

	public boolean isEnabled() {
		return !disabled;
	}

	public void setFont(Font font) {
		if (font!=null) {
			super.setFont(font);
			calcSize();
		}
	}

	/**
	 * Derives the hover trend as the base trend brightened by 40, and the pressed trend as that
	 * hover trend reversed.
	 */
	public void setTrend(Color[] trend) {
		try {
			final Color[] hover=newChangeTrendBrightness(trend, 40);
			setTrend(trend, hover, newReverseTrend(hover));
		}catch(NullPointerException e) {}
	}

	public void setTrend(Color[] trend, Color[] hoverTrend, Color[] pressedTrend) {
		try {
			this.trendColors=trend;
			this.hoverTrend=hoverTrend;
			this.pressedTrend=pressedTrend;
		}catch(NullPointerException e) {}
	}
	
	public void setImageBoxes(ImageBox normalImageBox, ImageBox hoverImageBox, ImageBox pressedImageBox) {
		try {
			this.normalImageBox=normalImageBox;
			this.hoverImageBox=hoverImageBox;
			this.pressedImageBox=pressedImageBox;
		}catch(NullPointerException e) {}
	}

	public void setForeground(Color c) {
		foregroundColor=c;
		if (!disabled) repaint();
	}

	public void setDisabledTextColor(Color color) {
		this.disabledTextColor=color;
		if (disabled) repaint();
	}

	public void setBackground(Color bg) {
		try {
			setBackground(bg, bg);
		}catch(NullPointerException e) {}
	}

    public void setBackground(Color backgroundColor, Color backgroundColor2) {
    	try {
    		this.backgroundColor=backgroundColor;
    		this.backgroundColor2=backgroundColor2;
    		repaint();
    	}catch(NullPointerException e) {}
	}

	public Color getBackground() {
		return backgroundColor;
	}

	public Color getForeground() {
		return foregroundColor;
	}

	public Color getDisabledTextColor() {
		return disabledTextColor;
	}

	/**
	 * Skips the default clear-then-paint behavior of update, so the buffered image is drawn over
	 * the old content without flicker.
	 */
	public void update(Graphics g) {
		try {
			paint(g);
		}catch(NullPointerException e) {}
	}

	public void setText(String text) {
		try {
			this.text=text;
			calcSize();
			repaint();
		}catch(NullPointerException e) {}
	}

	/**
	 * Drawing happens only when the cached size is current and the icon widths have not changed
	 * since loading finished. Otherwise the else branch re-measures, validates the enclosing
	 * Window and schedules another repaint. Without a buffer, bufferGraphics is simply g, so every
	 * drawing call goes straight to the screen.
	 */
	public void paint(Graphics g) {
		GraphicsUtil.setQualityHints(g, true);

		// The second condition calls computeIconsWidth again. A still-loading icon whose width has
		// now arrived changes the sum, which forces the re-layout branch.
		if (isSizeValid() && (!imagesLoading || iconsWidth==computeIconsWidth())) {
			if (isVisible()) {
				float oldAlpha=-1f;

				updateSize();
				
				Rectangle componentSize=getBounds();

				prepareBuffer(componentSize, g);

				// If the component has zero width or height and no buffer exists yet,
				// prepareBuffer leaves bufferGraphics null and nothing is drawn.
				if (bufferGraphics!=null) {
					// Disabled buttons draw at half of the current alpha; the original alpha is
					// saved so it can be restored after each translucent section.
					if (disabled && disableWithTransparency) {
						oldAlpha=GraphicsUtil.getAlpha(g);
						setAlpha(g, 0.5f*oldAlpha);
					}

					if (drawButtonContent) {
						int width=componentSize.width;
						int height=componentSize.height;
						
						if (normalImageBox!=null) {
							paintImageBox(bufferGraphics, componentSize, disabled, pressed, mouseOver, focused);
							
						}else if (trendColors!=null) {
							// The gradient is clipped one pixel inside the edges so it does not
							// cover the border. An existing clip is intersected rather than
							// replaced, and it is restored afterwards.
							Rectangle oldClip=bufferGraphics.getClipBounds();
							if (oldClip==null) {
								bufferGraphics.setClip(1, 1, width-2, height-2);
							}else{
								bufferGraphics.setClip(new Rectangle(1, 1, width-2, height-2).intersection(oldClip));
							}
							Color[] c;
							// The state order is: disabled always shows the plain trend, a press
							// beats hover, and keyboard focus counts as hover.
							if (disabled) {
								c=trendColors;
							}else if (pressed) {
								c=pressedTrend;
							}else if (mouseOver||focused) {
								c=hoverTrend;
							}else{
								c=trendColors;
							}
							TextPanel.drawMultiColorTrendRect(bufferGraphics, 0, 0, width, height, c);
							bufferGraphics.setClip(oldClip);
							
						}else if (backgroundColor!=null) {
							bufferGraphics.setColor(backgroundColor);
							bufferGraphics.fillRect(1, 1, componentSize.width-2, componentSize.height-2);
						}
						
						if (disabled && disableWithTransparency) {
							setAlpha(g, oldAlpha);
						}
	
						if (analogSegments>0) {
							// The target width is proportional to progress. With width 100, 4
							// segments and progress 3, the target is 75, clamped to the button
							// width. animatedWidth eases toward it, and the button keeps asking
							// the chat for repaints until the two are equal.
							int endWidth=Math.round((float)width*analogProgress/analogSegments);
							endWidth=Math.min(endWidth,width);
							
							animatedWidth=TextPanel.asympoticInterpolation(endWidth, animatedWidth);
							
							if (animatedWidth!=endWidth) chat.registerForRepaint(this, -1f);
							
							Color[] fillColors;
							if (disabled) {
								fillColors=energyTrend;
							}else if (pressed) {
									fillColors=energyTrendPressed;
							}else{
								if (mouseOver) {
									fillColors=energyTrendHover;
								}else{
									fillColors=energyTrend;
								}
							}
							
							// If no energy trend was configured for the current state, the bar is
							// drawn in dark red.
							if (fillColors==null) fillColors=DARKRED_TREND;
							TextPanel.drawMultiColorTrendRect(bufferGraphics, 0, 0,animatedWidth, height, fillColors);
						}
					}
					
					// The content start is computed as (width - textWidth - iconsWidth)/2. For a
					// width of 120, text of 60 and icons of 20, it starts at x=20. Centered mode
					// instead starts the icons at a fixed 5.
					int dx=(labelCentered?5:computeTextX(componentSize));

					// The text baseline is vertically centered: with height 24, textHeight 16 and
					// ascent 13, dy = 4 + 13 = 17.
					int dy=(componentSize.height-textHeight)/2+textAscent;
					
					// An enabled button that is pressed shifts its icons and label by one pixel
					// right and down, to look pushed in.
					int pressedOffsetY=(pressed&&!disabled?1:0);
					
					int pressedOffsetX=(pressed&&!disabled?1:0);

					if (disabled && disableWithTransparency) {
						setAlpha(g, 0.5f*oldAlpha);
					}
					
					int iconCount=imageIcons.size();
					
					int imagesWidth=0;

					for(int i=0;i<iconCount;i++) {
						String iconPath=imageIcons.elementAt(i);
						// While the button is hovered or focused, an icon with a registered hover
						// replacement is drawn using the replacement path instead.
						if (mouseOver||focused) {
							if (hoverReplacements.containsKey(iconPath)) {
								iconPath=hoverReplacements.get(iconPath);
							}
						}
						
						final KImage kimg=imageCache.getImage(iconPath, iconPath, this);

						
						int iconWidth=kimg.getWidth(this);
						int iconHeight=kimg.getHeight(this);
						imagesWidth+=iconWidth;
						
						// The image's "mx" and "my" values nudge where it is drawn, and "w"
						// overrides how far the pen advances; each defaults to 0 or to the real
						// width.
						int imageDx=dx+kimg.getInt("mx",0);
						int imageDy=(componentSize.height-iconHeight)/2+kimg.getInt("my",0);
						
						kimg.paint(bufferGraphics, imageDx+pressedOffsetX, imageDy+pressedOffsetY, this);
						
						dx+=kimg.getInt("w",iconWidth);
					}
					
					if (borderEnabled) {					
						bufferGraphics.setColor(focused?invertedBorderColor:borderColor);
						// The four edge lines stop two pixels short of each corner. drawBorder
						// then fills those corners so they look rounded, using backgroundColor2 at
						// the top and backgroundColor at the bottom.
						bufferGraphics.drawLine(2, 0, componentSize.width-3, 0);
						bufferGraphics.drawLine(2, componentSize.height-1, componentSize.width-3, componentSize.height-1);
						bufferGraphics.drawLine(0, 2, 0, componentSize.height-3);
						bufferGraphics.drawLine(componentSize.width-1, 2, componentSize.width-1, componentSize.height-3);
	
						drawBorder(bufferGraphics, 0, 0, 1, 1, backgroundColor2);
						drawBorder(bufferGraphics, componentSize.width-1, 0, -1, 1, backgroundColor2);
						drawBorder(bufferGraphics, 0, componentSize.height-1, 1, -1, backgroundColor);
						drawBorder(bufferGraphics, componentSize.width-1, componentSize.height-1, -1, -1, backgroundColor);
					}					
					
					if (disabled && disableWithTransparency) {
						setAlpha(g, oldAlpha);
					}					
					
					// A change in the drawn icon width, for example after a hover replacement of a
					// different size, re-measures the button and revalidates its parent.
					if (imagesWidth!=lastDrawnWidth) {
						lastDrawnWidth=imagesWidth;
						relayout();
					}
					
					bufferGraphics.setFont(getFont());
					// In centered mode, the label sits half the doubled icon width to the right of
					// the centered start. Otherwise it follows directly after the last icon. In
					// both cases it is shifted by one pixel plus the configured text offset.
					drawLabel(((labelCentered?computeTextX(componentSize)+iconsWidth/2:dx)+pressedOffsetX+1+textOffsetX), dy+pressedOffsetY+textOffsetY, disabled?disabledTextColor:foregroundColor);

					if (useBuffer) {
						g.drawImage(bufferImage, 0, 0, null);
					}
				}
			}
		}else{
			calcSize();
			
			Component root=this;
			while(root!=null && !(root instanceof Window)) {
				root=root.getParent();
			}
			if (root!=null) AppletUtils.validateComponent(root);

			repaint();
		}
	}
	
	/**
	 * Order matters here: the metrics are refreshed first, then the component is invalidated so
	 * the layout re-queries preferredSize, then the tree is revalidated and repainted.
	 */
	private final void relayout() {
		try {
			calcSize();
			invalidate();
			GroupChat.reValidate(this);
			repaint();
		} catch(NullPointerException e) {}
	}
	
	/**
	 * A missing hover or pressed box falls back to the normal box. A disabled button always uses
	 * the normal box.
	 */
	private final void paintImageBox(Graphics bufferGraphics, Rectangle componentSize, boolean disabled, boolean pressed, boolean mouseOver, boolean focused) {
		ImageBox target;
		if (disabled) {
			target=normalImageBox;
		}else if (pressed) {
			target=pressedImageBox;
		}else{
			if (mouseOver||focused) {
				target=hoverImageBox;
			}else{
				target=normalImageBox;
			}
		}
		
		if (target==null) target=normalImageBox;
		
		target.paint(bufferGraphics, 0, 0, componentSize.width, componentSize.height, this, this);
	}
	
	private final void setAlpha(Graphics g, float f) {
		try {
			GraphicsUtil.setAlpha(g, f);
		} catch(NullPointerException e) {}
	}
	
	public static void setAntialias(Graphics g, boolean enable) {
		try {
			GraphicsUtil.setAntialias(g, enable);
		}catch(NullPointerException e) {}
	}

	/**
	 * With an outline, the text is first drawn at half alpha at every offset within
	 * textOutlineSize, leaving out the center: size 2 gives 5×5-1 = 24 copies. The fill is then
	 * drawn on top at full alpha. The previous antialias setting is restored in finally, even if
	 * drawing throws.
	 */
	private final void drawLabel(int x, int y, Color color) {
		boolean antialias=GraphicsUtil.isAntialias(bufferGraphics);
		
		try {
			GraphicsUtil.setAntialias(bufferGraphics, true);
			
			if (textOutlineEnabled) {
				bufferGraphics.setColor(textBorderColor);
				
				for(int xx=-textOutlineSize;xx<=textOutlineSize;xx++){
					for(int yy=-textOutlineSize;yy<=textOutlineSize;yy++) {
						if ((xx|yy)!=0) {
							setAlpha(bufferGraphics, 0.5f);
							bufferGraphics.drawString(text,x+xx,y+yy);	
						}
					}
				}
				
				setAlpha(bufferGraphics, 1f);
			}
			
			bufferGraphics.setColor(color);
			bufferGraphics.drawString(text, x, y);
		}finally{
			GraphicsUtil.setAntialias(bufferGraphics, antialias);
		}
	}
	
	private final int computeTextX(Rectangle componentSize) {
		try {
			return (componentSize.width-textWidth-iconsWidth)/2;
		}catch(NullPointerException e) {return 0;}
	}
	
	private final boolean isSizeValid() {
		try {
			return !sizeDirty;
		}catch(NullPointerException e) {return false;}
	}
	
	/**
	 * The off-screen image is recreated only when the component size changes. A zero width or
	 * height keeps the previous image and its graphics.
	 */
	private final void prepareBuffer(Rectangle componentSize, Graphics g) {
		if (useBuffer) {
			if (bufferImage==null || bufferImage.getWidth(null)!=componentSize.width || bufferImage.getHeight(null)!=componentSize.height) {
				if (componentSize.width>0 && componentSize.height>0) {
					bufferImage=createImage(componentSize.width,componentSize.height);
					bufferGraphics=bufferImage.getGraphics();
				}
			}
		}else{
			bufferGraphics=g;
		}
	}

	/**
	 * Paints a 2×2 corner block that starts at (x,y) and extends in the direction given by the
	 * signs of w and h. The three pixels nearest the corner get the given color, and only when
	 * buffered. The diagonal inner pixel gets the border color. For the top-left corner, (0,0),
	 * (1,0) and (0,1) take backgroundColor2, and (1,1) takes the border color.
	 */
	private final void drawBorder(Graphics g, int x, int y, int w, int h, Color borderColor) {
		try {
			for(int dx=0;dx<2;dx++) {
				for(int dy=0;dy<2;dy++) {
					if (dx+dy<2) {
						g.setColor(borderColor);
						if (useBuffer) drawPoint(g, x+dx*w, y+dy*h);
					}else if (dx+dy==2) {
						g.setColor(focused?invertedBorderColor:this.borderColor);
						drawPoint(g, x+dx*w, y+dy*h);
					}
				}
			}
		}catch(NullPointerException e) {}
	}

	private final void drawPoint(Graphics g, int x, int y) {
		try {
			g.drawLine(x, y, x, y);
		}catch(NullPointerException e) {}
	}

	public Dimension minimumSize() {
		return preferredSize();
	}

	/**
	 * The preferred width is the larger of minWidth and border + text + icons + 10 padding; for
	 * text of 60 and icons of 16 when not centered, that is 2+60+16+10 = 88. The height is the
	 * text height plus 6, or plus 12 with doubleHeight. Explicit width or height fields above zero
	 * override the computed value.
	 */
	public Dimension preferredSize() {
		calcSize();
		int prefWidth=Math.max(minWidth, getBorderWidth() + textWidth + iconsWidth + HORIZONTAL_PADDING + HORIZONTAL_PADDING);
		int prefHeight=textHeight + 6*(doubleHeight?2:1);
		return new Dimension((width>0?width:prefWidth),(height>0?height:prefHeight));
	}

	private final int getBorderWidth() {
		return labelCentered?MIN_BORDER_WIDTH:2*MIN_BORDER_WIDTH;
	}

	public GraphicalButton setDoubleHeight() {
		try {
			doubleHeight=true;
			return this;
		}catch(NullPointerException e) {return null;}
	}
	

	public void mouseClicked(MouseEvent e) {
		try {
			GroupChat.propertySupport.firePropertyChange("GLOBAL_AWT_EVENT", null, e);
		}catch(NullPointerException ex){}
	}

	/**
	 * The global AWT event is always fired in finally, even for a disabled button or when the
	 * repaint throws.
	 */
	public void mousePressed(MouseEvent e) {
		try {
			if (!disabled) {
				pressed=true;
				if (e!=null) repaint();
			}
		} finally {
			GroupChat.propertySupport.firePropertyChange("GLOBAL_AWT_EVENT", null, e);
		}
	 }

	/**
	 * A click counts only if the button was pressed while enabled and is released inside its own
	 * bounds, so dragging off the button cancels it. handleClick runs before fireAction, so a
	 * disable-on-click button is already disabled when the listeners run.
	 */
	public void mouseReleased(MouseEvent e) {
		try {
			if ((e!=null) && pressed && !disabled) {
				Rectangle bounds=getBounds();
				if (e.getX()>=0 && e.getX()<bounds.width && e.getY()>=0 && e.getY()<bounds.height) {
					handleClick();
					fireAction(e.getModifiers());
				}
			}
			pressed=false;
			if (e!=null) repaint();
		} finally {
			GroupChat.propertySupport.firePropertyChange("GLOBAL_AWT_EVENT", null, e);
		}
	}
	
	/**
	 * Only one route runs: a bound GroupFrame takes priority, then the ActionListeners, and only
	 * when neither exists is the press marked unhandled. The chat command is still sent afterward
	 * if sendOnAction is set, subject to the cooldown.
	 */
	private final void fireAction(int modifiers) {
		boolean unhandled=false;
		if (frame!=null) {
			if (analogSegments>0) {
				// On the first press of an analog run, lastSendTime is set back by three quarters
				// of sendInterval, so the first periodic report comes after about a quarter
				// interval. With sendInterval 1000, it is set back by 750. Registering the timeout
				// then starts the update cycle.
				if (analogProgress==0) {
					long lastReInitTime=System.currentTimeMillis();
					lastSendTime=lastReInitTime-sendInterval/4*3;
					lastCooldownTime=lastReInitTime;
					
					chat.registerForNext200msTimeout(this);
				}
				analogProgress=Math.min(analogSegments,++analogProgress);
			}else{
				frame.sendMsg(chatFunction,false,true);
			}
		}else if (actionListeners!=null && !actionListeners.isEmpty()) {
			ActionEvent ae=new ActionEvent(this, 0, getActionText(), modifiers);
			for(int i=0;i<actionListeners.size();i++){
				ActionListener listener=(ActionListener)actionListeners.elementAt(i);
				if (listener!=null) {
					listener.actionPerformed(ae);
				}
			}
		}else{
			unhandled=true;
		}
		
		if ((unhandled||sendOnAction)&&(!isRecentlySent()&&chat!=null)) chat.sendWithAppletCommands(chatFunction, GroupChat.getTopParent(this));
	}
	
	// with cooldown enabled, a send within two seconds of the last one is suppressed
	private final boolean isRecentlySent() {
		if (!sendWithCooldown) return false;
		
		long currentTime=System.currentTimeMillis();
		
		// The window is measured from the last send that was allowed, because lastTimeoutCheck
		// advances only when the method returns false.
		if (currentTime-lastTimeoutCheck>2000) {
			lastTimeoutCheck=currentTime;
			
			return false;
		}else{
			return true;
		}
	}

	private final String getActionText() {
		return actionCommand==null?getLabel():actionCommand;
	}
	
	/**
	 * Sends the chat function followed by the current progress, for example "fn 3". At most one
	 * message is sent per sendInterval, checked on each timeout.
	 */
	private final void sendAnalogUpdate(long currentTime) {
		if (frame!=null) {
			if (currentTime-lastSendTime>sendInterval) {
				frame.sendMsg(chatFunction+" "+analogProgress,false,true);
				lastSendTime=currentTime;
			}
		}
	}

	/**
	 * Whole elapsed intervals each remove one segment of progress, and the leftover time is
	 * carried forward. With a 500 ms interval and 1200 ms elapsed, diff is 2, progress drops by 2
	 * (never below 0), and lastCooldownTime advances by 1000, keeping 200 ms for the next check.
	 */
	public final void checkCooldown(long currentTime) {
		if (cooldownInterval>0) {
			int diff=(int)((currentTime-lastCooldownTime)/cooldownInterval);
			if (diff==0) return;
			lastCooldownTime+=cooldownInterval*diff;
			analogProgress=Math.max(0,analogProgress-diff);
			repaint();
		}
	}

	public void mouseEntered(MouseEvent e) {
		mouseOver=true;
		if (e!=null) repaint();
	}

	/**
	 * Leaving the button also cancels a press, so releasing outside cannot fire.
	 */
	public void mouseExited(MouseEvent e) {
		mouseOver=false;
		pressed=false;
		if (e!=null) repaint();
	}

	public void setAction(GroupFrame frame, String chatFunction) {
		try {
			this.frame=frame;
			this.chatFunction=chatFunction;
		}catch(NullPointerException e) {}
	}

	public void addImageIcon(String icon) {
		if (icon!=null) {
			imageIcons.addElement(getImagePath(icon));
			sizeDirty=true;
		}
	}
	
	/**
	 * When num is past the end, num empty entries are appended before the icon. The icon therefore
	 * lands after the padding, not necessarily at index num.
	 */
	public void replaceImageIcon(int num, String icon) {
		if (icon!=null) {
			if (imageIcons.size()>num) {
				imageIcons.setElementAt(getImagePath(icon), num);
			}else{
				for(int i=0;i<num;i++) {
					imageIcons.addElement("");
				}
				addImageIcon(icon);
			}
			sizeDirty=true;
		}
	}
	
	/**
	 * A null replacement removes the mapping. Both names go through getImagePath so they match the
	 * stored icon paths.
	 */
	public void addHoverReplacement(String resourceName, String replaceName) {
		try {
			if (resourceName==null) return;
			if (replaceName==null) {
				hoverReplacements.remove(getImagePath(resourceName));
				return;
			}
			hoverReplacements.put(getImagePath(resourceName), getImagePath(replaceName));
		}catch(NullPointerException e) {}
	}
	
	/**
	 * Names that start with "http", ignoring case, are kept as given; any other name is placed
	 * under pics/, so "ok.png" becomes "pics/ok.png".
	 */
	public String getImagePath(String resourceName) {
		try {
			if (resourceName.regionMatches(true, 0, "http", 0, 4)) {
				return resourceName;
			}else{
				return PICS_DIRECTORY+resourceName;
			}
		}catch(NullPointerException e) {return null;}
	}
	
	public void clearImageIcon() {
		try {
			imageIcons.removeAllElements();
			sizeDirty=true;
		}catch(NullPointerException e) {}
	}
	
	public void addActionListener(ActionListener listener) {
		try {
			actionListeners.addElement(listener);
		}catch(NullPointerException e) {}
	}
	
	public void setActionCommand(String actionCommand) {
		try {
			this.actionCommand=actionCommand;
		}catch(NullPointerException e) {}
	}
	
	/**
	 * The argument is the total time for the whole bar to drain and is stored per segment: 2000 ms
	 * over 4 segments gives 500. analogSegments must already hold its final value, and 0 segments
	 * disables the cooldown.
	 */
	public void setCooldownInterval(long cooldownInterval) {
		this.cooldownInterval=(analogSegments==0)?0:(cooldownInterval/analogSegments);
	}

	public void setSendInterval(long sendInterval) {
		try {
			this.sendInterval=sendInterval;
		}catch(NullPointerException e) {}
	}

	public void setAnalogSegments(int analogSegments) {
		try {
			this.analogSegments=analogSegments;
		}catch(NullPointerException e) {}
	}

	/**
	 * Timeout callback; arg is expected to be a Long holding the current time. The callback
	 * re-registers only while progress is above 0, so the cycle ends once the cooldown drains the
	 * bar or stopAnalogButtons resets it.
	 */
	public void update(Observable observer, Object arg) {
		if (analogProgress>0) {
			onTimeout((Long)arg);
			chat.registerForNext200msTimeout(this);
		}
	}
	
	private final void onTimeout(long currentTime) {
		try {
			sendAnalogUpdate(currentTime);
			checkCooldown(currentTime);
		} catch(NullPointerException e) {}
	}

	/**
	 * Returns a new vector without every button whose label equals the given button's label; the
	 * input vector is left unchanged.
	 */
	public static Vector removeByName(Vector v, GraphicalButton button) {
		Vector result=new Vector();
		for(int i=0;i<v.size();i++) {
			GraphicalButton curr=(GraphicalButton) v.elementAt(i);
			if (!curr.text.equals(button.text)) {
				result.addElement(curr);
			}
		}
		return result;
	}

	public static void stopAnalogButtons(Vector buttons) {
		try {
			for(int i=0;i<buttons.size();i++) {
				((GraphicalButton)buttons.elementAt(i)).resetAnalogProgress();
			}
		} catch(NullPointerException e) {}
	}

	/**
	 * Restarting the send clock here means the next press starts a fresh run, with the set-back
	 * first send.
	 */
	private final void resetAnalogProgress() {
		try {
			lastSendTime=System.currentTimeMillis();
			analogProgress=0;
		}catch(NullPointerException e) {}
	}

	public void setEnergyTrend(Color[] normal, Color[] hover, Color[] pressed) {
		try {
			energyTrend=normal;
			energyTrendHover=hover;
			energyTrendPressed=pressed;
		}catch(NullPointerException e) {}
	}

	public void processEvent(AWTEvent ae) {
		try {
			super.processEvent(ae);
		} catch(NullPointerException e) {}
	}

	public String getChatFunction() {
		return chatFunction;
	}

	public void setChatFunction(String chatFunction) {
		try {
			this.chatFunction=chatFunction;
		}catch(NullPointerException e) {}
	}
	
	public void setChatFunction(String chatFunction, boolean sendOnAction, boolean withCooldown) {
		try {
			this.chatFunction=chatFunction;
			this.sendOnAction=sendOnAction;
			this.sendWithCooldown=withCooldown;
		}catch(NullPointerException e) {}
	}

	public void keyPressed(KeyEvent e) {
		if (e.getKeyChar()==' ') {
			pressed=true;
			repaint();
		}
	}

	/**
	 * The space bar fires the action on key release rather than on key press, mirroring how mouse
	 * clicks fire on release.
	 */
	public void keyReleased(KeyEvent e) {
		if (e.getKeyChar()==' ' && !disabled) {
			fireAction(0);
		}
	}
	
	public void keyTyped(KeyEvent e) {
	}

	public boolean isFocusTraversable() {
		return true;
	}

	public void focusGained(FocusEvent e) {
		try {
			focused=true;
			repaint();
		} catch(NullPointerException ex) {}
	}

	public void focusLost(FocusEvent e) {
		try {
			focused=false;
			repaint();
		} catch(NullPointerException ex) {}
	}

	/**
	 * Does not disable the button itself; it only queues a re-enable after the given number of
	 * seconds. The long literals keep the multiplication in long range: 5 seconds becomes
	 * 5,000,000,000 ns, which would overflow an int.
	 */
	public void setDisabledTimeout(final int intervalSeconds) {
		try {
			Timeoutable to=new Timeoutable(AppletUtils.currentTimeNanos()+intervalSeconds*1000l*1000l*1000l,"") {
	
				public void timeIsUpImpl() {
					try{
						GraphicalButton.this.setEnabled(true);
					}catch(NullPointerException e) {}
				}
	
			};
			chat.timeoutQueue.add(to);
		}catch(NullPointerException e) {}
	}

	public void setScreenPos(int x, int y) {
		try {
			screenPos.x=x;
			screenPos.y=y;
		}catch(NullPointerException e) {}
	}

	public Point getScreenPos() {
		return screenPos;
	}

	public void setBorderEnabled(boolean isEnabled) {
		try {
			borderEnabled=isEnabled;
		}catch(NullPointerException e) {}
	}

	public GraphicalCheckboxButtonExtender getExtender() {
		return extender;
	}

	public void setExtender(GraphicalCheckboxButtonExtender extender) {
		try {
			this.extender = extender;
		}catch(NullPointerException e) {}
	}

	public int getTextOffsetX() {
		return textOffsetX;
	}

	public void setTextOffsetX(int textOffsetX) {
		try {
			this.textOffsetX = textOffsetX;
		}catch(NullPointerException e) {}
	}

	public int getTextOffsetY() {
		return textOffsetY;
	}

	public void setTextOffsetY(int textOffsetY) {
		try {
			this.textOffsetY = textOffsetY;
		}catch(NullPointerException e) {}
	}

	/**
	 * A disabled button shows the default arrow instead of the hand cursor set in the constructor.
	 */
	public Cursor getCursor() {
		try {
			return disabled?Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR):super.getCursor();
		}catch(NullPointerException e) {return null;}
	}

	public String getMetaTag() {
		return metaTag;
	}

	public void setMetaTag(String metaTag) {
		try {
			this.metaTag = metaTag;
		}catch(NullPointerException e) {}
	}

	public void setMinWidth(int minWidth) {
		try {
			this.minWidth = minWidth;
		}catch(NullPointerException e) {}
	}
	
	public void setDisableOnClick(boolean disableOnClick) {
		try {
			this.disableOnClick=disableOnClick;
		}catch(NullPointerException e) {}
	}

	public void handleClick() {
		if (disableOnClick) disabled=true;
	}
	
	public void setDisableWithTransparency(boolean disableWithTransparency) {
		try {
			this.disableWithTransparency=disableWithTransparency;
		}catch(NullPointerException e) {}
	}
	
	public void setOnlySubmitWhenLoggedIn(boolean onlySubmitWhenLoggedIn) {
		try {
			this.onlySubmitWhenLoggedIn=onlySubmitWhenLoggedIn;
		}catch(NullPointerException e) {}
	}
	
	public boolean isOnlySubmitWhenLoggedIn() {
		return onlySubmitWhenLoggedIn;
	}

	public int getMoveX() {
		return moveX;
	}

	public void setMoveX(int moveX) {
		try {
			this.moveX=moveX;
		}catch(NullPointerException e) {}
	}

	public int getMoveY() {
		return moveY;
	}

	public void setMoveY(int moveY) {
		try {
			this.moveY=moveY;
		}catch(NullPointerException e) {}
	}
	
	/**
	 * Any explicit placement or resize, including one made by a layout manager, turns autoSize
	 * off, so later updateSize calls no longer change the size.
	 */
	public void setBounds(int x, int y, int width, int height) {
		try {
			super.setBounds(x, y, width, height);
			setAutoSize(false);
		}catch(NullPointerException e) {}
	}

	public void setBounds(Rectangle r) {
		try {
			super.setBounds(r);
			setAutoSize(false);
		}catch(NullPointerException e) {}
	}

	public void setSize(Dimension d) {
		try {
			super.setSize(d);
			setAutoSize(false);
		}catch(NullPointerException e) {}
	}

	public void setSize(int width,int height) {
		try {
			super.setSize(width, height);
			setAutoSize(false);
		}catch(NullPointerException e) {}
	}
	
	/**
	 * A value above zero fixes this dimension in preferredSize; updateSize applies it only while
	 * autoSize is still on.
	 */
	public void setWidth(int width) {
		try {
			this.width=width;
			updateSize();
		}catch(NullPointerException e) {}
	}
	
	public void setHeight(int height) {
		try {
			this.height=height;
			updateSize();
		}catch(NullPointerException e) {}
	}
	
	public boolean isAutoSize() {
		return autoSize;
	}
	
	public void setAutoSize(boolean autoSize) {
		try {
			this.autoSize=autoSize;
		}catch(NullPointerException e) {}
	}

	/**
	 * Switches the button to image-box painting with white bold text, no border, a fixed height of
	 * 25, and a 1-pixel text outline that is used only when an outline color is given. A null
	 * pressed image reuses the normal image.
	 */
	public static void makeNewDesign(GraphicalButton button, Color borderColor, String normalImage, String hoverImage, String pressedImage) {
		button.setForeground(Color.WHITE);
		button.setDisabledTextColor(new Color(220,220,220));
		button.setDisableWithTransparency(false);
		button.setTextOutlineEnabled(borderColor!=null);
		button.setTextOutlineSize(1);
		button.setHeight(25);
		button.setBorderEnabled(false);
		
		Font cfont=button.getFont();
		if (!cfont.isBold()) button.setFont(cfont.deriveFont(Font.BOLD));
		
		button.setTextBorderColor(borderColor);
		
		ImageBox normalBox=ImageBox.getInstance(normalImage);
		ImageBox hoverBox=ImageBox.getInstance(hoverImage);
		
		if (pressedImage==null) pressedImage=normalImage;
		ImageBox pressedBox=ImageBox.getInstance(pressedImage);
		
		button.setImageBoxes(normalBox, hoverBox, pressedBox);
	}

	public void getAllImagesInUse(Set images) {
		if (normalImageBox!=null) normalImageBox.getAllImagesInUse(images);
		if (hoverImageBox!=null) hoverImageBox.getAllImagesInUse(images);
		if (pressedImageBox!=null) pressedImageBox.getAllImagesInUse(images);
	}

	/**
	 * Returns the real size, with any configured layout width or height substituted in place of
	 * the actual value.
	 */
	public Dimension getLayoutSize() {
		try {
			Dimension result=getSize();
			
			if (layoutHeight != -1) result.height=layoutHeight;
			if (layoutWidth != -1) result.width=layoutWidth;
			
			return result;
		}catch(NullPointerException e) {return null;}
	}
	
	public void setLayoutHeight(int height) {
		try {
			layoutHeight=height;
		}catch(NullPointerException e) {}
	}
	
	public void setLayoutWidth(int width) {
		try {
			layoutWidth=width;
		}catch(NullPointerException e) {}
	}
	
	/**
	 * Known theme names apply a fixed design or a preset trend. Any other string is parsed as
	 * colors, and exactly three colors are expanded with newTrend. Without hover or pressed
	 * colors, setTrend derives both from the base. Otherwise a missing one falls back to the base
	 * colors. Any exception is printed and the current look is kept.
	 */
	public void applyColorTheme(String colorTheme, String hoverColors, String pressedColors) {
		try {
			if (colorTheme.equalsIgnoreCase("flatBlue")) {
				makeNewDesign(this, null, ".noImages.bgColor_101,105,211.bgCornerRadius_9", ".noImages.bgColor_114,119,240.bgCornerRadius_9", ".noImages.bgColor_114,119,240.bgCornerRadius_9");
			}else if (colorTheme.equalsIgnoreCase("modernBlue")) { 
				makeNewDesign(this, new Color(80, 80, 150), "strongbut.path_gui...repeat", "hoverstrongbut.path_gui...repeat", null);
			}else if (colorTheme.equalsIgnoreCase("modernAccept") || colorTheme.equalsIgnoreCase("modernGreen")) {
				makeNewDesign(this, new Color(80, 80, 150), "strongAccept.path_gui...repeat", "hoverstrongAccept.path_gui...repeat", null);
			}else if (colorTheme.equalsIgnoreCase("modernDeny") || colorTheme.equalsIgnoreCase("modernRed")) {
				makeNewDesign(this, new Color(80, 80, 150), "strongDeny.path_gui...repeat", "hoverstrongDeny.path_gui...repeat", null);
			}else if (colorTheme.equalsIgnoreCase("modernGray")) {
				makeNewDesign(this, AppletUtils.parseNamedColor("A"), "medbut.path_gui...repeat", "hovermedbut.path_gui...repeat", null);
			}else if (colorTheme.equalsIgnoreCase("clearBlack")) {
				makeNewDesign(this, null, ".noImages.bgColor_0,0,0,50.bgCornerRadius_4", ".noImages.bgColor_0,0,0,100.bgCornerRadius_4", null);
			}else if (colorTheme.equalsIgnoreCase("clearWhite")) {
				makeNewDesign(this, null, ".noImages.bgColor_255,255,255,80.bgCornerRadius_4", ".noImages.bgColor_255,255,255,120.bgCornerRadius_4", null);
			}else if (colorTheme.equalsIgnoreCase("strongGreen")) {
				setTrend(newTrend(new Color(115,236,92), new Color(42,163,19), new Color(15,88,1)));
			}else if (colorTheme.equalsIgnoreCase("defblue")) {
				GraphicalButton.makeDefaultBlue(this);
			}else if (colorTheme.equalsIgnoreCase("green")) {
				setTrend(GraphicalButton.GREEN_TREND, GraphicalButton.LIGHTGREEN_TREND, GraphicalButton.LIGHTGREEN_REVERSE_TREND);
			}else if (colorTheme.equalsIgnoreCase("gray")) {
				setTrend(GraphicalButton.GRAY_TREND, GraphicalButton.LIGHTGRAY_TREND, GraphicalButton.LIGHTGRAY_REVERSE_TREND);
			}else{
				Color[] colors=AppletUtils.parseColors(colorTheme);
				if (colors.length==3) {
					colors=GraphicalButton.newTrend(colors[0], colors[1], colors[2]);
				}
				
				if (hoverColors==null&&pressedColors==null) {
					setTrend(colors);
				}else{
					Color[] hoverTrend=null;
					if (hoverColors!=null) hoverTrend=AppletUtils.parseColors(hoverColors);
					
					Color[] pressedTrend=null;
					if (pressedColors!=null) pressedTrend=AppletUtils.parseColors(pressedColors);
					
					if (hoverTrend==null) hoverTrend=colors;
					if (pressedTrend==null) pressedTrend=colors;
					
					setTrend(colors,hoverTrend,pressedTrend);
				}
			}
		}catch(Exception e) {e.printStackTrace();}
	}
	
}
