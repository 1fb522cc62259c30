package unnamed;

import base.webview.IBrowserPanel.IPopupHandler;
import base.webview.PopupPolicy;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.net.URI;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.util.Callback;

/**
 * Answers the pop-up requests of the page in a JavaFX browser panel. Under PopupPolicy.ALLOW the
 * page gets a throw-away engine; the first address it loads there goes to the popup handler on
 * the AWT thread. The default handler opens it in the desktop's browser.
 */
public class PopupCallback implements Callback<PopupFeatures, WebEngine> {

	/**
	 * Pop-ups are allowed until a panel says otherwise.
	 */
	private volatile PopupPolicy popupPolicy = PopupPolicy.ALLOW;
	private volatile IPopupHandler popupHandler = new IPopupHandler() {
		public void handle(String windowName, String url) {
			try {
				Desktop.getDesktop().browse(new URI(url));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/** One per panel; the panel hands it to its engine. */
	public PopupCallback(JFXPanel panel) {
	}

	public void setPopupPolicy(PopupPolicy popupPolicy) {
		this.popupPolicy = popupPolicy;
	}

	public void setPopupHandler(IPopupHandler popupHandler) {
		this.popupHandler = popupHandler;
	}

	public IPopupHandler getPopupHandler() {
		return popupHandler;
	}

	public WebEngine call(PopupFeatures features) {
		// Returning null tells JavaFX not to open the pop-up.
		if (popupPolicy == PopupPolicy.BLOCK) {
			return null;
		}
		// Never shown; it only serves to learn the address the page opens.
		final WebEngine popup = new WebEngine();
		popup.locationProperty().addListener(new ChangeListener<String>() {
			public void changed(ObservableValue<? extends String> value, String oldUrl, final String url) {
				// The first change may be empty, so this waits for a real address.
				if (url == null || url.isEmpty()) {
					return;
				}
				// Only the first address is handled.
				popup.locationProperty().removeListener(this);
				popup.load(null);
				// The handler set at this moment is used, even if setPopupHandler runs before the
				// AWT thread gets to it.
				final IPopupHandler handler = popupHandler;
				// This listener runs on the JavaFX thread, and the handler is called on the AWT
				// event thread.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						handler.handle(null, url);
					}
				});
			}
		});
		return popup;
	}
}
