/*
 * Effect group that adds its frames to the host sprite once per period and asks for a repaint at
 * the next period boundary. It can also detach itself after a timeout. Time is measured from the
 * first update call.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import java.util.concurrent.TimeUnit;

public class PeriodicAnimation extends EffectGroup {
	private final long periodNanos;
	private final Long timeoutNanos;
	private Long startNanos;
	private long lastPeriod = -1L;
	private final Animation[] frames;

	public PeriodicAnimation(long periodMillis, Animation[] frames) {
		this(periodMillis, null, frames);
	}

	public PeriodicAnimation(long periodMillis, Long timeoutMillis,
			Animation[] content) {
		this.periodNanos = TimeUnit.MILLISECONDS.toNanos(periodMillis);
		this.timeoutNanos = (timeoutMillis != null ? Long.valueOf(TimeUnit.MILLISECONDS
				.toNanos(timeoutMillis.longValue())) : null);
		this.frames = content;
	}

	@Override
	public void update(PaintContext ctx, Animation.Callback2 cb, Sprite host) {
		if (this.startNanos == null) {
			this.startNanos = Long.valueOf(ctx.getNanoTime());
		}
		// Index of the current period: with a 100 ms period and 250 ms elapsed, n is 2. Starting
		// lastPeriod at -1 makes period 0 fire on the first update.
		int n = (int) Math
				.floor((ctx.getNanoTime() - this.startNanos.longValue()) / this.periodNanos);
		if (n > this.lastPeriod) {
			this.lastPeriod = n;
			repaintFrames(host);
			// Delay until the next boundary; in the example above, 100 − (250 mod 100) = 50 ms.
			repaintAfter(TimeUnit.NANOSECONDS.toMillis(this.periodNanos
					- (ctx.getNanoTime() - this.startNanos.longValue())
					% this.periodNanos), host);
		}
		if ((this.timeoutNanos != null)
				&& (ctx.getNanoTime() - this.startNanos.longValue() >= this.timeoutNanos
						.longValue())) {
			detachFrom(host);
		}
	}

	private final void repaintFrames(Sprite host) {
		host.ctx.addAnimations(this.frames);
		if (host.getStage() != null)
			host.getStage().repaint();
	}
}
