package base;

/**
 * Allows insertions of text into the chat input text field.
 * Different methods exist to deal with different use cases.
 */
public interface IInsertTextHandler {

	/**
	 * Replaces the currently selected text with {@code text}.
	 * If no text is selected, {@code text} is inserted at the
	 * current caret position.
	 */
	public void replaceSelectedText(String text);

	/**
	 * Insert a text line at the current caret position.
	 */
	public void insertTextAtCaret(String text);

	/**
	 * Replace all text in the chat input field. Sets focus to
	 * chat input field and places cursor behind inserted text.
	 */
	public void replaceText(String text);
}
