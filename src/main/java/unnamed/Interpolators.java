/*
 * Ready-made Animation.Interpolator constants that turn the progress of one Axis (to) into a value
 * on another (from). LINEAR, REVERSE and LINEAR_ARGB take how far to.compute() has moved from to's
 * start toward its end, capped at 1, and blend from's start and end by it. NONE returns
 * from.compute() directly. Each returns 0 when the Axis calls throw
 * Functions$NullPointerException.
 */
package unnamed;

import base.extension.tmpl4stage.animation.Functions$NullPointerException;

import java.awt.Color;

/**
 * A collection of predefined interpolators to use.
 * @see Animation.Interpolator
 * 
 */
public class Interpolators {

	/**
	 * A linear interpolation
	 */
	public final static Animation.Interpolator LINEAR = new Animation.Interpolator() {

		@Override
		public double interpolate(Axis to , Axis from) {
			try {
				// Example: to runs 0..10 and computes 5, so d = 0.5; with from running 100..200
				// the result is 150.
				double d =
						Math.min(
								(to.compute() - to.getStart()) /
								(to.getEnd() - to.getStart()), 1);
				return from.getStart() * (1 - d) + from.getEnd() * d;
			} catch (Functions$NullPointerException nullptr) {return 0;}
		}

		@Override
		public String toString() {
			return "LINEAR";
		}
	};

	/**
	 * A reverse interpolation.
	 */
	public final static Animation.Interpolator REVERSE = new Animation.Interpolator() {

		@Override
		public double interpolate(Axis to , Axis from) {
			try {
				// Flipping the fraction makes the result start at from's end and move toward its
				// start.
				double d = 1 -
						Math.min(
								(to.compute() - to.getStart()) /
								(to.getEnd() - to.getStart()), 1);
				return from.getStart() * (1 - d) + from.getEnd() * d;
			} catch (Functions$NullPointerException nullptr) {return 0;}
		}

		@Override
		public String toString() {
			return "REVERSE";
		}
	};

	/**
	 * Uses the "from" value directly.
	 */
	public final static Animation.Interpolator NONE = new Animation.Interpolator() {

		@Override
		public double interpolate(Axis to , Axis from) {
			try {
				return from.compute();
			} catch (Functions$NullPointerException nullptr) {return 0;}
		}

		@Override
		public String toString() {
			return "NONE";
		}
	};

	public final static Animation.Interpolator LINEAR_ARGB = new Animation.Interpolator() {

		@Override
		public double interpolate(Axis to , Axis from) {
			try {
				double d =
						Math.min(
								(to.compute() - to.getStart()) /
								(to.getEnd() - to.getStart()), 1);
				short s[] = new short[4];
				short
						j[] = new short[4],
						k[] = new short[4];
				// from's start and end are read as packed ARGB ints, alpha in the top byte.
				Color c1 = new Color((int) from.getStart(), true);
				j[0] = (short) c1.getRed();
				j[1] = (short) c1.getGreen();
				j[2] = (short) c1.getBlue();
				j[3] = (short) c1.getAlpha();
				Color c2 = new Color((int) from.getEnd(), true);
				k[0] = (short) c2.getRed();
				k[1] = (short) c2.getGreen();
				k[2] = (short) c2.getBlue();
				k[3] = (short) c2.getAlpha();
				// Each channel is blended on its own and the (short) cast truncates, so red going
				// from 0 to 255 at d = 0.5 gives 127.
				for (int i = 0; i < j.length; i++)
					s[i] = (short) (j[i] * (1 - d) + k[i] * d);
				return new Color(s[0], s[1], s[2], s[3]).getRGB();
			} catch (Functions$NullPointerException nullptr) {return 0;}
		}

		@Override
		public String toString() {
			return "LINEAR_ARGB";
		}
	};
}
