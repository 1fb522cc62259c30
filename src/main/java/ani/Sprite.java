package ani;

import ani.layout.Layoutable;
import ani.layout.MultiLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import unnamed.AnimationList;
import unnamed.SpriteDecorator;

/**
 * Something drawn on a Stage: it has an id, a z index, an optional group (the sprite it is placed
 * relative to), a position that layouts set and animation steps move, and a size. A sprite that
 * has a component paints it and hands it its mouse events.
 */
public class Sprite implements Layoutable {

	public static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

	/** The animated properties of a template sprite; null for the others. */
	public AnimationList ctx;

	protected int width, height;
	protected Stage stage;
	/** The component this sprite shows and feeds with events, or null. */
	protected Component component;

	private final int zIndex;
	private final String id;
	private String groupID;
	private AlignmentPoint alignmentPoint = AlignmentPoint.TOP_LEFT, attachmentPoint = AlignmentPoint.TOP_LEFT;
	private int x, y;
	private float opacity = 1f, scale = 1f, rotation;
	private Shape clip;
	private boolean visible = true, consumesMouse;
	/** The preferred size set, or null. */
	protected Dimension preferredSize;
	private String clickFunction;
	private Cursor cursor;
	private EventListener mouseListener;
	/**
	 * Read and changed only while holding the list's lock.
	 */
	private final LinkedList<AnimationStep> steps = new LinkedList<AnimationStep>();
	private AnimationStep lastStep;
	private final List<SpriteDecorator> decorators = new ArrayList<SpriteDecorator>();
	private final Hashtable<String, Object> userData = new Hashtable<String, Object>();
	private MultiLayout layoutManager;
	private Component pressedTarget, keyTarget, moveTarget;
	private boolean ignoreClipOffscreen;

	public Sprite(int zIndex, String id) {
		this.zIndex = zIndex;
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public int getZIndex() {
		return zIndex;
	}

	public Stage getStage() {
		return stage;
	}

	/** Called by the stage the sprite is added to, and with null when it is taken off. */
	public void setStage(Stage stage) {
		this.stage = stage;
	}

	/** Places this sprite relative to the sprite with the given id (a group). */
	public void setGroupID(String groupID) {
		this.groupID = groupID;
		repaint();
	}

	public String getGroupID() {
		return groupID;
	}

	/** The point of this sprite that sits at its position. */
	public void setAlignmentPoint(AlignmentPoint p) {
		alignmentPoint = p;
		repaint();
	}

	public AlignmentPoint getAlignmentPoint() {
		return alignmentPoint;
	}

	/** The point of the group (or the stage) the position is counted from. */
	public void setAttachmentPoint(AlignmentPoint p) {
		attachmentPoint = p;
		repaint();
	}

	public AlignmentPoint getAttachmentPoint() {
		return attachmentPoint;
	}

	/**
	 * Queues a step; a step without duration on an idle sprite applies at once.
	 */
	public void addAnimationStep(AnimationStep step) {
		boolean idle;
		// The idle check and the add happen under one lock, so only the caller that fills an empty
		// queue runs it at once.
		synchronized (steps) {
			idle = steps.isEmpty();
			steps.add(step);
			lastStep = step;
		}
		// A zero-duration step finishes and is removed here; a longer one starts its clock now.
		if (idle)
			animate(System.currentTimeMillis());
		// Later frames come from the stage's timer; a sprite without a stage keeps its steps until
		// it is added.
		if (stage != null)
			stage.startAnimation();
	}

	/** Replaces the queued steps by this one, unless it equals the last step added. */
	public void addAnimationStepReplaceOnlyIfDifferent(AnimationStep step) {
		synchronized (steps) {
			// Compared with the last step added even after it has finished, so an equal step added
			// later is ignored.
			if (step.equals(lastStep))
				return;
			steps.clear();
		}
		addAnimationStep(step);
	}

	/**
	 * Runs the queued steps up to the given time; returns whether one is still running.
	 */
	boolean animate(long nowMillis) {
		// Finished steps are removed in the same call, so several zero-duration steps apply in one
		// frame. update runs outside the lock because it may call back into the sprite or its
		// stage.
		while (true) {
			AnimationStep step;
			synchronized (steps) {
				step = steps.peek();
			}
			if (step == null)
				return false;
			if (step.update(this, nowMillis))
				return true;
			synchronized (steps) {
				steps.remove(step);
			}
		}
	}

	boolean isAnimating() {
		synchronized (steps) {
			return !steps.isEmpty();
		}
	}

	public boolean setBounds(int x, int y, int width, int height) {
		boolean moved = setPosition(x, y);
		// A non-short-circuit or, so the size is set even when the position changed.
		return setSize(width, height) | moved;
	}

	public boolean setPosition(int x, int y) {
		if (this.x == x && this.y == y)
			return false;
		this.x = x;
		this.y = y;
		repaint();
		return true;
	}

	public boolean setSize(int width, int height) {
		// The component is sized even when the sprite's size is unchanged, so the two stay the
		// same.
		if (component != null)
			component.setSize(width, height);
		if (this.width == width && this.height == height)
			return false;
		this.width = width;
		this.height = height;
		repaint();
		return true;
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

	public void setPreferredSize(int width, int height) {
		preferredSize = new Dimension(width, height);
	}

	public void setPreferredSize(Dimension d) {
		preferredSize = d == null ? null : new Dimension(d);
	}

	public Dimension getPreferredSize() {
		// A copy, so callers cannot change the stored size; a component's preferred size is
		// returned as the component gives it.
		if (preferredSize != null)
			return new Dimension(preferredSize);
		if (component != null)
			return component.getPreferredSize();
		return new Dimension(width, height);
	}

	/** Its layout places the visible sprites again once the caller is done, as Swing's revalidate does. */
	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			repaint();
			// Run later on the event thread, so several visibility changes made together lead to a
			// layout of the final state.
			SwingUtilities.invokeLater(this::relayout);
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public float getOpacity() {
		return opacity;
	}

	/** Opacity from 0 (invisible) to 1. */
	public void setOpacity(float opacity) {
		this.opacity = opacity;
		repaint();
	}

	public float getScale() {
		return scale;
	}

	/** Scales the painted sprite around its alignment point. */
	public void setScale(float scale) {
		this.scale = scale;
		repaint();
	}

	public float getRotation() {
		return rotation;
	}

	/** Rotation in turns around the centre. */
	public void setRotation(float rotation) {
		this.rotation = rotation;
		repaint();
	}

	public void setLayoutManager(MultiLayout layout) {
		layoutManager = layout;
	}

	public void relayout() {
		if (layoutManager != null)
			layoutManager.revalidate();
	}

	/** Limits painting to the shape, in the coordinates of the position (those of the group or stage). */
	public void setClip(Shape clip) {
		this.clip = clip;
		repaint();
	}

	public Shape getClip() {
		return clip;
	}

	/**
	 * The action command a click sends to the stage's action listeners; "void" and "nothing" only
	 * take the click.
	 */
	public void setClickFunction(String function) {
		clickFunction = function;
	}

	public String getClickFunction() {
		return clickFunction;
	}

	public void setMouseCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	public Cursor getMouseCursor() {
		return cursor;
	}

	/** Receives this sprite's mouse events in its own coordinates: a mouse, motion or wheel listener. */
	public void setMouseEventListener(EventListener listener) {
		mouseListener = listener;
	}

	/** Whether the sprite takes the mouse even without a click function, listener or component. */
	public void setConsumesMouse(boolean consumes) {
		consumesMouse = consumes;
	}

	public boolean isConsumingMouse() {
		// Any of these makes the sprite a mouse target that hides the sprites under it from the
		// mouse.
		return consumesMouse || clickFunction != null || mouseListener != null || component != null;
	}

	/** Whether the mouse of this frame is over the sprite. */
	public boolean isMouseInside(PaintContext pc) {
		return stage != null && stage.getSpriteBounds(this).contains(pc.getMouseXPos(), pc.getMouseYPos());
	}

	/** Whether the mouse is over the sprite and it is the sprite that takes the mouse there. */
	public boolean isOwnedMouseInside(PaintContext pc) {
		return stage != null && stage.getMouseOwner() == this && isMouseInside(pc);
	}

	/** Paints the sprite even outside the stage when the stage skips offscreen sprites. */
	public void setIgnoreClipOffscreenSpritesEnabled(boolean ignore) {
		ignoreClipOffscreen = ignore;
	}

	boolean isIgnoringClipOffscreen() {
		return ignoreClipOffscreen;
	}

	public void addSpriteDecorator(SpriteDecorator decorator) {
		decorators.add(decorator);
		repaint();
	}

	List<SpriteDecorator> getDecorators() {
		return decorators;
	}

	public Object getUserData(String key) {
		return userData.get(key);
	}

	public void setUserData(String key, Object value) {
		// A null value removes the key, since Hashtable does not take null values.
		if (value == null)
			userData.remove(key);
		else
			userData.put(key, value);
	}

	/** Called before each paint so the sprite can adjust its size. */
	public void updateSize(PaintContext pc) {
	}

	/** Paints the sprite in its own coordinates. */
	public void paint(PaintContext pc) {
		doPaint(pc);
	}

	/** Paints the component, if any. */
	protected void doPaint(PaintContext pc) {
		if (component == null)
			return;
		layOut(component);
		// The copy is clipped to the sprite's size and disposed of afterwards, so the component
		// cannot change the stage's graphics.
		Graphics g = pc.getGraphics().create(0, 0, width, height);
		try {
			paintTree(component, g);
		} finally {
			g.dispose();
		}
	}

	/** Paints a component that is not shown in a window, with its children. */
	private static void paintTree(Component c, Graphics g) {
		if (c instanceof JComponent) {
			RepaintManager manager = RepaintManager.currentManager(c);
			boolean buffered = manager.isDoubleBufferingEnabled();
			// With double buffering on, a JComponent paints through the repaint manager's back
			// buffer; off, it draws straight into g. The setting is restored even if painting
			// throws.
			manager.setDoubleBufferingEnabled(false);
			try {
				c.paint(g);
			} finally {
				manager.setDoubleBufferingEnabled(buffered);
			}
			// JComponent.paint paints the children itself.
			return;
		}
		c.paint(g);
		if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			// Last child first, so the child at index 0 ends on top, as in Swing's own order.
			for (int i = children.length - 1; i >= 0; i--)
				if (children[i].isVisible()) {
					Graphics cg = g.create(children[i].getX(), children[i].getY(), children[i].getWidth(), children[i].getHeight());
					try {
						paintTree(children[i], cg);
					} finally {
						cg.dispose();
					}
				}
		}
	}

	/** Lays out a component that is not shown in a window (validate() needs one). */
	private static void layOut(Component c) {
		if (c instanceof Container) {
			// Each container lays out before its children, so they have their sizes when they
			// place their own children.
			c.doLayout();
			for (Component child : ((Container) c).getComponents())
				layOut(child);
		}
	}

	/** A value that changes whenever the sprite looks different. */
	public int computeHash() {
		// The clip, decorators and component content are not part of the value.
		return java.util.Objects.hash(x, y, width, height, visible, opacity, scale, rotation);
	}

	/** Adds the images the sprite paints. */
	public void getAllImagesInUse(Set images) {
	}

	/**
	 * Takes a mouse event in the sprite's coordinates: tells the listener and hands it to the
	 * component under the pointer.
	 */
	protected void processMouseEvent(MouseEvent e) {
		int id = e.getID();
		if (mouseListener instanceof MouseListener) {
			MouseListener l = (MouseListener) mouseListener;
			if (id == MouseEvent.MOUSE_PRESSED)
				l.mousePressed(e);
			else if (id == MouseEvent.MOUSE_RELEASED)
				l.mouseReleased(e);
			else if (id == MouseEvent.MOUSE_CLICKED)
				l.mouseClicked(e);
			else if (id == MouseEvent.MOUSE_ENTERED)
				l.mouseEntered(e);
			else if (id == MouseEvent.MOUSE_EXITED)
				l.mouseExited(e);
		}
		if (mouseListener instanceof MouseMotionListener) {
			if (id == MouseEvent.MOUSE_MOVED)
				((MouseMotionListener) mouseListener).mouseMoved(e);
			else if (id == MouseEvent.MOUSE_DRAGGED)
				((MouseMotionListener) mouseListener).mouseDragged(e);
		}
		if (mouseListener instanceof MouseWheelListener && id == MouseEvent.MOUSE_WHEEL)
			((MouseWheelListener) mouseListener).mouseWheelMoved((MouseWheelEvent) e);
		// An event the listener consumed does not reach the component.
		if (component != null && !e.isConsumed()) {
			Component target = pressedTarget;
			if (id == MouseEvent.MOUSE_EXITED && moveTarget != null) {
				// the pointer is outside now: the exit goes to the component the moves went to
				target = moveTarget;
			} else if (target == null || id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_WHEEL) {
				target = component instanceof Container ? SwingUtilities.getDeepestComponentAt(component, e.getX(), e.getY()) : null;
				// With no child at the point the component itself gets the event.
				if (target == null)
					target = component;
			}
			if (id == MouseEvent.MOUSE_MOVED)
				moveTarget = target;
			else if (id == MouseEvent.MOUSE_PRESSED)
				pressedTarget = keyTarget = target;
			else if (id == MouseEvent.MOUSE_RELEASED)
				pressedTarget = null;
			int tx = 0, ty = 0;
			// Adds up offsets up to the sprite's component, e.g. a button at (10, 5) in a panel at
			// (20, 30) shifts the event by (-30, -35).
			for (Component c = target; c != component && c != null; c = c.getParent()) {
				tx += c.getX();
				ty += c.getY();
			}
			e.translatePoint(-tx, -ty);
			// The target sees itself as the source, as with a normal Swing event.
			e.setSource(target);
			target.dispatchEvent(e);
			repaint();
		}
	}

	/** The component that gets the keys while this sprite has the stage's focus: the one last pressed. */
	Component getKeyTarget() {
		// The pressed component gets keys only while it is still inside the sprite's component;
		// otherwise the component itself does.
		return keyTarget != null && component != null && SwingUtilities.isDescendingFrom(keyTarget, component) ? keyTarget : component;
	}

	/** Asks the stage to paint again. */
	public void repaint() {
		if (stage != null)
			stage.repaint();
	}

	@Override
	public String toString() {
		return getClass().getName() + "[" + id + "," + x + "," + y + "," + width + "x" + height + "]";
	}
}
