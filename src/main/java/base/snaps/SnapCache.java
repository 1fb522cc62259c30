package base.snaps;

import base.AppletCommandObserver;
import base.ChatWindow;
import base.GroupChat;
import base.GroupFrame;
import base.PrivateFrame;
import base.channelButtons.ChannelButtonData;
import base.channelButtons.ChannelButtonFilter;
import base.channelButtons.ChannelButtonManager;
import base.event.IEventObserver;
import base.event.IEventToken;
import base.module.Protocol;

import java.awt.Frame;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import unnamed.TextUtils;

/**
 * Der Cache für die Snaps. Hält Informationen von den Snaps, welche aktuell vorliegen.
 */
public class SnapCache implements IEventObserver, AppletCommandObserver
{
    private String lastNick;

    private final GroupChat groupChat;

    /**
     * Shared across threads; compound check-then-put steps lock the map itself.
     */
    private final Map<Long, SnapInfo> infoByFotoId = Collections.synchronizedMap(new HashMap<Long, SnapInfo>());

    /** Speichert pro Nick, ob an diesen ein Bild gesendet werden darf. */
    private final Map<String, Boolean> canSendByNick = Collections.synchronizedMap(new HashMap<String, Boolean>());

    public final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

    // Property-Namen
    public static final String PROPERTY_SNAP_STATUS = "SNAP_STATUS";
    public static final String PROPERTY_SNAP_CAN_VIEW = "SNAP_CAN_VIEW";
    public static final String PROPERTY_SNAP_RUNNING = "SNAP_RUNNING";

    public SnapCache(GroupChat groupChat)
    {
        this.groupChat = groupChat;
        // Receives server events of these two types through treat.
        groupChat.getEventObservers().registerObserver(new Object[]
        {"SNAP_STATUS_INFORMATION", //
                "CHANGE_SNAP_UPLOAD_STATUS"}, this);

        // Befehle »/embeddedSnap« und »/fotoblock« sollen ebenfalls verarbeitet werden
        groupChat.addAppletCommandObserver("embeddedSnap", this);
        groupChat.addAppletCommandObserver("fotoblock", this);

        /* Snaps-Button, der im privat verwendet werden kann */
        groupChat.getChannelButtonManager().addChannelButtonFilter(new ChannelButtonFilter()
        {
            @Override
            public boolean checkActivateButton(ChannelButtonData button, ChatWindow window)
            {
                final String buttonName = button.getName();
                // The filter answers only for the two snap buttons; for any other button it
                // returns false.
                if (!"Snap".equals(buttonName) && !"SnapInactive".equals(buttonName))
                    return false;
                if (!(window instanceof PrivateFrame))
                    return false;
                Vector partners = ((PrivateFrame) window).getPartnerNames();
                if (partners.size() != 1)
                    return false; // Button nur anzeigen, wenn es sich um einen einfachen Privat-Channel handelt (nicht, wenn mehr als 2 Leute drin)
                String partnername = (String) partners.get(0);
                if (groupChat.isButler(partnername) || groupChat.getNick().equalsIgnoreCase(partnername))
                    return false; // wenn zum Butler oder zu sich selbst flüstern, auch nicht anzeigen!
                // Exactly one of the two buttons is shown: Snap when sending is known allowed,
                // SnapInactive otherwise, including while still unknown.
                final boolean isMyCandidate = canSendSnapTo(partnername, true);
                return isMyCandidate && "Snap".equals(buttonName) || !isMyCandidate && "SnapInactive".equals(buttonName);
            }
        });
    }

    /**
     * Both caches belong to one nick; a nick change clears them, so old permissions and snap
     * states are not reused.
     */
    public void checkNick()
    {
        String nick = this.groupChat.getNick();
        if (!nick.equals(lastNick))
        {
            lastNick = nick; // der Nick hat sich geändert. Cache leeren!
            infoByFotoId.clear();
            canSendByNick.clear();
        }
    }

    /**
     * Gibt ein entsprechendes informationsobjekt für einen bestimmten snap zurück. Wenn noch kein solches Objekt exisiert, dann wird es angelegt, und
     * anschließend werden die dafür notwendigen Informationen über den Server aktualisiert.
     */
    public SnapInfo getInfo(String snap)
    {
        // Expects "{snap}<fotoId>|<type>|<sender>"; fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and a non-numeric id NumberFormatException.
        String[] split = snap.substring("{snap}".length()).split("\\|");
        final long fotoId = Long.parseLong(split[0]);
        String type = split[1];
        String sender = TextUtils.unescapeBackslashes(split[2]);

        // Suche, ob schon ein CachedSnapInfo existiert und lege ggf. eins an
        // (die Anfrage beim Server findet außerhalb des synchronized-Blocks statt)
        boolean requestInfoFromServer = false;
        SnapInfo info;
        // Lookup and insert are atomic together, so two callers for one id share a single SnapInfo
        // and request only once.
        synchronized (infoByFotoId)
        {
            info = infoByFotoId.get(fotoId);
            if (info == null)
            {
                info = new SnapInfo(fotoId, type, sender, snap, this);
                infoByFotoId.put(fotoId, info);
                // No status request for a non-photo snap whose sender is the own nick.
                requestInfoFromServer = info.isFoto() || !sender.equals(groupChat.getNick());
            }
        }

        // get status from server
        if (requestInfoFromServer)
        {

            // mich beim Server zum informiertwerden anmelden
            Protocol request = groupChat.getProtocolTranscoder().newProtocol_2("REQUEST_SNAP_STATUS");
            request.setString("TEXT", snap);
            groupChat.put(request);
        }

        return info;
    }

    @Override
    public boolean treat(IEventToken ob)
    {
        if (ob instanceof Protocol)
        {
            try
            {
                // Any failure while handling is printed and reported as not handled, rather than
                // escaping into the event dispatch.
                treat((Protocol) ob);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    public void treat(Protocol pro)
    {
        try {
	        if (pro.isType("SNAP_STATUS_INFORMATION"))
	        {
	            // SNAP_DOWNLOAD_INFORMATION <FOTO_ID>...</FOTO_ID> <SNAP_STATUS>...</SNAP_STATUS>
	            // </SNAP_DOWNLOAD_INFORMATION>
	            long fotoId = pro.get_2("SNAP_DOWNLOAD_INFORMATION").getLong("FOTO_ID");
	            // Events for ids not in the cache, for example after a nick change cleared it, are
	            // ignored.
	            SnapInfo info = this.infoByFotoId.get(fotoId);
	            if (info != null)
	                info.update(pro);
	        }
	        else if (pro.isType("CHANGE_SNAP_UPLOAD_STATUS"))
	        {
	            // CHANGE_SNAP_UPLOAD_STATUS <NICKNAME TYPE=ARRAY>...</NICKNAME> <SNAP_UPLOAD_STATUS>ALLOWED</SNAP_UPLOAD_STATUS>
	            // </CHANGE_SNAP_UPLOAD_STATUS>
	            boolean updateAllowed = pro.isConstValue("SNAP_UPLOAD_STATUS", "ALLOWED");
	            for (String nick : (Vector<String>) pro.getArray("NICKNAME"))
	            {
	                this.updateCanSendSnaps(nick, updateAllowed);
	            }
	        }
        }
        catch (SnapCacheException e){};
    }

    /**
     * The own nick is never stored; after a store both snap buttons are re-evaluated for all
     * windows.
     */
    public void updateCanSendSnaps(String nick, boolean allowed)
    {
        if (!groupChat.getNick().equalsIgnoreCase(nick))
        {
            this.canSendByNick.put(nick.toLowerCase(), allowed);
            ChannelButtonManager mgr = this.groupChat.getChannelButtonManager();
            mgr.addOrRemoveChannelButtons("Snap");
            mgr.addOrRemoveChannelButtons("SnapInactive");
        }
    }

    /**
     * Verarbeitet die Befehle »/fotoblock« und »/embeddedSnap«.
     */
    @Override
    public boolean handle(String command, String argument, String textToReplyTo, Frame frame, String withInMessage)
    {
        if ("fotoblock".equalsIgnoreCase(command))
        {
            // A leading "!" allows the sender's photos, otherwise they are blocked; an empty name
            // does nothing but still counts as handled.
            String senderName = argument.trim();
            if (senderName.isEmpty())
                return true;
            SnapStatus newStatus = SnapStatus.NO;
            if (senderName.startsWith("!"))
            {
                senderName = senderName.substring(1);
                newStatus = SnapStatus.YES;
            }
            updateSnapStatus(senderName, newStatus);
            if (frame instanceof GroupFrame)
            {
                ((GroupFrame) frame).getTextPanel().print("Fotos von " + senderName + " wurden " + (newStatus == SnapStatus.YES ? "erlaubt." : "blockiert."));
            }
            return true;
        }
        if (!"embeddedSnap".equalsIgnoreCase(command))
            return false;

        final String[] split = argument.split(":");
        // A non-numeric id throws NumberFormatException; an unknown id or unknown action is
        // ignored but reported as handled.
        long fotoId = Long.parseLong(split[0]);
        SnapInfo info = this.infoByFotoId.get(fotoId);
        if (info != null)
        {
            if (split.length > 1)
            {
                if ("ok".equals(split[1]))
                {
                    updateSnapStatus(info.getSender(), SnapStatus.YES);
                }
                else if ("deny".equals(split[1]))
                {
                    updateSnapStatus(info.getSender(), SnapStatus.NO);
                }
                else if ("show".equals(split[1]))
                {
                    info.showPopup();
                }
                else if ("save".equals(split[1]))
                {
                    info.saveToFile(frame);
                }
            }
        }
        return true;
    }

    public void updateSnapStatus(String senderName, SnapStatus newStatus)
    {
        SnapInfo[] infos;
        synchronized (this.infoByFotoId)
        {
            // Copies under the lock so setStatus, which may notify listeners, runs without holding
            // the map.
            infos = this.infoByFotoId.values().toArray(new SnapInfo[this.infoByFotoId.size()]);
        }
        for (SnapInfo info : infos)
        {
            if (senderName.equalsIgnoreCase(info.getSender()))
                info.setStatus(newStatus);
        }
        // den StatusÄnderungs-Befehl zum Server senden
        Protocol toServer = this.groupChat.getProtocolTranscoder().newProtocol_2("CHANGE_SNAP_STATUS");
        toServer.addToArray("NICKNAME", senderName);
        toServer.setConst("SNAP_STATUS", newStatus.name());
        this.groupChat.put(toServer);
    }

    public GroupChat getServer()
    {
        return groupChat;
    }

    /**
     * Returns false while the permission is unknown; with update set it records false at once and
     * asks the server, so only the first call sends a request.
     */
    public boolean canSendSnapTo(String partnerName, boolean update)
    {
        if (groupChat.getNick().equalsIgnoreCase(partnerName))
        {
            return false;
        }
        Boolean optCanSendSnap = this.canSendByNick.get(partnerName.toLowerCase());
        if (optCanSendSnap != null)
        {
            return optCanSendSnap;
        }
        else if (update)
        {
            // optCanSendSnap is not present --> schicke Requests zum Server

            this.updateCanSendSnaps(partnerName, false);

            // sende Request zum Server
            Protocol toServer = this.groupChat.getProtocolTranscoder().newProtocol_2("REQUEST_SNAP_UPLOAD_STATUS");
            toServer.setString("NICKNAME", partnerName);
            this.groupChat.put(toServer);
        }
        return false;
    }
}
