package base;

/** Used to throttle repaints. */
public interface IThrottledRepainter {
	/** Called when painting starts. */
	public void startedPaint();
	/** Called when painting has finished. */
	public void finishedPaint();
	/** Called to indicate that a repaint has been requested. */
	public void repaintCalled();
}
