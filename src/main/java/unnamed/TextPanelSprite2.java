/*
 * Wraps a separate translucent TextPanel as a sprite that shows text from the parameters inside a
 * clipped box on the host surface. The constructor reads size, placement and detach settings from
 * the parameter table and prints the text once. drawSprite places the box either at a fixed x/y or
 * at the given page coordinates plus mx/my, paints the inner panel there, and restores the
 * Graphics state.
 */
package unnamed;

import base.GroupChat;
import base.KImage;
import base.TextPanel;
import base.module.Server;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

public class TextPanelSprite2 extends AbstractSprite {
   private Component component;
   private TextPanel panel;
   private int width;
   private int height;
   private int panelWidth;
   private int panelHeight;
   private int x;
   private int y;
   private int offsetX;
   private int offsetY;
   private boolean detached;

   public TextPanelSprite2(Server server, Component component, Hashtable param) {
      super(server, param, readZIndex(param));

      this.component = component;
      this.width = getIntProperty("width", 100);
      this.height = getIntProperty("height", 100);
      // The reported size (w/h) can differ from the painted box (width/height) and falls back to
      // it.
      this.panelWidth = getIntProperty("w", width);
      this.panelHeight = getIntProperty("h", height);
      // Integer.MAX_VALUE marks x or y as unset, so drawSprite uses page-relative placement
      // instead.
      this.x = getIntProperty("x", Integer.MAX_VALUE);
      this.y = getIntProperty("y", Integer.MAX_VALUE);
      this.offsetX = getIntProperty("mx", 0);
      this.offsetY = getIntProperty("my", 0);
      this.detached = getIntProperty("detach", 0) == 1;
      this.panel = new TextPanel((GroupChat) server, 10, 100, true, true, false, null, null, null, false, false);
      this.panel.inhalt.setSize(width, height);
      this.panel.setTranslutientModeEnabled(true, false);
      // Repaints of the inner content are sent to the host component rather than to the unshown
      // panel.
      this.panel.inhalt.setRepaintComponent(component);

      String text = (String) param.get("text");
      // If the component is a TextPanel, the text is looked up there by its textid.
      if (component instanceof TextPanel) {
         String textId = "" + param.get("textid");
         text = ((TextPanel) component).getDefinedText(textId);
      }
      // A null text from either source leaves the panel blank.
      if (text != null) {
         this.panel.print(text);
      }
   }

   private static int readZIndex(Hashtable param) {
      int zIndex = 1;
      try {
         // The cast unboxes an Integer; a missing entry throws NullPointerException and a
         // non-Integer throws ClassCastException, and both fall back to 1.
         zIndex = (int) param.get("zindex");
      } catch (Exception e) {
         zIndex = 1;
      }
      return zIndex;
   }

   @Override
   public void drawBackground(Graphics g, int pageWidth, int pageHeight, ImageObserver io) {
   }

   @Override
   public boolean drawSprite(Graphics g, int pageWidth, int pageHeight, int offScreenWidth, int offScreenHeight,
         ImageObserver io) {
      final Shape oldClip = g.getClip();
      int px = pageWidth + this.offsetX;
      int py = pageHeight + this.offsetY;
      // A fixed x or y overrides the page position and ignores the mx/my offset for that axis.
      if (this.x != Integer.MAX_VALUE) {
         px = this.x;
      }
      if (this.y != Integer.MAX_VALUE) {
         py = this.y;
      }
      Shape clip = AppletUtils.intersectShapes(oldClip, new Rectangle(px, py, this.width, this.height));
      // A null clip counts as visible; an empty intersection skips painting entirely.
      final boolean intersects = (clip == null || !clip.getBounds().isEmpty());
      if (intersects) {
         g.setClip(clip);
         // Translating lets the panel paint from its own origin at 0,0.
         g.translate(px, py);
         try {
            this.panel.inhalt.paint(g);
            if (((this.component instanceof TextPanel && ((TextPanel) this.component).isDebug()) || KImage.debug)) {
               g.setColor(Color.MAGENTA);
               g.drawRect(0, 0, width - 1, height - 1);
            }
         } finally {
            // Runs even if painting throws, so the host's translation and clip are always
            // restored.
            g.translate(-px, -py);
            g.setClip(oldClip);
         }
      }
      // Returns false on every call.
      return false;
   }

   @Override
   public int getHeight() {
      return this.panelHeight;
   }

   @Override
   public int getWidth() {
      return this.panelWidth;
   }

   @Override
   public boolean isDetachedFromText() {
      return this.detached;
   }

   @Override
   public void kill() {
   }

   @Override
   public String getName() {
      return "TextPanel";
   }

   public TextPanel getPanel() {
      return panel;
   }
}
