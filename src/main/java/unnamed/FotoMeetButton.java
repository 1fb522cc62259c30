/*
 * Draws a clickable button sprite in a text panel; a mouse release on it sends a configurable
 * command to the group's active frame. Settings holds the label, the command and the enabled,
 * visible and highlighted flags. drawSprite sizes the button to the label's text width and places
 * it left of the given offset, past the channel-button offset. When visible, it draws arrow images
 * beside it, then stores the painted rectangle in bounds. The mouse methods hit-test against that
 * rectangle, so clicks only register after a draw. kill sets an expiry time, and each drawSprite
 * call reports whether that time has passed.
 */
package unnamed;

import ani.handler.EventInterceptor;
import ani.layout.Orientation;

import base.GroupChat;
import base.GroupFrame;
import base.ImageBox;
import base.KImage;
import base.TextPanel;
import base.fotomeet.FotoMeetTextPanelSprite$ParseException;
import base.module.Server;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FotoMeetButton extends AbstractSprite implements EventInterceptor, Entity
{
	/**
	 * Runs when the class initializes, so moduleName is set before any instance reads it.
	 */
	static
	{
		moduleName = MacroType.FotoMeet.name();
	}

	/**
	 * Horizontal padding on each side of the label, added twice to the measured text width.
	 */
	public final static int MARGIN = 10;
	public final static int BUTTON_HEIGHT = 40;

	/**
	 * The module name of {@link FotoMeetButton} instances.
	 */
	public final static String moduleName;

	public static class Settings
	{
		static
		{
			try
			{
				// Matches a label such as "abc (12)": group 1 is "abc" and group 2 is "12". The
				// match ignores case, and a label without a trailing number in parentheses does
				// not match.
				displayPattern = Pattern.compile("(.*) \\(([0-9]+)\\)", Pattern.CASE_INSENSITIVE);
			}
			catch (FotoMeetTextPanelSprite$ParseException ex)
			{
			}
		}

		/**
		 * Pattern to use for extracting the nick and the number currently displayed on the button.
		 */
		public static Pattern displayPattern;

		public boolean enabled = false;
		public boolean highlighted = false;
		public boolean visible = true;

		public String displayedText = "";
		public String command = "/fotomeet start";

		public int height = 25;
		public int width = 75;

		public int getWidth()
		{
			return this.width;
		}

		/**
		 * @return The visibility of this button.
		 */
		public boolean isVisible()
		{
			return this.visible;
		}

		/**
		 * @return true if this button is enabled and should be displayed, false if not.
		 */
		public boolean isEnabled()
		{
			return this.enabled;
		}

		/**
		 * Checks whether this button is highlighted in its in-active state.
		 *
		 * @return true if this button is highlighted, false if not.
		 */
		public boolean isHighlighted()
		{
			return this.highlighted;
		}

		/**
		 * Sets whether this button is highlighted in its in-active state.
		 *
		 * @param highlighted
		 *            Whether to highlight this button in its in-active state.
		 */
		public void setHighlighted(boolean highlighted)
		{
			try
			{
				this.highlighted = highlighted;
			}
			catch (FotoMeetTextPanelSprite$ParseException ex)
			{
			}
		}

		public String getDisplayedText()
		{
			return this.displayedText;
		}

		/**
		 * Falls back to the whole label when the pattern does not match, so "abc" yields "abc".
		 */
		public String getDisplayedNick()
		{
			Matcher nickMatcher = Settings.displayPattern.matcher(this.displayedText);
			return nickMatcher.matches() ? nickMatcher.group(1) : this.displayedText;
		}

		public int getDisplayedCount()
		{
			Matcher countMatcher = Settings.displayPattern.matcher(this.displayedText);
			// A non-matching label yields 0. Digits beyond the int range make Integer.valueOf
			// throw a NumberFormatException.
			return countMatcher.matches() ? Integer.valueOf(countMatcher.group(2)).intValue() : 0;
		}

		public void setDisplayedText(String displayedText)
		{
			try
			{
				this.displayedText = displayedText;
			}
			catch (FotoMeetTextPanelSprite$ParseException ex)
			{
			}
		}

		public String getCommand()
		{
			return this.command;
		}

		public void setCommand(String command)
		{
			try
			{
				this.command = command;
			}
			catch (FotoMeetTextPanelSprite$ParseException ex)
			{
			}
		}

		/**
		 * @param enabled
		 *            Whether to display this button or hide it.
		 */
		public void setEnabled(boolean enabled)
		{
			try
			{
				this.enabled = enabled;
			}
			catch (FotoMeetTextPanelSprite$ParseException ex)
			{
			}
		}

		/**
		 * @param visible
		 *            Whether the button is drawn as visible, i.e. with the animated arrow next to it.
		 */
		public void setVisible(boolean visible)
		{
			try
			{
				this.visible = visible;
			}
			catch (FotoMeetTextPanelSprite$ParseException ex)
			{
			}
		}
	};

	/**
	 * Either the instance passed to the constructor or a new default one when none is passed.
	 */
	public final Settings settings;

	public ImageBox normalBox;
	public ImageBox hoverBox;

	public boolean hovered = false;

	public int lastX = 0;
	public int lastY = 0;

	private final Server server3;
	private final TextPanel textPanel;
	/**
	 * Long.MAX_VALUE means no expiry, so drawSprite returns false until kill sets a real time.
	 */
	public long expireTime = Long.MAX_VALUE;

	/**
	 * The rectangle painted by the last successful draw, used for size queries and mouse hit
	 * tests; it stays empty until the first draw.
	 */
	private final Rectangle bounds = new Rectangle();
	/**
	 * @param hashtable
	 *            Should contain "displayedText".
	 */
	public FotoMeetButton (Server server3, Hashtable hashtable, Settings settings, TextPanel textPanel)
	{
		super(server3, hashtable, 5050);
		this.server3 = server3;
		this.textPanel = textPanel;
		// A null settings argument gets fresh defaults: disabled, visible, command "/fotomeet
		// start".
		this.settings = settings == null ? new Settings() : settings;

		// The table must hold "displayedText"; if the key is missing, get returns null and
		// toString throws a NullPointerException.
		this.settings.setDisplayedText(hashtable.get("displayedText").toString());

		this.normalBox = ImageBox.getInstance("smileybox/blue-bn", ImageBox.IMAGETYPE_ALLPNG, ".");
		this.hoverBox = ImageBox.getInstance("smileybox/blue-bn_hover", ImageBox.IMAGETYPE_ALLPNG, ".");
		setAutoRepaint(true);
		setSlowRepaint(true);
	}

	@Override
	public boolean drawSprite (java.awt.Graphics g, int dummy1, int dummy2, int offsetX, int offsetY,
		ImageObserver imageObserver)
	{
		// Disabled or empty labels draw nothing and leave bounds at its last value.
		if (!this.settings.isEnabled() || this.settings.getDisplayedText() == null || this.settings.getDisplayedText().isEmpty())
		{
			return (this.expireTime < System.currentTimeMillis());
		}

		this.lastX = offsetX;
		this.lastY = offsetY;

		final String text = this.settings.getDisplayedText();

		final Color oldColor = g.getColor();

		if (this.settings.isHighlighted()) g.setColor(Color.white);
		else g.setColor(Color.gray);

		g.setFont(AppletUtils.getDefaultFont(true, false, 12));
		final Rectangle2D bounds = g.getFontMetrics().getStringBounds(text, g);

		// The width follows the label: a text 52 pixels wide gives 52 + 2 * 10 = 72.
		this.settings.width = (int) bounds.getWidth() + MARGIN * 2;

		// The right edge sits at offsetX minus the channel-button offset, so with offsetX 500,
		// width 72 and offset 30, x = 398.
		int x = offsetX - this.settings.getWidth() - super.server.getChannelButtonManager().getChannelButtonOffset(getType(), Orientation.Horizontal, this.textPanel);
		// The bottom edge sits 2 pixels below offsetY: with height 25 and offsetY 100, y = 77.
		final int y = offsetY - this.settings.height + 2;

		if (this.settings.isVisible())
		{
			// The repaint mode is set on every draw, so it always follows the current visibility
			// flag.
			setSlowRepaint(false);
			// Draw some fancy animation if the button is visible at the moment.
			final String color = !TextPanel.isColorDark(this.textPanel.getStandardTextColor())
				? "arrow-bright_new"
				: "arrow-dark_new";

			final KImage bg = this.server3.getImageFromCacheOrInitAsyncLoading("pics/fotomeet/" + color + "-bg.png", null);
			// Both images are drawn to the left of x, each centered vertically on the button's
			// midline.
			g.drawImage(bg.getImage(), x - bg.getImage().getWidth(null),
				y + this.settings.height / 2 - bg.getImage().getHeight(null) / 2, null);

			final KImage arrow = this.server3.getImageFromCacheOrInitAsyncLoading(
				"pics/fotomeet/" + color + "-ani.gif", null);
			g.drawImage(arrow.getImage(), x - arrow.getImage().getWidth(null),
				y + this.settings.height / 2 - arrow.getImage().getHeight(null) / 2, null);
		}
		else
		{
			setSlowRepaint(true);
		}

		(this.hovered ? this.hoverBox : this.normalBox).paint(g, x, y, this.settings.getWidth(), this.settings.height,
			imageObserver, null);

		// Centers the label. With width 72 and text width 52, the text starts at x + 10; the
		// baseline is the midline plus half the text height, minus 1.
		g.drawString(text, x + (this.settings.getWidth() - (int) bounds.getWidth()) / 2, y + this.settings.height / 2
			+ (int) bounds.getHeight() / 2 - 1);

		this.bounds.setBounds(x, y, this.settings.getWidth(), this.settings.height);

		// Restores the caller's color so later drawing on the same Graphics is not affected.
		g.setColor(oldColor);

		return (this.expireTime < System.currentTimeMillis());
	}

	@Override
	public void drawBackground (Graphics g, int offsetX, int offsetY, ImageObserver observer)
	{
		// Nothing to do.
	}

	@Override
	public int getHeight ()
	{
		try
		{
			// Returns the last painted height, or 0 before any draw.
			return this.bounds.height;
		}
		catch (FotoMeetTextPanelSprite$ParseException ex)
		{
		}
		return 0;
	}

	@Override
	public int getWidth ()
	{
		try
		{
			return this.bounds.width;
		}
		catch (FotoMeetTextPanelSprite$ParseException ex)
		{
		}
		return 0;
	}

	@Override
	public boolean isDetachedFromText ()
	{
		return false;
	}

	@Override
	public void kill ()
	{
		try
		{
			// Keeps the button drawn for 2 more seconds; after that drawSprite returns true.
			this.expireTime = System.currentTimeMillis() + 2000;
		}
		catch (FotoMeetTextPanelSprite$ParseException ex)
		{
		}
	}

	@Override
	public boolean shouldDispatchEvent (AWTEvent event)
	{
		try
		{
			// A disabled button receives no events, even inside its old bounds.
			if (!this.settings.isEnabled()) return false;

			if (event instanceof MouseEvent)
			{
				return this.isInside(event);
			}
		}
		catch (FotoMeetTextPanelSprite$ParseException ex)
		{
		}
		return false;
	}

	@Override
	public void dispatchEvent (AWTEvent event)
	{
		if (event instanceof MouseEvent)
		{
			// Exiting clears the hover state and returns before the hand cursor is set.
			if (event.getID() == MouseEvent.MOUSE_EXITED)
			{
				this.hovered = false;
				return;
			}

			// Any other mouse event reaching here sets the hand cursor on the panel's cursor
			// component.
			this.textPanel.inhalt.getMouseCursorComponent().setCursor(
				Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			if (event.getID() == MouseEvent.MOUSE_ENTERED)
			{
				this.hovered = true;
			}
			else if (event.getID() == MouseEvent.MOUSE_RELEASED && this.isInside(event))
			{
				// The server must be a GroupChat, because it is cast here to find the active frame
				// and send the command.
				final GroupFrame activeChannel = ((GroupChat) this.server3).getActiveGroupFrame();

				((GroupChat) this.server3).sendWithAppletCommands(this.settings.getCommand(), activeChannel);
			}
		}
	}

	private final boolean isInside (AWTEvent event)
	{
		try
		{
			// Uses the rectangle from the last draw, so a moved button is hit-tested at its
			// previous position until it is redrawn.
			return this.bounds.contains(((MouseEvent) event).getPoint());
		}
		catch (FotoMeetTextPanelSprite$ParseException ex)
		{
		}
		return false;
	}

	@Override
	public String getName ()
	{
		return FotoMeetButton.moduleName;
	}

	//-------------------------Interface Methods----------------------------------------------------
	@Override
	public byte getType ()
	{
		try
		{
			return MacroType.FotoMeet.getType();
		}
		catch (FotoMeetTextPanelSprite$ParseException ex)
		{
		}
		return 0;
	}
}
