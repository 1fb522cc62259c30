/*
 * Shows an overlay web page in a popup anchored to a hover target on a text panel, and ties it
 * into the chat's webview manager and the target's sprite animation. The constructor builds the
 * webview, opens the popup and attaches animation steps. It then adds resize, hover and
 * root-window listeners, and starts loading the URL last. A resize recomputes the placement and
 * updates the offset point that the pointer-arrow step holds. The instance registers itself as its
 * own close listener, and onClose detaches the resize, hover and window listeners and dismisses
 * the popup.
 */
package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

import base.GroupChat;
import base.TextPanel;
import base.WebviewPulldown$AddComponentListenerWrapperStep$ParseException;
import base.WebviewPulldown$NullPointerException;
import base.instantwhois.InstantWhoisTarget;
import base.webview.BrowserType;
import base.webview.Webview;
import base.webview.WebviewMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;

public class PulldownWebview extends PulldownBase implements PulldownBase.CloseListener
{
	private final Webview webview;
	private final ComponentAdapter resizeListener;
	private final GroupChat chat;
	private final String overlayId;
	/**
	 * Handed to ColorPointStep at construction. updateOffset only changes it in place with
	 * setLocation and never reassigns it, so the step keeps the same object.
	 */
	private Point offset = new Point(0,0);
	private WhoisHoverListener hoverListener;
	/**
	 * Kept so onClose can remove windowListener from the same frame it was added to.
	 */
	private final Frame rootFrame;
	private final WindowAdapter windowListener;

	public PulldownWebview(final GroupChat chat, Frame rootFrame, final TextPanel ro, String label, final OverlayConfig overlayConfig, final Rectangle bounds,
			PulldownRegistry registry)
	{
		// The content is resolved from the text panel's defined text for the overlay config's id.
		super(overlayConfig.getId(), overlayConfig.getContent(ro.getDefinedText(overlayConfig.getId())));
		
		// Registers this instance with PulldownBase as a close listener, which is how onClose gets
		// called.
		addListener(this);
		
		this.chat = chat;
		// This is the panel's hover area ID, not the overlay config id; the whois requests and the
		// clearing in WhoisHoverListener use it.
		overlayId = ro.getHoverAreaID();
		
		final InstantWhoisTarget target = ro.getOverlappingTarget();
		// Starts with an empty 0x0 Dimension; real bounds are set later by componentResized
		// through calculatePosition.
		webview = new Webview(overlayConfig.getAppId(), null, chat, WebviewMode.OVERLAY, new Dimension(), true, false, BrowserType.JFX);
		webview.setRepaintComponent(target.getInstantWhoisTargetComponent());
		chat.getWebviewManager().registerWebView(webview);

		JComponent c = webview.getComponent();
		c.setName(label);
		
		// Stores the component's identity hash on the text panel as its last created pulldown ID.
		ro.setLastCreatedPulldownID(System.identityHashCode(c));

		// One-element array shared by initPopup and, when hover-close is on, PulldownListener.
		final Component[] components = new Component[] { c };
		
		initPopup(components, rootFrame, target, ro);

		getPopup().setRemoveListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Only the "remove" action command unregisters the webview from the manager; other
				// commands do nothing.
				if (e.getActionCommand().equals("remove")) chat.getWebviewManager().removeWebview(webview);
			}
		});
		
		target.addInstantWhois(c, buildStages(overlayConfig));

		// Built only when hover-close is configured; its reference is not kept here.
		if (overlayConfig.isHoverClose()) new PulldownListener(components, overlayConfig.getId(), registry);
		
		resizeListener = new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				try
				{
					// Placement combines the configured mouse position, location and radial offset
					// with the component's new width and height, so a page that changes size is
					// placed again.
					final PulldownPlacement placement = new PulldownPlacement(overlayConfig.getMouseX(), overlayConfig.getMouseY(),
							e.getComponent().getWidth(), e.getComponent().getHeight(), overlayConfig.getLocation(), overlayConfig.getRadialOffset());
					Rectangle newBounds = calculatePosition(ro, bounds, target, placement);
					webview.getComponent().setBounds(newBounds);
					// After the new bounds are applied, the arrow offset is recomputed from the
					// original anchor bounds against the component's new position.
					repositionWebview(PulldownWebview.this, bounds, webview.getComponent());
				}
				catch (WebviewPulldown$NullPointerException ex)
				{
				}
			}
		};
		
		c.addComponentListener(resizeListener);
		
		addHoverListener(c);

		this.rootFrame = rootFrame;
		windowListener = new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				try
				{
					notifyListeners();
				}
				catch (WebviewPulldown$NullPointerException ex)
				{
				}
			}
		};
		rootFrame.addWindowListener(windowListener);

		// Loading starts only after the resize listener is attached, so any size change that
		// follows is handled.
		webview.loadUrlWithLoader(overlayConfig.getLoader(), overlayConfig.getAppUrl());
	}

	private final void addHoverListener(final JComponent c)
	{
		try
		{
			hoverListener = new WhoisHoverListener();
			c.addMouseListener(hoverListener);
			c.addMouseMotionListener(hoverListener);
		}
		catch (WebviewPulldown$NullPointerException ex)
		{
		}
	}

	private final Stage.SpriteSetup buildStages(final OverlayConfig overlayConfig)
	{
		Stage.SpriteSetup stages = new Stage.SpriteSetup(new Stage.SpriteFactory());

		stages.addStep(new ComponentTrackingStep());

		if (overlayConfig.getShadowRadius() > 0)
		{
			final ShadowSpec shadow = new ShadowSpec(
					overlayConfig.getShadowColor(), overlayConfig.getShadowRadius(), overlayConfig.getShadowHorizontalOffset(), overlayConfig.getShadowVerticalOffset());

			stages.addStep(new DecoratorStep(shadow));
		}

		stages.addStep(new ColorPointStep(overlayConfig.getShadowColor(), offset));

		return stages;
	}

	/**
	 * The offset is the centre of b minus the component's location. For b = (100, 50, 40, 20) and
	 * a component at (80, 90), the centre is (120, 60) and the offset is (40, -30). The double
	 * overload of Point.setLocation rounds to ints.
	 */
	private final void updateOffset(final Rectangle b, final JComponent component)
	{
		try
		{
			offset.setLocation(
					b.getX() + b.getWidth() / 2 - component.getX(),
					b.getY() + b.getHeight() / 2 - component.getY()
			);
		}
		catch (WebviewPulldown$NullPointerException ex)
		{
		}
	}

	@Override
	public void onClose()
	{
		try
		{
			// The same hoverListener instance was added as both mouse and motion listener, so it
			// is removed from both. Removing the window listener stops a later frame close from
			// calling notifyListeners again.
			webview.getComponent().removeComponentListener(resizeListener);
			webview.getComponent().removeMouseListener(hoverListener);
			webview.getComponent().removeMouseMotionListener(hoverListener);
			rootFrame.removeWindowListener(windowListener);
			getPopup().dismiss();
		}
		catch (WebviewPulldown$NullPointerException ex)
		{
		}
	}

	/**
	 * Entering and moving over the webview both request a whois for overlayId, with the webview
	 * component as the source; leaving clears it.
	 */
	private class WhoisHoverListener extends MouseAdapter
	{
		@Override
		public void mouseMoved(MouseEvent me)
		{
			try
			{
				chat.instantWhoisFacade.requestWhois(null, overlayId, webview.getComponent(), null, null, null);
			}
			catch (WebviewPulldown$NullPointerException ex)
			{
			}
		}
		
		@Override
		public void mouseExited(MouseEvent e)
		{
			try
			{
				chat.instantWhoisFacade.clearNick(overlayId);
			}
			catch (WebviewPulldown$NullPointerException ex)
			{
			}
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
			try
			{
				chat.instantWhoisFacade.requestWhois(null, overlayId, webview.getComponent(), null, null, null);
			}
			catch (WebviewPulldown$NullPointerException ex)
			{
			}
		}
	}

	/**
	 * Mirrors the component in the sprite: each move adds an animation step to the new location,
	 * and each resize sets the sprite to the component's size.
	 */
	private class ComponentTrackingStep implements Stage.SpriteSetup.Step
	{
		@Override
		public void apply(Component comp, String s, Stage stage, final Sprite sprite)
		{
			try
			{
				comp.addComponentListener(new ComponentAdapter()
				{
					@Override
					public void componentMoved(ComponentEvent e)
					{
						try
						{
							Point p = e.getComponent().getLocation();
							sprite.addAnimationStep(new AnimationStep(p.x, p.y));
						}
						catch (WebviewPulldown$AddComponentListenerWrapperStep$ParseException ex)
						{
						}
					}

					@Override
					public void componentResized(ComponentEvent e)
					{
						try
						{
							Dimension s = e.getComponent().getSize();
							// Dimension.getWidth and getHeight return doubles; the casts truncate
							// them.
							sprite.setSize((int) s.getWidth(), (int) s.getHeight());
						}
						catch (WebviewPulldown$AddComponentListenerWrapperStep$ParseException ex)
						{
						}
					}
				});
			}
			catch (WebviewPulldown$NullPointerException ex)
			{
			}
		}
	}

	/**
	 * Added by buildStages only when the shadow radius is above zero; it attaches a
	 * ShadowDecorator built from the shadow spec.
	 */
	private class DecoratorStep implements Stage.SpriteSetup.Step
	{
		private final ShadowSpec decoratorData;

		private DecoratorStep(ShadowSpec decoratorData)
		{
			this.decoratorData = decoratorData;
		}

		@Override
		public void apply(Component comp, String s, Stage stage, Sprite sprite)
		{
			try
			{
				sprite.addSpriteDecorator(new ShadowDecorator(decoratorData));
			}
			catch (WebviewPulldown$NullPointerException ex)
			{
			}
		}
	}

	/**
	 * Being static, it cannot reach the outer offset field, so the point is passed in. The arrow
	 * takes the shadow colour even when no shadow step was added.
	 */
	private static class ColorPointStep implements Stage.SpriteSetup.Step
	{
		private final Point point;
		private final Color color;

		private ColorPointStep(Color c, Point offset)
		{
			this.color = c;
			this.point = offset;
		}

		@Override
		public void apply(Component comp, String s, Stage stage, Sprite sprite)
		{
			try
			{
				PointerArrowDecorator decorator = new PointerArrowDecorator(point, 16, 10);

				decorator.setColor(color);

				sprite.addSpriteDecorator(decorator);
			}
			catch (WebviewPulldown$NullPointerException ex)
			{
			}
		}
	}

	/**
	 * Static accessors let callers outside the instance read its fields; repositionWebview
	 * delegates to updateOffset.
	 */
	public static Webview getWebview(PulldownWebview pulldown)
	{
		return pulldown.webview;
	}
	
	public static void repositionWebview(PulldownWebview pulldown, Rectangle bounds, JComponent c)
	{
		try
		{
			pulldown.updateOffset(bounds, c);
		}
		catch (WebviewPulldown$NullPointerException ex)
		{
		}
	}
	
	public static String getOverlayId(PulldownWebview pulldown)
	{
		return pulldown.overlayId;
	}
	
	public static GroupChat getChat(PulldownWebview pulldown)
	{
		return pulldown.chat;
	}
}
