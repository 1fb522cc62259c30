package ani;

import base.webview.Webview;

/**
 * Shows a lightweight browser component on a stage and hands it the sprite's mouse events.
 */
public class WebviewSprite extends Sprite {

	private Webview webview;

	public WebviewSprite(int zIndex, Stage stage, Webview webview, int width, int height) {
		// The id comes from the browser's app id, so webview must not be null.
		super(zIndex, "webview:" + webview.getAppId());
		this.webview = webview;
		component = webview.getComponent();
		webview.setSprite(this);
		setStage(stage);
		setSize(width, height);
	}

	/** The browser repaints the stage it is on. */
	@Override
	public void setStage(Stage stage) {
		super.setStage(stage);
		// After destroy() the field is null and a new stage reaches no browser.
		if (webview != null)
			webview.setStage(stage);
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
		if (webview != null)
			webview.setSprite(null);
		webview = null;
		component = null;
	}
}
