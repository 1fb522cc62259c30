package unnamed;

import ani.AlignmentPoint;
import ani.AnimationStep;
import ani.Sprite;
import ani.TextPanelSprite;
import ani.layout.Orientation;

import base.AppletCommandObserver;
import base.GroupChat;
import base.GroupFrame;
import base.ITextPanelSprite;
import base.ModuleListener;
import base.TextPanel;
import base.features.mymacro.TextPanelSpriteMyMacro$Exception;
import base.module.Channel;
import base.module.Module;
import base.module.Server;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JScrollBar;

/**
	Shows the MyMacro button with a collapsible panel listing the macros.
	*/
public class MyMacroSprite extends ChatPanelSprite implements AppletCommandObserver, ModuleListener, Entity {
	public static final String NAME = MacroType.MyMacro.name();

	private static final String SCROLLBAR_ID = "myMacroScrollbar";
	private static final String TEXT_PANEL_ID = "myMacroTP";
	private static final String BT_PREFIX = "BT";
	private static final String MACRO_COMMAND = "myMacro";
	private static final String BUTTON_IMAGE = "blue-bn";
	private static final String BUTTON_HOVER_IMAGE = "blue-bn_hover";
	private static final String BUTTON_ID = "myMacroButton";

	private boolean expanded = false;
	private TextPanel textPanel;
	private volatile int scrollOffset;
	private final Channel channel;

	/**
 	Creates the MyMacro button together with the macro panel and its scrollbar.
	@param channel 		The channel in which this sprite shall be drawn
	@param server       	The server
	@param textPanel    	The associated TextPanel
	@param props        	The properties HashTable
	*/
	public MyMacroSprite(Channel channel, Server server, TextPanel textPanel, Hashtable props) {
		super(channel, server, textPanel, props, 5200);
		this.channel = channel;
		this.textPanel = textPanel;

		ButtonSprite.initWithServer(server);

		spritePanel.addActionListener(this);
		spritePanel.setFocusable(false);
		spritePanel.setClipOffscreenSpritesEnabled(true);
		spritePanel.setZIndex(getZIndex());

		final String content = getStringProperty("CONTENT", "");
		final int nrMacros = getIntProperty("NRMACROS", 0);

		// With exactly one macro the button sends that macro directly as "BT" plus the content;
		// otherwise it toggles the panel.
		final ButtonSprite myMacroButton = new ButtonSprite(10, BUTTON_ID, BUTTON_IMAGE, BUTTON_HOVER_IMAGE, 25, 28, MACRO_COMMAND, 12, Color.WHITE, null, nrMacros == 1 ? (BT_PREFIX + content) : BUTTON_ID, true);

		myMacroButton.setMouseCursor(Sprite.HAND_CURSOR);
		myMacroButton.setAlignmentPoint(AlignmentPoint.BOTTOM_RIGHT);
		myMacroButton.setToggleable(true);
		myMacroButton.setIgnoreClipOffscreenSpritesEnabled(true);

		spritePanel.addSprite(myMacroButton);
		final int height = computePanelHeight(nrMacros);
		final TextPanelSprite tPanel = new TextPanelSprite(0, server, TEXT_PANEL_ID, 220, height, false, 10, 100, true);
		tPanel.setAlignmentPoint(AlignmentPoint.BOTTOM_RIGHT);
		spritePanel.addSprite(tPanel);

		TextPanel textPanel2 = tPanel.getPanel();
		textPanel2.setParentWindow((Frame) channel);
		textPanel2.print(content);

		// The cast assumes the text panel's scroll component is a JScrollBar.
		JScrollBar jScrollBar = (JScrollBar) textPanel2.schieber.getComponent();

		ScrollbarSprite2 scrollbar = new ScrollbarSprite2(1, spritePanel, SCROLLBAR_ID, 20, 20, jScrollBar);
		scrollbar.setGroupID(TEXT_PANEL_ID);
		// updateScrollbar's step (half the panel and half the bar from the panel's top centre) puts it beside the panel
		scrollbar.setAttachmentPoint(AlignmentPoint.TOP);
		scrollbar.setAlignmentPoint(AlignmentPoint.TOP);
		spritePanel.addSprite(scrollbar);

		jScrollBar.addPropertyChangeListener("blockIncrement", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
				// While the panel is expanded, the scrollbar is resized whenever the block
				// increment changes.
				if (MyMacroSprite.this.expanded) MyMacroSprite.this.updateScrollbar();
			}
		});

		// Schliessen-Signal empfangen
		server.addAppletCommandObserver("mm-close", this);

		setAutoRepaint(true);
		setSlowRepaint(true);

		server.addModuleListeners(this);
	}

	/**
	Berechnet die Hoehe des TextPanels abhaengig von der Anzahl an Makros.
	*/
	private final int computePanelHeight(int nrMacros) {
		// The height starts at 154 for up to two macros and adds 30 per extra macro, capped at
		// 400. For example, 5 macros give 244, and 11 or more give 400.
		int height = 154;
		if (nrMacros > 2) {
			for (int i = 0; i < nrMacros - 2; i++) {
				height += 30;
			}
		}
		return height > 400 ? 400 : height;
	}

	/**
	Bewegt die Sprites per Animation auf ihre aktuelle Position.

	<p/>Das Button Sprite wird immer rechts abgedockt. Das TextPanel wird je nach Expanded-Status ein- oder ausgeblendet.
	Anschliessend wird die Scrollbar angepasst.
	*/
	private final void updateLayout() {
		ButtonSprite button = (ButtonSprite) spritePanel.getSprite(BUTTON_ID);
		// Position rechts ausserhalb des MainPanels ...
		int right = spritePanel.getWidth() + 2;
		// ... leicht verschoben
		int top = spritePanel.getHeight() + 1;

		// The button is moved by the channel button offset computed in beforePaint.
		button.addAnimationStep(new AnimationStep(right + scrollOffset, top));

		ScrollbarSprite2 scrollbar = (ScrollbarSprite2) spritePanel.getSprite(SCROLLBAR_ID);
		TextPanelSprite textSprite = (TextPanelSprite) spritePanel.getSprite(TEXT_PANEL_ID);

		int left = spritePanel.getWidth() - scrollbar.getWidth();
		top = spritePanel.getHeight() - button.getHeight();

		if (this.expanded) {
			textSprite.addAnimationStepReplaceOnlyIfDifferent(new AnimationStep(0, left, top));
		} else {
			// The collapsed state differs only by the extra 0 argument to AnimationStep.
			textSprite.addAnimationStepReplaceOnlyIfDifferent(new AnimationStep(0, left, top, 0));
		}

		updateScrollbar();
	}

	/**
	Passt die Hoehe der Scrollbar an die Hoehe des TextPanels an und richtet sie daneben aus.
	*/
	private final void updateScrollbar() {
		try {
			TextPanelSprite textSprite = (TextPanelSprite) spritePanel.getSprite(TEXT_PANEL_ID);
			ScrollbarSprite2 scrollbar = (ScrollbarSprite2) spritePanel.getSprite(SCROLLBAR_ID);
			scrollbar.setSize(20, textSprite.getHeight());
			scrollbar.addAnimationStep(new AnimationStep(textSprite.getWidth() / 2 + scrollbar.getWidth() / 2, 0));
		} catch(TextPanelSpriteMyMacro$Exception ex) {
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		String actionCommand = e.getActionCommand();
		if (BUTTON_ID.equals(actionCommand)) {
			this.expanded = !expanded;
			updateLayout();
		} else if (actionCommand != null && actionCommand.startsWith(BT_PREFIX)) {
			String name = actionCommand.substring(BT_PREFIX.length());
			// The name after the "BT" prefix is sent as a command in the channel.
			channel.sendMsg("/tf-overrideb /" + name, false, true);
		}
	}

	public void onLayoutChanged(int newWidth, int newHeight, int sideWidth, int bottomHeight) {
		updateLayout();
	}

	public void drawBackground(Graphics g, int offsetX, int offsetY, ImageObserver obs) {
	}

	public void beforePaint(Graphics g, int offsetX, int offsetY, ImageObserver obs) {
		// The offset is negated and recomputed on every paint; the layout is only animated again
		// when it changes.
		int x = -server.getChannelButtonManager().getChannelButtonOffset(getType(), Orientation.Horizontal, textPanel);
		if (scrollOffset != x) {
			scrollOffset = x;
			updateLayout();
		}
	}

	public void afterPaint(Graphics g, int offsetX, int offsetY, ImageObserver obs) {
	}

	@Override
	public int getWidth() {
		ButtonSprite button = (ButtonSprite) spritePanel.getSprite(BUTTON_ID);
		return button == null ? 0 : button.getWidth();
	}

	@Override
	public int getHeight() {
		try {
			ButtonSprite button = (ButtonSprite) spritePanel.getSprite(BUTTON_ID);
			return button == null ? 0 : button.getHeight();
		} catch(TextPanelSpriteMyMacro$Exception ex) {
		}
		return 0;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean handle(String key, String value, String value2, Frame frame, String name) {
		if (frame == channel) {
			GroupChat.debug("key: " + key + " -> " + value);
			if ("mm-close".equals(key)) {
				// Closes the last MyMacroSprite on the frame's text panel if there is one,
				// otherwise this sprite.
				MyMacroSprite ms = findMacroSprite(frame);
				if (ms == null) {
					this.expanded = false;
					updateLayout();
				} else {
					ms.expanded = false;
					ms.updateLayout();
				}
				// Command wurde verarbeitet
				return true;
			}
		}
		// Command wurde NICHT verarbeitet
		return false;
	}

	/**
	 * Finds the last MyMacroSprite among the sprites of the frame's text panel.
	 *
	 * @param frame the frame to find sprites on
	 * @return the matching sprite, or <code>null</code> if the frame is no {@link GroupFrame} or has no such sprite.
	 */
	private final MyMacroSprite findMacroSprite(Frame frame) {
		MyMacroSprite sprite = null;
		if (frame != null && frame instanceof GroupFrame) {
			for (ITextPanelSprite s : ((GroupFrame) frame).getTextPanel().getSprites()) {
				if ((s instanceof MyMacroSprite)) {
					sprite = (MyMacroSprite) s;
				}
			}
		}
		return sprite;
	}

	/**
	Trigger to update the text without restarting/detaching the macro.

	@param rawText the text to place into the macro window
	@param label   the label
	@param nrMacros the count of macros currently defined
	*/
	public void setMacroContent(String rawText, String label, int nrMacros) {
		TextPanelSprite tSprite = ((TextPanelSprite) spritePanel.getSprite(TEXT_PANEL_ID));
		TextPanel txt = tSprite.getPanel();
		txt.printReplace(rawText, false);
		tSprite.setSize(220, computePanelHeight(nrMacros));
		ButtonSprite button = (ButtonSprite) spritePanel.getSprite(BUTTON_ID);
		button.setLabel(MACRO_COMMAND);
		// Mirrors the constructor: a single macro sends its text, otherwise the button toggles the
		// panel.
		button.setClickFunction(nrMacros == 1 ? BT_PREFIX + rawText : BUTTON_ID);
		// Update sprites
		updateLayout();
	}

	@Override
	public void kill() {
		try {
			expanded = false;
			server.removeModuleListeners(this);
			server.removeAppletCommandObserver("mm-close", this);
			super.kill();
		} catch(TextPanelSpriteMyMacro$Exception ex) {
		}
	}

	@Override
	public void moduleLoaded(Channel channel, Module module) {
		// This sprite removes itself when the SmileyWars module is loaded.
		if ("SmileyWars".equals(module.getModuleID())) {
			kill();
		}
	}

	/**
	Returns the type of this macro.

	@return the macro type
	@see MacroType
	*/
	@Override
	public byte getType() {
		try {
			return MacroType.MyMacro.getType();
		} catch(TextPanelSpriteMyMacro$Exception ex) {
		}
		return 0;
	}
}
