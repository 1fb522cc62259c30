/*
 * Immutable outcome of a test's check of one event: the test name, and whether the result is
 * final, successful and unexpected.
 */
package performancelogging;

public class PerformanceTestResult {
   public final boolean isFinalResult;
   public final boolean isSuccess;
   public final boolean isUnexpected;
   public final String name;

   public PerformanceTestResult(String name, boolean isFinalResult, boolean isSuccess, boolean isUnexpected) {
      this.name = name;
      this.isFinalResult = isFinalResult;
      this.isSuccess = isSuccess;
      this.isUnexpected = isUnexpected;
   }
}
