/*
 * Contract for an embedded browser component: it loads URLs or HTML, runs and calls script, sends
 * events, and reports its type, size and Swing component. Popups go to a replaceable
 * IPopupHandler. Bridge relies on it for focus, the loader URL and the browser type.
 */
package base.webview;

import ani.Stage;
import ani.WebviewSprite;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;

import javax.annotation.Nonnull;
import javax.swing.JComponent;
import javax.swing.border.Border;

public interface IBrowserPanel {
  BrowserType getBrowserType();

  void requestFocus();

  String getUrlToLoadInLoader();

  void setSprite(WebviewSprite webviewSprite);

  WebviewSprite getSprite();

  void setStage(Stage stage);

  void setUrlToLoadInLoader(String urlToLoad);

  void loadURL(String urlToLoad);

  void setHTMLContent(String htmlContent);

  void executeScript(String script);

  void callMethod(String target, String functionName, Object... params);

  void sendEvent(String eventName, String params, boolean encodeParams);

  void reset();

  void setRepaintComponent(Component component);

  void dispose();

  Dimension getSize();

  void setSize(Dimension size);

  void setPreferredSize(Dimension dimension);

  void checkSendEventsFromQueue();

  void frameChanged(Frame oldF, Frame newF);

  void injectToJavascript(String valueName, Object value);

  @Nonnull
  JComponent getComponent();

  void setPopupPolicy(@Nonnull PopupPolicy policy);

  void setBorder(Border border);

  boolean isDisposed();

  IPopupHandler getPopupHandler();

  void setPopupHandler(IPopupHandler handler);

  boolean isHeavyWeight();

  /**
   * Receives a window name and a URL; installed and read through setPopupHandler and
   * getPopupHandler.
   */
  interface IPopupHandler {

    void handle(String windowName, String url);
  }
}
