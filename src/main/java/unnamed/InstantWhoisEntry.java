/*
 * Holds one instant whois popup: its text panel and the components framing it, the target, content
 * type and data it shows, expiry and state, and the times it was first shown, hidden and visible.
 * The constructor builds the panel and wraps it in rounded-corner pieces when the configured
 * radius exceeds 1. It then lays them out through applyBounds, which moves every piece by the
 * difference between the old and new preferred bounds. markVisible and markHidden each record a
 * time once and fire a property change event on GroupChat.propertySupport.
 */
package unnamed;

import base.GroupChat;
import base.ImageBox;
import base.TextPanel;
import base.instantwhois.InstantWhoisData$Exception;
import base.instantwhois.InstantWhoisTarget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;

public class InstantWhoisEntry
{
	public final String name;
	public final String key;
	private final boolean isPrivate;
	/**
	 * Absolute wall-clock time in ms, compared against the current time by getRemainingMillis.
	 */
	public long expireTime;
	public byte state;
	public TextPanel textPanel;
	public Component[] components;
	public InstantWhoisTarget target;
	public ContentType contentType;
	public Object data;
	/**
	 * Rectangle the layout was last applied to; applyBounds replaces it with the rectangle it is
	 * given, by reference.
	 */
	public Rectangle preferredBounds;
	/**
	 * The four time marks use 0 as not yet recorded; each mark method sets its field only while it
	 * is still 0.
	 */
	public long firstShownTime;
	public long firstHiddenTime;
	public long visibleStartTime;
	public long visibleEndTime;
	public final String nickname;
	private final byte layer;
	/**
	 * Kept apart from preferredBounds: set only by the constructor and setBounds, and not used for
	 * layout here.
	 */
	private Rectangle bounds;

	public InstantWhoisEntry(String name, String key, GroupChat chat, InstantWhoisTarget target, byte layer, Rectangle bounds, boolean privateChat, ContentType contentType, String nick)
	{
		// data starts as ContentType.DEFAULT and keeps it until setData is called.
		this.data = ContentType.DEFAULT;
		this.name = name;
		this.key = key;
		this.layer = layer;
		this.bounds = bounds;
		this.isPrivate = privateChat;
		this.nickname = nick;

		setContentType(contentType);
		setTarget(target);

		boolean textPanelUnderlineLinks = true;
		textPanel = new TextPanel(chat, 50, 200, true, textPanelUnderlineLinks, false, key);
		// The panel name is prefixed with the entry name and a colon.
		textPanel.setName(name + ":" + textPanel.getName());
		textPanel.setOverlappingTarget(target);
		textPanel.setVisible(false);
		textPanel.disallowScrollbar();
		textPanel.setBackgroundColor(Color.white);
		textPanel.setLinkHighlightColor(Color.red);

		// Only a non-null target supplies a parent window for the panel.
		if (target != null)
		{
			textPanel.setParentWindow(null, target.getPrivateFrameParentForInstantWhois());
		}

		final Dimension preferredSize = chat.appletConfig.chatSettings.size;

		preferredBounds = new Rectangle(preferredSize);

		int cornerRadius = chat.appletConfig.chatSettings.cornerRadius;

		// With a radius above 1 the panel keeps the unpadded size, and preferredBounds grows by
		// the radius on every side for the frame pieces; size 300 by 114 with radius 8 gives (-8,
		// -8, 316, 130).
		if (cornerRadius > 1)
		{
			textPanel.setBounds(preferredBounds);
			preferredBounds.grow(cornerRadius, cornerRadius);

			components = RoundCornerFactory.createComponents("iwhoisp", textPanel, preferredBounds, cornerRadius);
		}
		else
		{
			textPanel.setBgImageBox(ImageBox.getInstance("iwhoisp.ending_0"));
			components = new Component[] { textPanel };
		}

		// Lays out to the plain size at the origin; in the radius 8 example resizeComponents sees
		// diffX and diffY of 8 and width and height differences of -16.
		final Rectangle newBounds = new Rectangle(preferredSize);

		applyBounds(newBounds);

		// The facade then hears the panel's property changes.
		textPanel.propertyChangeSupport.addPropertyChangeListener(chat.instantWhoisFacade);
	}

	public void setBounds(Rectangle bounds)
	{
		try
		{
			this.bounds = bounds;
		}
		catch (InstantWhoisData$Exception unexpected)
		{	
		}
	}

	public boolean isPrivate()
	{
		return isPrivate;
	}

	public String getKey()
	{
		return key;
	}

	public Component[] getComponents()
	{
		return components;
	}

	public TextPanel getTextPanel()
	{
		return textPanel;
	}

	public boolean isVisible()
	{
		try
		{
			return textPanel.isVisible();
		}
		catch (InstantWhoisData$Exception unexpected)
		{	
		}
			
		return false;
	}

	public long getExpireTime()
	{
		return expireTime;
	}
	
	/**
	 * Never below 1, even after expiry: an entry that expired 500 ms ago reports 1.
	 */
	public long getRemainingMillis()
	{
		try
		{
			return Math.max(this.expireTime - System.currentTimeMillis(), 1);
		}
		catch (InstantWhoisData$Exception unexpected)
		{	
		}
		
		return 0;
	}

	public byte getState()
	{
		return state;
	}

	public InstantWhoisTarget getTarget()
	{
		return target;
	}

	public void setExpiryIn(long millis)
	{
		try
		{
			expireTime = System.currentTimeMillis() + millis;
		}
		catch (InstantWhoisData$Exception unexpected)
		{	
		}
	}

	public void setExpireTime(long expireTime)
	{
		try
		{
			this.expireTime = expireTime;
		}
		catch (InstantWhoisData$Exception unexpected)
		{	
		}
	}

	public void setState(byte state)
	{
		try
		{
			this.state = state;
		}
		catch (InstantWhoisData$Exception unexpected)
		{	
		}
	}

	public void setTarget(InstantWhoisTarget target)
	{
		try
		{
			this.target = target;
		}
		catch (InstantWhoisData$Exception unexpected)
		{	
		}
	}

	public byte getLayer()
	{
		return layer;
	}

	public Rectangle getBounds()
	{
		return bounds;
	}

	public void setContentType(ContentType contentType)
	{
		try
		{
			this.contentType = contentType;
		}
		catch (InstantWhoisData$Exception unexpected)
		{	
		}
	}

	public ContentType getContentType()
	{
		return contentType;
	}

	public void setData(Object data)
	{
		try
		{
			this.data = data;
		}
		catch (InstantWhoisData$Exception unexpected)
		{	
		}
	}

	public Object getData()
	{
		return data;
	}

	public Dimension getSize()
	{
		try
		{
			return this.preferredBounds.getSize();
		}
		catch (InstantWhoisData$Exception unexpected)
		{	
		}
		
		return null;
	}

	/**
	 * Locks on the key string, so any other code synchronizing on the same String instance shares
	 * this lock. Components move by the difference from the current preferredBounds, so that field
	 * must be replaced only after the move, as here.
	 */
	public void applyBounds(final Rectangle bounds)
	{
		synchronized (this.key)
		{
			final TextPanel panel = this.getTextPanel();

			InstantWhoisEntry.resizeComponents(this.preferredBounds, bounds, panel, this.components);

			this.preferredBounds = bounds;
		}
	}

	/**
	 * A single component is simply set to realBounds. Otherwise pieces taller than 10 px move and
	 * stretch in both directions, while thin strips only widen. Strips whose top lies below the
	 * middle of component's bounds also follow the bottom edge. For example, growing the height by
	 * 20 pushes the bottom strips down 20 and leaves the top strips in place.
	 */
	public static void resizeComponents(Rectangle currentBounds, Rectangle realBounds, Component component, Component[] components)
	{
		if (components.length == 1)
		{
			component.setBounds(realBounds);
		}
		else
		{
			final Rectangle textPanelBounds = component.getBounds();

			final int textPanelHalfY = textPanelBounds.y + textPanelBounds.height / 2;

			final int diffX = realBounds.x - currentBounds.x;
			final int diffY = realBounds.y - currentBounds.y;
			final int widthDiff = realBounds.width - currentBounds.width;
			final int heightDiff = realBounds.height - currentBounds.height;

			for (int i = 0; i < components.length; i++)
			{
				final Rectangle bounds = components[i].getBounds();

				if (bounds.height > 10)
				{
					moveComponent(diffX, diffY, widthDiff, heightDiff, components[i]);
				}
				else if (bounds.y > textPanelHalfY)
				{
					moveComponent(diffX, diffY + heightDiff, widthDiff, 0, components[i]);
				}
				else
				{
					moveComponent(diffX, diffY, widthDiff, 0, components[i]);
				}
			}
		}
	}

	private static void moveComponent(int diffX, int diffY, int widthDiff, int heightDiff, Component component)
	{
		try
		{
			final Rectangle bounds = component.getBounds();
			bounds.x += diffX;
			bounds.y += diffY;
			bounds.width += widthDiff;
			bounds.height += heightDiff;
			component.setBounds(bounds);
		}
		catch (InstantWhoisData$Exception unexpected)
		{	
		}
	}

	public void setSize(int width, int height)
	{
		try
		{
			// Keeps the current x and y and lays out to the new size.
			final Rectangle newBounds = new Rectangle(this.preferredBounds);
			newBounds.width = width;
			newBounds.height = height;

			this.applyBounds(newBounds);
		}
		catch (InstantWhoisData$Exception unexpected)
		{	
		}
	}

	public Rectangle getPreferredBounds()
	{
		return preferredBounds;
	}

	public void setTextPanel(TextPanel textPanel)
	{
		try
		{
			this.textPanel = textPanel;
		}
		catch (InstantWhoisData$Exception unexpected)
		{	
		}
	}

	public void setComponents(Component[] components)
	{
		try
		{
			this.components = components;
		}
		catch (InstantWhoisData$Exception unexpected)
		{	
		}
	}

	public void markFirstShown()
	{
		if (this.firstShownTime == 0)
		{
			this.firstShownTime = System.currentTimeMillis();
		}
	}

	public void markFirstHidden()
	{
		if (this.firstHiddenTime == 0)
		{
			this.firstHiddenTime = System.currentTimeMillis();
		}
	}

	public void markVisible()
	{
		if (visibleStartTime == 0)
		{
			visibleStartTime = System.currentTimeMillis();

			// Fires only from the call that finds visibleStartTime at 0, so listeners see one
			// false-to-true change per entry unless the field is reset.
			GroupChat.propertySupport.firePropertyChange(new PropertyChangeEvent(this, "INSTANT_WHOIS_VISIBLE", Boolean.FALSE, Boolean.TRUE));
		}
	}

	public void markHidden()
	{
		if (visibleEndTime == 0)
		{
			visibleEndTime = System.currentTimeMillis();

			GroupChat.propertySupport.firePropertyChange(new PropertyChangeEvent(this, "INSTANT_WHOIS_VISIBLE", Boolean.TRUE, Boolean.FALSE));
		}
	}

	public long getShownDuration()
	{
		try
		{
			// Gives -1 if never shown, and 0 if shown but not yet hidden, since the negative
			// difference is clamped.
			return this.firstShownTime == 0 ? -1 : Math.max(this.firstHiddenTime - this.firstShownTime, 0);
		}
		catch (InstantWhoisData$Exception unexpected)
		{	
		}
		
		return 0;
	}

	public long getVisibleDuration()
	{
		try
		{
			// Clamped to 0, so an entry that is visible but not yet hidden reports 0.
			return Math.max(visibleEndTime - visibleStartTime, 0);
		}
		catch (InstantWhoisData$Exception unexpected)
		{	
		}
		
		return 0;
	}
}
