package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.ImageBox;
import base.module.Server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

/**
 * A button on a stage: a stretched image box (see ImageBox) with a centred label. A click sends its
 * click function to the stage's action listeners; a toggle button stays pushed until clicked again.
 */
public class ButtonSprite extends Sprite {
	/** The folder below pics/ that holds the button boxes. */
	private static final String LAYOUT = "smileybox";

	private final ImageBox box;
	private final ImageBox hoverBox;
	private final Font font;
	private final Color textColor;
	private final int paddingX;
	private final int fixedHeight;
	private String label;
	private boolean toggleable;
	private boolean selected;

	/**
	 * Lets the button boxes load their images through the server.
	 */
	public static void init(Server server) {
		// init, initWithServer and loadImages all set the one server of ImageBox, which every
		// button's boxes then use.
		ImageBox.setServer(server);
	}

	public static void initWithServer(Server server) {
		init(server);
	}

	public static void loadImages(Server server) {
		init(server);
	}

	public ButtonSprite(int zIndex, String id, String image, String hoverImage, int paddingX, int height, String label,
			int fontSize, Color textColor, Font font, String clickFunction) {
		this(zIndex, id, image, hoverImage, paddingX, height, label, fontSize, textColor, font, clickFunction, false);
	}

	/**
	 * @param paddingX room left and right of the label
	 * @param height the button's height; 0 fits it to the label
	 * @param font the label's font; null takes the default font of fontSize
	 * @param bold whether that default font is bold
	 */
	public ButtonSprite(int zIndex, String id, String image, String hoverImage, int paddingX, int height, String label,
			int fontSize, Color textColor, Font font, String clickFunction, boolean bold) {
		super(zIndex, id);
		this.box = ImageBox.getInstance(image, ImageBox.IMAGETYPE_ALLPNG, LAYOUT);
		this.hoverBox = ImageBox.getInstance(hoverImage, ImageBox.IMAGETYPE_ALLPNG, LAYOUT);
		this.font = font != null ? font : AppletUtils.getDefaultFont(bold, false, fontSize);
		this.textColor = textColor;
		this.paddingX = paddingX;
		this.fixedHeight = height;
		setClickFunction(clickFunction);
		// Must come last, because setLabel reads font, paddingX and fixedHeight.
		setLabel(label);
	}

	/**
	 * Sets the label and fits the button's size to it.
	 */
	public void setLabel(String label) {
		this.label = label;
		final FontMetrics fm = StringUtil.getFontMetrics(font);
		// Example: a label 60 px wide with paddingX 10 and a font height of 14 gives 80 × 22 when
		// height is 0.
		setSize(fm.stringWidth(label) + 2 * paddingX, fixedHeight > 0 ? fixedHeight : fm.getHeight() + 8);
	}

	public void setToggleable(boolean toggleable) {
		this.toggleable = toggleable;
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		// The state flips before super dispatches, so listeners of the click see the new state.
		if (toggleable && e.getID() == MouseEvent.MOUSE_CLICKED)
			selected = !selected;
		super.processMouseEvent(e);
		// The hover and pushed looks can change on any mouse event.
		repaint();
	}

	@Override
	protected void doPaint(PaintContext pc) {
		final Graphics2D g = pc.getGraphics();
		final int w = getWidth(), h = getHeight();
		// A pushed toggle shows the hover box's pushed image, whether or not the mouse is over it.
		final ImageBox shown = selected ? hoverBox.getPushedImageBox() : isOwnedMouseInside(pc) ? hoverBox : box;
		shown.paint(g, 0, 0, w, h, getStage(), getStage());
		final FontMetrics fm = StringUtil.getFontMetrics(font);
		g.setFont(font);
		g.setColor(textColor);
		// The text block is centred vertically, with the baseline its ascent below the block's
		// top.
		g.drawString(label, (w - fm.stringWidth(label)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
	}

	@Override
	public int computeHash() {
		// The label and pushed state join the hash, so a change of either counts as a new look.
		return 31 * super.computeHash() + java.util.Objects.hash(label, selected);
	}
}
