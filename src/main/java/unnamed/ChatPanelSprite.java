package unnamed;

import ani.Stage;
import ani.handler.EventDelegator;
import ani.handler.EventInterceptor;

import base.TextPanel;
import base.module.Channel;
import base.module.Server;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

/**
 * A text panel sprite that holds a stage of its own, as big as the text panel: the text panel
 * paints it over the text, and the mouse events over its sprites go to it instead of the text. The
 * clicks on its sprites come back as action events.
 */
public abstract class ChatPanelSprite extends AbstractSprite implements ActionListener, ani.PaintListener, EventInterceptor,
		Sprite2 {
	/** The stage of this sprite; spritePanel is the same stage. */
	protected final Stage panelStage;
	protected final Stage spritePanel;
	private final Channel channel;
	private final Container layer;
	private boolean killed;
	private boolean pressed;

	/**
	 * @param layer the text panel the sprite is shown on
	 */
	public ChatPanelSprite(Channel channel, Server server, final Container layer, Hashtable properties, int zIndex) {
		super(server, properties, zIndex);
		this.channel = channel;
		this.layer = layer;
		// The stage is shown nowhere itself, so its repaints go to the text panel that paints it.
		panelStage = spritePanel = new Stage(server, 0, 0, 10000, 10000) {
			@Override
			public void repaint(long tm, int x, int y, int width, int height) {
				// The area is ignored, and the whole text panel repaints.
				layer.repaint();
			}
		};
		// Not opaque, so the text shows between the sprites.
		spritePanel.setOpaque(false);
		spritePanel.addPaintListener(this);
		// Only a TextPanel layer passes events on; other layers only paint the stage.
		if (layer instanceof TextPanel) {
			final EventDelegator ed = ((TextPanel) layer).getEventDelegator();
			if (ed != null)
				ed.addEventInterceptor(this);
		}
	}

	public Stage getStage() {
		return panelStage;
	}

	public Channel getChannel() {
		return channel;
	}

	/**
	 * Runs the chat commands that the sprites' clicks send.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		final String command = e.getActionCommand();
		// Only action commands starting with "/" are sent; any other command is ignored.
		if (command != null && command.startsWith("/"))
			channel.sendMsg(command, false, false);
	}

	@Override
	public boolean isDetachedFromText() {
		return true;
	}

	@Override
	public void drawBackground(Graphics g, int width, int height, ImageObserver observer) {
	}

	/**
	 * Sizes the stage to the text panel and paints it; true once the sprite is killed.
	 */
	@Override
	public boolean drawSprite(Graphics g, int x, int y, int width, int height, ImageObserver observer) {
		if (killed)
			return true;
		final int oldWidth = spritePanel.getWidth(), oldHeight = spritePanel.getHeight();
		// The hooks run only when the size really changes. The side and bottom widths are the
		// layer's size minus the stage's.
		if (oldWidth != width || oldHeight != height) {
			spritePanel.setSize(width, height);
			onSizeChanged(oldWidth, oldHeight, width, height);
			onLayoutChanged(width, height, layer.getWidth() - width, layer.getHeight() - height);
		}
		// The copy cuts the print to the stage's size. It is disposed in finally even if print
		// throws.
		final Graphics sg = g.create(0, 0, width, height);
		try {
			spritePanel.print(sg);
		} finally {
			sg.dispose();
		}
		// The overlay gets the uncut graphics, after the stage is painted.
		drawOverlay(g, width, height, observer);
		return false;
	}

	/** Called when the stage got a new size. */
	public void onSizeChanged(int oldWidth, int oldHeight, int newWidth, int newHeight) {
	}

	/**
	 * Called when the stage got a new size; the side and bottom are the parts of the text panel
	 * outside the stage (its scroll bar).
	 */
	public void onLayoutChanged(int newWidth, int newHeight, int sideWidth, int bottomHeight) {
	}

	/** Paints over the stage. */
	public void drawOverlay(Graphics g, int width, int height, ImageObserver observer) {
	}

	/**
	 * Takes the mouse events over the stage's sprites, and those up to the release of a press it
	 * took.
	 */
	@Override
	public boolean shouldDispatchEvent(AWTEvent event) {
		if (killed || !(event instanceof MouseEvent))
			return false;
		final MouseEvent e = (MouseEvent) event;
		// While pressed, every mouse event goes to the stage, so it gets the release of a press it
		// took even off its sprites.
		return pressed || !spritePanel.getSpritesAt(e.getX(), e.getY()).isEmpty();
	}

	@Override
	public void dispatchEvent(AWTEvent event) {
		// The pressed state is set before dispatch, so the test in shouldDispatchEvent already
		// counts this event.
		if (event.getID() == MouseEvent.MOUSE_PRESSED)
			pressed = true;
		else if (event.getID() == MouseEvent.MOUSE_RELEASED)
			pressed = false;
		// The stage sits at 0,0 of the panel, so only the source changes; the coordinates stay as
		// they are.
		event.setSource(spritePanel);
		spritePanel.dispatchEvent(event);
		// the stage is shown nowhere: the text panel shows the cursor it set
		if (layer instanceof TextPanel)
			((TextPanel) layer).inhalt.getMouseCursorComponent().setCursor(spritePanel.getCursor());
	}

	@Override
	public void kill() {
		// Set first, so events and paints that come after the kill are left alone.
		killed = true;
		if (layer instanceof TextPanel) {
			final EventDelegator ed = ((TextPanel) layer).getEventDelegator();
			if (ed != null)
				ed.removeEventInterceptor(this);
		}
		// Repaints the panel so the stage's last picture goes away.
		layer.repaint();
	}
}
