/*
 * Base for timed performance tests, where each instance records its creation time and subclasses
 * decide for each event whether a result is ready. isTimeoutSuccess holds only before start plus
 * getTimeout, and isRemoveTimeoutUp only after start plus getRemoveTimeout.
 */
package performancelogging;

public abstract class PerformanceTest {
   public static final long DEFAULT_TIMEOUT = 60000L;
   /**
    * Captured once at construction, so both timeout windows are measured from object creation.
    */
   private final long startTimeMillis = System.currentTimeMillis();

   public abstract PerformanceTestResult checkEvent(PerformanceEvent event);

   public abstract long getTimeout();

   public long getRemoveTimeout() {
      return 60000L;
   }

   public long getStartTime() {
      return this.startTimeMillis;
   }

   public boolean isTimeoutSuccess() {
      try{
      return System.currentTimeMillis() < this.startTimeMillis + this.getTimeout();
      }catch(PerformanceTestException l)
      {
      	return false;
      }
   }

   public boolean isRemoveTimeoutUp() {
      return System.currentTimeMillis() > this.startTimeMillis + this.getRemoveTimeout();
   }

   public abstract String getTestName();
}
