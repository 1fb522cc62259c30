package unnamed;

import ani.PaintContext;
import ani.Sprite;
import ani.Stage;

import base.KImage;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * Shows an AWT or Swing component on a stage (a list, a scroll bar, a panel of widgets) and hands
 * it the sprite's mouse events. An image can stand behind it while the component shows nothing yet.
 */
public class ScrollbarSprite2 extends Sprite {
	private boolean fixedWidth;
	private boolean clipEnabled;
	private KImage image;

	public ScrollbarSprite2(int zIndex, final Stage stage, String id, int width, int height, Component component) {
		super(zIndex, id);
		this.component = component;
		// fixedWidth is still false here, so the given width applies.
		setSize(width, height);
		// A scroll bar is not shown anywhere else, so the stage paints it again when it moves.
		if (component instanceof Adjustable)
			((Adjustable) component).addAdjustmentListener(new AdjustmentListener() {
				@Override
				public void adjustmentValueChanged(AdjustmentEvent e) {
					stage.repaint();
				}
			});
	}

	public ScrollbarSprite2(int zIndex, Stage stage, String id, Component component) {
		// Uses the component's current size if it has one, otherwise its preferred size.
		this(zIndex, stage, id, component.getWidth() > 0 ? component.getWidth() : component.getPreferredSize().width,
				component.getHeight() > 0 ? component.getHeight() : component.getPreferredSize().height, component);
	}

	public Component getComponent() {
		return component;
	}

	/**
	 * Keeps the width the sprite has now when a layout gives it another.
	 */
	public void setFixedWidth(boolean fixedWidth) {
		this.fixedWidth = fixedWidth;
	}

	/**
	 * Clips the sprite to the bounds its layout gives it.
	 */
	public void setClipEnabled(boolean clipEnabled) {
		this.clipEnabled = clipEnabled;
	}

	/**
	 * The image painted, at the sprite's size, behind the component.
	 */
	public void setImage(KImage image) {
		this.image = image;
		repaint();
	}

	@Override
	public boolean setBounds(int x, int y, int width, int height) {
		if (clipEnabled)
			setClip(new Rectangle(x, y, width, height));
		return super.setBounds(x, y, width, height);
	}

	@Override
	public boolean setSize(int width, int height) {
		// With fixedWidth set, only the height changes.
		return super.setSize(fixedWidth ? getWidth() : width, height);
	}

	@Override
	protected void doPaint(PaintContext pc) {
		if (image != null)
			image.paint(pc.getGraphics(), 0, 0, getWidth(), getHeight(), getStage());
		super.doPaint(pc);
	}
}
