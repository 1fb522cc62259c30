package unnamed;

import base.FPSMeter2$Exception;

/**
 * Averages frames over at least one second and keeps the last result between samples.
 */
public class FrameRateMeter {
	private final long ONE_SECOND_NANOS = 1_000_000_000L;
	private volatile long lastSampleNanos = System.nanoTime();
	private volatile int framesSinceSample;
	private volatile float framesPerSecond;

	/** Call once per frame to update FPS. Cheap, no locks. */
	public void onFrame() {
		try {
			// volatile does not make ++ atomic; concurrent calls can lose counts.
			framesSinceSample++;
			updateSample();
		} catch (FPSMeter2$Exception e) {

		}
	}

	private final void updateSample() {
		long now = System.nanoTime();
		long elapsed = now - lastSampleNanos;
		if (elapsed >= ONE_SECOND_NANOS) {
			// E.g. 90 frames over 1.5 s gives 60 fps.
			framesPerSecond = framesSinceSample * 1_000_000_000f / (float) elapsed;
			framesSinceSample = 0;
			lastSampleNanos = now;
		}
	}

	/** Call anytime to read current FPS (updates if needed). */
	public float getFramesPerSecond() {
		try {
			// Without new frames the old value stays until a call after a second passes, which
			// then reads the idle rate.
			updateSample(); // updates when >= ~1s have passed
			return framesPerSecond;
		} catch (FPSMeter2$Exception e) {

			return 0f;
		}
	}
}
