package unnamed;

import base.GroupChat;
import base.TextPanel;
import base.TextPanelPulldown$ParseException;
import base.instantwhois.InstantWhoisTarget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * Ein Pulldown, das seinen Inhalt in einem eigenen TextPanel darstellt.
 */

public class PulldownPanel extends PulldownBase implements
        PulldownBase.CloseListener {
	
	/**
     * Konstruktor.
     * Dieser erzeugt ein TextPanel an der Stelle, an der
     * der Pulldown erscheinen soll.
     *
     * @param parent   das Frame, in dem der Pulldown angezeigt wird.
     * @param panel    das TextPanel, zu dem der Pulldown gehört.
     * @param clonkPath der Name des neuen TextPanels.
     * @param config   die Definition des Pulldowns.
     * @param lokation der Bereich im "panel", an dem der Pulldown
     *                 ausgerichtet wird.
     */

   public PulldownPanel(GroupChat server, Frame parent, TextPanel panel, String clonkPath, OverlayConfig config, Rectangle lokation, PulldownRegistry instantWhois) {
	   
	   // The key is derived from the config and the text the panel defines for that id, before any
	   // of the page setup below.
	   super(config.getId(), config.getContent(panel.getDefinedText(config.getId())));
	   
	   this.addListener(this);
	   
  	   InstantWhoisTarget source = panel.getOverlappingTarget();
	   
  	   // For this kind of source the location is shifted up by the content's y offset, so it ends
  	   // up relative to that content and not to the whole panel.
  	   if(source instanceof ImageObserverProvider) {
  		   final Rectangle r = panel.inhalt.getBounds();
  		   lokation.y -= r.y;
  	   }
  	   
	   TextPanel page = new TextPanel(server, 100, 1000, true, true, false, panel.getHoverAreaID(), panel.getInstantWhoisTarget(), source);
        page.setName(clonkPath);

	   page.setParentWindow(panel.getParentWindow(), panel.getSemanticParent());
      // getKey() is only available after the super call, so the content is printed into the page
      // at this point.
      page.print(getKey(), true, false);
        
	   page.setBackgroundColor(Color.WHITE);
	   page.setLinkHighlightColor(Color.red);
	   
	   if(!config.hasScrollbar()) page.disallowScrollbar();
	   
    page.propertyChangeSupport.addPropertyChangeListener(panel);
    // Records which pulldown was created last, identified by the identity hash of its page.
    panel.setLastCreatedPulldownID(System.identityHashCode(page));
    // A synthetic move at (-1, -1), outside any area, sets the page's initial hover state.
    page.mouseMoved(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, -1, -1, 0, false));
    
    final PulldownPlacement p = new PulldownPlacement(config.getMouseX(), config.getMouseY(), config.getWidth(), config.getHeight(), config.getLocation());
    Rectangle bounds = calculatePosition(panel, lokation, source, p);
    
    page.setBounds(bounds);
    
    Component[] instantWhoisArray = new Component[] { page };
    // The page must be registered with the source before initPopup() receives the same array.
    source.addInstantWhois(instantWhoisArray);
    if(config.isHoverClose()) new PulldownListener(instantWhoisArray, this.getId(), instantWhois);
    
    initPopup(instantWhoisArray, parent, source, panel);
   }

	   @Override
	   public void onClose() {
		   // Called because this pulldown registered itself as its own close listener; a failing
		   // close is ignored.
		   try {
			   getPopup().dismiss();
		   } catch (TextPanelPulldown$ParseException e) {}
	   }
}
