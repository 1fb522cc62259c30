/*
 * Shows a webview at its own fixed size in a corner of a text panel. Its Swing component is
 * painted into the panel's background buffer, and mouse and other events are forwarded to it. The
 * component is added to the panel's container but moved far off-screen, and drawBackground fades
 * its image in at offsetX/offsetY. A private MultiLayout is re-run on panel resizes and on webview
 * size changes. kill detaches everything and disposes the webview, and it also runs when the
 * webview reports itself disposed.
 */
package unnamed;

import ani.AlignmentPoint;
import ani.handler.EventDelegator;
import ani.handler.EventInterceptor;
import ani.layout.Layoutable;
import ani.layout.MultiLayout;

import base.TextPanel;
import base.module.Server;
import base.webview.TextPanelSpriteWebviewCorner$ArrayOutOfBoundsException;
import base.webview.Webview;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JComponent;

/**
 * Alternative zu {@link WebviewSprite2}: Keine dynamische
 * Grösse sondern {@link Webview#getSize()} ist für {@link #getWidth()} und
 * {@link #getHeight()} verantwortlich. {@link #getX()} und {@link #getY()} werden
 * je nach {@link Layoutable} festgelegt.
 *
 */
public class WebviewCorner extends AbstractSprite implements
		EventInterceptor, Sprite2, Layoutable
{
	/**
	 * The fade-in starts 250 ms after the first background paint and lasts 750 ms, so the webview
	 * is fully opaque one second after it first appears.
	 */
	private final long fadeDelay = 250;
	private final long fadeDuration = 750;
	
	/**
	 * Time of the first drawBackground call; 0 means nothing has been painted yet.
	 */
	private long startTime;
	
	
	private final TextPanel textPanel;
	private final Webview webview;
	/**
	 * Set once by kill; afterwards no events are accepted, isVisible is false and drawSprite
	 * returns true.
	 */
	private boolean killed;
	
	/**
	 * Interne Darstellungs-Position
	 */
	private int offsetX, offsetY;
	
	/**
	 * {@link #getWidth()} und {@link #getHeight()} sind für preferredSize zuständig,
	 * {@link #getX()} und {@link #getY()} werden vom
	 * {@link MultiLayout} festgelegt
	 */
	private MultiLayout cornerLayout;
	/**
	 * Layout set from outside through setLayoutManager and used only by relayout; it is separate
	 * from cornerLayout.
	 */
	private MultiLayout layoutManager;
	
	
	
	public WebviewCorner(final Server server, final TextPanel textPanel,
			final Webview webview, final Hashtable headerParameters) 
	{
		super(server, headerParameters, 150);
		
		this.textPanel = textPanel;
		this.webview = webview;
		webview.setRepaintComponent(textPanel.inhalt);
		
		this.setAutoRepaint(false);
		this.setSlowRepaint(false);
		
		final JComponent component = webview.getComponent();
		AppletUtils.getContentContainer(textPanel).add(component, 0);
		
		
		// Parked far outside the visible area so the component itself is not seen; drawBackground
		// paints it into the panel instead.
		component.setLocation(0, -100000);
		
		final EventDelegator ed = textPanel.getEventDelegator();
		if(ed != null)  ed.addEventInterceptor(this);
		
		
		// Disposal of the webview from anywhere kills this sprite; a size change re-runs the
		// corner layout for the new size.
		webview.propertySupport.addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(final PropertyChangeEvent evt) 
			{
				if("disposed".equals(evt.getPropertyName()))
					kill();
				else if("size".equals(evt.getPropertyName()))
					cornerLayout.doLayout();
			}
		});
		
		cornerLayout = new MultiLayout("WebviewCorner");
		this.textPanel.addComponentListener(cornerLayout);
		
		final AlignmentPoint alignmentPoint = webview.getAlignmentPoint();
		// Places this sprite at the webview's alignment point with FIX_PREFERRED_SIZE and
		// translation insets of 10, then gives the layout the panel's current size.
		cornerLayout.add(this, new Object[] { alignmentPoint,
				"FIX_PREFERRED_SIZE", alignmentPoint.getTranslationInsets(10) });
		cornerLayout.setSize(textPanel.getWidth(), textPanel.getHeight());
		
		textPanel.repaint();
	}
	
	@Override
	public boolean drawSprite(final Graphics bufferG, final int xOffset, 
			final int yOffset, final int textPanelWidth, final int textPanelHeight,
			final ImageObserver obs) 
	{
		// All painting happens in drawBackground; this only reports whether the sprite has been
		// killed.
		return killed;
	}
	
	@Override
	public void drawBackground(final Graphics bufferG,
			final int entrypointWidth, final int entrypointHeight,
			final ImageObserver callback)
	{
    try{
		final JComponent component = webview.getComponent();
		
		final long currentTime = System.currentTimeMillis();
		final float a = GraphicsUtils.getAlpha(bufferG);
    
    // Example: with the first paint at t, alpha is 0 until t+250 and 0.5 at t+625 (abs 375). From
    // t+1000 on, the alpha is left untouched and auto-repaint turns off.
    if (startTime == 0) startTime = currentTime;
    final long delay = startTime + fadeDelay;
    long abs = currentTime - delay;
    // The panel's own timer paints through the fade, so a page that draws no new frame still comes in whole.
    setAutoRepaint(abs < fadeDuration);
    if(abs < fadeDuration) {
    	// Fade-In
    	if(abs < 0) abs = 0;
    	GraphicsUtils.setAlpha(bufferG, abs / (float) fadeDuration);
    }
    
    // The component paints at its own origin, so the graphics is shifted to the layout position
    // and shifted back before anything else draws.
    bufferG.translate(offsetX, offsetY);
		component.paint(bufferG);
    bufferG.translate(-offsetX, -offsetY);
    
		// Restores the alpha read before the fade so that later drawing is not faded.
		GraphicsUtils.setAlpha(bufferG, a);
    }catch(TextPanelSpriteWebviewCorner$ArrayOutOfBoundsException e){}
	}
	
	/**
	 * Width and height come from the webview's own size, not from the panel's.
	 */
	@Override
	public int getHeight() {
   try{
		return webview.getSize().height;
    }catch(TextPanelSpriteWebviewCorner$ArrayOutOfBoundsException e){return 0;}
	}
	
	@Override
	public int getWidth() {
    try{
		return webview.getSize().width;
    }catch(TextPanelSpriteWebviewCorner$ArrayOutOfBoundsException e){return 0;}
	}
	
	@Override
	public boolean isDetachedFromText() {
		return true;
	}
	
	/**
	 * killed is set before any teardown, so a repeat call returns at once, including one made by
	 * the disposed listener if dispose fires that event.
	 */
	@Override
	public void kill() {
    if(!killed){
		killed = true;
		
		try {
			final EventDelegator ed = textPanel.getEventDelegator();
			if(ed != null) ed.removeEventInterceptor(this);
			
			final Container parent = webview.getComponent().getParent();
			if(parent != null) parent.remove(webview.getComponent());
			
			if(cornerLayout != null)
				textPanel.removeComponentListener(cornerLayout);
			
			textPanel.repaint();
		} finally {
			// dispose runs even when detaching from the panel throws.
			webview.dispose();
		}
    }
	}
	
	/**
	 * Accepts events only while alive. Wheel and drag events, shift-held mouse events, events
	 * during a panel drag or on a clickable text element, and mouse events outside the sprite's
	 * rectangle stay with the panel. Example: at offset (20,30) with size 300x200, x from 20 to
	 * 319 and y from 30 to 229 are taken. Non-mouse events pass.
	 */
	public boolean shouldDispatchEvent(final AWTEvent ave)
	{
		// Webview bereits gekillt?
		if(killed) return false;
		
		// Nur interessante Events
		if(ave.getID() == MouseEvent.MOUSE_WHEEL) return false;
		if(ave.getID() == MouseEvent.MOUSE_DRAGGED) return false;
		
		if (ave instanceof MouseEvent) {
			final MouseEvent me = (MouseEvent) ave;
			
			if(me.isShiftDown()) return false;
			if(textPanel.isDraggingInProgress()) return false;
			if(textPanel.isInsideClickableElement(me)) return false;
			
			if(!new Rectangle(offsetX, offsetY, getWidth(), getHeight())
					.contains(me.getX(), me.getY()))
				return false;
		}
		
		return true;
	}

	public void dispatchEvent(AWTEvent ave)
	{
    try{
		if(ave instanceof MouseEvent) {
			MouseEvent me = (MouseEvent) ave;
			// Moves the point into the webview's own coordinates; the event object itself is
			// changed, so its point stays translated after dispatch.
			me.translatePoint(-offsetX, -offsetY);
		}
		
		final JComponent component = webview.getComponent();
		ave = EventDelegator.forPage(ave, component);
		if(ave.getSource() instanceof Component) {
			component.dispatchEvent(ave);
		}
		else {
			// keine Component -> Hammertime!
			final Object oldSource = ave.getSource();
			ave.setSource(textPanel.inhalt);
			component.dispatchEvent(ave);
			ave.setSource(oldSource);
		}
		
		if(ave.getID() == MouseEvent.MOUSE_PRESSED) {
			// A press gives the webview keyboard focus.
			component.requestFocus();
		}
    }catch (Exception e) {
			System.err.println("Error Event: " + ave);
			e.printStackTrace();
    }
	}
	
	@Override
	public String getName() {
    try{
		return "WebviewCorner[" + webview.getAppId() + "]";
    }catch(TextPanelSpriteWebviewCorner$ArrayOutOfBoundsException e){return null;}
	}
	
	public Cursor getCursor() {
    try{
		return webview.getComponent().getCursor();
    }catch(TextPanelSpriteWebviewCorner$ArrayOutOfBoundsException e){return null;}
	}
	
	/**
	 * Uses | rather than || so the size is applied even when the position already changed; returns
	 * true if either changed.
	 */
	public boolean setBounds(final int x, final int y, final int w, final int h) {
    try{
		boolean d = this.setPosition(x, y);
		d = d | this.setSize(w, h);
		return d;
    }catch(TextPanelSpriteWebviewCorner$ArrayOutOfBoundsException e){return false;}
	}
	
	/**
	 * Reports the webview's size as the preferred size, matching getWidth and getHeight.
	 */
	public java.awt.Dimension getPreferredSize() {
    try{
    	return webview.getSize();
    }catch(TextPanelSpriteWebviewCorner$ArrayOutOfBoundsException e){return null;}
	}
	
	public int getX() {
		return offsetX;
	}
	
	public int getY() {
		return offsetY;
	}
	
	public boolean setPosition(final int x, final int y) {
    try{
		// Only the drawing and hit-test offset changes; the off-screen component stays where it
		// is.
		boolean changed = offsetX != x || offsetY != y;
		if(changed) {
			offsetX = x;
			offsetY = y;
		}
		return changed;
    }catch(TextPanelSpriteWebviewCorner$ArrayOutOfBoundsException e){return false;}
	}
	
	public boolean setSize(final int w, final int h) {
		// Resizes the webview only when the size differs, and reports whether it did.
		final Dimension size = webview.getSize();
		boolean changed = size.width != w || size.height != h;
		if(changed)
			webview.setSize(new Dimension(w, h));
		return changed;
	}
	
	/**
	 * Visible exactly until kill; setVisible below ignores its argument.
	 */
	public boolean isVisible() {
    try{
		return !killed;
    }catch(TextPanelSpriteWebviewCorner$ArrayOutOfBoundsException e){return false;}
	}
	
	@Override
	public void setVisible(final boolean visible) {}
	
	public void setLayoutManager(final MultiLayout layout) {
  try{
		this.layoutManager = layout;
  }catch(TextPanelSpriteWebviewCorner$ArrayOutOfBoundsException e){}
	}
	
	public void relayout() {
		// Reads the field once so that the null check and the call use the same layout.
		final MultiLayout layoutManager = this.layoutManager;
		if(layoutManager != null) {
			layoutManager.revalidate();
		}
	}
	
	public void setClip(final Shape clip) {
   try{
		// Only a null clip is accepted; any real clip throws UnsupportedOperationException.
		if(clip != null) {
			throw new UnsupportedOperationException();
		}
   }catch(TextPanelSpriteWebviewCorner$ArrayOutOfBoundsException e){}
	}
}
