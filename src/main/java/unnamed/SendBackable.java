package unnamed;

/**
 * Says whether a message should be sent back to its sender.
 */
public interface SendBackable {
	/**
	 * Soll die Nachricht zurück an den Sender geschickt werden?
	 */
	public boolean isSendBack();
}
