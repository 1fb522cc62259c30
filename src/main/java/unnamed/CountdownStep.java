package unnamed;

import ani.AnimationStep;

import java.awt.Rectangle;

/**
 * A step that leaves the sprite where it is and only lasts: while it runs the stage keeps
 * repainting, so a countdown or other changing content in the sprite is shown as it changes.
 */
public class CountdownStep extends AnimationStep {

	public CountdownStep(int millis) {
		// Only a duration; the sprite keeps its place.
		super(millis);
	}

	/**
	 * Also scales the sprite to the factor over the time.
	 */
	public CountdownStep(int millis, float scale) {
		super(millis);
		// scale is the AnimationStep field; the sprite reaches this factor by the step's end.
		this.scale = scale;
	}

	/**
	 * A step that repaints the sprite once, after it changed within the area.
	 */
	public CountdownStep(Rectangle area) {
		// Zero length, so the step is over on its first frame.
		super(0);
	}
}
