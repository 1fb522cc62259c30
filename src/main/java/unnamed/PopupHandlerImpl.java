package unnamed;

import base.webview.IBrowserPanel;
import base.webview.PopupPolicy;

/**
 * The popup handler a JxBrowserPanel starts with: a page's popup opens in the panel itself,
 * whatever the policy set.
 */
public class PopupHandlerImpl implements IBrowserPanel.IPopupHandler {
	private final JxBrowserPanel panel;

	public PopupHandlerImpl(JxBrowserPanel panel) {
		this.panel = panel;
	}

	public void setPolicy(PopupPolicy policy) {
	}

	@Override
	public void handle(String windowName, String url) {
		panel.loadURL(url);
	}
}
