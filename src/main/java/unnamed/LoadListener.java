package unnamed;

/**
 * Receives the bytes of a download, or its error code.
 */
public interface LoadListener extends EventSink {
}
