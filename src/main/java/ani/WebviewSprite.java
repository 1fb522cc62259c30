package ani;

import java.awt.Component;

/**
 * Shows a lightweight browser component on a stage and hands it the sprite's mouse events.
 */
public class WebviewSprite extends Sprite {

	public WebviewSprite(int zIndex, Stage stage, Component browser, int width, int height) {
		super(zIndex, null);
		this.stage = stage;
		component = browser;
		setSize(width, height);
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	/** Lays out again at the browser's new size. */
	public void revalidateLayout() {
		setPreferredSize(component.getPreferredSize());
		relayout();
	}

	/** Takes the sprite off its stage and lets go of the browser. */
	public void destroy() {
		if (stage != null)
			stage.removeSprite(this);
		component = null;
	}
}
