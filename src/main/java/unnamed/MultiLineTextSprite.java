package unnamed;

import ani.AlignmentPoint;
import ani.PaintContext;
import ani.Sprite;

import base.extension.tmpl4stage.sprites.TextSprite$Exception;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
		A sprite that displays a text split into <code>lines</code> at line breaks.

		<p/>The text supports an outline, a shadow, anti-aliasing, paddings, an alignment point, hover colors and an
		underline on hover. Setting the text with {@link #setText(String)} updates the preferred size of the sprite,
		including the paddings.

		<p/>By default, anti-aliasing is <em>not</em> activated.

		@see #setShadowEnabled(boolean)
		@see #setText(String)
		@see #setOutlineWidth(int)
		@see #setAntialiased(boolean)
		@see #setAlignment(AlignmentPoint)
		@see #setPadding(int, int, int, int)
		@see #setPadding(int)
		@see #paddingLeft
		@see #paddingRight
		@see #paddingTop
		@see #paddingBottom
	*/
public class MultiLineTextSprite extends Sprite {
	private Color textColor = Color.BLACK;
	private Color outlineColor;
	/**
		Set by <code>setShadowColor(Color)</code>, or derived from the outline color when calling
		<code>setShadowEnabled(boolean)</code>.

		@see #setShadowEnabled(boolean)
	*/
	private Color shadowColor;
	private final int fontSize;
	private String text;
	private Font font;
	private FontMetrics fontMetrics;
	public int ascent;
	private boolean shadowEnabled;
	private int outlineWidth = 2;
	private boolean antialiased = false;
	private boolean bold = false;
	private boolean italic = false;
	private boolean fontDirty = true;
	private boolean linesDirty = true;
	private AlignmentPoint alignment = AlignmentPoint.TOP_LEFT;
	public int paddingLeft = 0;
	public int paddingRight = 0;
	public int paddingTop = 0;
	public int paddingBottom = 0;
	private Color hoverColor;
	private Color mouseOverColor;
	private boolean clipToBounds;
	/**
		The text split into lines.
		*/
	private List<String> lines;
	private boolean underlineOnHover;

	/**
		Creates a <code>MultiLineTextSprite</code> with the given z-index, name and font <code>size</code>.
		The sprite does not consume mouse events.

		@see #setShadowEnabled(boolean)
		@see #setOutlineColor(java.awt.Color)
		@see #setOutlineWidth(int)
		@see #setPadding(int)
	*/
	public MultiLineTextSprite(int zIndex, String name, int size) {
		super(zIndex, name);
		// Mausereignisse sollen nicht konsumiert werden
		setConsumesMouse(false);
		fontSize = size;
	}

	/**
		Defines a new {@link Font} and creates a new {@link FontMetrics FontMetrics}.
	*/
	private final void loadFont() {
		try {
			fontDirty = false;
			// Default-Schriftart
			font = AppletUtils.getDefaultFont(bold, italic, fontSize);
			fontMetrics = TextUtils.getFontMetrics(font);
		} catch(TextSprite$Exception ex) {
		}
	}

	/**
		Enables or disables the shadow of the text. If an {@link #outlineColor} is set, the shadow color is
		set to the outline color with an alpha of 166.

		@param draw If the shadow should be drawn
		@see #shadowColor
		@see #setOutlineColor(java.awt.Color)
	*/
	public void setShadowEnabled(boolean draw) {
		this.shadowEnabled = draw;

		if(outlineColor != null) {
			shadowColor = new Color(outlineColor.getRed(), outlineColor.getGreen(), outlineColor.getBlue(), 166);
		}
	}

	/**
		Sets the displayed <code>text</code> of this <code>MultiLineTextSprite</code>, splits it into lines and
		updates the preferred size of the sprite, including the paddings.

		@param text The displayed text
	*/
	public void setText(String text) {
		try {
			this.text = text;

			if(fontDirty) {
				loadFont();
			}

			splitLines();

			int w = 0;
			for(String s : lines) {
				w = Math.max(fontMetrics.stringWidth(s), w);
			}
			// Calculate size needed; including the paddings
			int h = fontMetrics.getHeight() * lines.size() + (this.paddingTop + this.paddingBottom);
			w = w + (this.paddingLeft + this.paddingRight);

			ascent = fontMetrics.getAscent();

			// Set the size so it can be properly drawn
			this.setPreferredSize(w, h);
		} catch(TextSprite$Exception ex) {
		}
	}

	@Override
	public boolean setSize(int w, int h) {
		try {
			return super.setSize(w, h);
		} catch(TextSprite$Exception ex) {
		}
		return false;
	}

	/**
	 * Marks the lines clean before splitting, so a failed split is not retried on the next paint.
	 * An empty text yields one empty line; a trailing "\n" adds no extra empty line.
	 */
	private final void splitLines() {
		try {
			linesDirty = false;
			lines = Arrays.asList(text.split("\n"));
		} catch(TextSprite$Exception ex) {
		}
	}

	public void doPaint(PaintContext ctx) {
		// This sprite is not initialized yet, we cannot paint anything
		if((getWidth() <= 0) && (getHeight() <= 0)) {
			return;
		}

		// This check runs before the dirty flags are examined, so a sprite whose text was never
		// set is never split here and paints nothing.
		if (lines == null || lines.isEmpty()) return;

		// Every save here is matched by a reset at the end of the loop body or at the end of the
		// method, so the early returns above must stay ahead of this call.
		ctx.save();

		if(fontDirty) {
			loadFont();
		}

		if(this.linesDirty) {
			splitLines();
		}

		final Graphics2D g = ctx.getGraphics();

		GraphicsUtil.applyAntialiasing(g, antialiased);

		// Clip den Bereich, der eigentlich gezeichnet werden sollte
		if(clipToBounds) {
			// The clip is in sprite coordinates from (0,0) to (width,height) and is narrowed by
			// any clip the context already has, so it never widens the existing clip.
			Area clip = new Area(new Rectangle(getWidth(), getHeight()));
			if(ctx.getClip() != null) {
				clip.intersect(new Area(ctx.getClip()));
			}
			ctx.setClip(clip);
		}

		Color outline = this.outlineColor;

		if(mouseOverColor != null && isMouseInside(ctx)) {
			outline = mouseOverColor;
		}

		float opacity = ctx.getOpacity();

		if(underlineOnHover && isOwnedMouseInside(ctx)) {
			// The map returned by getAttributes is changed and passed to deriveFont; the stored
			// font is not replaced, so the underline applies only to this paint.
			Map attributes = font.getAttributes();
			attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
			g.setFont(font.deriveFont(attributes));
		} else {
			g.setFont(font);
		}

		// Draw each line at the position given by the alignment point
		for(int i = 0; i < lines.size(); i++) {
			ctx.save();

			final String line = lines.get(i);

			// Grundposition der Zeile [oben]
			double top = this.paddingTop + fontMetrics.getHeight() * i;

			final int fontHeight = fontMetrics.getHeight();
			final int maxHeight = getHeight() - this.paddingTop - this.paddingBottom;

			// For vertically centred alignments, the integer division centres the block of all
			// lines within the space between the paddings, without paddingTop. For example,
			// maxHeight 60, 3 lines of 15 and i 0 give (60-45)/2 = 7.
			if(alignment == AlignmentPoint.CENTER || alignment == AlignmentPoint.LEFT || alignment == AlignmentPoint.RIGHT) {
				top = (maxHeight - (fontHeight * lines.size())) / 2 + fontHeight * i;

			} else if(alignment == AlignmentPoint.BOTTOM || alignment == AlignmentPoint.BOTTOM_LEFT || alignment == AlignmentPoint.BOTTOM_RIGHT) {
				// For bottom alignments, the last line ends at maxHeight, so paddingTop is not
				// added here either.
				top = maxHeight - (fontHeight * lines.size()) + fontHeight * i;

			}

			double tracking = this.paddingLeft;

			if(alignment == AlignmentPoint.CENTER || alignment == AlignmentPoint.TOP || alignment == AlignmentPoint.BOTTOM) {
				// For horizontally centred alignments, the full width is used and paddings are
				// ignored. The integer division truncates, so odd differences lose half a pixel.
				tracking = (getWidth() - fontMetrics.stringWidth(line)) / 2;
			} else if(alignment == AlignmentPoint.RIGHT || alignment == AlignmentPoint.TOP_RIGHT || alignment == AlignmentPoint.BOTTOM_RIGHT) {
				// For right alignments, the line ends flush with the sprite edge; paddingRight is
				// not subtracted.
				tracking = getWidth() - fontMetrics.stringWidth(line);
			}
			g.translate(tracking, top);

				// Paint a shadow
			if(shadowEnabled && shadowColor != null) {
				g.setColor(shadowColor);
				// The shadow is drawn first and one pixel lower, so the outline and text cover it
				// everywhere except its lower edge.
				g.drawString(line, 0, ascent + 1);
			}
			// Paint an outline
			if(outline != null) {
				g.setColor(outline);

				for(int x = -outlineWidth; x <= outlineWidth; x++) {
					for(int y = -outlineWidth; y <= outlineWidth; y++) {
						// Skips only the centre offset (0,0), where the text itself is drawn. With
						// outlineWidth 2 this draws 24 offset copies.
						if ((x | y) == 0) continue;

						// z.B: Bei outlineWidth == 1: Versuche ich den Text 8 mal zu zeichnen, aber mit verschiedenen Transparenzen
						ctx.setOpacity(opacity * opacity * opacity / (1.5f + Math.abs(x) * Math.abs(y)));
						g.drawString(line, x, ascent + y);
					}
				}
				// Restores the opacity read before the loop so the text and any later lines are
				// not drawn faded.
				ctx.setOpacity(opacity);
			}
			// Hover color applies to the text fill, while mouseOverColor above replaces the
			// outline color.
			g.setColor(hoverColor != null && isMouseInside(ctx) ? hoverColor : textColor);

			g.drawString(line, 0, ascent);

			ctx.reset();
		}
		ctx.reset();
	}

	/**
		Sets the thickness of the outline, if an outline is set.

		@param width The outline width
		@see #setOutlineColor(java.awt.Color)
	*/
	public void setOutlineWidth(int width) {
		try {
			this.outlineWidth = width;
		} catch(TextSprite$Exception ex) {
		}
	}

	public String getText() {
		return text;
	}

	/**
		Sets the alignment point of the text within this sprite. It is used when painting this sprite.

		@param alignment the new alignment point
	*/
	public void setAlignment(AlignmentPoint alignment) {
		try {
			this.alignment = alignment;
		} catch(TextSprite$Exception ex) {
		}
	}

	public void setHoverColor(Color hoverColor) {
		try {
			this.hoverColor = hoverColor;
		} catch(TextSprite$Exception ex) {
		}
	}

	public Color getHoverColor() {
		return hoverColor;
	}

	public void setMouseOverColor(Color mouseOverColor) {
		try {
			this.mouseOverColor = mouseOverColor;
		} catch(TextSprite$Exception ex) {
		}
	}

	public Color getMouseOverColor() {
		return mouseOverColor;
	}

	public void setClipToBounds(boolean clipToBounds) {
		try {
			this.clipToBounds = clipToBounds;
		} catch(TextSprite$Exception ex) {
		}
	}

	public boolean isClipToBounds() {
		return clipToBounds;
	}

	public void setShadowColor(Color shadowColor) {
		try {
			this.shadowColor = shadowColor;
		} catch(TextSprite$Exception ex) {
		}
	}

	public Color getTextColor() {
		return textColor;
	}

	/**
		The color in which the text is rendered.

		@param textColor the color
	*/
	public void setTextColor(Color textColor) {
		try {
			this.textColor = textColor;
		} catch(TextSprite$Exception ex) {
		}
	}
	public Color getOutlineColor() {
		return outlineColor;
	}

	/**
		Sets a color for an outline of this text.

		@param color the color
		@see #setOutlineWidth(int)
	*/
	public void setOutlineColor(Color color) {
		try {
			this.outlineColor = color;
		} catch(TextSprite$Exception ex) {
		}
	}

	public void setPadding(int padding) {
		try {
			this.paddingLeft = padding;
			this.paddingRight = padding;
			this.paddingTop = padding;
			this.paddingBottom = padding;
		} catch(TextSprite$Exception ex) {
		}
	}

	public void setPadding(int left, int right, int top, int bottom) {
		try {
			this.paddingLeft = left;
			this.paddingRight = right;
			this.paddingTop = top;
			this.paddingBottom = bottom;
		} catch(TextSprite$Exception ex) {
		}

	}

	public boolean isAntialiased() {
		return antialiased;
	}

	public void setAntialiased(boolean antialiased) {
		try {
			this.antialiased = antialiased;
		} catch(TextSprite$Exception ex) {
		}
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		try {
			this.bold = bold;
			this.fontDirty = true;
		} catch(TextSprite$Exception ex) {
		}
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		try {
			this.italic = italic;
			this.fontDirty = true;
		} catch(TextSprite$Exception ex) {
		}
	}

	public void setUnderlineOnHover(boolean underlineOnHover) {
		try {
			this.underlineOnHover = underlineOnHover;
		} catch(TextSprite$Exception ex) {
		}
	}

	/**
		Splits a text at spaces into lines that fit into <code>maxTextWidth</code>. A single word wider than
		<code>maxTextWidth</code> gets a line of its own; once <code>maxLines</code> is reached, all remaining
		words go into the last line. Short or narrow texts are returned as a single line.

		@param text          the text
		@param fontMetrics   the font metrics
		@param maxTextWidth  the maximum amount of pixels allowed per row
		@param maxLines 	 the maximum amount of lines
		@return a list of the lines of the wrapped text
	*/
	public static List<String> wrapText(final String text, final FontMetrics fontMetrics, final int maxTextWidth, final int maxLines) {
		try {
			final List<String> array = new ArrayList<>();

			// These inputs are returned as a single line, which may be null. When fontMetrics is
			// null, its width is only measured after the short-text and narrow-width checks.
			if(text == null || text.isEmpty() || text.length() <= 3 || maxTextWidth <= 10 || fontMetrics.stringWidth(text) <= maxTextWidth) {
				array.add(text);
				return array;
			}

			final String[] words = text.split(" ");
			final int widthSpace = fontMetrics.stringWidth(" ");

			StringBuilder linkText = new StringBuilder();

			int pos = 0;

			while (pos < words.length) {
				int cWidth = 0;
				do {
					int sWidth = fontMetrics.stringWidth(words[pos]);
					// A word is added if it fits, if it opens the line and alone exceeds the
					// width, or if this is already the last allowed line. Otherwise the line is
					// closed. The fit test uses a strict less-than, so a line that is exactly the
					// width is split.
					if (cWidth + sWidth < maxTextWidth || ((cWidth == 0 && sWidth >= maxTextWidth) || array.size() + 1 >= maxLines)) {
						cWidth += sWidth + widthSpace;
						linkText.append(words[pos]).append(" ");
						pos++;
					} else {
						break;
					}
				} while(pos < words.length);
				// Removes the trailing space; every line has at least one word, because a word
				// that does not fit still starts a new line once cWidth is 0.
				linkText.setLength(linkText.length() - 1);
				array.add(linkText.toString());
				linkText.setLength(0);
			}
			return array;
		} catch(TextSprite$Exception ex) {
		}
		return null;
	}

	/**
		Shortens a text and appends "..." so that it fits into <code>maxTextWidth</code>. Short or narrow
		texts and texts that already fit are returned unchanged.

		@param text          the text
		@param fontMetrics   the font metrics
		@param maxTextWidth  the maximum amount of pixels allowed
		@return the shortened text
	*/
	public static String ellipsize(String text, FontMetrics fontMetrics, int maxTextWidth) {
		if(text == null || text.isEmpty() || text.length() <= 3 || maxTextWidth <= 10) {
			return text;
		}
		String linkText;

		int skipped = text.length();

		if(fontMetrics.stringWidth(text) <= maxTextWidth) {
			return text;
		}
		// Removes one character per try from the end until the text plus "..." fits. It is linear
		// in the text length.
		do {
			linkText = text.substring(0, skipped) + "...";

			if(skipped == 0 || linkText == null || fontMetrics.stringWidth(linkText) <= maxTextWidth) {
				return linkText;
			}
			skipped--;
		} while(true);
	}
}
