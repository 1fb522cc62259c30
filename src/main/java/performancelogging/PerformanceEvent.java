/*
 * Marker interface with no methods, the event type that performance tests inspect.
 */
package performancelogging;

public interface PerformanceEvent {
}
