package ani;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.Objects;

/**
 * A state a sprite moves to over a duration: position, opacity, and optionally scale, rotation and
 * clip. A sprite runs its steps one after the other; what it does at the end is the exit type.
 */
public class AnimationStep {

	/**
	 * What update does to the sprite when the step ends: nothing, hide it, or take it off its
	 * stage.
	 */
	public static final byte EXIT_NONE = 0, EXIT_HIDE = 1, EXIT_REMOVE = 2;

	/** Duration in milliseconds; 0 applies the step at once. */
	protected int duration;
	protected int x, y;
	/** false: the step leaves the position alone. */
	protected boolean move = true;
	/** x and y are added to the position the step starts from. */
	protected boolean relative;
	protected float opacity = 1f;
	/** Float.NaN leaves the value alone. */
	protected float scale = Float.NaN, rotation = Float.NaN;
	/** The clip set on the sprite when the step starts, in the sprite's own coordinates; null keeps it. */
	protected Shape clip;
	protected byte exitType = EXIT_NONE;

	/**
	 * Negative until the first update, which records the state this step starts from.
	 */
	private long startMillis = -1;
	private int startX, startY;
	private float startOpacity, startScale, startRotation;

	public AnimationStep(int x, int y) {
		this(0, x, y);
	}

	public AnimationStep(int duration, int x, int y) {
		this.duration = duration;
		this.x = x;
		this.y = y;
	}

	/**
	 * @param alpha the opacity to reach, 0 (invisible) to 255
	 */
	public AnimationStep(int duration, int x, int y, int alpha) {
		this(duration, x, y);
		this.opacity = alpha / 255f;
	}

	/**
	 * @param rotation in turns (0.25 is a quarter turn)
	 */
	public AnimationStep(int duration, int x, int y, float opacity, float rotation, byte exitType, boolean relative) {
		this(duration, x, y);
		this.opacity = opacity;
		this.rotation = rotation;
		this.exitType = exitType;
		this.relative = relative;
	}

	/**
	 * A step that keeps the position: it only lasts, e.g. to keep the stage repainting.
	 */
	protected AnimationStep(int duration) {
		this.duration = duration;
		this.move = false;
		// NaN keeps a lasting step from fading the sprite to the default opacity of 1.
		this.opacity = Float.NaN;
	}

	/**
	 * Moves the sprite to the state at the given time; returns false once the step is done.
	 */
	boolean update(Sprite s, long nowMillis) {
		// The start state is read when the step begins, not when it is made, so a queued step
		// starts where the previous one left the sprite.
		if (startMillis < 0) {
			startMillis = nowMillis;
			startX = s.getX();
			startY = s.getY();
			startOpacity = s.getOpacity();
			startScale = s.getScale();
			startRotation = s.getRotation();
			// a step that places the sprite shows it (a sprite waits hidden for its first place)
			if (move)
				s.setVisible(true);
			// The clip moves by the sprite's top-left corner, e.g. a 40x20 CENTER sprite at (100,
			// 50) moves its clip by (80, 40).
			if (clip != null)
				s.setClip(AffineTransform.getTranslateInstance(startX - s.getAlignmentPoint().getX(s.getWidth()),
						startY - s.getAlignmentPoint().getY(s.getHeight())).createTransformedShape(clip));
		}
		// The fraction done is clamped to 1 so a late frame cannot overshoot; e.g. 250 ms into a
		// 1000 ms step gives 0.25, and duration 0 gives 1.
		float f = duration <= 0 ? 1 : Math.min(1, (nowMillis - startMillis) / (float) duration);
		if (move) {
			// The relative target counts from the start position, so it stays fixed while the
			// sprite moves.
			int tx = relative ? startX + x : x;
			int ty = relative ? startY + y : y;
			s.setPosition(Math.round(startX + (tx - startX) * f), Math.round(startY + (ty - startY) * f));
		}
		if (!Float.isNaN(opacity))
			s.setOpacity(startOpacity + (opacity - startOpacity) * f);
		if (!Float.isNaN(scale))
			s.setScale(startScale + (scale - startScale) * f);
		if (!Float.isNaN(rotation))
			s.setRotation(startRotation + (rotation - startRotation) * f);
		if (f < 1)
			return true;
		// Exit actions run only once, on the update that reaches the end.
		if (exitType == EXIT_HIDE)
			s.setVisible(false);
		else if (exitType == EXIT_REMOVE && s.getStage() != null)
			s.getStage().removeSprite(s);
		return false;
	}

	@Override
	public boolean equals(Object o) {
		// Steps of different classes never match; Float.compare treats NaN as equal to NaN, so two
		// steps that leave scale alone compare equal.
		if (!(o instanceof AnimationStep) || o.getClass() != getClass())
			return false;
		AnimationStep a = (AnimationStep) o;
		return duration == a.duration && x == a.x && y == a.y && move == a.move && relative == a.relative
				&& Float.compare(opacity, a.opacity) == 0 && Float.compare(scale, a.scale) == 0
				&& Float.compare(rotation, a.rotation) == 0 && Objects.equals(clip, a.clip) && exitType == a.exitType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(duration, x, y, move, relative, opacity, scale, rotation, clip, exitType);
	}
}
