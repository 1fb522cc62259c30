/*
 * Receiver for url-keyed output: an int, or bytes with a content disposition.
 */
package unnamed;

public interface EventSink {
	
	void putInt(String url, int value);
	
	void putBytes(String url, byte[] data, String contentDisposition);
}
