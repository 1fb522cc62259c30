/*
 * Base for classes that build node trees for a stage. It offers orientation, alignment and layout
 * attribute constants under short names, factory methods for nodes, and image loading through the
 * group chat taken from the adapter. The adapter, its chat and the stage are captured once at
 * construction and never change afterwards.
 */
package unnamed;

import ani.AlignmentPoint;
import ani.Sprite;
import ani.Stage;
import ani.layout.Orientation;

import base.GroupChat;
import base.IGroupChat;
import base.KImage;
import base.extension.tmpl4stage.INode;
import base.extension.tmpl4stage.Node;
import base.extension.tmpl4stage.StageLayout.Attrib;

public abstract class LayoutBase implements RootProvider
{

	public static final Orientation ORIENTATION_VERTICAL = Orientation.Vertical;
	public static final Orientation ORIENTATION_HORIZONTAL = Orientation.Horizontal;
	public static final AlignmentPoint ALIGN_TOP_RIGHT = AlignmentPoint.TOP_RIGHT;
	public static final AlignmentPoint ALIGN_TOP = AlignmentPoint.TOP;
	public static final AlignmentPoint ALIGN_TOP_LEFT = AlignmentPoint.TOP_LEFT;
	public static final AlignmentPoint ALIGN_LEFT = AlignmentPoint.LEFT;
	public static final AlignmentPoint ALIGN_CENTER = AlignmentPoint.CENTER;
	public static final AlignmentPoint ALIGN_RIGHT = AlignmentPoint.RIGHT;
	public static final AlignmentPoint ALIGN_BOTTOM_RIGHT = AlignmentPoint.BOTTOM_RIGHT;
	public static final AlignmentPoint ALIGN_BOTTOM = AlignmentPoint.BOTTOM;
	public static final AlignmentPoint ALIGN_BOTTOM_LEFT = AlignmentPoint.BOTTOM_LEFT;
	public static final Attrib ATTRIB_MAX_WIDTH = Attrib.MaxWidth;
	public static final Attrib ATTRIB_MAX_HEIGHT = Attrib.MaxHeight;
	public static final Attrib ATTRIB_RELATIVE = Attrib.Relative;
	public static final Attrib ATTRIB_ABSOLUTE = Attrib.Absolute;
	public static final Attrib ATTRIB_PREFERRED = Attrib.Preferred;
	public static final Attrib ATTRIB_PREFERRED_MAX = Attrib.PreferredMax;
	public static final Attrib ATTRIB_PREFERRED_MIN = Attrib.PreferredMin;

	public final IGroupChat groupChatSource;
	public final GroupChat conversation;
	public final Stage stage;

	public LayoutBase(final IGroupChat adapter, Stage stage) {
		this.groupChatSource = adapter;
		// Read once here; whatever the adapter returns later does not reach this field.
		this.conversation = adapter.getGroupChat();
		this.stage = stage;
	}

	public Node createNode(String id) {
		final Node result = new Node(id);
		return result;
	}

	public Node createEmptyNode() {
		final Node result = new Node();
		return result;
	}

	/**
	 * Wraps the sprite together with the given children; the varargs allow none at all.
	 */
	public Node createNode(Sprite sprite, INode... children) {
		final Node result = new Node(sprite, children);
		return result;
	}

	/**
	 * Asks the source for a name, then requests that image from the captured conversation, passing
	 * true and this object's stage.
	 */
	public KImage loadImage(final ImageNameSource source) {
		return conversation.getImage(source.getImageName(), true, stage);
	}

	/**
	 * loadImage calls getImageName on every call, so a source may yield a different name each
	 * time.
	 */
	public interface ImageNameSource {

		public abstract String getImageName();
	}
}
