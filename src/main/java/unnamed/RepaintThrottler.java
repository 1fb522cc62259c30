/*
 * Rate-limits repaint requests to a RepaintTarget. repaintCalled either forwards a request at once
 * or arms a single RepaintTimeout on the shared static TimeoutQueue, and onTimeout later repeats
 * the check. startedPaint and finishedPaint record paint times and the painting flag, which both
 * decisions read under this object's lock. Requests that arrive while a timeout is pending are
 * folded into that timeout.
 */
package unnamed;

import base.IThrottledRepainter;
import base.ThrottledRepainter$IOException;
import base.TimeoutQueue;
import base.Timeoutable;

public class RepaintThrottler implements IThrottledRepainter
{
    public static TimeoutQueue timeoutQueue;
    private final RepaintTarget target;
    private final long minInterval;
    private volatile long lastPaintStart;
    private volatile long lastPaintEnd;
    private volatile boolean painting;
    private volatile RepaintTimeout pendingTimeout;
    private final long minGap;
    
    static {
        try{
        	timeoutQueue = new TimeoutQueue();
        }
        catch (ThrottledRepainter$IOException e){
        }
    }
    
    public RepaintThrottler(final RepaintTarget target, final long minInterval, final long minGap) {
        this.target = target;
        this.minInterval = minInterval;
        this.minGap = minGap;
    }
    
    @Override
    public synchronized void startedPaint() {
        try{
        	this.recordPaintStart();
            this.painting = true;
        }
        catch (ThrottledRepainter$IOException e){
        	
        }
    }
    
    private final void recordPaintStart() {
    	try{
        	this.lastPaintStart = AppletUtils.currentTimeNanos();
        }
        catch (ThrottledRepainter$IOException e){
        	
        }
    }
    
    @Override
    public synchronized void finishedPaint() {
        try{
    		this.lastPaintEnd = AppletUtils.currentTimeNanos();
            this.painting = false;
        }
        catch (ThrottledRepainter$IOException e){
        	
        }
    }
    
    @Override
    public void repaintCalled() {
        synchronized (this) {
        	final long currentTimeNanos = AppletUtils.currentTimeNanos();
            // Wait = max(minInterval minus the age of the last start, minGap minus the age of the
            // last end), where the second age counts as 0 while painting and both ages are divided
            // by 1,000,000. Example: with minInterval 40, minGap 10, a start 25 ago, an end 5 ago
            // and no paint running, max(15, 5) = 15, so a 15-unit timeout is queued.
            final long max = Math.max(this.minInterval - (currentTimeNanos - this.lastPaintStart) / 1000000L, this.minGap - ((this.painting ? true : false) ? 0L : ((currentTimeNanos - this.lastPaintEnd) / 1000000L)));
            
            if (max <= 0L && this.pendingTimeout == null) {
                // Marking the start here makes later requests within minInterval wait, even before
                // startedPaint runs.
                this.recordPaintStart();
            }
            else {
                if (this.pendingTimeout == null) {
                    RepaintThrottler.timeoutQueue.add(this.pendingTimeout = new RepaintTimeout(max));
                }
                return;
            }
        }
        // This runs after the synchronized block, so the target is called without this object's
        // monitor held.
        this.target.forceRepaint();
    }
    
    public void onTimeout() {
		synchronized (this) {
    		this.pendingTimeout = null;
            final long n = (AppletUtils.currentTimeNanos() - this.lastPaintEnd) / 1000000L;
            // Repaints when the last end is at least minGap old and either no paint is running or
            // the last end is 1000 or more old. Otherwise repaintCalled recomputes the wait and
            // re-arms the timeout.
            if ((!this.painting || n >= 1000L) && n >= this.minGap) {
                this.recordPaintStart();
            }
            else {
                this.repaintCalled();
                return;
            }
        }
        this.target.forceRepaint();
    }
    
    public static void renewQueue() {
        if (RepaintThrottler.timeoutQueue.isDead()) {
            RepaintThrottler.timeoutQueue = new TimeoutQueue(RepaintThrottler.timeoutQueue);
        }
    }
    
    private class RepaintTimeout extends Timeoutable
    {
        public RepaintTimeout(final long n) {
            // The delay is multiplied back by 1,000,000, so the deadline uses the same clock as
            // currentTimeNanos.
            super(AppletUtils.currentTimeNanos() + n * 1000000L, null);
        }
        
        @Override
        public void timeIsUpImpl() {
            try{
            	RepaintThrottler.this.onTimeout();
            }
            catch(ThrottledRepainter$IOException e){
            	
            }
            
        }
    }
}
