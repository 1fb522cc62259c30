package unnamed;

import javafx.scene.Scene;

/**
 * Gives a JavaFX scene the chat's default font, so that its controls (prompts, scroll bars) match
 * the chat.
 */
public class SceneStyler {

	public static void addFonts(Scene scene) {
		// Replaces any inline style the root already had.
		scene.getRoot().setStyle("-fx-font-family: \"Arial\";");
	}
}
