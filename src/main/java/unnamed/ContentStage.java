package unnamed;

import ani.Stage;
import base.module.Server;

import java.awt.Graphics;

/**
 * A stage that takes the input while a StageComponent over it shows its content.
 */
public class ContentStage extends Stage {
	private StageComponent stageComponent;

	public ContentStage(Server server, int defaultWidth, int defaultHeight, int frameDelay) {
		super(server, defaultWidth, defaultHeight, frameDelay);
	}

	public void setStageComponent(StageComponent stageComponent) {
		this.stageComponent = stageComponent;
		repaint();
	}

	/**
	 * Paints nothing itself once a stage component shows the content.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		if (stageComponent == null)
			super.paintComponent(g);
	}

	void paintContent(Graphics g) {
		super.paintComponent(g);
	}

	@Override
	public void repaint(long tm, int x, int y, int width, int height) {
		super.repaint(tm, x, y, width, height);
		if (stageComponent != null)
			stageComponent.repaint(tm, x, y, width, height);
	}
}
