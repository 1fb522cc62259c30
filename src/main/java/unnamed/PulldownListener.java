package unnamed;

import base.TextPanel;
import base.instantwhois.MouseExitRemovePulldownListener$Exception;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class PulldownListener extends MouseAdapter
{
	private final int hideDelayMillis;
	private final Component[] components;
	private final String name;
	private final PulldownRegistry controller;

	public PulldownListener(Component[] components, String name, PulldownRegistry controller)
	{
		// Delay before closing after the mouse leaves, giving time to move between components.
		this.hideDelayMillis = 300;

		this.components = components;
		this.name = name;
		this.controller = controller;

		// Register mouse listeners on all given components
		for (Component component : components)
		{
			// The panel's inner content also gets the listeners, so the pointer moving onto it
			// does not count as leaving.
			if (component instanceof TextPanel)
			{
				((TextPanel) component).inhalt.addMouseListener(this);
				((TextPanel) component).inhalt.addMouseMotionListener(this);
			}

			// Every component shares this listener, so leaving one schedules a close that entering
			// another cancels.
			component.addMouseListener(this);
			component.addMouseMotionListener(this);
		}
	}

	public void removeListeners()
	{
		try
		{
			// Remove mouse listeners from all given components
			for (Component component : components)
			{
				component.removeMouseListener(this);
				component.removeMouseMotionListener(this);

				// Unregistering mirrors the constructor, including the inner panel content.
				if (component instanceof TextPanel)
				{
					((TextPanel) component).inhalt.removeMouseListener(this);
					((TextPanel) component).inhalt.removeMouseMotionListener(this);
				}
			}
		}
		catch (MouseExitRemovePulldownListener$Exception ignore)
		{
		}
	}

	@Override
	public void mouseEntered(MouseEvent event)
	{
		try
		{
			// Mouse is inside the area, so remove any scheduled closings
			controller.cancelClose(name);
		}
		catch (MouseExitRemovePulldownListener$Exception ignore)
		{
		}
	}

	@Override
	public void mouseExited(MouseEvent event)
	{
		try
		{
			// Mouse has left the area, so close after a while
			controller.scheduleClose(name, hideDelayMillis);
		}
		catch (MouseExitRemovePulldownListener$Exception ignore)
		{
		}
	}

	@Override
	public void mouseMoved(MouseEvent event)
	{
		// Movement also cancels, covering a close scheduled by a leave from a neighbouring
		// component.
		try
		{
			// Mouse is still inside the area, so remove any scheduled closings
			controller.cancelClose(name);
		}
		catch (MouseExitRemovePulldownListener$Exception ignore)
		{
		}
	}
}
