/*
 * Contract for registering performance tests, feeding them events, and sending results to a
 * server.
 */
package performancelogging;

public interface PerflogManager {
   void register(PerformanceTest test);

   void unRegister(PerformanceTest test);

   void checkEvent(PerformanceEvent event);

   void sendToServer();
}
