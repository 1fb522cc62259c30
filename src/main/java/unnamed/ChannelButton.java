/*
 * Draws a clickable button anchored to the bottom-right corner of a text panel and sends its
 * configured command when clicked. It is drawn either from two cached images (normal and hover)
 * or, when its data carries text, as centered white text on an image box. Each draw stores the
 * drawn rectangle in bounds, which the size getters and mouse hit tests read, so they report zero
 * and match nothing before the first draw. Mouse enter and exit events flip the hover flag that
 * picks the image or box for the next draw.
 */
package unnamed;

import ani.handler.EventDelegator;
import ani.handler.EventInterceptor;
import ani.layout.Orientation;

import base.ImageBox;
import base.KImage;
import base.PrivateFrame;
import base.TextPanel;
import base.channelButtons.ChannelButtonData;
import base.channelButtons.ChannelButtonException;
import base.module.Server;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

public class ChannelButton extends AbstractSprite implements EventInterceptor, Entity {
  private final Server server2;
  private final TextPanel textPanel;
  private final Rectangle bounds = new Rectangle();
  private boolean hovered = false;
  private boolean killed;
  private ChannelButtonData buttonData;
  private Font font;
  private FontMetrics fontMetrics;
  private ImageBox normalBox;
  private ImageBox hoverBox;

  public ChannelButton(ChannelButtonData buttonData, Server server2, TextPanel textPanel, Hashtable hashtable) {
    super(server2, hashtable, 5300);
    this.buttonData = buttonData;
    this.server2 = server2;
    this.textPanel = textPanel;
    setAutoRepaint(false);
    setSlowRepaint(true);
    // The text look is built only for buttons with text; image buttons leave font, metrics and
    // boxes null, and setButtonData builds them later if data with text arrives.
    if (buttonData.getText() != null) {
      createTextLook();
    }
  }

  /** The font, its metrics and the boxes that a button with text is drawn with. */
  private final void createTextLook() {
    font = AppletUtils.getDefaultFont(true, false, 12);
    fontMetrics = TextUtils.getFontMetrics(font);
    normalBox = ImageBox.getInstance("smileybox/blue-bn", ImageBox.IMAGETYPE_ALLPNG, ".");
    hoverBox = ImageBox.getInstance("smileybox/blue-bn_hover", ImageBox.IMAGETYPE_ALLPNG, ".");
  }

  public boolean drawSprite(Graphics g, int x, int y, int w, int h, ImageObserver o) {
    try {
      if (killed) {
        // After kill the sprite draws nothing and returns true, while a live draw returns false.
        return true;
      }
      Object type = null;
      // Horizontal offset looked up by this button's type (its data index); it shifts the button
      // left from the right edge.
      int channelButtonOffset = server2.getChannelButtonManager().getChannelButtonOffset(getType(), Orientation.Horizontal, textPanel);
      if (buttonData.getText() == null) {
        KImage image1 = server2.getImageFromCacheOrInitAsyncLoading("pics/" + buttonData.image, textPanel);
        KImage image2 = server2.getImageFromCacheOrInitAsyncLoading("pics/" + buttonData.hoverImage, textPanel);
        KImage image = hovered ? image2 : image1;
        // A positive width or height in the data overrides the image's own size.
        int w1 = buttonData.width > 0 ? buttonData.width : image.getWidth(o);
        int h1 = buttonData.height > 0 ? buttonData.height : image.getHeight(o);
        // Right and bottom edges meet the drawing area's edges minus the offset; e.g. w=500, image
        // width 40 and offset 30 give x1=430.
        int x1 = (w - (w1 + channelButtonOffset));
        int y1 = (h - h1);
        image.paint(g, x1, y1, o);
        bounds.setBounds(x1, y1, w1, h1);
      } else {
        int textWidth = fontMetrics.stringWidth(buttonData.getText());
        // Example: text 40 pixels wide gives a 60-wide button; with w=500 and offset 30, x2=410
        // and the text starts at x2+10, centered.
        int w1 = textWidth + 20;
        int h1 = fontMetrics.getHeight() + 8;
        int baseline = fontMetrics.getAscent();
        int x2 = (w - (w1 + channelButtonOffset));
        int y2 = (h - h1);
        g.setColor(Color.BLUE);
        (hovered ? hoverBox : normalBox).paint(g, x2, y2, w1, h1 + 2, o, null);
        g.setColor(Color.WHITE);
        g.drawString(buttonData.getText(), x2 + (w1 - textWidth) / 2, y2 + baseline + (h1 - fontMetrics.getHeight()) / 2 + 1);
        bounds.setBounds(x2, y2, w1, h1);
      }
    } catch (ChannelButtonException e) {
    }
    return false;
  }

  public void drawBackground(Graphics g, int x, int y, ImageObserver o) {
  }

  public int getHeight() {
    int r = 0;
    try {
      r = bounds.height;
    } catch (ChannelButtonException e) {
    }
    return r;
  }

  public int getWidth() {
    int r = 0;
    try {
      r = bounds.width;
    } catch (ChannelButtonException e) {
    }
    return r;
  }

  public boolean isDetachedFromText() {
    return true;
  }

  public void kill() {
    // Stops all further painting and detaches the button from the panel's event delegator when one
    // exists.
    killed = true;
    EventDelegator ed = textPanel.getEventDelegator();
    if(ed != null)
      ed.removeEventInterceptor(this);
  }

  public boolean shouldDispatchEvent(AWTEvent event) {
    boolean r = false;
    try {
      if ( event instanceof MouseEvent ) {
        // Only mouse events inside the last drawn rectangle are dispatched to this button.
        r = bounds.contains(((MouseEvent)event).getPoint());
      }
    } catch (ChannelButtonException e) {
    }
    return r;
  }

  public void dispatchEvent(AWTEvent event) {
    if (event instanceof MouseEvent) {
      MouseEvent me = (MouseEvent) event;
      if (me.getID()==MouseEvent.MOUSE_EXITED) {
        hovered = false;
      } else {
        textPanel.inhalt.getMouseCursorComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        if (me.getID()==MouseEvent.MOUSE_ENTERED) {
          hovered = true;
        } else if (me.getID()==MouseEvent.MOUSE_RELEASED) {
          MouseEvent mouseEvent = (MouseEvent) event;
          if (bounds.contains(mouseEvent.getPoint()) && buttonData.command != null) {
            String[] parts = TextUtils.splitCharEscaped(this.buttonData.command, '|', true);
            // The command is split at '|'; with modifier bit 4 set and a second part present, the
            // second part is sent, else the first. E.g. "a|b" sends "b" only in that case.
            boolean altCommand = (mouseEvent.getModifiers() & 4) != 0 && parts.length > 1;
            String c = altCommand ? parts[1] : parts[0];
            // $PP_NICK becomes the comma-joined partner names in a private frame; elsewhere it
            // stays in the command unchanged.
            if (c.contains("$PP_NICK")) {
              Frame f = textPanel.getParentWindow();
              if (f instanceof PrivateFrame) {
                c = c.replace("$PP_NICK", TextUtils.joinIterable(",", ((PrivateFrame) f).getPartnerNames()));
              }
            }
            this.server2.sendWithAppletCommands(TextUtils.unescapeBackslashes(c), textPanel);
          }
        }
      }
    }
  }

  public String getName() {
    String r = null;
    try {
      r = buttonData.name;
    } catch (ChannelButtonException e) {
    }
    return r;
  }

  public byte getType() {
    byte r = 0;
    try {
      r = buttonData.index;
    } catch (ChannelButtonException e) {
    }
    return r;
  }

  public void setButtonData(ChannelButtonData data) {
    try {
      buttonData = data;
      // Font, metrics and boxes are built once, on the first data with text; switching back to
      // image data keeps them.
      if (data.getText() != null && fontMetrics == null) {
        createTextLook();
      }
    }catch(ChannelButtonException e){
    }
  }
}
