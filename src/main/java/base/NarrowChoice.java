package base;

import java.awt.Choice;
import java.awt.Dimension;

/**
 * Choice that asks for less width than its longest item: the channel choice sits next to a button
 * in a narrow row, and a long channel name must not push that button out.
 */
public class NarrowChoice extends Choice {
	private static final long serialVersionUID = 1L;

	private static final int MAX_WIDTH = 120;

	public NarrowChoice() {
		super();
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// Only the width is capped; the height stays as Choice computes it.
		return new Dimension(Math.min(d.width, MAX_WIDTH), d.height);
	}

	@Override
	public Dimension getMinimumSize() {
		// Same as the preferred size, so a layout's minimum never exceeds the capped width either.
		return getPreferredSize();
	}
}
