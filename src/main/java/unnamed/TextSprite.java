package unnamed;

import ani.AlignmentPoint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

/**
 * A text on a stage, placed by its centre and sized to the text (see MultiLineTextSprite).
 */
public class TextSprite extends MultiLineTextSprite {

	/**
	 * @param style Font.BOLD and/or Font.ITALIC
	 */
	public TextSprite(int zIndex, String text, int fontSize, int style, Color textColor, Color outlineColor) {
		// The text is set last, after style and colours, so the size setText takes reflects the
		// final font.
		super(zIndex, null, fontSize);
		setBold((style & Font.BOLD) != 0);
		setItalic((style & Font.ITALIC) != 0);
		setTextColor(textColor);
		setOutlineColor(outlineColor);
		setAlignmentPoint(AlignmentPoint.CENTER);
		setText(text);
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		// Resized on every text change, so that the centre alignment places the whole text.
		final Dimension size = getPreferredSize();
		setSize(size.width, size.height);
	}

	/**
	 * The default font of the style, from startSize down, that fits the text into maxWidth.
	 *
	 * @param component measures the font, or null for the default metrics
	 */
	public static Font fontFor(String text, int startSize, int style, int maxWidth, Component component) {
		Font font = null;
		// Tries one size smaller at a time. If even size 1 is too wide, the size 1 font is
		// returned. If startSize is below 1, the result is null.
		for (int size = startSize; size > 0; size--) {
			font = AppletUtils.getDefaultFont((style & Font.BOLD) != 0, (style & Font.ITALIC) != 0, size);
			final FontMetrics fm = component != null ? component.getFontMetrics(font) : StringUtil.getFontMetrics(font);
			if (fm.stringWidth(text) <= maxWidth)
				break;
		}
		return font;
	}
}
