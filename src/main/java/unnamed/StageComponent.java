package unnamed;

import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Shows the content of a ContentStage that lies under it. It takes no mouse events, so they reach
 * the stage.
 */
public class StageComponent extends JComponent {
	private final ContentStage stage;

	public StageComponent(ContentStage stage) {
		this.stage = stage;
	}

	@Override
	protected void paintComponent(Graphics g) {
		stage.paintContent(g);
	}
}
