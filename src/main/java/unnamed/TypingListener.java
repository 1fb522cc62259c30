package unnamed;

/**
		Receives the notification that someone is typing.
	*/
public interface TypingListener {
	/**
	    Notifies the listener that someone is typing until the specified timestamp in milliseconds is reached.

	    @param millis Timestamp in millis
	*/
	void setTypingUntil(long millis);
}
