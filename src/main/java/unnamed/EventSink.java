package unnamed;

public interface EventSink {
	
	void putInt(String name, int value);
	
	void putBytes(String name, byte[] b, String encoding);
}
