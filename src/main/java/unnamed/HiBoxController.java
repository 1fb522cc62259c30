package unnamed;

import ani.AlignmentPoint;
import ani.Stage;
import ani.TextPanelSprite;
import base.GroupChat;
import base.GroupFrame;
import base.ImageBox;
import base.TextPanel;
import base.module.Protocol;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;

/**
 * The "Hi" box of a channel window (greeting lines, HI_BOX_* messages, HiBoxConfig): one line per
 * nick under the box's header, in a text panel sprite at the top right corner of the chat area.
 * The stage moves the sprite with the chat area, so resizes and property changes need nothing.
 */
public class HiBoxController implements PropertyChangeListener, ComponentListener {

	private final GroupChat chat;
	private final GroupFrame frame;
	private final LinkedHashMap<String, String> lines = new LinkedHashMap<String, String>();
	private TextPanelSprite sprite;

	public HiBoxController(GroupChat chat, GroupFrame frame) {
		this.chat = chat;
		this.frame = frame;
	}

	/** HI_BOX_ADDLINE adds (or replaces) the line of its NICK, HI_BOX_REMOVE_LINE removes it, HI_BOX_REMOVE_BOX the box. */
	public void treat(Protocol p) {
		// Re-adding a NICK replaces its text and keeps its place in the order. Other message types
		// only redraw or hide the box.
		if (p.isType("HI_BOX_ADDLINE"))
			lines.put(p.getString("NICK"), p.getString("TEXT"));
		else if (p.isType("HI_BOX_REMOVE_LINE"))
			lines.remove(p.getString("NICK"));
		// Removing the last line removes the box as well.
		if (p.isType("HI_BOX_REMOVE_BOX") || lines.isEmpty())
			hide();
		else
			show();
	}

	/** Draws the header and the lines, separated by the separator text; the box is as high as the config's sizes add up. */
	private void show() {
		HiBoxConfig c = chat.appletConfig.displaySettings;
		StringBuilder b = new StringBuilder(c.basicContent);
		int height = c.basicHeight;
		for (String text : lines.values()) {
			// Only after a line has added its height, so separators go between lines and not
			// before the first. Example: basicHeight 20, lineHeight 15 and lineSepHeight 3 with
			// three lines give a box 71 high.
			if (height > c.basicHeight) {
				b.append(c.lineSeparatorText);
				height += c.lineSepHeight;
			}
			b.append(text).append(c.lineEndText);
			height += c.lineHeight;
		}
		TextPanel chatArea = frame.getTextPanel();
		Stage stage = chatArea.getStage();
		// The sprite is made once; later calls only resize it and reprint its text.
		if (sprite == null) {
			sprite = new TextPanelSprite(PanelArea.CHAT_AREA.getId() + 10, chat, "hiBox", c.boxWidth, height, false, 10, 100, true, false);
			TextPanel panel = sprite.getPanel();
			panel.setParentWindow(frame);
			panel.setStandardTextColor(c.color);
			panel.setBgImageBox(ImageBox.getInstance(c.backgroundImageId));
			// Grouped under the chat area's root sprite, which makes it follow the chat area.
			sprite.setGroupID(chatArea.getStageRootSprite().getID());
			sprite.setAttachmentPoint(AlignmentPoint.TOP_RIGHT);
			sprite.setAlignmentPoint(AlignmentPoint.TOP_RIGHT);
			// With both points at the top right, a negative x sets the distance in from the right
			// edge.
			sprite.setPosition(-c.distanceRight, c.distanceTop);
			stage.addSprite(sprite);
		}
		sprite.setSize(c.boxWidth, height);
		sprite.printReplace(b.toString());
	}

	/** Takes the box off the chat area and forgets its lines. */
	public void hide() {
		// The lines go too, so the next HI_BOX_ADDLINE starts a new box.
		lines.clear();
		if (sprite != null)
			frame.getTextPanel().getStage().removeSprite(sprite);
		// Cleared so that show makes a new sprite.
		sprite = null;
	}

	public void release() {
		hide();
	}

	public void propertyChange(PropertyChangeEvent evt) {
	}

	public void componentResized(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}
}
