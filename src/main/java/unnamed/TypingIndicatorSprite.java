/*
 * Draws a "typing" bubble that fades in, pulses and fades out: a rounded rectangle, an icon and a
 * looked-up text followed by one to three cycling dots, scaled to 70% near the bottom left of the
 * tab area. setTypingUntil stores the deadline and repaints the parent panel. Each drawSprite call
 * works out the alpha from the current time against that deadline, so the animation only moves as
 * repaints arrive. updateColors picks the bubble and text colors from the given colors.
 */
package unnamed;

import base.KImage;
import base.TextPanel;
import base.extension.typingnotification.TypingNotifySprite$ParseException;
import base.module.Server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

/**
		Displays a typing notification.
	*/
public class TypingIndicatorSprite extends AbstractSprite implements TypingListener {
	/**
	 * Deadline in epoch milliseconds: before it the alpha pulses, after it the alpha falls.
	 */
	private long typingUntil;
	/**
	 * Alpha of the bubble, 0 to 255; 0 hides it and makes the next typing phase start its fade-in
	 * again.
	 */
	private double fadeAlpha;
	private double targetAlpha;
	private boolean fadingIn;

	private final KImage icon;

	private Color backgroundColor = Color.white;
	private Color textColor = Color.black;

	private TextPanel parentPanel;

	/**
		Creates a new TypingIndicatorSprite for the given TextPanel.

		@param parent The associated TextPanel
		@param server The server
		@param hashTable The hashtable which stores the properties
	*/
	public TypingIndicatorSprite(TextPanel parent, Server server, Hashtable hashTable) {
		super(server, hashTable, 750);

		parentPanel = parent;
		icon = server.getImage("pics/p-cockpit/schreibt_02.gif");

		setAutoRepaint(false);
	}

	@Override
	public String getName() {
		return "typingNotificator";
	}

	@Override
	public int getHeight() {
		return 30;
	}

	@Override
	public int getWidth() {
		return 120;
	}

	@Override
	public boolean isDetachedFromText() {
		return true;
	}

	@Override
	public void kill() {
	}

	@Override
	public void drawBackground(Graphics g, int xpos, int ypos, ImageObserver io) {
	}

	@Override
	public boolean drawSprite(Graphics g, int xpos, int ypos, int tabheight, int rightspace, ImageObserver io) {
		try {
			Graphics2D g2d = (Graphics2D) g;
			AffineTransform oldTransform = g2d.getTransform();

			paintIndicator(g2d, tabheight, oldTransform, io);
			// Restores the caller's transform so that later drawing is not scaled or shifted.
			g2d.setTransform(oldTransform);
		} catch(TypingNotifySprite$ParseException ex) {
		}
		return false;
	}

	private final void paintIndicator(Graphics2D g2d, int tabHeight, AffineTransform oldTransform, ImageObserver ioVar) {
		AffineTransform transform = new AffineTransform(oldTransform);
		// The scale is 0.7 and the y shift is tabHeight minus 30 * 0.7 minus 2, so the
		// 21-pixel-high scaled bubble ends 2 pixels above tabHeight; with tabHeight 100 it starts
		// at y 77.
		transform.setTransform(
				0.7, 0.0, 0.0, 0.7,
				transform.getTranslateX() + 5d,
				transform.getTranslateY() + tabHeight - getHeight() * 0.7 - 2d);

		g2d.setTransform(transform);

		long currentTimeMillis = System.currentTimeMillis();
		if(currentTimeMillis < typingUntil) {
			// alpha pulses between 140 and 214
			targetAlpha = 177 + 37 * Math.sin(currentTimeMillis / 300d);
			// The fade-in starts at 1 and is multiplied by four on each paint (1, 4, 16, 64, 256),
			// capped at targetAlpha, so it reaches the pulse in about five paints.
			if(fadeAlpha == 0) {
				fadeAlpha = 1;
				fadingIn = true;
			}
			if(fadeAlpha < targetAlpha && fadingIn) {
				fadeAlpha = Math.min(targetAlpha, fadeAlpha * 4d); // fade in
			} else {
				fadeAlpha = targetAlpha;
				fadingIn = false;
			}
		} else {
			// we fade out depending on "typingUntil"
			fadeAlpha = Math.max(targetAlpha - (currentTimeMillis - typingUntil), 0);
		}

		// After the deadline the alpha drops one unit per millisecond: with targetAlpha 200, it is
		// 50 after 150 ms and 0 from 200 ms on, and then nothing is drawn.
		if(fadeAlpha > 0) {
			g2d.setColor(new Color(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue(), (int) fadeAlpha));
			g2d.fillRoundRect(0, 0, getWidth(), getHeight(), 20, 20);

			cacheImage(icon.getImage());
			icon.paint(g2d, 10, 4, ioVar);
			// The text is 50 alpha units more opaque than the bubble, capped at 255.
			g2d.setColor(new Color(textColor.getRed(), textColor.getGreen(), textColor.getBlue(), Math.min((int) fadeAlpha + 50, 255)));
			g2d.setFont(AppletUtils.getDefaultFont(true, false, 14));

			StringBuilder dotsNeeded = new StringBuilder(TextLookup.get("messenger.gui.typing.notification"));
			// (ms / 500 % 3) + 1 gives 1, 2, 3 dots, changing every 500 ms.
			for(int i = ((int) (currentTimeMillis / 500L % 3)) + 1; i > 0; i--) {
				dotsNeeded.append(".");
			}

			g2d.drawString(dotsNeeded.toString(), 40, 20);

		}
	}

	@Override
	public void setTypingUntil(long millis) {
		// A future deadline always replaces the stored one; a past one replaces it only if it is
		// earlier.
		if(System.currentTimeMillis() < millis) {
			typingUntil = millis;
		} else if(millis < typingUntil) {
			typingUntil = millis;
		}
		parentPanel.repaint();
	}

	/**
		Sets the colors of this TypingIndicatorSprite depending on the background color of the
		chat window and the primary color of the user's skin.

		@param textPanelBgColor Background color of the chat window
		@param primaryColor The primary color of the skin
	*/
	public void updateColors(Color textPanelBgColor, Color primaryColor) {
		// Extreme primary sums (above 750 or below 100) decide first; otherwise the chat
		// background sum picks a contrasting bubble.
		if(AppletUtils.sumChannels(primaryColor) > 750) {
			backgroundColor = Color.lightGray;
			textColor = Color.black;
		} else if(AppletUtils.sumChannels(primaryColor) < 100) {
			backgroundColor = Color.DARK_GRAY;
			textColor = Color.white;
		} else if(AppletUtils.sumChannels(textPanelBgColor) < 400) {
			backgroundColor = Color.white;
			textColor = Color.black;
		} else {
			backgroundColor = Color.black;
			textColor = Color.white;
		}
	}
}
