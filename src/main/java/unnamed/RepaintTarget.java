package unnamed;

/** What a RepaintThrottler repaints: forceRepaint paints now, past the throttle. */
public interface RepaintTarget {
    void forceRepaint();
}
