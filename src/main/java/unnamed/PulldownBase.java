/*
 * Base class for pulldown popups. It holds an id, a key, a set of close listeners and the
 * PulldownListener2 built by initPopup. calculatePosition places a popup of the configured size
 * next to a target rectangle inside the parent area, and flips it vertically when it would leave
 * that area. PulldownRegistry calls notifyListeners when it closes or replaces a pulldown.
 */
package unnamed;

import ani.Stage;

import base.Pulldown$IOException;
import base.TextPanel;
import base.instantwhois.InstantWhoisTarget;
import base.whois2.Whois2Frame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Set;

public abstract class PulldownBase {

	private final String id;
	/**
	 * A HashSet stores each listener only once and gives no fixed order of calls.
	 */
	private Set<CloseListener> listeners = new HashSet<CloseListener>();
	private final String key;
	private PulldownListener2 popup;
	
	public PulldownBase(String id, String key) {
		this.id = id;
		this.key = key;
	}
	
	
	/**
	 * The target r is widened by the margin on every side: r at (100,50) with size 20x10 and
	 * margin 5 gives bounds (95,45) with size 30x20. The placement width and height are the popup
	 * size; its x and y are offsets that are added at the end.
	 */
	public Rectangle calculatePosition(TextPanel iw, Rectangle r, InstantWhoisTarget courrier, PulldownPlacement placement) { 
		
		Rectangle size = 	new Rectangle(placement.getX(), placement.getY(), placement.getWidth(), placement.getHeight());
			
		Rectangle bounds = new Rectangle(r.x - placement.getMargin(), r.y - placement.getMargin(),(int)(r.getWidth() + 2*placement.getMargin()),(int)(r.getHeight() + 2*placement.getMargin()));
		if(courrier instanceof ImageObserverProvider) {
			// For ImageObserverProvider targets, the y of the content panel's bounds is
			// subtracted, which shifts the bounds up by that amount.
			Rectangle mrect = iw.inhalt.getBounds();
			bounds.y-=mrect.y;
		}
		Rectangle in = courrier.getInstantWhoisParentSize();
		Rectangle result = PulldownPlacer.findPlacementAvoiding(bounds, in, new Dimension(size.width, size.height), false, new Rectangle[0], placement.getAnchor());
		// Flip below the target if there is no room above it
		if(result.y < 0) {
			Rectangle mover = new Rectangle(result);
			mover.y += size.height + bounds.height;
			result = mover;
		}
		// If the popup now runs past the bottom of the parent area, it is moved up by its own
		// height plus the target height.
		if(result.height + result.y > in.height) {
			result.y -= result.height + bounds.height;
		}
		// The offsets are added after the fit checks, so they play no part in the flip decisions.
		result.x += size.x;
		result.y += size.y;
		
		
		return result;
	}

	public final void notifyListeners() {
		try {
			for (CloseListener closeListener : listeners) {
				closeListener.onClose();
			}
		} catch (Pulldown$IOException e) {
		}
	}

	public String getId() {
		return id;
	}


	public String getKey() {
		return key;
	}


	public void addListener(CloseListener listener) {
		try {
			listeners.add(listener);
		} catch (Pulldown$IOException e) {
		}
	}
	
	/**
	 * Only a Whois2Frame supplies a Stage; any other frame passes null. getPopup returns null
	 * until this method has run.
	 */
	public void initPopup(Component[] c, Frame frame, InstantWhoisTarget courrier, TextPanel iw) {
		Stage stage = null;
		if(frame instanceof Whois2Frame) {
			stage = ((Whois2Frame)frame).getStage();
		}
		popup = new PulldownListener2(c, courrier, iw, stage);
	}
	
	public PulldownListener2 getPopup() {
		return popup;
	}
	
	public interface CloseListener {
	
		public void onClose();
		
	}
	
	protected class PulldownPlacement {
		private int x;
		private int y;
		private int width;
		private int height;
		private String anchor;
		private int margin;
	
		public PulldownPlacement(int x, int y, int width, int height,
				String anchor) {
			this(x, y, width, height, anchor, 0);
		}
		public PulldownPlacement(int x, int y, int width, int height,
				String anchor, int margin) {
			super();
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.anchor = anchor;
			this.margin = margin;
		}
		public int getX() {
			return x;
		}
		public int getY() {
			return y;
		}
		public int getWidth() {
			return width;
		}
		public int getHeight() {
			return height;
		}
		public String getAnchor() {
			return anchor;
		}
		public int getMargin() {
			return margin;
		}
	}
}
