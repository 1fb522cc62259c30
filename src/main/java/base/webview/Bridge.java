/*
 * Provides public methods that forward to the Webview and IBrowserPanel given at construction; its
 * log lines carry a Web- prefix. String arguments pass through decode: a lone space stands for
 * null, and one leading space is stripped, which isEncodeNullStrings advertises by returning true.
 * Most methods catch Exception, report it through the private two-argument logError, and return a
 * marker such as "ERROR", an empty string or array, null or false. hasFunction lets a caller check
 * by name whether a public method exists before calling it.
 */
package base.webview;

import base.GroupChat;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import unnamed.AppletUtils;
import unnamed.BridgeProvider;
import unnamed.ChatCommandRunner;

public class Bridge {
  @Nonnull
  private final Webview webview;
  @Nonnull
  private final IBrowserPanel browserPanel;

  public Bridge(@Nonnull IBrowserPanel p_browserPanel, @Nonnull Webview p_webview) {
    browserPanel = BridgeProvider.requireNonNull(p_browserPanel);
    webview = BridgeProvider.requireNonNull(p_webview);
  }

  public void setClipboardContent(String p_content) {
    try {
      AppletUtils.setClipboardText(p_content);
      browserPanel.requestFocus();
    } catch (Exception ex) {
      logError("Error ", ex);
    }

  }

  public String getClipboardContent() {
    try {
      String content = AppletUtils.getClipboardText();
      browserPanel.requestFocus();
      return content;
    } catch (Exception ex) {
      logError("Error ", ex);
      // An empty string, not null, is returned when the clipboard read fails.
      return "";
    }
  }

  public void logInfo(String p_infoMsg) {
    try {
      // decode may yield null, so logInfo(" ") prints "Web-INFO: null".
      System.out.println("Web-INFO: " +  decode(p_infoMsg));
    } catch (Bridge$Exception ex) {
      ;
    }

  }

  public void logError(String p_errorMsg) {
    try {
      System.err.println("Web-ERROR: " + decode(p_errorMsg));
    } catch (Bridge$Exception ex) {
      ;
    }

  }

  // A single space stands for null; otherwise a leading space is stripped.
  private final String decode(String encodedString) {
    try {
      String decoded = encodedString;
      if(decoded != null) {
        if(" ".equals(decoded)) {
          decoded = null;
        } else {
          // Only one space is removed, so a real single-space string is sent as two spaces:
          // decode("  ") returns " ".
          if(decoded.startsWith(" ")) {
            decoded = decoded.substring(1);
          }
        }
      }

      return decoded;
    } catch (Bridge$Exception ex) {
      return null;
    }
  }

  public void sendEvent(String p_eventName, @Nullable String p_params) {
    try {
      // p_params may be null directly, or arrive as " ", which decode also turns into null.
      this.webview.sendEventToServer(decode(p_eventName), decode(p_params));
    } catch (Exception ex) {
      logError("Error ", ex);
    }

  }

  public void sendChatServerEvent(String p_eventName, String p_params) {
    try {
      this.webview.sendChatServerEvent(decode(p_eventName), decode(p_params));
    } catch (Exception ex) {
      logError("Error ", ex);
    }

  }

  public boolean isEncodeNullStrings() {
    return true;
  }

  public boolean hasFunction(String p_name) {
    try {
      // getMethods lists public members, including those inherited from Object, so "hashCode"
      // matches but the private "decode" does not.
      Method[] methods = this.getClass().getMethods();
      Method[] candidates = methods;
      int count = methods.length;

      for(int index = 0; index < count; ++index) {
        Method method = candidates[index];
        if(Modifier.isPublic(method.getModifiers()) && method.getName().equals(p_name)) {
          return true;
        }
      }

      return false;
    } catch (Bridge$Exception ex) {
      return false;
    }
  }

  public String getCodeBase() {
    try {
      return this.webview.getServer().getCodeBaseString();
    } catch (Exception ex) {
      logError("Error ", ex);
      return "ERROR";
    }
  }

  public String getNick() {
    try {
      return this.webview.getServer().getNick();
    } catch (Exception ex) {
      logError("Error ", ex);
      return "ERROR";
    }
  }

  public void close() {
    try {
      this.webview.dispose();
    } catch (Exception ex) {
      logError("Error ", ex);
    }

  }

  public String getTitle() {
    try {
      return this.webview.getTitle();
    } catch (Exception ex) {
      logError("Error ", ex);
      return "ERROR";
    }
  }

  public void setTitle(String p_newTitle) {
    try {
      this.webview.setTitle(decode(p_newTitle));
    } catch (Exception ex) {
      logError("Error ", ex);
    }

  }

  public void setFrameVisible(boolean p_visible) {
    try {
      // With no frame this call does nothing.
      if(this.webview.getFrame() != null) {
        this.webview.getFrame().setVisible(p_visible);
      }
    } catch (Exception ex) {
      logError("Error ", ex);
    }

  }

  public String[] getFrameIcons() {
    try {
      return this.webview.getFrameIcons();
    } catch (Exception ex) {
      logError("Error ", ex);
      return new String[0];
    }
  }

  public void setFrameIcons(String p_iconUrls) {
    try {
      String decoded = decode(p_iconUrls);
      // A null or lone-space argument leaves the icons unchanged; "a.png,b.png" splits into two
      // entries, while "" gives one empty entry.
      if(decoded == null) {
        return;
      }

      this.webview.setFrameIcons(decoded.split(","));
    } catch (Exception ex) {
      logError("Error ", ex);
    }

  }

  public String getType() {
    return "Applet";
  }

  public String getVersion() {
    try {
      return this.webview.getServer().getVersionFull();
    } catch (Exception ex) {
      logError("Error ", ex);
      return "ERROR";
    }
  }

  public String getJavaVersion() {
    return AppletUtils.versionSummary;
  }

  public String getPageData() {
    try {
      return this.webview.getPageData();
    } catch (Exception ex) {
      logError("Error ", ex);
      return null;
    }
  }

  public void setResizable(boolean p_resizeable) {
    try {
      this.webview.setResizable(p_resizeable);
    } catch (Exception ex) {
      logError("Error ", ex);
    }

  }

  public boolean isResizeable() {
    try {
      return this.webview.isResizeable();
    } catch (Exception ex) {
      logError("Error ", ex);
      return false;
    }
  }

  public void setSize(int p_width, int p_height) {
    try {
      this.webview.setSize(new Dimension(p_width, p_height));
    } catch (Exception ex) {
      logError("Error ", ex);
    }

  }

  public String getUrl() {
    try {
      return this.browserPanel.getUrlToLoadInLoader();
    } catch (Exception ex) {
      logError("Error ", ex);
      // The fallback is a javascript: URL that shows an alert instead of a page address.
      return "javascript:alert(\'error\');";
    }
  }

  public String getAppId() {
    try {
      return this.webview.getAppId();
    } catch (Exception ex) {
      logError("Error ", ex);
      return "ERROR";
    }
  }

  public void executeSlashCommand(String p_command) {
    try {
      String command = decode(p_command);
      GroupChat server = this.webview.getServer();
      // The decoded command is wrapped with the server and webview in a ChatCommandRunner and
      // handed to GroupChat.executeLater.
      GroupChat.executeLater(server, 1L, new ChatCommandRunner(command, server, this.webview));
    } catch (Exception ex) {
      logError("Error ", ex);
    }

  }

  public void playSound(String p_url) {
    try {
      this.webview.playSound(this.decode(p_url));
    } catch (Exception ex) {
      logError("Error ", ex);
    }

  }

  public void repaint() {
    try {
      this.webview.getComponent().repaint();
    } catch (Exception ex) {
      logError("Error ", ex);
    }

  }

  public void focus() {
    try {
      AppletUtils.focusFrame(this.webview.getFrame());
    } catch (Exception ex) {
      logError("Error ", ex);
    }

  }

  @Override
  public String toString() {
    try {
      StringBuilder builder = new StringBuilder();
      builder.append("Bridge[");
      // getAppId and getVersion return "ERROR" on failure, so this still produces text such as
      // "Bridge[ERROR, Applet ERROR]".
      builder.append(getAppId());
      builder.append(", ");
      builder.append(getType());
      builder.append(" ");
      builder.append(getVersion());
      builder.append("]");
      return builder.toString();
    } catch (Bridge$Exception ex) {
      return null;
    }
  }

  public String valueOf() {
    return this.toString();
  }

  /**
   * "click" pairs only with MouseEvent and "keydown" only with KeyEvent; any other type leaves
   * time at 0 and never matches.
   */
  public boolean isTrustedEvent(String p_type, long p_timeStamp) {
    try {
      String type = decode(p_type);
      Iterator iterator = this.webview.getCurrentEvents().iterator();

      while(iterator.hasNext()) {
        AWTEvent ev = (AWTEvent)iterator.next();
        long time = 0L;
        if(ev instanceof MouseEvent && "click".equals(type)) {
          time = ((MouseEvent)ev).getWhen();
        } else if(ev instanceof KeyEvent && "keydown".equals(type)) {
          time = ((KeyEvent)ev).getWhen();
        }

        // The timestamps must differ by less than 10 ms: a page time of 1009 matches an event at
        // 1000, but 1010 does not.
        if(time > 0L && Math.abs(time - p_timeStamp) < 10L) {
          return true;
        }
      }

      return false;
    } catch (Exception ex) {
      this.logError("Error ", ex);
      return false;
    }
  }

  public void onAppReady() {
    try {
      this.webview.setReady(true);
    } catch (Exception ex) {
      logError("Error ", ex);
    }

  }

  /**
   * The two-argument calls in this class resolve to this overload, which prints the plain message
   * and the stack trace, not the Web-ERROR prefix.
   */
  private final void logError(String errorMessage, Exception e) {
    System.err.println(errorMessage);
    if (e != null) e.printStackTrace();
  }

  public String getBrowserType() {
    try {
      // Only Bridge$Exception is caught, so any other exception from the panel or its type
      // propagates to the caller.
      return this.browserPanel.getBrowserType().getTokenName();
    } catch (Bridge$Exception ex) {
      return null;
    }
  }
}
