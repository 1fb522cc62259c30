/*
 * Wraps an Axis and shifts its current, start and end values by a fixed offset, while fixedness,
 * dynamism, paint context and sprite binding pass straight through to the source. When the source
 * throws OffsetAxis$ArrayOutOfBoundsException, the value methods return 0 rather than the offset,
 * the flags return false and the setters do nothing.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.extension.tmpl4stage.animation.OffsetAxis$ArrayOutOfBoundsException;

public class OffsetValue extends DefaultEffect {

	private final Axis source;
	private final double offset;
	
	public OffsetValue(Axis source , double offset) {
		this.source = source;
		this.offset = offset;
	}
	
	/**
	 * Returns the source value plus the offset.
	 */
	@Override
	public double compute() {
		try {
			// With offset 2.5 and a source computing 10, this returns 12.5.
			return source.compute() + offset;
		} catch (OffsetAxis$ArrayOutOfBoundsException outOfBounds) {return 0;}
	}

	@Override
	public double getStart() {
		try {
			return source.getStart() + offset;
		} catch (OffsetAxis$ArrayOutOfBoundsException outOfBounds) {return 0;}
	}

	@Override
	public double getEnd() {try {
			return source.getEnd() + offset;
		} catch (OffsetAxis$ArrayOutOfBoundsException outOfBounds) {return 0;}}

	@Override
	public boolean isFixed() {
		try {
			return source.isFixed();
		} catch (OffsetAxis$ArrayOutOfBoundsException outOfBounds) {return false;}
	}

	@Override
	public boolean isDynamic() {
		try {
			return source.isDynamic();
		} catch (OffsetAxis$ArrayOutOfBoundsException outOfBounds) {return false;}
	}

	@Override
	public void setPaintContext(PaintContext p) {
		try {
			 source.setPaintContext(p);;
		} catch (OffsetAxis$ArrayOutOfBoundsException outOfBounds) {;}
	}

	@Override
	public void bind(Sprite s) {
		try {
			source.bind(s);
		} catch (OffsetAxis$ArrayOutOfBoundsException outOfBounds) {;}
	}
}
