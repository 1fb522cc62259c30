package unnamed;

/**
 * RepaintThrottler as GroupChatStandalone builds it: with gapAfterPaint the same minimum
 * interval also has to pass after each paint ends.
 */
public class ThrottledRepainter extends RepaintThrottler {
    public ThrottledRepainter(RepaintTarget target, long minInterval, boolean gapAfterPaint) {
        // Without gapAfterPaint the gap after a paint is 0.
        super(target, minInterval, gapAfterPaint ? minInterval : 0);
    }
}
