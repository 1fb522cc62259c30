/*
 * Shows a webview over the whole text panel, painting its Swing component into the panel's
 * background buffer and passing panel events to it. The constructor sizes the webview to the panel
 * content, parks the component off-screen, and registers for events and disposal. drawBackground
 * keeps the webview's size in step with the panel and fades the image in. kill detaches the
 * component, stops intercepting events and disposes the webview.
 */
package unnamed;

import ani.handler.EventDelegator;
import ani.handler.EventInterceptor;

import base.TextPanel;
import base.module.Server;
import base.webview.TextPanelSpriteWebview$NullPointerException;
import base.webview.Webview;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JComponent;

public class WebviewSprite2 extends AbstractSprite implements EventInterceptor,
		Sprite2
{
	/**
	 * Same fade as WebviewCorner: wait 250 ms after the first paint, then go from transparent to
	 * opaque over 750 ms.
	 */
	private final long fadeDelay = 250;
	private final long fadeDuration = 750;
	
	private long startTime;
	
	
	private final TextPanel textPanel;
	private final Webview webview;
	private boolean killed;
	
	
	
	public WebviewSprite2(final Server server, final TextPanel textPanel,
			final Webview webview, final Hashtable headerParameters) 
	{
		super(server, headerParameters, 100);
		
		this.textPanel = textPanel;
		this.webview = webview;
		// Starts at the content component's current size; drawBackground corrects the size later
		// if the panel changes.
		webview.setSize(textPanel.inhalt.getSize());
		webview.setRepaintComponent(textPanel.inhalt);
		
		this.setAutoRepaint(false);
		this.setSlowRepaint(false);
		
		final JComponent component = webview.getComponent();
		AppletUtils.getContentContainer(textPanel).add(component, 0);
		
		
		// Parked far outside the visible area; drawBackground is the only place where it is shown.
		component.setLocation(0, -100000);
		
		final EventDelegator ed = textPanel.getEventDelegator();
		if(ed != null)  ed.addEventInterceptor(this);
		
		
		// Disposal from anywhere kills the sprite; no size event is handled here because the size
		// follows the panel.
		webview.propertySupport.addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(final PropertyChangeEvent evt) 
			{
				if("disposed".equals(evt.getPropertyName()))
					kill();
			}
		});
	}
	
	@Override
	public boolean drawSprite(final Graphics bufferG, final int xOffset, 
			final int yOffset, final int textPanelWidth, final int textPanelHeight,
			final ImageObserver obs) 
	{
		return killed;
	}
	
	@Override
	public void drawBackground(final Graphics bufferG,
			final int textPanelWidth, final int textPanelHeight,
			final ImageObserver textPanelCallback) 
	{
    try{
		final JComponent component = webview.getComponent();
		// Resizes on every paint where the component size differs from the panel size passed in,
		// so a panel resize takes effect at the next repaint.
		if(component.getWidth() != textPanelWidth 
				|| component.getHeight() != textPanelHeight) {
			
			webview.setSize(new Dimension(textPanelWidth, textPanelHeight));
		}
		
		final long currentTime = System.currentTimeMillis();
		final float a = GraphicsUtils.getAlpha(bufferG);
    
    // Example: 400 ms after the first paint, abs is 150 and alpha is 0.2; auto-repaint stays on
    // until abs reaches 750.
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
    
		// Painted at the origin with no offset, so it covers the panel from the top left.
		component.paint(bufferG);
		GraphicsUtils.setAlpha(bufferG, a);
    }catch(TextPanelSpriteWebview$NullPointerException e){}
	}
	
	/**
	 * Size is taken from the panel content, not from the webview.
	 */
	@Override
	public int getHeight() 
	{
    try{
		return textPanel.inhalt.getHeight();
    }catch(TextPanelSpriteWebview$NullPointerException e){return 0;}
	}
	
	@Override
	public int getWidth()
	{
    try{
		return textPanel.inhalt.getWidth();
    }catch(TextPanelSpriteWebview$NullPointerException e){return 0;}
	}
	
	@Override
	public boolean isDetachedFromText() 
	{
		return true;
	}
	
	@Override
	public void kill() 
	{
    // killed is set first, so a second call does nothing, including one that comes back through
    // the disposed listener.
    if(!killed){
		killed = true;
		
		try {
			final EventDelegator ed = textPanel.getEventDelegator();
			if(ed != null)  ed.removeEventInterceptor(this);
			
			final Container parent = webview.getComponent().getParent();
			if(parent != null) {
				parent.remove(webview.getComponent());
			}
			textPanel.repaint();
		}
		finally {
			// dispose runs even if detaching throws.
			webview.dispose();
		}
    }
	}
	
	/**
	 * No bounds check here. While the sprite is alive, every non-mouse event goes to the webview,
	 * and so does any mouse event except wheel and drag events, shift-held events, events during a
	 * panel drag and events on a clickable element.
	 */
	public boolean shouldDispatchEvent(final AWTEvent ave) 
	{
    try{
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
		}
		
		return true;
    }catch(TextPanelSpriteWebview$NullPointerException e){return false;}
	}

	public void dispatchEvent(AWTEvent ave) 
	{
		try {
			final JComponent component = webview.getComponent();
			ave = EventDelegator.forPage(ave, component);
			
			// A source that is a Component is dispatched as it is; otherwise the source is
			// replaced by the webview component and left that way after dispatch.
			if(ave.getSource() instanceof Component) {
				component.dispatchEvent(ave);
			}
			else {
				// keine Component -> Hammertime!
				ave.setSource(component);
				component.dispatchEvent(ave);
			}
			
			// A press gives the webview keyboard focus.
			if(ave.getID() == MouseEvent.MOUSE_PRESSED) {
				component.requestFocus();
			}
		}catch (Exception e) {
			System.err.println("Error Event: " + ave);
			e.printStackTrace();
		}
	}
	
	@Override
	public String getName() 
	{
    try{
		return "Webview[" + webview.getAppId() + "]";
    }catch(TextPanelSpriteWebview$NullPointerException e){return null;}
	}
	
	public Cursor getCursor() 
	{
    try{
		return webview.getComponent().getCursor();
    }catch(TextPanelSpriteWebview$NullPointerException e){return null;}
	}
}
