package unnamed;

/**
 * The AWT frame that form windows (ChatFormFrame) are built on.
 */
public class DialogBase extends OpacityFrame {
	/**
	 * A fixed serialization id for the frame.
	 */
	private static final long serialVersionUID = 1L;

	public DialogBase(String title) {
		super(title);
	}
}
