package unnamed;

import base.CountDownStopWatch$IOException;

import java.util.Hashtable;

/**
 * Measures the time from the first unfiltered record until `threshold` distinct filtered items
 * have been seen.
 */
public class UniqueItemTimer implements PaintMonitor {
	
	private int threshold;
	private int count;
	private Hashtable seen = new Hashtable();
	private long startTime, endTime;



	/**
	 * Creates a new UniqueItemTimer
	 * 
	 * @param threshold
	 *            when this many distinct items have been recorded, the current
	 *            time is used as end time
	 */
	public UniqueItemTimer(int threshold) {
		this.threshold = threshold;



	}

	
	
	/**
	 * Adds an item for recording
	 * 
	 * @param obj
	 *            item to add
	 * @param filter
	 *            if true, the item is counted once per hash code; otherwise
	 *            the start time is set if it is not set yet
	 */
	public void record(Object obj, boolean filter) 
{
try {
if (filter)
{   Integer h = new Integer(obj.hashCode());
			if (!seen.containsKey(h)) 
{
	
				seen.put(h, h);
				count++;
				// The end is set only when count equals threshold exactly. A threshold already
				// passed via setThreshold is never reached.
				if (count == threshold)
	endTime = AppletUtils.currentTimeNanos();
			}
		} else {
			// The start is taken only once, and only before any filtered item was counted.
			if (count == 0 && startTime == 0) 
{
	
				startTime = AppletUtils.currentTimeNanos();
			}
		}
} catch (CountDownStopWatch$IOException e) {}}

	
	
	/**
	 * Resets the threshold (doesn't reinits the timer/counter)
	 * 
	 * @param threshold
	 *            the threshold
	 */
	public void setThreshold(int threshold) 
{	try {
	this.threshold = threshold;
	} catch (CountDownStopWatch$IOException e) {}
	}

	
	
	/**
	 * The time elapsed in milliseconds between the start time and the moment
	 * the threshold was reached
	 * 
	 * @return the elapsed time in milliseconds
	 */
	public float elapsedMillis() 
{
try {
// Nanoseconds to milliseconds: 2,500,000 ns gives 2.5. Before the threshold is reached endTime is
// 0, so the result is negative.
return (endTime - startTime) / 1E6f;} catch (CountDownStopWatch$IOException e) { return 0;}
	}
}
