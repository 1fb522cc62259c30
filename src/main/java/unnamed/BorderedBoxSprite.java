/*
 * Paints a square or rounded box whose fill, background and border colors switch between a normal,
 * a hover and a pressed set, with an optional texture image, an outline glow and per-side border
 * lines. The setters only store state; paint reads all of it on every call, picking pressed colors
 * while selected, else hover colors while the owned mouse is inside, and keeping the normal color
 * wherever an override is null. A texture image that was not renderable on an earlier paint fades
 * in over 200 ms once it becomes renderable, asking the stage to repaint until the fade ends.
 * computeHash and equals are built from the stored style and position fields.
 */
package unnamed;

import ani.AnimationStep;
import ani.PaintContext;

import base.KImage;
import base.TextPanel;
import base.extension.tmpl4stage.sprites.ColorBoxSprite$IOException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class BorderedBoxSprite extends BaseSprite {
	private Color fillColor;
	private Color backColor;
	private Color borderColor;
	private Color hoverFillColor;
	private Color hoverBackColor;
	private Color hoverBorderColor;
	private Color pressedFillColor;
	private Color pressedBackColor;
	private Color pressedBorderColor;
	private int posX;
	private int posY;
	/**
	 * Null means square corners with per-side border lines; a value switches the fill, outline and
	 * border to rounded rectangles using it as both arc width and arc height.
	 */
	private Integer cornerRadius = null;
	/**
	 * These flags are read only for the square-cornered border; a rounded border is always drawn
	 * as one complete outline.
	 */
	private boolean drawTop = true, drawRight = true, drawBottom = true, drawLeft = true;
	private boolean selected = false;
	private boolean outlined = false;
	private boolean selectedGlow = false;
	/**
	 * setGradient replaces the colors, fractions and width together and turns the outline on;
	 * setOutlineColor rebuilds only the colors and leaves the fractions as they are.
	 */
	private Color[] gradientColors = GlowPainter.outlineColors;
	private float[] gradientFractions = GlowPainter.outlineFractions;
	private float gradientWidth = 6.5F;
	private KImage image;
	private boolean fadingIn = false;
	/**
	 * -1 marks that no fade has started yet; fadeInImage sets it on the first renderable frame and
	 * puts -1 back when the fade completes.
	 */
	private long fadeStartMillis = -1;
	private boolean animated;
	private long lastFrameMillis;
	/**
	 * Texture cached from the image on the first paint that can render it; setImage clears it.
	 */
	private TexturePaint imagePaint;
	
	public BorderedBoxSprite(int zIndex, String id, Color backColor, int width, int height) {
		this(zIndex, id, backColor);
		this.width = width;
		this.height = height;
	}

	public BorderedBoxSprite(int zIndex, String id, Color backColor) {
		this(zIndex, id);
		this.backColor = backColor;
	}
	
	public BorderedBoxSprite(int zIndex, String id) {
		super(zIndex, id);
		// Every constructor ends here, so each box consumes mouse events from the start.
		setConsumesMouse(true);
	}

	/**
	 * x and y are stored only for computeHash and equals; exitType is narrowed to a byte for the
	 * step, so values outside -128..127 wrap around.
	 */
	public void startAnimation(int x, int y, int exitType) {
		try {
			this.posX = x;
			this.posY = y;
			addAnimationStep(new AnimationStep(0, 0, 0, 1.0F, 0.0F,
					(byte) exitType, false));
		} catch (ColorBoxSprite$IOException e) {
		}
	}

	public void paint(PaintContext pc) {
		Color fillColorToUse = fillColor;
		Color backColorToUse = backColor;
		Color borderColorToUse = borderColor;
        
		// Pressed colors win over hover colors, and each slot is overridden on its own: a selected
		// box with only pressedBorderColor set still paints its normal fill and back colors, with
		// the pressed border.
		if (selected) {
		    if(pressedFillColor != null)
                fillColorToUse = pressedFillColor;
		    if(pressedBackColor != null)
		        backColorToUse = pressedBackColor;
		    if(pressedBorderColor != null)
		        borderColorToUse = pressedBorderColor;
		} else if(isOwnedMouseInside(pc)) { 
            if(hoverFillColor != null)
                fillColorToUse = hoverFillColor;
            if(hoverBackColor != null)
                backColorToUse = hoverBackColor;
            if(hoverBorderColor != null)
                borderColorToUse = hoverBorderColor;
		}
        
		Graphics2D g = pc.getGraphics();
		GraphicsUtil.setAntialiasing(g, true);
		
		int w = getWidth();
		int h = getHeight();
		// A fill color that differs from the back color sends the whole body to
		// TextPanel.drawTrendRect, which skips the image, outline, glow and rounding; only the
		// border further down still applies. A fill equal to the back color falls through to the
		// plain branch.
		if(fillColorToUse != null && !fillColorToUse.equals(backColorToUse)) {
            TextPanel.drawTrendRect(g, 0, 0, w, h, fillColorToUse, backColorToUse);
		} else if(backColorToUse != null || image != null) {
			g.setColor(backColorToUse);
			if (image != null) {
			    // The fade runs before the texture and fill so the opacity it sets on the context
			    // is in effect for this paint.
			    if(animated) {
		            fadeInImage(pc, image);
			    }
			    if(image.isRenderable()) {
    				// The texture is built once, at the size the box has on that first paint.
    				// Later size changes do not rebuild it; setImage clears imagePaint so a new
    				// image is rebuilt.
    				if (imagePaint == null) {
    					BufferedImage tb;
    					tb = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
    					// The image is drawn unscaled at the top-left of a box-sized buffer, so a
    					// larger image is cropped and a smaller one leaves the rest of the buffer
    					// transparent.
    					tb.getGraphics().drawImage(image.getImage(), 0, 0, stage);
    					// The anchor rectangle is the box size at origin 0,0, so if the box later
    					// grows the texture repeats as tiles.
    					imagePaint = new TexturePaint(tb, new Rectangle2D.Float(0, 0, getWidth(), getHeight()));
    				}
                    // The paint replaces the back color for the fill below; while the image is not
                    // yet renderable the back color stays in force.
                    g.setPaint(imagePaint);
			    }
			}
            
			// The outline is inset 2 px on the left and 4 px at the top but still reaches the
			// bottom edge; for w=100 and h=40 it is the rectangle at (2,4) of size 95x36.
			if (outlined) {
                RectangularShape outlineShape;
                if(cornerRadius != null) {
                    outlineShape = new RoundRectangle2D.Float(2, 4, (w-1)-4, h-4, cornerRadius, cornerRadius);
                } else {
                    outlineShape = new Rectangle2D.Float(2, 4, (w-1)-4, h-4);
                }
				// The glow is painted before the body, so the fill covers whatever part of it lies
				// inside the box.
				GlowPainter.paintGlow(g, outlineShape, gradientWidth, gradientFractions,
						gradientColors);
			}
            
            RectangularShape fillShape;
            if(cornerRadius != null) {
                // The width w-1 makes the right edge line up with the border line drawn at x =
                // w-1.
                fillShape = new RoundRectangle2D.Float(0, 0, w-1, h, cornerRadius, cornerRadius);
            } else {
                fillShape = new Rectangle2D.Float(0, 0, w-1, h);
            }
            
            // This glow is painted only when the box is both selected and glowing, and, like the
            // outline, before the fill.
            if (selected && selectedGlow)
				GlowPainter.paintGlow(g, fillShape, 8, GlowPainter.glowFractions, GlowPainter.glowColors);
            
			g.fill(fillShape);
		}
		
        // The border is independent of both fill branches and is drawn even when no background,
        // fill or image is set.
        if(borderColorToUse != null) {
            g.setColor(borderColorToUse);
            if(cornerRadius != null) {
                g.draw(new RoundRectangle2D.Float(0, 0, w-1, h, cornerRadius, cornerRadius));
            } else {
                // Lines sit at w-1 and h-1 so a 1-px border stays inside the box bounds.
                if (drawTop)
                    g.drawLine(0, 0, w-1, 0);
                if(drawRight)
                    g.drawLine(w-1, 0, w-1, h-1);
                if (drawBottom)
                    g.drawLine(0, h-1, w-1, h-1);
                if (drawLeft)
                    g.drawLine(0, 0, 0, h-1);
            }
        }
	}

	/**
	 * The fade is armed only by a paint that finds the image not yet renderable; an image that is
	 * renderable on its first paint never fades. Example: on the first renderable frame at 1000
	 * ms, alpha is 0; at 1100 ms it is 0.5 and a repaint is requested; at 1200 ms it reaches 1 and
	 * the state resets.
	 */
	private final void fadeInImage(PaintContext pc, KImage image) {
		try {
			if(!image.isRenderable()) {
			    fadingIn = true;
			}
			if (fadingIn && image.isRenderable()) {
				lastFrameMillis = TimeUnit.NANOSECONDS.toMillis(pc
						.getNanoTime());
				// The first renderable frame anchors the start time, so that frame paints at
				// opacity 0.
				if (fadeStartMillis == -1) {
					fadeStartMillis = lastFrameMillis;
				}
				double alpha = Math.min((lastFrameMillis - fadeStartMillis) / 200D, 1);
				pc.setOpacity((float) alpha);
				if (alpha >= 1) {
					fadingIn = false;
					fadeStartMillis = -1;
				} else if (stage != null) {
					stage.repaint();
				}
			}
		} catch (ColorBoxSprite$IOException e) {
		}
	}

	/**
	 * The arrays are kept by reference, and setting a gradient always turns the outline on.
	 */
	public void setGradient(float width, float[] fractions, Color[] colors) {
		try {
			this.gradientFractions = fractions;
			this.gradientColors = colors;
			gradientWidth = width;
			outlined = true;
		} catch (ColorBoxSprite$IOException e) {
		}
	}
	
	public void setAnimated(boolean animated) {
		try {
			this.animated = animated;
		} catch (ColorBoxSprite$IOException e) {
		}
	}

	@Override
	public void getAllImagesInUse(Set list) {
	}

	public Color getFillColor() {
		return fillColor;
	}

	public Color getBackColor() {
		return backColor;
	}

	public void setFillColor(Color fillColor) {
		try {
			this.fillColor = fillColor;
		} catch (ColorBoxSprite$IOException e) {
		}
	}

	public void setBackColor(Color backColor) {
		try {
			this.backColor = backColor;
		} catch (ColorBoxSprite$IOException e) {
		}
	}

	public Color getHoverFillColor() {
        return hoverFillColor;
    }

    public void setHoverFillColor(Color hoverFillColor) {
        try {
            this.hoverFillColor = hoverFillColor;
        } catch (ColorBoxSprite$IOException e) {
        }
    }

    public Color getHoverBackColor() {
        return hoverBackColor;
    }

    public void setHoverBackColor(Color hoverBackColor) {
        try {
            this.hoverBackColor = hoverBackColor;
        } catch (ColorBoxSprite$IOException e) {
        }
    }
    
    public Color getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Color borderColor) {
        try {
            this.borderColor = borderColor;
        } catch (ColorBoxSprite$IOException e) {
        }
    }

    public Color getHoverBorderColor() {
        return hoverBorderColor;
    }

    public void setHoverBorderColor(Color hoverBorderColor) {
        try {
            this.hoverBorderColor = hoverBorderColor;
        } catch (ColorBoxSprite$IOException e) {
        }
    }
    
	public void setBorderSides(boolean top, boolean right, boolean bottom, boolean left) {
		try{
		this.drawTop = top;
		this.drawRight = right;
		this.drawBottom = bottom;
		this.drawLeft = left;
	}catch(ColorBoxSprite$IOException e){}
	}

	public void setCornerRadius(Integer cornerRadius) {
		try{
		this.cornerRadius = cornerRadius;
	}catch(ColorBoxSprite$IOException e){}
	}
	
	/**
	 * A null radius brings back square corners together with the per-side border flags.
	 */
	public void setRoundedStyle(Integer cornerRadius, Color backColor, Color borderColor, Color fillColor) {
	    try{
	    setCornerRadius(cornerRadius);
	    setBackColor(backColor);
	    setBorderColor(borderColor);
	    setFillColor(fillColor);
	}catch(ColorBoxSprite$IOException e){}
	}
	
    public void setHoverColors(Color hoverBackColor, Color hoverBorderColor, Color hoverFillColor) {
        try{
        setHoverBackColor(hoverBackColor);
        setHoverBorderColor(hoverBorderColor);
        setHoverFillColor(hoverFillColor);
        }catch(ColorBoxSprite$IOException e){}
    }
    
    /**
     * These pressed colors are read only while setSelected(true) is in effect; the mouse state
     * does not select them.
     */
    public void setPressedColors(Color pressedBackColor, Color pressedBorderColor, Color pressedFillColor) {
        try{
        setPressedBackColor(pressedBackColor);
        setPressedBorderColor(pressedBorderColor);
        setPressedFillColor(pressedFillColor);
        }catch(ColorBoxSprite$IOException e){}
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        try{
        this.selected = selected;
        }catch(ColorBoxSprite$IOException e){}
    }

    public void setPressedFillColor(Color pressedFillColor) {
        try{
        this.pressedFillColor = pressedFillColor;
        }catch(ColorBoxSprite$IOException e){}
    }

    public void setPressedBackColor(Color pressedBackColor) {
        try{
        this.pressedBackColor = pressedBackColor;
        }catch(ColorBoxSprite$IOException e){}
    }

    public void setPressedBorderColor(Color pressedBorderColor) {
        try{
        this.pressedBorderColor = pressedBorderColor;
        }catch(ColorBoxSprite$IOException e){}
    }

    public void setOutlined(boolean outlined) {
        try{
        this.outlined = outlined;
        }catch(ColorBoxSprite$IOException e){}
    }
    
    public void setSelectedGlow(boolean selectedGlow) {
        try{
        this.selectedGlow = selectedGlow;
        }catch(ColorBoxSprite$IOException e){}
    }
	/**
	 * A color becomes four stops with the same RGB and alphas 255, 255, 60 and 0; red gives
	 * (255,0,0,255), (255,0,0,255), (255,0,0,60) and (255,0,0,0). Null turns the outline off and
	 * clears the colors.
	 */
	public void setOutlineColor(Color color) {
		try{
		outlined = color != null;
		if (color == null) {
			gradientColors = null;
		} else {
			ArrayList l = new ArrayList();
			for (int alpha : new int[] { 255, 255, 60, 0 }) {
				l.add(new Color(color.getRed(), color.getGreen(), color
						.getBlue(), alpha));
			}
			gradientColors = (Color[]) l.toArray(new Color[l.size()]);
		}
	}catch(ColorBoxSprite$IOException e){}
	}
	
	/**
	 * Clearing the cached texture makes the next paint rebuild it from this image at the box's
	 * size at that time.
	 */
	public void setImage(KImage image) {
	    try{
		this.image = image;
		this.imagePaint = null;
	}catch(ColorBoxSprite$IOException e){}
	}

	/**
	 * Uses the 31-multiplier scheme: each boolean adds 1231 or 1237, nulls add 0, and each long is
	 * folded by XOR of its high and low 32 bits.
	 */
	@Override
	public int computeHash() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (drawBottom ? 1231 : 1237);
		result = prime * result
				+ ((borderColor == null) ? 0 : borderColor.hashCode());
		result = prime
				* result
				+ ((hoverBorderColor == null) ? 0 : hoverBorderColor.hashCode());
        result = prime
                * result
                + ((pressedBorderColor == null) ? 0 : pressedBorderColor.hashCode());
		result = prime * result + ((image == null) ? 0 : image.hashCode());
		result = prime * result
				+ ((image == null) ? 0 : (image.isRenderable() ? 1231 : 1237));
		result = prime * result + (animated ? 1231 : 1237);
		result = prime * result + (fadingIn ? 1231 : 1237);
		// The unset value -1 folds to 0, because -1 XOR (-1 >>> 32) leaves only the high 32 bits
		// set, which the int cast drops.
		result = prime * result
				+ (int) (fadeStartMillis ^ (fadeStartMillis >>> 32));
		result = prime * result
				+ (int) (lastFrameMillis ^ (lastFrameMillis >>> 32));
		result = prime * result + (drawLeft ? 1231 : 1237);
		result = prime * result + (drawRight ? 1231 : 1237);
		result = prime * result + (drawTop ? 1231 : 1237);
		result = prime * result
				+ ((backColor == null) ? 0 : backColor.hashCode());
		result = prime
				* result
				+ ((hoverBackColor == null) ? 0 : hoverBackColor.hashCode());
        result = prime
                * result
                + ((pressedBackColor == null) ? 0 : pressedBackColor.hashCode());
		result = prime * result
				+ ((cornerRadius == null) ? 0 : cornerRadius.hashCode());
		result = prime * result + posY;
		result = prime * result + (selected ? 1231 : 1237);
		result = prime * result + (selectedGlow ? 1231 : 1237);
		result = prime * result + (outlined ? 1231 : 1237);
		result = prime * result + Arrays.hashCode(gradientColors);
		result = prime * result + posX;
		result = prime * result
				+ ((fillColor == null) ? 0 : fillColor.hashCode());
		result = prime * result
				+ ((hoverFillColor == null) ? 0 : hoverFillColor.hashCode());
        result = prime * result
                + ((pressedFillColor == null) ? 0 : pressedFillColor.hashCode());
		return result;
	}

	/**
	 * An exact class match is required, so an instance of a subclass never equals a plain box;
	 * colors are compared null-safely and gradientColors element by element.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BorderedBoxSprite other = (BorderedBoxSprite) obj;
		if (drawBottom != other.drawBottom)
			return false;
		if (borderColor == null) {
			if (other.borderColor != null)
				return false;
		} else if (!borderColor.equals(other.borderColor))
			return false;
		if (hoverBorderColor == null) {
            if (other.hoverBorderColor != null)
                return false;
        } else if (!hoverBorderColor.equals(other.hoverBorderColor))
            return false;
		if (pressedBorderColor == null) {
            if (other.pressedBorderColor != null)
                return false;
        } else if (!pressedBorderColor.equals(other.pressedBorderColor))
            return false;
		if (drawLeft != other.drawLeft)
			return false;
		if (drawRight != other.drawRight)
			return false;
		if (drawTop != other.drawTop)
			return false;
		if (backColor == null) {
			if (other.backColor != null)
				return false;
		} else if (!backColor.equals(other.backColor))
			return false;
		if (hoverBackColor == null) {
            if (other.hoverBackColor != null)
                return false;
        } else if (!hoverBackColor.equals(other.hoverBackColor))
            return false;
		if (pressedBackColor == null) {
            if (other.pressedBackColor != null)
                return false;
        } else if (!pressedBackColor.equals(other.pressedBackColor))
            return false;
		if (cornerRadius == null) {
			if (other.cornerRadius != null)
				return false;
		} else if (!cornerRadius.equals(other.cornerRadius))
			return false;
		if (posY != other.posY)
			return false;
		if (selected != other.selected)
			return false;
		if (selectedGlow != other.selectedGlow)
            return false;
		if (outlined != other.outlined)
			return false;
		if (!Arrays.equals(gradientColors, other.gradientColors))
			return false;
		if (posX != other.posX)
			return false;
		if (fillColor == null) {
			if (other.fillColor != null)
				return false;
		} else if (!fillColor.equals(other.fillColor))
			return false;
		if (hoverFillColor == null) {
            if (other.hoverFillColor != null)
                return false;
        } else if (!hoverFillColor.equals(other.hoverFillColor))
            return false;
        if (pressedFillColor == null) {
            if (other.pressedFillColor != null)
                return false;
        } else if (!pressedFillColor.equals(other.pressedFillColor))
            return false;
		return true;
	}

}
