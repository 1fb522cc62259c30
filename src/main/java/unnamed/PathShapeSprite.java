/*
 * Fills and strokes a closed polygon built from a list of points. setPoints turns the points into
 * an Area and sets the preferred size to the shape's bounds plus the stroke width; paint shifts
 * the drawing by half the stroke so the outline stays inside that size. paint relies on setPoints
 * having built the shape first. The defaults are a red fill, a green outline and a 1-px stroke.
 */
package unnamed;

import ani.PaintContext;

import base.extension.tmpl4stage.sprites.ShapeSprite$NullPointerException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;

public class PathShapeSprite extends BaseSprite {
	private Shape shape;
	private Color fillColor = Color.RED;
	private Color outlineColor = Color.GREEN;
	private float strokeWidth = (float) 1;
	
	
	
	public PathShapeSprite(int id, String name) {
		super(id, name);
		
	}

	@Override
	public void paint(PaintContext pc) {
		Graphics2D g2d = pc.getGraphics();
		GraphicsUtil.setAntialiasing(g2d,true);
		
		// Half the stroke, rounded up, keeps the outer half of the stroke from being clipped at
		// the top and left; a 3-px stroke gives an offset of 2.
		int strokeOffset = (int) Math.ceil(strokeWidth / 2.0f);
		pc.translate(strokeOffset, strokeOffset);
		
		if (outlineColor != null) {
			int cap = BasicStroke.CAP_ROUND;
			g2d.setStroke(new BasicStroke(strokeWidth, cap, BasicStroke.JOIN_ROUND));
			g2d.setColor(outlineColor);
			g2d.draw(shape);
		}
		
		// The fill is painted after the outline, so it covers the inner half of the stroke and
		// only the outer half stays visible.
		if (fillColor != null) {
			g2d.setColor(fillColor);
			g2d.fill(shape);
		}
	}
	
	public void setPoints(float points[][]) {
		try{
			
		// The first point starts the path and each later point adds a straight edge; the path is
		// closed only when there are points, and an empty array leaves an empty shape.
		Path2D polygonPath = new Path2D.Float();

		for (int i = 0; i < points.length; i++) {
		    float[] coords = points[i];
		    if (i == 0) {
		        polygonPath.moveTo(coords[0], coords[1]);
		    } else {
		    	polygonPath.lineTo(coords[0], coords[1]);
		    }
		}
		if (points.length > 0) {
			polygonPath.closePath();
		}
		
		shape = new Area(polygonPath);
		
		// The full stroke width is added because half of it sticks out on each side. Example:
		// points (0,0), (10,0), (10,5) with width 3 give bounds 10x5 and a preferred size of 13x8.
		int strokeOffset = (int) Math.ceil(strokeWidth);
		
		Dimension size = shape.getBounds().getSize();
		
		setPreferredSize((int)size.getWidth() + strokeOffset, (int)size.getHeight() + strokeOffset);
	}catch(ShapeSprite$NullPointerException e){}
	}
	
	public void setFillColor(Color fillColor) {
		try{
		this.fillColor = fillColor;
	}catch(ShapeSprite$NullPointerException e){}
	}
	
	public void setOutlineColor(Color outlineColor) {
		try{
		this.outlineColor = outlineColor;
	}catch(ShapeSprite$NullPointerException e){}
	}
	
	public void setStrokeWidth(float strokeWidth) {
		try{
		this.strokeWidth = strokeWidth;
	}catch(ShapeSprite$NullPointerException e){}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PathShapeSprite other = (PathShapeSprite) obj;
		if (fillColor == null) {
			if (other.fillColor != null)
				return false;
		} else if (!fillColor.equals(other.fillColor))
			return false;
		if (outlineColor == null) {
			if (other.outlineColor != null)
				return false;
		} else if (!outlineColor.equals(other.outlineColor))
			return false;
		// Comparing the bit patterns makes NaN equal to itself and treats 0.0 and -0.0 as
		// different.
		if (Float.floatToIntBits(strokeWidth) != Float
				.floatToIntBits(other.strokeWidth))
			return false;
		if (shape == null) {
			if (other.shape != null)
				return false;
		} else if (!shape.equals(other.shape))
			return false;
		return true;
	}

	@Override
	public int computeHash() {
		try{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((fillColor == null) ? 0 : fillColor.hashCode());
		result = prime * result
				+ ((outlineColor == null) ? 0 : outlineColor.hashCode());
		result = prime * result + Float.floatToIntBits(strokeWidth);
		result = prime * result + ((shape == null) ? 0 : shape.hashCode());
		return result;
	}catch(ShapeSprite$NullPointerException e){
		return 0;
	}
	}

}
