package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * The Swing chat input (a PlaceholderTextArea) as a CommonTextField; Up and Down with the caret
 * at the text's edge page through the input history.
 */
public class EditTextField extends TextComponentWrapper {

	/** The text area itself; host and textComponent are the same object. */
	public final PlaceholderTextArea host;
	public final PlaceholderTextArea textComponent;

	public EditTextField(final HistoryKeyHandler historyHandler) {
		this(new PlaceholderTextArea(), historyHandler);
	}

	private EditTextField(final PlaceholderTextArea area, final HistoryKeyHandler historyHandler) {
		super(area, null);
		// Both fields hold the same area the wrapper was built on.
		host = textComponent = area;
		// Long lines wrap at word boundaries.
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int code = e.getKeyCode();
				// Shift with Up or Down keeps the normal caret movement. Without a history handler
				// the keys are left alone.
				if (historyHandler == null || e.isShiftDown() || (code != KeyEvent.VK_UP && code != KeyEvent.VK_DOWN)) return;
				String text = area.getText();
				int caret = area.getCaretPosition();
				// Up from the first line or Down from the last one leaves the text for the history.
				boolean atEdge = code == KeyEvent.VK_UP ? text.lastIndexOf('\n', caret - 1) < 0 : text.indexOf('\n', caret) < 0;
				// Only when the handler took the event is the move stopped. The caret then goes to
				// the end of the text now shown.
				if (atEdge && historyHandler.handleHistoryEvent(e)) {
					e.consume();
					area.setCaretPosition(area.getText().length());
				}
			}
		});
	}

	@Override
	public void setEmptyText(String text) {
		host.setEmptyText(text);
	}
}
