package ani;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import base.PrivateFrameParent;
import base.TextPanel;
import base.instantwhois.InstantWhoisTarget;
import base.module.Server;
import unnamed.AppletUtils;
import unnamed.ImageObserverProvider;
import unnamed.SpriteDecorator;

/**
 * A Swing component that shows sprites: it holds them by id, paints them in z order, runs their
 * animation steps with a timer, and hands mouse events to the sprite under the pointer. A click on
 * a sprite with a click function becomes an ActionEvent on the stage's listeners.
 */
public class Stage extends JComponent implements ImageObserverProvider, InstantWhoisTarget {

	/** Picks the sprites a stage gives its mouse wheel events to. */
	public interface SpriteFilter {
		boolean accept(Sprite sprite);
	}

	/** Gives wheel events to the sprite under the pointer that takes the mouse. */
	public static class MouseWheelSpriteFilter implements SpriteFilter {
		public boolean accept(Sprite sprite) {
			// A sprite that does not take the mouse is never picked here, because getMouseTarget
			// only offers such sprites to the filter.
			return sprite.isConsumingMouse();
		}
	}

	public static class MouseWheelFilter extends MouseWheelSpriteFilter {
	}

	/** Makes the sprite that shows a component on a stage. */
	public static class SpriteFactory {
		public Sprite create(Component component, String id, Stage stage) {
			// Placed where the component is, using its current bounds as the sprite's position and
			// size.
			Sprite sprite = new Sprite(TOP_Z_INDEX, id);
			sprite.component = component;
			sprite.setBounds(component.getX(), component.getY(), component.getWidth(), component.getHeight());
			// the panel is shown nowhere else, so its repaints (a reply filling it) go to the stage
			if (component instanceof TextPanel)
				((TextPanel) component).inhalt.setRepaintComponent(stage);
			return sprite;
		}
	}

	/** Wraps a component into a sprite with a factory and then runs its steps on the sprite. */
	public static class SpriteSetup implements InstantWhoisComponentWrapperFactory {

		public interface Step {
			void apply(Component component, String id, Stage stage, Sprite sprite);
		}

		private final SpriteFactory factory;
		private final List<Step> steps = new ArrayList<Step>();

		public SpriteSetup(SpriteFactory factory) {
			this.factory = factory;
		}

		public void addStep(Step step) {
			steps.add(step);
		}

		public Sprite wrap(Component component, String id, Stage stage) {
			Sprite sprite = factory.create(component, id, stage);
			// Steps run in the order added, after the factory has set the bounds.
			for (Step step : steps)
				step.apply(component, id, stage, sprite);
			return sprite;
		}
	}

	/** The z index of sprites that wrap instant-whois components: above everything else. */
	public static final int TOP_Z_INDEX = 1000000;

	private int defaultWidth, defaultHeight;
	private final int maxWidth, maxHeight;
	private final ArrayList<Sprite> sprites = new ArrayList<Sprite>();
	private final HashMap<String, Sprite> spritesById = new HashMap<String, Sprite>();
	private final Vector<Sprite> delayedSprites = new Vector<Sprite>();
	private final HashMap<Component, Sprite> instantWhoisSprites = new HashMap<Component, Sprite>();
	private final Vector<ActionListener> actionListeners = new Vector<ActionListener>();
	private final Vector<PaintListener> paintListeners = new Vector<PaintListener>();
	private final Vector<ImageObserver> imageObservers = new Vector<ImageObserver>();
	private final Hashtable<String, Object> userData = new Hashtable<String, Object>();
	private final Timer timer;
	private boolean scalingEnabled, lowQuality, clipOffscreenSprites = true, firstActionTargetOnly;
	private SpriteFilter wheelFilter;
	private Frame parentFrame;
	private Sprite mouseOwner, pressedSprite, focusedSprite;
	private int mouseX = -1, mouseY = -1;
	private long paintCount;

	/**
	 * @param server the client the stage belongs to
	 * @param frameDelay milliseconds between two animation frames
	 */
	public Stage(Server server, int defaultWidth, int defaultHeight, int frameDelay) {
		// Integer.MAX_VALUE means no limit on the stage size.
		this(server, defaultWidth, defaultHeight, Integer.MAX_VALUE, Integer.MAX_VALUE, frameDelay);
	}

	/**
	 * @param maxWidth the stage never lays out or paints sprites wider than this
	 */
	public Stage(Server server, int defaultWidth, int defaultHeight, int maxWidth, int maxHeight) {
		// A frame every 25 ms, about 40 frames a second.
		this(server, defaultWidth, defaultHeight, maxWidth, maxHeight, 25);
	}

	private Stage(Server server, int defaultWidth, int defaultHeight, int maxWidth, int maxHeight, int frameDelay) {
		this.defaultWidth = defaultWidth;
		this.defaultHeight = defaultHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		// A Swing Timer fires on the event thread, so steps run there with painting and input.
		timer = new Timer(frameDelay, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				animate();
			}
		});
		setFocusable(true);
		// Lets the process methods get mouse events even without listeners on the stage.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		// Keys the stage gets go to the focused sprite's component.
		addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
				forwardKey(e);
			}

			public void keyPressed(KeyEvent e) {
				forwardKey(e);
			}

			public void keyReleased(KeyEvent e) {
				forwardKey(e);
			}
		});
	}

	// ---- sprites ----

	/** Adds the sprite in z order, after those of the same z index; it replaces a sprite with the same id. */
	public void addSprite(Sprite sprite) {
		synchronized (sprites) {
			if (sprite.getID() != null) {
				// A sprite with the same id is replaced: taken off the list and detached. One
				// already removed is left alone.
				Sprite old = spritesById.put(sprite.getID(), sprite);
				if (old != null && old != sprite && sprites.remove(old))
					old.setStage(null);
			}
			// Removed first, so adding a sprite already on the stage moves it to its new place
			// instead of listing it twice.
			sprites.remove(sprite);
			int i = sprites.size();
			// Steps back over higher z indexes only; e.g. z indexes 0, 5, 5, 9 and a new 5 give
			// index 3, after the other fives.
			while (i > 0 && sprites.get(i - 1).getZIndex() > sprite.getZIndex())
				i--;
			sprites.add(i, sprite);
			sprite.setStage(this);
		}
		// A sprite with steps queued before it was added starts the timer now.
		if (sprite.isAnimating())
			startAnimation();
		repaint();
	}

	public Sprite getSprite(String id) {
		synchronized (sprites) {
			return spritesById.get(id);
		}
	}

	/** Adds an empty sprite that others are placed relative to with setGroupID. */
	public Sprite addGroup(String id) {
		Sprite group = new Sprite(0, id);
		addSprite(group);
		return group;
	}

	public Sprite removeSprite(String id) {
		Sprite sprite = getSprite(id);
		return sprite == null ? null : removeSprite(sprite);
	}

	/** Removes the sprite and the sprites placed in its group. */
	public Sprite removeSprite(Sprite sprite) {
		if (sprite == null)
			return null;
		synchronized (sprites) {
			// A sprite not on this stage is left alone and null is returned.
			if (!sprites.remove(sprite))
				return null;
			// The id is freed only if it still maps to this sprite, so a replacement keeps it.
			if (sprite.getID() != null && spritesById.get(sprite.getID()) == sprite)
				spritesById.remove(sprite.getID());
		}
		// Input no longer goes to a removed sprite.
		if (sprite == mouseOwner)
			mouseOwner = null;
		if (sprite == pressedSprite)
			pressedSprite = null;
		if (sprite == focusedSprite)
			focusedSprite = null;
		sprite.setStage(null);
		// Loops over a copy, so removing during the loop does not disturb it; members remove their
		// own members in turn. A sprite with a null id has no members.
		for (Sprite s : getSprites())
			if (s.getGroupID() != null && s.getGroupID().equals(sprite.getID()))
				removeSprite(s);
		repaint();
		return sprite;
	}

	/** Removes the sprite and every sprite placed in it. */
	public void removeSpriteRecursive(String id) {
		Sprite sprite = getSprite(id);
		if (sprite != null)
			removeSpriteRecursive(sprite);
	}

	public void removeSpriteRecursive(Sprite sprite) {
		// removeSprite already removes the sprites placed in the group.
		removeSprite(sprite);
	}

	/** Keeps the sprite until addAllDelayedSprites, so a set of sprites appears at once. */
	public void addSpriteDelayed(Sprite sprite) {
		delayedSprites.add(sprite);
	}

	public void addAllDelayedSprites() {
		Sprite[] delayed;
		synchronized (delayedSprites) {
			// Copied and cleared under one lock, so a sprite delayed meanwhile waits for the next
			// call; adding happens outside that lock.
			delayed = delayedSprites.toArray(new Sprite[0]);
			delayedSprites.clear();
		}
		for (Sprite sprite : delayed)
			addSprite(sprite);
	}

	/** The sprites from bottom to top. */
	public Sprite[] getSprites() {
		synchronized (sprites) {
			return sprites.toArray(new Sprite[0]);
		}
	}

	/** The shown sprites at the point (component coordinates), topmost first. */
	public Vector getSpritesAt(int x, int y) {
		// The point is taken from component to stage coordinates first.
		Point p = toStage(x, y);
		Vector<Sprite> result = new Vector<Sprite>();
		Sprite[] all = getSprites();
		for (int i = all.length - 1; i >= 0; i--)
			if (isShown(all[i]) && getSpriteBounds(all[i]).contains(p))
				result.add(all[i]);
		return result;
	}

	/** The sprite whose component gets the keys while the stage has the focus. */
	public Sprite getFocusedSprite() {
		return focusedSprite;
	}

	public boolean isInternalFocus(Sprite sprite) {
		// Also requires the stage itself to own the keyboard focus.
		return sprite != null && sprite == focusedSprite && isFocusOwner();
	}

	// ---- settings ----

	/** Scales the default size to the component's size. */
	public void setScalingEnabled(boolean enabled) {
		scalingEnabled = enabled;
		repaint();
	}

	public void setLowQuality(boolean lowQuality) {
		this.lowQuality = lowQuality;
	}

	/** Skips painting sprites that lie wholly outside the stage. */
	public void setClipOffscreenSpritesEnabled(boolean enabled) {
		clipOffscreenSprites = enabled;
	}

	/** Only the topmost sprite under a click sends its click function. */
	public void setFirstActionTargetOnly(boolean firstOnly) {
		firstActionTargetOnly = firstOnly;
	}

	/** Which sprites get wheel events; with none set, no sprite gets them. */
	public void setMouseWheelHandlingSpriteFilter(SpriteFilter filter) {
		wheelFilter = filter;
	}

	/** The z index of this stage where it is itself painted as a layer; no stage here is painted so. */
	public void setZIndex(int zIndex) {
	}

	/** Sets the default size and makes it the component's preferred size. */
	public void forceSize(int width, int height) {
		defaultWidth = width;
		defaultHeight = height;
		setPreferredSize(new Dimension(width, height));
		// setSize makes the change show at once, without waiting for a layout.
		setSize(width, height);
	}

	public Dimension getDefaultSize() {
		return new Dimension(defaultWidth, defaultHeight);
	}

	public int getDefaultWidth() {
		return defaultWidth;
	}

	public int getDefaultHeight() {
		return defaultHeight;
	}

	/** The frame the stage is shown in. */
	public void setParent(Frame frame) {
		parentFrame = frame;
	}

	/** The centre of the sprite that shows the component, in stage coordinates. */
	public Point getLocation(Component component) {
		for (Sprite s : getSprites())
			if (s.component != null && (s.component == component || SwingUtilities.isDescendingFrom(s.component, component)
					|| SwingUtilities.isDescendingFrom(component, s.component))) {
				Rectangle b = getSpriteBounds(s);
				return new Point(b.x + b.width / 2, b.y + b.height / 2);
			}
		// No sprite shows it: the component's own centre is returned, which is not in stage
		// coordinates.
		return new Point(component.getWidth() / 2, component.getHeight() / 2);
	}

	/**
	 * The component's rectangle in the target's coordinates: through the screen where both are
	 * shown, else counted from the component's place on the stage that paints it (if any).
	 */
	public static Rectangle convertRectangle(Component component, Rectangle r, Container target, Stage painter) {
		// Only components that are showing have a screen position to convert through.
		if (target != null && component.isShowing() && target.isShowing())
			return SwingUtilities.convertRectangle(component, r, target);
		if (painter != null) {
			Point centre = painter.getLocation(component);
			// r is moved in place and returned, shifted by the component's top-left corner on the
			// stage.
			r.translate(centre.x - component.getWidth() / 2, centre.y - component.getHeight() / 2);
		}
		return r;
	}

	public void addActionListener(ActionListener l) {
		actionListeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		actionListeners.remove(l);
	}

	public void addPaintListener(PaintListener l) {
		paintListeners.add(l);
	}

	/** Observers that are told about the images of the stage's sprites too. */
	public void addImageObserver(ImageObserver o) {
		imageObservers.add(o);
	}

	public void removeImageObserver(ImageObserver o) {
		imageObservers.remove(o);
	}

	public ImageObserver getImageObserver(Image image) {
		// The stage observes every image, so imageUpdate can pass updates on to the added
		// observers.
		return this;
	}

	@Override
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
		// A copy, so an observer may remove itself during the call.
		for (ImageObserver o : imageObservers.toArray(new ImageObserver[0]))
			o.imageUpdate(img, flags, x, y, w, h);
		// The result of super tells the image whether more updates are wanted.
		return super.imageUpdate(img, flags, x, y, w, h);
	}

	public Object getUserData(String key) {
		return userData.get(key);
	}

	public void setUserData(String key, Object value) {
		if (value == null)
			userData.remove(key);
		else
			userData.put(key, value);
	}

	/** Waits up to the given time until the stage has painted once more. */
	public synchronized void waitUntilPaint(long millis) {
		// wait releases the monitor so the paint can count up and notify. The loop rechecks after
		// early wake-ups, and 0 or less returns without waiting. An interrupt ends the wait and
		// stays set.
		long count = paintCount;
		long end = System.currentTimeMillis() + millis;
		repaint();
		try {
			for (long left = millis; paintCount == count && left > 0; left = end - System.currentTimeMillis())
				wait(left);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Shows the components above all sprites, where they are. */
	public void addInstantWhois(Component[] components) {
		for (Component c : components)
			addInstantWhois(c, new SpriteSetup(new SpriteFactory()));
	}

	public void addInstantWhois(Component component, InstantWhoisComponentWrapperFactory setup) {
		// The id comes from the component's identity, so adding the same component again yields
		// the same id.
		Sprite sprite = setup.wrap(component, "instantWhois:" + System.identityHashCode(component), this);
		synchronized (instantWhoisSprites) {
			// The component's earlier sprite is removed first; on the first add this is null and
			// nothing is removed.
			removeSprite(instantWhoisSprites.put(component, sprite));
		}
		addSprite(sprite);
	}

	/** The channel frame the stage is shown in, if it is one. */
	public PrivateFrameParent getPrivateFrameParentForInstantWhois() {
		Frame frame = parentFrame != null ? parentFrame : AppletUtils.findFrame(this);
		return frame instanceof PrivateFrameParent ? (PrivateFrameParent) frame : null;
	}

	public Container getInstantWhoisTargetComponent() {
		return this;
	}

	public Rectangle getInstantWhoisParentSize() {
		return new Rectangle(getStageWidth(), getStageHeight());
	}

	public void removeInstantWhois(Component[] components) {
		for (Component c : components)
			synchronized (instantWhoisSprites) {
				removeSprite(instantWhoisSprites.remove(c));
			}
	}

	// ---- geometry ----

	private int getStageWidth() {
		// With scaling, the stage works in its default size; without, in the component's size,
		// capped at the maximum.
		return scaling() ? defaultWidth : Math.min(getWidth(), maxWidth);
	}

	private int getStageHeight() {
		return scaling() ? defaultHeight : Math.min(getHeight(), maxHeight);
	}

	private boolean scaling() {
		// A default size of 0 or less turns scaling off, since painting and toStage divide by it.
		return scalingEnabled && defaultWidth > 0 && defaultHeight > 0;
	}

	private Point toStage(int x, int y) {
		if (!scaling() || getWidth() == 0 || getHeight() == 0)
			return new Point(x, y);
		// e.g. default width 400 shown 800 wide: x 600 becomes 300, rounded down.
		return new Point(x * defaultWidth / getWidth(), y * defaultHeight / getHeight());
	}

	private Sprite getParentSprite(Sprite sprite) {
		String group = sprite.getGroupID();
		Sprite parent = group == null ? null : getSprite(group);
		// A sprite in its own group counts as ungrouped.
		return parent == sprite ? null : parent;
	}

	/** The point the sprite's position counts from: the attachment point of its group or of the stage. */
	private Point getOrigin(Sprite sprite, int depth) {
		// Past 32 levels the sprite counts from the stage, so groups that contain each other
		// cannot recurse forever.
		Sprite parent = depth < 32 ? getParentSprite(sprite) : null;
		Rectangle p = parent == null ? new Rectangle(getStageWidth(), getStageHeight()) : getSpriteBounds(parent, depth + 1);
		AlignmentPoint a = sprite.getAttachmentPoint();
		return new Point(p.x + a.getX(p.width), p.y + a.getY(p.height));
	}

	/** Where the sprite is painted, in stage coordinates. */
	public Rectangle getSpriteBounds(Sprite sprite) {
		return getSpriteBounds(sprite, 0);
	}

	private Rectangle getSpriteBounds(Sprite sprite, int depth) {
		Point o = getOrigin(sprite, depth);
		float scale = sprite.getScale();
		AlignmentPoint a = sprite.getAlignmentPoint();
		int w = sprite.getWidth(), h = sprite.getHeight();
		// The alignment offset is scaled too, so the alignment point stays at the position; e.g. a
		// 100x40 CENTER sprite at scale 2 starts 100 and 40 before it and is 200x80.
		return new Rectangle(o.x + sprite.getX() - Math.round(a.getX(w) * scale), o.y + sprite.getY() - Math.round(a.getY(h) * scale),
				Math.round(w * scale), Math.round(h * scale));
	}

	/** Visible, and so are its groups. */
	private boolean isShown(Sprite sprite) {
		// The same 32-level cap as getOrigin, so a group cycle cannot loop forever.
		for (int depth = 0; sprite != null && depth < 32; depth++, sprite = getParentSprite(sprite))
			if (!sprite.isVisible() || sprite.getOpacity() <= 0)
				return false;
		return true;
	}

	private float getShownOpacity(Sprite sprite) {
		float opacity = 1;
		// Opacities multiply along the groups, e.g. 0.5 in a group of 0.5 shows at 0.25.
		for (int depth = 0; sprite != null && depth < 32; depth++, sprite = getParentSprite(sprite))
			opacity *= sprite.getOpacity();
		return opacity;
	}

	// ---- painting and animation ----

	/** The stage paints only on demand, so its window must pass on what the window system asks to be painted. */
	@Override
	public void addNotify() {
		super.addNotify();
		SwingUtilities.getWindowAncestor(this).setIgnoreRepaint(false);
	}

	@Override
	protected void paintComponent(Graphics g0) {
		int w = getWidth(), h = getHeight();
		if (isOpaque()) {
			Color c = getBackground();
			// A null background paints white.
			g0.setColor(c == null ? Color.white : c);
			g0.fillRect(0, 0, w, h);
		}
		for (PaintListener l : paintListeners.toArray(new PaintListener[0]))
			l.beforePaint(g0, w, h, this);
		// A copy, so the scaling and hints do not reach the graphics that afterPaint listeners
		// get.
		Graphics2D g = (Graphics2D) g0.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					lowQuality ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			if (scaling())
				g.scale(w / (double) defaultWidth, h / (double) defaultHeight);
			// One time and one mouse position for every sprite of this frame.
			PaintContext pc = new PaintContext(g, System.nanoTime(), mouseX, mouseY);
			Rectangle area = new Rectangle(getStageWidth(), getStageHeight());
			for (Sprite sprite : getSprites())
				if (isShown(sprite))
					paintSprite(pc, sprite, area);
		} finally {
			g.dispose();
		}
		for (PaintListener l : paintListeners.toArray(new PaintListener[0]))
			l.afterPaint(g0, w, h, this);
		// Counted and notified under the lock waitUntilPaint waits on.
		synchronized (this) {
			paintCount++;
			notifyAll();
		}
	}

	private void paintSprite(PaintContext pc, Sprite sprite, Rectangle area) {
		// The size is updated first, so the bounds and the offscreen check use it.
		sprite.updateSize(pc);
		Rectangle b = getSpriteBounds(sprite);
		if (clipOffscreenSprites && !sprite.isIgnoringClipOffscreen() && !b.intersects(area))
			return;
		Point o = getOrigin(sprite, 0);
		pc.save();
		Shape clip = sprite.getClip();
		// The clip is in the coordinates of the origin, applied before the sprite's own transform,
		// so it neither scales nor rotates with the sprite; it narrows any clip already set.
		if (clip != null)
			pc.getGraphics().clip(AffineTransform.getTranslateInstance(o.x, o.y).createTransformedShape(clip));
		// Order matters: move to the alignment point, scale around it, rotate around the centre,
		// then shift back so the sprite paints from its top-left corner.
		pc.translate(o.x + sprite.getX(), o.y + sprite.getY());
		int ax = sprite.getAlignmentPoint().getX(sprite.getWidth()), ay = sprite.getAlignmentPoint().getY(sprite.getHeight());
		if (sprite.getScale() != 1)
			pc.scale(sprite.getScale(), sprite.getScale());
		if (sprite.getRotation() != 0)
			pc.rotate((float) (sprite.getRotation() * 2 * Math.PI), sprite.getWidth() / 2 - ax, sprite.getHeight() / 2 - ay);
		pc.translate(-ax, -ay);
		// Setting then fixing the shown opacity makes opacities set by decorators and paint
		// fractions of it.
		pc.setOpacity(getShownOpacity(sprite));
		pc.applyOpacity();
		for (SpriteDecorator d : sprite.getDecorators())
			d.paintBefore(pc, sprite);
		sprite.paint(pc);
		for (SpriteDecorator d : sprite.getDecorators())
			d.paintAfter(pc, sprite);
		// Undoes this sprite's transform, clip and opacity before the next sprite.
		pc.reset();
	}

	/** Keeps the timer running until no sprite has a step left. */
	void startAnimation() {
		if (!timer.isRunning())
			timer.start();
	}

	private void animate() {
		long now = System.currentTimeMillis();
		boolean running = false;
		// One time for all sprites keeps them moving together; the timer stops once no step is
		// left running, after a final repaint.
		for (Sprite sprite : getSprites())
			if (sprite.isAnimating())
				running |= sprite.animate(now);
		if (!running)
			timer.stop();
		repaint();
	}

	// ---- input ----

	/** The sprite that takes the mouse at the pointer. */
	Sprite getMouseOwner() {
		return mouseOwner;
	}

	private Sprite getMouseTarget(Point p, SpriteFilter filter) {
		Sprite[] all = getSprites();
		for (int i = all.length - 1; i >= 0; i--) {
			Sprite s = all[i];
			// Only the topmost sprite that takes the mouse is offered to the filter; if it rejects
			// it, no sprite below gets the event.
			if (s.isConsumingMouse() && isShown(s) && getSpriteBounds(s).contains(p))
				return filter == null || filter.accept(s) ? s : null;
		}
		return null;
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		// Handled before super, so listeners on the stage itself still get the event.
		handleMouse(e);
		super.processMouseEvent(e);
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e) {
		handleMouse(e);
		super.processMouseMotionEvent(e);
	}

	@Override
	protected void processMouseWheelEvent(MouseWheelEvent e) {
		handleMouse(e);
		super.processMouseWheelEvent(e);
	}

	private void handleMouse(MouseEvent e) {
		Point p = toStage(e.getX(), e.getY());
		int id = e.getID();
		// -1 marks the pointer as outside the stage for this frame's painting.
		mouseX = id == MouseEvent.MOUSE_EXITED ? -1 : p.x;
		mouseY = id == MouseEvent.MOUSE_EXITED ? -1 : p.y;
		Sprite under = id == MouseEvent.MOUSE_EXITED ? null : getMouseTarget(p, null);
		// Clicks and wheel never change the owner; the old owner gets its exit before the new one
		// gets its enter.
		if (id != MouseEvent.MOUSE_CLICKED && id != MouseEvent.MOUSE_WHEEL && under != mouseOwner) {
			if (mouseOwner != null)
				dispatch(mouseOwner, e, MouseEvent.MOUSE_EXITED, p);
			mouseOwner = under;
			if (under != null)
				dispatch(under, e, MouseEvent.MOUSE_ENTERED, p);
			Cursor cursor = under == null ? null : under.getMouseCursor();
			// The sprite's cursor comes first, then its component's; null makes the stage show its
			// parent's cursor.
			setCursor(cursor != null ? cursor : under != null && under.component != null ? under.component.getCursor() : null);
			repaint();
		} else if (id == MouseEvent.MOUSE_MOVED)
			repaint();
		Sprite target = under;
		if (id == MouseEvent.MOUSE_WHEEL)
			target = wheelFilter == null ? null : getMouseTarget(p, wheelFilter);
		else if ((id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_RELEASED) && pressedSprite != null)
			target = pressedSprite;
		if (id == MouseEvent.MOUSE_PRESSED) {
			pressedSprite = under;
			// Only a sprite with a component takes the key focus; a press elsewhere keeps the
			// focused sprite.
			if (under != null && under.component != null)
				focusedSprite = under;
			requestFocusInWindow();
		} else if (id == MouseEvent.MOUSE_RELEASED)
			pressedSprite = null;
		// Enter and exit were sent above, in the owner change.
		if (target != null && id != MouseEvent.MOUSE_ENTERED && id != MouseEvent.MOUSE_EXITED)
			dispatch(target, e, id, p);
		if (id == MouseEvent.MOUSE_CLICKED)
			fireClick(p, e);
	}

	/** Hands the sprite a copy of the event in its own coordinates. */
	private void dispatch(Sprite sprite, MouseEvent e, int id, Point p) {
		Rectangle b = getSpriteBounds(sprite);
		// Scale 0 counts as 1 so it is never divided by; e.g. bounds x 100, pointer x 140 and
		// scale 2 give x 20.
		float scale = sprite.getScale() == 0 ? 1 : sprite.getScale();
		int x = Math.round((p.x - b.x) / scale), y = Math.round((p.y - b.y) / scale);
		MouseEvent copy;
		if (e instanceof MouseWheelEvent) {
			MouseWheelEvent w = (MouseWheelEvent) e;
			// A copy, so the sprite can move the event and set its source without touching the
			// original.
			copy = new MouseWheelEvent(this, id, e.getWhen(), e.getModifiersEx(), x, y, e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(),
					e.isPopupTrigger(), w.getScrollType(), w.getScrollAmount(), w.getWheelRotation(), w.getPreciseWheelRotation());
		} else
			copy = new MouseEvent(this, id, e.getWhen(), e.getModifiersEx(), x, y, e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(),
					e.isPopupTrigger(), e.getButton());
		sprite.processMouseEvent(copy);
	}

	/** Sends the click functions of the sprites under a click, topmost first. */
	private void fireClick(Point p, MouseEvent e) {
		Sprite[] all = getSprites();
		for (int i = all.length - 1; i >= 0; i--) {
			Sprite s = all[i];
			if (!s.isConsumingMouse() || !isShown(s) || !getSpriteBounds(s).contains(p))
				continue;
			String function = s.getClickFunction();
			// Stops at the first sprite that takes the mouse without a function, or with "void" or
			// "nothing", so it shields the sprites below it.
			if (function == null || "void".equals(function) || "nothing".equals(function))
				return;
			ActionEvent action = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, function, e.getModifiers());
			for (ActionListener l : actionListeners.toArray(new ActionListener[0]))
				l.actionPerformed(action);
			if (firstActionTargetOnly)
				return;
		}
	}

	private void forwardKey(KeyEvent e) {
		Sprite sprite = focusedSprite;
		Component target = sprite == null ? null : sprite.getKeyTarget();
		// Keys a listener has already consumed are not forwarded.
		if (target == null || e.isConsumed())
			return;
		// dispatchEvent would send a key event to the window's focus owner: the stage
		KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(target,
				new KeyEvent(target, e.getID(), e.getWhen(), e.getModifiersEx(), e.getKeyCode(), e.getKeyChar(), e.getKeyLocation()));
		repaint();
	}
}
