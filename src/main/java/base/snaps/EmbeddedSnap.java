/*
 * Shows a snap entry inside a chat text panel: the anchor takes space in the parent's text layout,
 * while a TextPanelSprite on the parent's stage draws the content. The constructor builds the
 * hidden sprite, registers as listener on the SnapCache and takes the shared SnapInfo, then
 * refreshContent picks a layout from error text, sender, status and type, resizes the sprite and
 * replaces its panel text. Property changes for this SnapInfo rebuild the content, setPos moves or
 * hides the sprite, and removed takes the sprite off the stage and unregisters the listener.
 */
package base.snaps;

import ani.AlignmentPoint;
import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.GroupChat;
import base.TextPanel;
import base.TextPanelAnchor;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.AppletUtils;
import unnamed.PanelRemovalListener;
import unnamed.TextUtils;

/**
 * Ein TextPanelAnchor, das einen eingebetteten Snap darstellen soll.
 * 
 */
public class EmbeddedSnap extends TextPanelAnchor implements PanelRemovalListener, PropertyChangeListener
{

    /** Das Panel, in das eine EmbeddedSnap darstellen ist */
    private TextPanel parentPanel;

    /** Das Panel, das den Snap enthält */
    private TextPanel snapPanel;

    /**
     * Stage of the parent panel; the sprite is added to it in the constructor and removed from it
     * in removed.
     */
    private Stage stage;

    /**
     * Created as a TextPanelSprite, whose panel becomes snapPanel and receives the markup built by
     * refreshContent.
     */
    private Sprite sprite;

    private GroupChat groupChat;

    /**
     * Copied from snapInfo in the constructor and written into every /embeddedSnap command the
     * buttons and links build.
     */
    public long fotoId;

    /** der Cache mit Infos über alle aktuellen Snaps */
    private SnapCache snapCache;

    /**
     * Shared per foto id through the cache, so several anchors for the same id receive the same
     * object; propertyChange compares against it by identity.
     */
    public SnapInfo snapInfo;

    /** aktuelle Sprite-Größe */
    private int width;
    /**
     * Both start at 0, so the sprite is created 0×0 and the first setSpriteSize with any non-zero
     * size always applies.
     */
    private int height;

    /**
     * Shown under the placeholder icon when status is YES but the entry is neither a photo nor a
     * displayable snap.
     */
    private String unsupportedText;

    /**
     * When non-null, this overrides every other layout in refreshContent.
     */
    private String errorText;

    public EmbeddedSnap(int pos, TextPanel parent, String text)
    {
        // The anchor gets empty text; the visible content lives in the sprite's own panel.
        super(pos, "", parent);

        this.parentPanel = parent;

        this.stage = parent.getStage();

        this.groupChat = parent.getGroupChatInstance();

        // Stage-Inhalt erstellen
        int baseZIndex = parent.getStageRootSprite().getZIndex();
        // For example pos 42 gives "snap42", used for both the sprite and its panel.
        String name = "snap" + pos;

        // pro-forma Sprite
        sprite = new TextPanelSprite(baseZIndex + 10, groupChat, name, getWidth(), getHeight(), false, 20, 100, true, false);

        // The cast holds because the sprite was just created as a TextPanelSprite.
        snapPanel = ((TextPanelSprite) sprite).getPanel();
        snapPanel.setName(name);
        snapPanel.setParentWindow(AppletUtils.findFrame(stage));
        // Works on snapPanel, so it must follow the assignment above.
        this.copyDesignFrom(parent);

        sprite.setAlignmentPoint(AlignmentPoint.BOTTOM_LEFT);
        sprite.setClickFunction("void");
        sprite.setMouseEventListener(parent);
        // Starts hidden; setPos hides it again whenever the anchor has no laid-out word.
        sprite.setVisible(false);

        stage.addSprite(sprite);

        // SnapInfo holen
        this.snapCache = groupChat.getSnapCache();
        // Registering before getInfo means a status change fired for the request getInfo may send
        // is not missed.
        this.snapCache.propertySupport.addPropertyChangeListener(this);
        // The text must have the "{snap}id|type|sender" form that getInfo splits, or getInfo
        // throws.
        this.snapInfo = snapCache.getInfo(text);
        this.fotoId = snapInfo.getFotoId();

        // First layout: since width and height are still 0, the chosen size triggers a relayout of
        // the parent.
        refreshContent();

    }

    /**
     * Checks cases in a fixed order: error text, own snap, unknown status, own photo, NEW, NO,
     * then YES split into photo, own entry, displayable snap and placeholder. Any other status
     * returns early and leaves the previous content and size. For example, status NO from another
     * sender gives a 400×60 sprite with a blocked message and one Allow button.
     */
    private final void refreshContent()
    {
        try {
	        // Snap-Panel erstellen
	        StringBuilder text = new StringBuilder();
	        // This prefix starts every layout that reaches printReplace.
	        text.append("°>{-drag}<>{-scroll}<°");
	        SnapStatus status = this.snapInfo.getStatus();
	
	        // Compares case-sensitively, while SnapCache compares nicks with equalsIgnoreCase.
	        boolean isMySnap = snapInfo.getSender().equals(groupChat.getNick());
	
	        if (errorText != null)
	        {
	            setSpriteSize(300, 150);
	            text.append("°>gui/snap_disabled...h_0.fit_110.vtop.png<°");
	            text.append("°15+0115°").append(errorText);
	        }
	        else if (isMySnap && snapInfo.isSnap())
	        {
	            // snap, den ich gesendet habe --> einfach nur das X-Symbol zeigen
	            setSpriteSize(120, 120);
	            text.append("°>gui/snap_disabled...h_0.fit_110.vtop.png<°");
	        }
	        else if (status == null)
	        {
	            // Der Status des Snaps ist unbekannt --> nur einen kleinen leeren Bereich zeigen
	            setSpriteSize(20, 20);
	        }
	        else if (isMySnap && snapInfo.isFoto())
	        {
	            // mein Foto --> einfach nur speichern anbieten
	            setSpriteSize(300, 230);
	            appendImageLink(text);
	            text.append("#°+0000>{alignTop}210<°");
	            appendSaveLink(text);
	        }
	        else if (status == SnapStatus.NEW)
	        {
	            // ---------- Snapshot-Einverständniserklärung ----------------------
	
	            setSpriteSize(250, 60); // magic number :-(
	
	            text.append("°>{table|0|w1}<>transparent1x1...h_80.gif<>{tc}<°");
	
	            text.append("°15°Ich möchte dir ein Bild schicken.#°+9505°");
	            // The buttons issue /embeddedSnap <id>:ok or :deny; SnapCache.handle then sets the
	            // status of every cached snap from this sender and informs the server.
	            text.append("°15>{button}Erlauben||call|/embeddedSnap ").append(fotoId).append(":ok|width|90|color|modernAccept<° ");
	            text.append("°15>{button}Blockieren||call|/embeddedSnap ").append(fotoId).append(":deny|width|100|color|modernDeny<°");
	            text.append("°>{endtable}<°");
	        }
	        else if (status == SnapStatus.NO)
	        {
	            // ---------- Snaps blockiert ----------------------
	
	            setSpriteSize(400, 60); // magic number :-(
	
	            text.append("°>{table|0|w1}<>transparent1x1...h_80.gif<>{tc}<°");
	            // The sender goes into markup text here, so control characters are escaped; the
	            // link builders use escapeSpecial instead.
	            text.append("°15°Bilder von ").append(TextUtils.escapeControlChars(snapInfo.getSender())).append(" sind blockiert!#°+9505°");
	            text.append("°15>{button}Erlauben||call|/embeddedSnap ").append(fotoId).append(":ok|width|90|color|modernGray<° ");
	            text.append("°>{endtable}<°");
	        }
	        else if (status == SnapStatus.YES)
	        {
	            // ---------- Snaps erlaubt ----------------------
	            if (snapInfo.isFoto())
	            {
	                setSpriteSize(300, 250);
	                appendImageLink(text);
	                text.append("#°+9515°");
	                appendSaveLink(text);
	                text.append(" | ");
	                appendBlockLink(text);
	                if (isSendSnapsEnabled())
	                {
	                    text.append(" | ");
	                    appendReplyLink(text);
	                }
	            }
	            else if (isMySnap)
	            {
	                // snap, den ich gesendet habe --> einfach nur das X-Symbol zeigen
	                setSpriteSize(120, 120);
	                text.append("°>gui/snap_disabled...h_0.fit_110.vtop.png<°");
	            }
	            else if (snapCache.getServer().snapsEnabled && snapInfo.isSnap())
	            {
	                setSpriteSize(320, 150);
	                // A snap that cannot be viewed or whose display is over shows only the
	                // disabled icon; a started one shows a countdown; otherwise the display
	                // duration is shown.
	                if (!snapInfo.isCanView() || snapInfo.isSnapShowOver())
	                {
	                    text.append("°>gui/snap_disabled...h_0.fit_110.vtop.png<°");
	                }
	                else if (snapInfo.isSnapShowStarted())
	                {
	                    text.append("°>gui/attachment_snap_active...fit_110.png<°");
	                    text.append("°>|/embeddedSnap ").append(fotoId).append(":show<°");
	                    text.append("#°>{alignTop}64<°_°>{table|110}<>CENTER<W15>{textborder}<>{countdown}|time=");
	                    // The countdown starts from the milliseconds left when the text is built
	                    // and is reset only when the content is rebuilt.
	                    text.append(snapInfo.getSnapMillisLeft());
	                    text.append("|format=s's'<>{textborder}<>{endtable}<°_");
	                }
	                else
	                {
	                    text.append("°>gui/attachment_snap_active...fit_110.png<°");
	                    text.append("°>|/embeddedSnap ").append(fotoId).append(":show<°");
	                    text.append("#°>{alignTop}64<°_°>{table|110}<>CENTER<W15>{textborder}<°");
	                    // Anzeigedauer in Sekunden
                        text.append(snapInfo.getSnapMillis() / 1000);
	                    // Integer division truncates, so 7500 ms shows as "7s".
	                    text.append("s°>{textborder}<>{endtable}<°_");
	                }
	                text.append("#°+0000>{alignTop}125<°");
	                appendBlockLink(text);
	                if (isSendSnapsEnabled())
	                {
	                    text.append(" | ");
	                    appendReplyLink(text);
	                }
	            }
	            else
	            {
	                // Snaps vom Server nicht unterstützt oder kein Snap --> Platzhalter anzeigen
	                setSpriteSize(320, 160);
	                text.append("°>gui/snap_disabled...h_0.fit_110.vtop.png<°");
	                if (unsupportedText != null)
	                {
	                    text.append("°15+0115°").append(unsupportedText);
	                }
	                text.append("#°+0000>{alignTop}125<°");
	                appendBlockLink(text);
	                if (isSendSnapsEnabled())
	                {
	                    text.append(" | ");
	                    appendReplyLink(text);
	                }
	            }
	        }
	        else
	        {
	            // sonstiger Status: nichts anzeigen
	            return;
	        }
	        // Reached only after a branch has built a layout; the final else returns before this.
	        this.snapPanel.printReplace(text.toString(), true);
        }
        catch (EmbeddedSnapException e){}
    }

    public boolean isSendSnapsEnabled()
    {
    	try{
    		// This client feature decides whether a reply link follows the block link.
    		return groupChat.getClientConfig().hasFeature("sendSnaps");
    	}
    	catch (EmbeddedSnapException e){}
    	return false;
    }

    private final void appendBlockLink(StringBuilder text)
    {
        try{
        	String sender = TextUtils.escapeSpecial(snapInfo.getSender());
        	// The :deny command makes SnapCache set status NO for every cached snap of this sender
        	// and send the change to the server.
        	text.append("°BB13>_hBilder von ").append(sender).append(" blockieren|/embeddedSnap ").append(fotoId).append(":deny<°°°");
        }
        catch (EmbeddedSnapException e){}
    }

    private final void appendReplyLink(StringBuilder text)
    {
        try{
        	String sender = TextUtils.escapeSpecial(snapInfo.getSender());
        	// The sender name is escaped before it becomes part of the reply command.
        	text.append("°BB13>_hMit Bild antworten|/augenblick sid~replyApplet:").append(sender).append("<°°°");
        }
        catch (EmbeddedSnapException e){}
    }

    private final void appendSaveLink(StringBuilder text)
    {
        try{
	        // The :save command makes SnapCache call saveToFile on this SnapInfo with the
	        // command's frame.
	        text.append("°BB13>_hBild speichern|/embeddedSnap ").append(fotoId).append(":save<°°°");
        }
        catch (EmbeddedSnapException e){}
    }

    private final void appendImageLink(StringBuilder text)
    {
        try{
	        snapInfo.appendImage(text, "rmh_200");
	        // Clicking the image issues :show, which makes SnapCache call showPopup on this
	        // SnapInfo.
	        text.append("°>|/embeddedSnap ").append(fotoId).append(":show<°");
        }
        catch (EmbeddedSnapException e){}
    }

    @Override
    public void setPos(int word, int x, int yScrolled, int yStatic, int charCount)
    {
        try {
	        // A word of -1 means the anchor is not laid out; the sprite is only hidden, and its
	        // position is kept.
	        if (word == -1)
	        {
	            sprite.setVisible(false);
	        }
	        else
	        {
	            // The anchor stores its layout position first, so getPosScrolled below returns the
	            // new value.
	            super.setPos(word, x, yScrolled, yStatic, charCount);
	
	            // Position setzen
	            Point pt = getPosScrolled();
	            AnimationStep step = new AnimationStep(pt.x, pt.y);
	            sprite.addAnimationStepReplaceOnlyIfDifferent(step);
	        }
        }
        catch (EmbeddedSnapException e){}
    }

    /**
     * getWidth and getHeight report these values to the layout, so the parent panel must relayout
     * to give the anchor its new space; unchanged sizes skip that relayout on repeated refreshes.
     */
    private final void setSpriteSize(int w, int h)
    {
        if (this.width != w || this.height != h)
        {
            this.width = w;
            this.height = h;
            sprite.setSize(w, h);
            parentPanel.inhalt.reDoLayout(true); // Layout des Eltern-Panels neu berechnen
        }
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getDescent()
    {
        try {
        	// Descent is height minus 17: a 150-high sprite gives 133, and the 20×20 empty area
        	// gives 3.
        	return height - 20 + 3;
        }
        catch (EmbeddedSnapException e){}
        return 0;
    }

    @Override
    public void removed(TextPanel parent)
    {
        try {
	        // Unregistering stops the cache from triggering refreshes on an anchor that is no
	        // longer shown.
	        stage.removeSpriteRecursive(sprite);
	        snapCache.propertySupport.removePropertyChangeListener(this);
        }
        catch (EmbeddedSnapException e){}
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Every anchor listens on the cache's single PropertyChangeSupport, so only events whose
        // source is this anchor's SnapInfo rebuild the content.
        if (event.getSource() == snapInfo)
        {
            // Snapstatus hat sich geändert
            refreshContent();
        }
    }

    public SnapInfo getSnapInfo()
    {
        return snapInfo;
    }
    
    public String getUnsupportedText()
    {
        return unsupportedText;
    }
    
    public void setUnsupportedText(String unsupportedText)
    {
    	try{
        	// Rebuilds at once, so the text appears only while the YES placeholder branch is the
        	// one chosen.
        	this.unsupportedText = unsupportedText;
	        refreshContent();
    	}
    	catch (EmbeddedSnapException e){}
    }

    public void setErrorText(String errorText)
    {
    	try{
        	// Rebuilds at once; any non-null value switches to the 300×150 error layout.
        	this.errorText = errorText;
	        refreshContent();
    	}
    	catch (EmbeddedSnapException e){}
    }

    public void copyDesignFrom(TextPanel parent)
    {
    	try{
	        snapPanel.copyDesignFrom(parent);
	        // Sets the panel's STANDARDFONTSIZE field to 17 and uses the same value as line-break
	        // font size, overriding what was copied from the parent.
	        snapPanel.setLineBreakFontSize(snapPanel.STANDARDFONTSIZE = 17); // hardcoded
    	}
    	catch (EmbeddedSnapException e){}
    }
}
