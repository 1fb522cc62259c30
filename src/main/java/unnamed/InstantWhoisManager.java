/*
 * Schedules, fetches, caches and displays hover popup whois panels for chat nicknames, running its
 * steps as keyed delayed tasks on a TimeoutQueue. startWhois turns a hover into an
 * InstantWhoisEntry and queues a RequestTimeout, which sends REQUEST_INSTANT_WHOIS, and a
 * ShowTimeout, which puts the popup on screen; removeNick, hideCurrent and property events queue
 * HideTimeouts that take it down. Replies reach handleProtocol, are matched to the requesting
 * entry by identity hash, cached by lowercased name here and on each GroupFrame, and rendered into
 * the entry's text panel. The shared lastTarget, currentTarget, previousTarget and activeTarget
 * fields decide whether a popup is reused, replaced or kept. Per-entry timings are batched and
 * sent as INSTANT_WHOIS_STATS.
 */
package unnamed;

import base.BackgroundPainter;
import base.GroupChat;
import base.GroupFrame;
import base.HyperList;
import base.PrivateFrameParent;
import base.TextPanel;
import base.TimeoutQueue;
import base.Timeoutable;
import base.instantwhois.InstantWhoisFacade$ArrayOutOfBoundsException;
import base.instantwhois.InstantWhoisFacade$HideInstantWhoisTimeout$NullPointerException;
import base.instantwhois.InstantWhoisFacade$ShowInstantWhoisTimeout$NullPointerException;
import base.instantwhois.InstantWhoisTarget;
import base.module.Protocol;
import base.whois2.Whois2Frame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class InstantWhoisManager implements PropertyChangeListener
{
    /**
     * Entry states; startWhois sets REQUESTED and then SHOWN right after queueing the request, and
     * removeNick sets HIDDEN.
     */
    public static final byte STATE_REQUESTED = 1;
    public static final byte STATE_SHOWN = 2;
    public static final byte STATE_HIDDEN = 3;

	private final GroupChat chat;
    
    /**
     * Most recently started entry. HideTimeout keeps a popup on screen while this entry shares its
     * target, so code that hides for good clears it first.
     */
    public InstantWhoisEntry lastTarget;
	public InstantWhoisEntry currentTarget;   //current instant whois object - the instant whois we're showing/awaiting (NOT hiding)
	/**
	 * Set when a request is sent and when a popup is shown; cleared with currentTarget when that
	 * same entry hides.
	 */
	public InstantWhoisEntry previousTarget;  //the entry a served whois is matched against
		
	public InstantWhoisEntry activeTarget;	  //entry whose popup is on screen; its components are reused when another entry of the same target is shown
    public TimeoutQueue queue = new TimeoutQueue();
	/**
	 * Names in first-insertion order, used to evict the oldest when the cache passes 1000 names.
	 */
	public Vector cacheOrder = new Vector();
	/**
	 * Lowercased name to served whois Protocol.
	 */
	public Hashtable cache = new Hashtable();
    /**
     * Minimum gap in milliseconds between two stats sends.
     */
    public long timeoutMillis = 15000 * 2;
    public long lastStatsSent = 0;

    /**
     * Entries waiting for their shown and visible durations to be recorded.
     */
    private final Vector statsQueue = new Vector();
	private final Vector requestTimes = new Vector();
	private final Vector viewTimes = new Vector();
    /**
     * Used as a set (each name maps to itself) of names the server reported missing; ShowTimeout
     * shows nothing for them until a serve removes the name.
     */
    private final Hashtable missingUsers = new Hashtable();
    /**
     * Used as a set of name-and-place keys that are throttled; RefreshKeyTimeout releases each key
     * after 30 s.
     */
    private final Hashtable refreshKeys = new Hashtable();
	/**
	 * Identity hash of an entry to the entry, for entries whose request was sent but not yet
	 * answered.
	 */
	private final Hashtable pendingById = new Hashtable();
    
    public InstantWhoisManager(GroupChat chat)
	{
		this.chat = chat;
		currentTarget = null;
		previousTarget = null;
	}

	/**
	 * Only normalizes the nickname and hands everything to a WhoisRequestTimeout on the queue, so
	 * this call changes no other state.
	 */
	public void requestWhois(final String _nick, final String key, final Object data, final InstantWhoisTarget target, final Rectangle bounds, final String id)
	{
		try
		{
			final String nick = extractNickname(_nick);

			queue.add(new WhoisRequestTimeout(this, nick, key, data, target, bounds, id));
		}
		catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * Drops a fixed two-character prefix. For colon-separated text it then returns the first
	 * trimmed piece that is neither empty nor starts with "sid~", e.g. "sid~9: bob :x" gives
	 * "bob". With no colon, or when every piece is skipped, the text comes back with only the
	 * prefix removed and untrimmed. Null stays null.
	 */
	private final String extractNickname(String text)
	{
		if (text != null && text.startsWith("\u0256\u0255"))
			text = text.substring("\u0256\u0255".length());

		if (text != null && text.contains(":"))
		{
			String[] vals = TextUtils.splitChar(text, ':');
			
			for (int i = 0; i < vals.length; i++)
			{
				vals[i] = vals[i].trim();
				if (!vals[i].isEmpty() && !vals[i].startsWith("sid~"))
					return vals[i];
			}
		}

		return text;
	}

	private final void startWhois(final String nick, final String key, final Object data, final InstantWhoisTarget target, final Rectangle bounds, final String id)
	{
        // A new request for the same key revokes any hide or request cancel still pending for it,
        // so hovering again keeps an existing popup alive.
        queue.cancel(hideKey(key));
        queue.cancel(cancelRequestKey(key));

        // Of the arguments, only id may be null.
        if (nick == null || key == null || data == null || target == null || bounds == null)
            return;

        boolean hasCurrent = currentTarget != null;
        boolean hasPrevious = previousTarget != null;

        // A key that is already shown or still awaited is not requested twice.
        if ((hasCurrent && currentTarget.getKey().equals(key)) || (hasPrevious && previousTarget.getKey().equals(key)))
            return;

        InstantWhoisEntry request = new InstantWhoisEntry(
            nick,
            key,
            chat,
            target,
            getPriority(data),
            bounds,
            data instanceof HyperList.Content,
            data instanceof ContentType ? (ContentType)data : null,
            id);
            
        long millis = computeShowDelay(request, data); //use INFORMATION about the request to determine the delay we use

        // A non-positive configured delay turns off requests for this kind of hover.
        if (millis <= 0)
            return;

        statsQueue.addElement(request);
        lastTarget = request;

        // InstantWhoisTimeout reads the entry's remaining time in its constructor. Each
        // setExpiryIn must therefore come right before the timeout it is meant for, and the
        // RequestTimeout keeps its deadline when the expiry is changed below.
        request.setExpiryIn(millis);
        request.setState(STATE_REQUESTED);
        queue.add(new RequestTimeout(request));
        
        request.setState(STATE_SHOWN);

        // Forced serves pass this manager as data and get 0, so they show at once; a negative
        // delay skips the ShowTimeout.
        millis = getRequestDelay(request, data);

        if (millis >= 0)
        {
            request.setExpiryIn(millis);
            queue.add(new ShowTimeout(request));
        }
	}

	/**
	 * Removal is deferred through a NickRemovalTimeout on the queue.
	 */
	public void clearNick(String nick)
	{
		try
		{
			queue.add(new NickRemovalTimeout(this, nick));
		}
		catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
		{
		}
	}

	/**
	 * The argument is compared with entry keys, not names, and is also used to cancel the show
	 * timeout keyed by it.
	 */
	public void removeNick(String nick)
	{
        queue.cancel(showKey(nick));

		if (lastTarget != null && lastTarget.getKey().equals(nick))
		{
            // CancelTimeout drops the pending RequestTimeout for this key after half the request
            // delay, unless startWhois for the same key cancels it first.
            queue.add(new CancelTimeout(lastTarget));
                
            lastTarget = null;

			if (activeTarget != null)
            {
                // getHideDelay ignores its argument. A non-positive value is raised to 1 ms so the
                // hide still goes through the queue.
                long delay = getHideDelay(currentTarget);
                
                if (delay <= 0)
                    delay = 0 + 1;

				activeTarget.setExpiryIn(delay);
                queue.add(new HideTimeout(activeTarget));
            }
		}

        if (currentTarget != null && currentTarget.getKey().equals(nick))
		{
			long delay = getHideDelay(currentTarget);

			if (delay <= 0)
				delay = 0 + 1;

			currentTarget.setExpiryIn(delay);
            currentTarget.setState(STATE_HIDDEN);
			queue.add(new HideTimeout(currentTarget));
            // A current entry may still be waiting for its request, so that request is revoked as
            // well.
            queue.add(new CancelTimeout(currentTarget));
		}
		else if (previousTarget != null && previousTarget.getKey().equals(nick))
		{
			// An entry that is only awaiting its reply is forgotten, so a late SERVE_INSTANT_WHOIS
			// for it no longer matches.
			previousTarget = null;
		}

        // Stats work is queued only while more than one entry is waiting.
        if (statsQueue.size() > 1)
            queue.add(new StatsGenerateTimeout());

	}
	
	/**
	 * Defers handling by wrapping the protocol in a ProtocolTimeout on the queue.
	 */
	public void queueProtocol(final Protocol incoming)
	{
		try
		{
			queue.add(new ProtocolTimeout(this, incoming));
		}
		catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
		{
		}
	}

	public void handleProtocol(final Protocol incoming)
	{
		if (incoming.isType("FORCED_SERVE_INSTANT_WHOIS"))
		{
            String channelName = incoming.getString("CHANNEL_NAME");
			String reqNick = incoming.getString("NICK");
			GroupFrame gui = (GroupFrame) chat.getGroupFrame(channelName);

			// A forced serve acts like a hover with an empty rectangle. Passing this manager as
			// the data makes getRequestDelay return 0, so it is shown at once.
			// Already on the queue, so the request starts here; lastTarget becomes its entry only
			// when one was started (before the applet configuration, none is).
			InstantWhoisEntry before = lastTarget;
			startWhois(extractNickname(reqNick), "forced:" + reqNick + ":", this, gui, new Rectangle(), "3210");

			if (lastTarget != before)
				registerRefresh(lastTarget);
		}
		else if (incoming.isType("SERVE_INSTANT_WHOIS"))
		{
            // INT_ID carries the System.identityHashCode that RequestTimeout sent for the
            // requesting entry.
            int identityHash = incoming.getInt("INT_ID");
            // Any pending entry with that id gets the content cached, even if it is no longer the
            // entry being awaited.
            Object data = pendingById.remove(new Integer(identityHash));
            
            if (data != null && data instanceof InstantWhoisEntry)
            {
                InstantWhoisEntry entry = (InstantWhoisEntry)data;
                cacheWhois(entry.name, incoming.getProtocol("INSTANT_WHOIS_CONTENT"), entry.getTarget());
            }

			InstantWhoisEntry request = previousTarget;
			
			if (request == null)
				return;
				
			int requestHashCode = System.identityHashCode(request);

			// Only the reply for previousTarget is rendered; replies for superseded entries stop
			// after caching.
			if (identityHash != requestHashCode)
			{
				return;
			}

			request.markFirstHidden();
			// A successful serve lifts the missing-user block that ShowTimeout checks.
			missingUsers.remove(request.name);
							
			cacheWhois(request.name, incoming.getProtocol("INSTANT_WHOIS_CONTENT"), request.getTarget());

			applyCachedWhois(request.name, request);

			Rectangle bounds = request.getBounds();
			Rectangle pluginDimensions = request.getTarget().getInstantWhoisParentSize();
			Dimension myDimension = request.getSize();

			// Placement avoids visible children of the target component, except the popup
			// currently on screen in the same target.
			Rectangle[] avoid = collectObstacles(request, activeTarget);
			Rectangle myRect = PulldownPlacer.findPlacementAvoiding(bounds, pluginDimensions, myDimension, request.isPrivate(), avoid, null);
			
			request.applyBounds(myRect);
		}
        else if (incoming.isType("INSTANT_WHOIS_PREFETCH"))
		{
            boolean foundCurrent = false;
            InstantWhoisEntry request = currentTarget; //current whois we're showing
            // Placeholder so the name comparison below has a string when nothing is current.
            String target = "@:@";

            if (request != null && request.name != null)
                target = request.name.toLowerCase();

            Vector prefetches = incoming.getArray("INSTANT_WHOIS_PREFETCH_ITEM");
			String channelName = incoming.getString("CHANNEL_NAME");
			GroupFrame gui = (GroupFrame)chat.getGroupFrame(channelName);
            
            for (int i = 0; i < prefetches.size(); i++)
            {
                String name = ((Protocol)prefetches.elementAt(i)).getString("NICK");            
                // Every prefetched item is cached against the channel's frame; the current target
                // is re-rendered once at most, after the loop.
                cacheWhois(name, ((Protocol)prefetches.elementAt(i)).getProtocol("INSTANT_WHOIS_CONTENT"), gui);

                if (name != null && !foundCurrent && target.equals(name.toLowerCase()))
                {
                    foundCurrent = true;
                }
            }

            if (foundCurrent)
            {                    
                applyCachedWhois(request.name, request);
            }
		}
        else if (incoming.isType("SERVE_INSTANT_WHOIS_MISSING_USER"))
		{
            int identityHashCode = incoming.getInt("INT_ID");

            if (previousTarget != null && System.identityHashCode(previousTarget) == identityHashCode)
            {
                // The awaited entry is not shown yet, so its ShowTimeout is cancelled before the
                // hide runs directly instead of through the queue.
                queue.cancel(showKey(previousTarget.key));
                // Recording the name makes later ShowTimeouts for it return early and lets
                // HideTimeout remove the popup even when lastTarget shares the target.
                missingUsers.put(previousTarget.name, previousTarget.name);
                new HideTimeout(previousTarget).timeIsUp();
            }
            else if (currentTarget != null && System.identityHashCode(currentTarget) == identityHashCode)
            {
                missingUsers.put(currentTarget.name, currentTarget.name);
                new HideTimeout(currentTarget).timeIsUp();
            }
		}
	}

	/**
	 * Prefers the copy cached on the entry's GroupFrame, then this manager's cache, both keyed by
	 * lowercased name. With neither, the entry's text panel is cleared so stale text is not left
	 * showing.
	 */
	private final void applyCachedWhois(String name, InstantWhoisEntry entry)
	{
		if (name == null)
			return;

       	Object obj = null;

        if (entry.getTarget() instanceof GroupFrame)
            obj = ((GroupFrame)entry.getTarget()).getCachedInstantWhois(name.toLowerCase());

		if (obj == null)
			obj = cache.get(name.toLowerCase());

		if (obj != null && entry != null)
			renderWhois(entry, (Protocol)obj);
		else if (entry != null)
			entry.getTextPanel().clear();
	}

	/**
	 * Reads panel size, background image id, default colour, font size and text from the served
	 * protocol; setSize takes width before height.
	 */
	private final void renderWhois(InstantWhoisEntry request, Protocol whois)
	{
		Protocol whoisPanelSettings = whois.getProtocol("PANEL_SETTINGS");
		short contentAreaPixelHeight = whoisPanelSettings.getShort("CONTENT_AREA_PIXEL_HEIGHT");
		short contentAreaPixelWidth = whoisPanelSettings.getShort("CONTENT_AREA_PIXEL_WIDTH");
		String imageBoxID = whoisPanelSettings.getString("IMAGEBOX_ID");

		Protocol reply = whois.getProtocol("TEXTPANELTEXT");
		Color defaultTextColor = reply.getProtocol("DEFAULT_COLOR").getColor();
		byte defaultTextsize = reply.getProtocol("DEFAULT_FONTSIZE").getByte("FONTSIZE");
		String textToDisplay2 = reply.getString("TEXT");

		request.setSize(contentAreaPixelWidth, contentAreaPixelHeight);
		request.getTextPanel().setForeground(defaultTextColor);
		request.getTextPanel().setStandardTextColor(defaultTextColor);
		request.getTextPanel().setFont(AppletUtils.getDefaultFont(false, false, defaultTextsize));
		// Repaint stays off while the panel is cleared and refilled, so neither the old nor the
		// partial text is drawn; it is turned back on after printing.
		request.getTextPanel().disableRepaint();
		request.getTextPanel().clear();

		BackgroundPainter back = request.getTextPanel().getBackgroundPainter();
		
		// Only a ComponentBackgroundPainter loads the image box; other painters keep their
		// background.
		if (back instanceof ComponentBackgroundPainter)
			((ComponentBackgroundPainter)back).loadImage(imageBoxID, 0);

		request.getTextPanel().print(textToDisplay2, false, false);
		request.getTextPanel().enableRepaint();

		Component[] comps = request.getComponents();

		for (int i = 0; i < comps.length; i++)
			comps[i].repaint();
	}

	private final void cacheWhois(String name, Protocol obj, InstantWhoisTarget target)
	{
		// Keys are lowercased. findUpToDate may substitute an already-cached protocol with the
		// same INT_HASH, so identical content is held as one object.
		name = name.toLowerCase();
		obj = findUpToDate(name, obj);

        // Replacing an existing name keeps its place in cacheOrder. Adding the 1001st distinct
        // name evicts the oldest, so at most 1000 names stay cached.
        if (cache.put(name, obj) == null)
        {
            cacheOrder.addElement(name);
    
            if (cacheOrder.size() > 1000)
            {
                cache.remove(cacheOrder.elementAt(0));
                cacheOrder.removeElementAt(0);
            }
        }
        
		// Each GroupFrame target also keeps its own copy, which applyCachedWhois reads first.
		if (target != null && target instanceof GroupFrame)
			((GroupFrame)target).cacheInstantWhois(name, obj);
	}

    /**
     * Looks for a cached protocol whose INT_HASH equals the incoming one, first in this manager's
     * cache and then in each channel frame's cache, and returns it instead. With no match the
     * incoming protocol is returned.
     */
    private final Protocol findUpToDate(String name, Protocol obj)
	{
		try
		{
			name = name.toLowerCase();
			int hash = obj.getInt("INT_HASH"); //if at any point we reach a protocol that contains the name:hash, then we know this is up to date, and we can just use the old cached version
			Protocol nobody = (Protocol)cache.get(name);

	        if (nobody != null)
	        {
	            int nobodyHash = nobody.getInt("INT_HASH");

	            if (nobodyHash == hash)
	                return nobody;
	        } 

			Enumeration all = chat.getAllChannels();

			while (all.hasMoreElements())
			{
				GroupFrame gui = (GroupFrame)all.nextElement();

				if (gui != null)
				{
	                Protocol res = gui.getCachedInstantWhois(name);
	                
	                if (res != null)
	                {
				        int resHash = res.getInt("INT_HASH");
	                    
	                    if (resHash == hash)
	                        return res;
	                }
				}
			}

			return obj;
		}
		catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
		{
			return null;
		}
	}

	/**
	 * Chooses the wait before a request is sent. Private entries use millisToRequestAlt. Hovers
	 * over a TextPanel use w2MillisToRequest when the overlapping target's fourth ancestor is a
	 * Whois2Frame or AlternateWhoisFrame, else millisToRequest. Any other data, including null,
	 * uses nickListMillisToRequest.
	 */
	private final long computeShowDelay(InstantWhoisEntry request, Object extra)
	{
        if (request != null && request.isPrivate())
            return chat.appletConfig.chatSettings.millisToRequestAlt;
     
		if (extra instanceof TextPanel)
		{
            TextPanel t = (TextPanel)extra;

            if (t.getOverlappingTarget() instanceof OverlapTarget)
            {
                try  //the parent chain may be shorter than four levels
                {
                    OverlapTarget o = (OverlapTarget)t.getOverlappingTarget();

                    if (o.getParent().getParent().getParent().getParent() instanceof Whois2Frame)
                        return chat.appletConfig.chatSettings.w2MillisToRequest;
                    else if (o.getParent().getParent().getParent().getParent() instanceof AlternateWhoisFrame)
                        return chat.appletConfig.chatSettings.w2MillisToRequest;
                }
                catch (Exception e)
                {
                }
            }
            
            return chat.appletConfig.chatSettings.millisToRequest;
        }

		return chat.appletConfig.chatSettings.nickListMillisToRequest;
    }

	/**
	 * Returns the configured hide delay for every entry.
	 */
	private final long getHideDelay(InstantWhoisEntry who)
	{
		try
		{
			return chat.appletConfig.chatSettings.millisToHide;
		}
		catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
		{
			return 0L;
		}
    }

	/**
	 * Wait between queueing the request and showing the popup: 0 for forced serves, whose data is
	 * this manager, else millisToShow.
	 */
	private final long getRequestDelay(InstantWhoisEntry req, Object extra)
	{
		try
		{
	        if (extra instanceof InstantWhoisManager)
	            return 0L;
	            
			return chat.appletConfig.chatSettings.millisToShow;
		}
		catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
		{
			return 0L;
		}
    }

    /**
     * Every entry gets priority 0.
     */
    private final byte getPriority(Object target)
	{
        return 0;
    }

    /**
     * Converts a delay into an absolute nanosecond deadline and clamps negatives to now: 250 ms
     * gives now + 250,000,000 ns, and -50 ms gives now.
     */
    private static long clampedDeadline(long delayMillis)
	{
		try
		{
			return AppletUtils.currentTimeNanos() + Math.max(delayMillis, 0L) * 1000000L;
		}
		catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
		{
			return 0L;
		}
    }

    /**
     * Throttles requests per name and place. The key joins the name with the private frame's
     * channel name or, without one, the target's identity hash, e.g. "bob:#lobby". While the key
     * is held (30 s, until RefreshKeyTimeout), further calls return false and RequestTimeout sends
     * nothing.
     */
    private final boolean registerRefresh(InstantWhoisEntry request)
	{
		PrivateFrameParent parent = request.getTarget().getPrivateFrameParentForInstantWhois();
		String refreshKey = request.name + ":" + (parent == null ? "" + System.identityHashCode(request.getTarget()) : parent.getChannelName());
		
		// Hashtable.contains checks values, which equal the keys here.
		if (refreshKeys.contains(refreshKey))
			return false;

		refreshKeys.put(refreshKey, refreshKey);
		queue.add(new RefreshKeyTimeout(refreshKey));
		
		return true;
    }

	/**
	 * Collects bounds of visible, parented children of the target component, so the popup can be
	 * placed off them. It skips the active popup's components when that popup is in the same
	 * target.
	 */
	private final Rectangle[] collectObstacles(InstantWhoisEntry req, InstantWhoisEntry active)
	{
		try
		{
			Vector rects = new Vector();

			Component[] recipientComps = (active != null && req.getTarget() == active.getTarget()) ? active.getComponents() : new Component[0];
			Component[] from = req.getTarget().getInstantWhoisTargetComponent().getComponents();
			Hashtable otherItems = toSet(recipientComps);

			// The loop stops before the last child, so that child never adds a rectangle.
			for (int i = 0; i < from.length - 1; i++)
			{
				if (otherItems.containsKey(from[i]))
					continue;

				if (from[i].isVisible() && from[i].getParent() != null)
					rects.addElement(from[i].getBounds());

			}

			Rectangle[] result = new Rectangle[rects.size()];

			for (int i = 0; i < rects.size(); i++)
				result[i] = (Rectangle) rects.elementAt(i);

			return result;
		}
		catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
		{
			return null;
		}
	}

	/**
	 * Maps each object to itself to give a lookup set; Components compare by identity.
	 */
	private final Hashtable toSet(Object[] objs)
	{
		try
		{
			Hashtable set = new Hashtable();

			for (int i = 0; i < objs.length; i++)
				set.put(objs[i], objs[i]);

			return set;
		}
		catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
		{
			return null;
		}
	}

    /**
     * Each kind of timeout gets its own prefixed key, so the queue can cancel one kind for a key
     * without touching the others; key "bob" gives "request-bob", "show-bob", "hide-bob" and
     * "cancelrequest-bob".
     */
    private static String requestKey(String nick)
    {
        try
        {
            return "request-" + nick;
        }
        catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
        {
            return null;
        }
    }
    
    private static String cancelRequestKey(String nick)
    {
        try
        {
            return "cancelrequest-" + nick;
        }
        catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
        {
            return null;
        }
    }

    private static String hideKey(String nick)
    {
        try
        {
            return "hide-" + nick;
        }
        catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
        {
            return null;
        }
    }

    private static String showKey(String nick)
    {
        try
        {
            return "show-" + nick;
        }
        catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
        {
            return null;
        }
    }
    
    /**
     * Keys an ActivationTimeout by the entry's key.
     */
    private static String refreshRequestKey(InstantWhoisEntry request)
    {
        try
        {
            return "refreshrequest-" + request.key;
        }
        catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
        {
            return null;
        }
    }

    /**
     * Hides the current popup with a zero expiry. lastTarget is dropped first so HideTimeout does
     * not keep the popup because it shares a target.
     */
    public void hideCurrent()
	{
		if (currentTarget != null)
		{
            if (currentTarget == lastTarget)
                lastTarget = null;
                
            currentTarget.setExpireTime(0);
			queue.add(new HideTimeout(currentTarget));
		}
    }

    /**
     * Hides the current popup when a frame is created, when its own text panel fires "wntTBHdn",
     * when the GUI it is shown in is removed (new value) or when its group frame closes (old
     * value).
     */
    @Override
    public void propertyChange(PropertyChangeEvent e)
	{
        if ("FRAME_CREATED".equals(e.getPropertyName()))
		{
            hideCurrent();
        }
		else if ("wntTBHdn".equals(e.getPropertyName()))
		{
			if (currentTarget != null && e.getSource() == currentTarget.getTextPanel())
				hideCurrent();
		}
        else if ("REMOVEEXTRAGUI".equals(e.getPropertyName()))
		{
            Object oldMenu = e.getNewValue();

            if (currentTarget != null && currentTarget.getTarget() == oldMenu)
                hideCurrent();
        }
		else if ("CLOSE_GROUP_FRAME".equals(e.getPropertyName()))
		{
            Object target = e.getOldValue();

            if (currentTarget != null && currentTarget.getTarget() == target)
                hideCurrent();
        }
    }

   	/**
   	 * Acts on the current entry only: it cancels the pending request and show, clears lastTarget
   	 * for the same reason as hideCurrent, and hides at once.
   	 */
   	public void cancelIfCurrent(final String nick)
	{
		if (currentTarget != null && currentTarget.getKey().equals(nick))
		{
			final InstantWhoisEntry request = currentTarget;

            if (lastTarget == currentTarget)
                lastTarget = null;
                
            queue.cancel(requestKey(nick));
            queue.cancel(this.showKey(nick));
			request.setExpiryIn(0L);

         	queue.add(new HideTimeout(request));
		}
	}   

    /**
     * Like clampedDeadline but without clamping, so a negative delay gives a deadline in the past.
     */
    private static long deadlineAfter(long millis)
	{
		try
		{
			return AppletUtils.currentTimeNanos() + millis * 1000000L;
		}
		catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
		{
			return 0L;
		}
    }

	/**
	 * Delays below 100 ms turn periodic re-requests off; otherwise an ActivationTimeout
	 * re-requests after updateVisibleRequestMillis.
	 */
	public void scheduleActivation(InstantWhoisEntry request)
	{
		try
		{
			long hoverRequestDelay = chat.appletConfig.chatSettings.updateVisibleRequestMillis;

			if (hoverRequestDelay < 100)
				return;
				
			queue.add(new ActivationTimeout(hoverRequestDelay, request));
		}
		catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
		{
		}
	}

    /**
     * Static bridges give code outside this instance access to private helpers; facade exceptions
     * are swallowed and yield neutral results.
     */
    public static void requestWhoisFor(
        InstantWhoisManager self,
        String nick,
        String key,
        Object data,
        InstantWhoisTarget target,
        Rectangle bounds,
        String id)
    {
        try
        {
            self.startWhois(nick, key, data, target, bounds, id);
        }
        catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
        {
        }
    }

    public static long computeShowDelayFor(InstantWhoisManager self, InstantWhoisEntry request, Object extra)
    {
        try
        {
            return self.computeShowDelay(request, extra);
        }
        catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
        {
            return 0L;
        }
    }

    public static long clampedDeadlineFor(long delayMillis)
    {
        return clampedDeadline(delayMillis);
    }

    public static String cancelRequestKeyFor(String nick)
    {
        return cancelRequestKey(nick);
    }

    public static String requestKeyFor(String nick)
    {
        return requestKey(nick);
    }

    public static GroupChat getChat(InstantWhoisManager self)
    {
        return self.chat;
    }

    public static boolean registerRefreshFor(InstantWhoisManager self, InstantWhoisEntry request)
    {
        try
        {
            return self.registerRefresh(request);
        }
        catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
        {
            return false;
        }
    }

    /**
     * Returns the live table, not a copy; changes affect how replies are matched.
     */
    public static Hashtable getPending(InstantWhoisManager self)
    {
        return self.pendingById;
    }

    public static String showKeyFor(String nick)
    {
        return showKey(nick);
    }

    public static Hashtable getMissingUsers(InstantWhoisManager self)
    {
        return self.missingUsers;
    }

    public static void setComponentsVisibleFor(Component[] comps, boolean visible)
    {
        try
        {
            setComponentsVisible(comps, visible);
        }
        catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
        {
        }
    }

    public static void applyCachedWhoisFor(InstantWhoisManager self, String name, InstantWhoisEntry request)
    {
        try
        {
            self.applyCachedWhois(name, request);
        }
        catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
        {
        }
    }

    public static String hideKeyFor(String nick)
    {
        return hideKey(nick);
    }

    public static long deadlineAfterFor(long millis)
    {
        return deadlineAfter(millis);
    }

    public static Vector getStatsQueue(InstantWhoisManager self)
    {
        return self.statsQueue;
    }

    public static Vector getViewTimes(InstantWhoisManager self)
    {
        return self.viewTimes;
    }

    public static Vector getRequestTimes(InstantWhoisManager self)
    {
        return self.requestTimes;
    }

    public static Hashtable getRefreshKeys(InstantWhoisManager self)
    {
        return self.refreshKeys;
    }

    public static String refreshRequestKeyFor(InstantWhoisEntry request)
    {
        return refreshRequestKey(request);
    }

    /**
     * Hides in array order but shows in reverse order, so the last component becomes visible
     * first.
     */
    private static void setComponentsVisible(Component[] comps, boolean b)
	{
		try
		{
			if (b == false) {
				for (int i = 0; i < comps.length; i++)
					comps[i].setVisible(b);
				}
			else
			{
				for (int i = comps.length - 1; i >= 0; i--)
					comps[i].setVisible(b);
			}
		}
		catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
		{
		}
	}

    /**
     * Every component is inserted at the same index, so each one pushes the earlier ones back: [a,
     * b] at 0 leaves b before a.
     */
    public static void addComponents(Container tp, Component[] comps, int position)
	{
		try
		{
			for (int i = 0; i < comps.length; i++)
				tp.add(comps[i], position);
		}
		catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
		{
		}
	}

	public static void removeComponents(Container tp, Component[] comps)
	{
		try
		{
			for (int i = 0; i < comps.length; i++)
				tp.remove(comps[i]);
		}
		catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
		{
		}
	}

    /**
     * Base for timeouts tied to an entry. The deadline is fixed from the entry's remaining time at
     * construction, and the key lets the queue cancel it.
     */
    private abstract class InstantWhoisTimeout extends Timeoutable
    {
		public final InstantWhoisEntry request;

        public InstantWhoisTimeout(InstantWhoisEntry entry, String key)
		{
            super(InstantWhoisManager.this.clampedDeadline(entry.getRemainingMillis()), key);
			request = entry;
		}
    }

    /**
     * Passes a zero deadline and an empty key.
     */
    abstract class BaseTimeout extends Timeoutable
    {
        public BaseTimeout()
        {
            super(0L, "");
        }
    }

    /**
     * Fires after half the request delay computed with no data (nickListMillisToRequest, or
     * millisToRequestAlt for private entries), e.g. 400 ms gives 200 ms, and cancels the
     * still-pending RequestTimeout. Its cancelRequestKey is what startWhois cancels when the same
     * key is hovered again.
     */
    private class CancelTimeout extends Timeoutable
    {
        public final String cancelKey;
    
        public CancelTimeout(InstantWhoisEntry request)
        {
            super(InstantWhoisManager.this.clampedDeadline(InstantWhoisManager.this.computeShowDelay(request, null) / 2), InstantWhoisManager.cancelRequestKey(request.getKey()));
    
            cancelKey = request.getKey();
        }
    
        @Override
        public void timeIsUpImpl()
        {   
            try
            {
                queue.cancel(requestKey(cancelKey));
            }
            catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
            {
            }
        }
    }

    private class RequestTimeout extends InstantWhoisTimeout
	{
        public RequestTimeout(InstantWhoisEntry request)
		{
			super(request, InstantWhoisManager.requestKey(request.key));
		}

        @Override
        public void timeIsUpImpl()
		{
			try
			{
				// previousTarget is set before the throttle check, so a throttled entry still
				// becomes the one replies are matched against.
				previousTarget = request;
	   
	            if (!registerRefresh(request))
	                return;
	            
	            // Pending entries are indexed by identity hash, which is sent as INT_ID;
	            // PendingRequestTimeout drops the index after 30 s.
	            pendingById.put(new Integer(System.identityHashCode(request)), request);
	            queue.add(new PendingRequestTimeout(request));
	            
				Protocol req = chat.protocol.createProtocol("REQUEST_INSTANT_WHOIS");
				
	            Object existingProtocol = cache.get(request.name.toLowerCase());

	            req.setString("NICK", request.name);
	            req.setInt("INT_ID", System.identityHashCode(request));

				// INT_HASH carries the cached copy's hash, or 0 when there is none; findUpToDate
				// later compares served hashes against the cache.
				if (existingProtocol == null)
	            {
	                req.setInt("INT_HASH", 0);
	            }
	            else
	            {
	                Protocol cachedWhois = (Protocol)existingProtocol;
	                req.setInt("INT_HASH", cachedWhois.getInt("INT_HASH"));
	            }

				if (request.getTarget() != null && request.getTarget().getPrivateFrameParentForInstantWhois() != null)
	            {
	                PrivateFrameParent parent = request.getTarget().getPrivateFrameParentForInstantWhois();
	                req.setString("CHANNEL_NAME", parent.getChannelName());
	            }
	            else
					req.setString("CHANNEL_NAME", null);

				request.markFirstShown();
				
				chat.put(req);
			}
			catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
			{
			}
		}

	}

    /**
     * Removes the pending index after 30 s, so an unanswered request does not stay matchable.
     */
    private class PendingRequestTimeout extends Timeoutable
	{
		public final Integer identityKey;
		
        private PendingRequestTimeout(InstantWhoisEntry request)
		{
			super(InstantWhoisManager.this.deadlineAfter(30L * 1000L), "");
			identityKey = new Integer(System.identityHashCode(request));
        }

        @Override
        public void timeIsUpImpl()
		{
			try
			{
				pendingById.remove(identityKey);
			}
			catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
			{
			}
		}
    }

    /**
     * The two-argument form lets ShowTimeout queue a hide under an empty key, which
     * cancel(hideKey(...)) in startWhois does not reach.
     */
    private class HideTimeout extends InstantWhoisTimeout
	{
		//Removes whatever is rendered for the entry and clears the current targets that refer to it
        public HideTimeout(InstantWhoisEntry request, String key)
		{
			super(request, key);
        }

        public HideTimeout(InstantWhoisEntry request)
		{
			super(request, hideKey(request.key));
        }

        @Override
        public void timeIsUpImpl()
		{
            request.markHidden();
			// Each hide triggers one stats step.
			queue.add(new StatsGenerateTimeout());
			
            InstantWhoisTarget target = request.getTarget();
			
            if (target == null)
                ;
            else
            {
				if (request.getContentType() != null)
					request.getContentType().removeHighlight(request.name, request.getData());
				
				//the last requested entry shares this target, so the popup stays
				if (!missingUsers.contains(request.name) && lastTarget != null && (lastTarget.getTarget() == request.getTarget() && !missingUsers.contains(lastTarget.name)))
					return;

				// The component changes run later through AppletUtils.runLater, and the target
				// bookkeeping below happens first, in this call.
				AppletUtils.runLater(new Runnable()
				{
					@Override
					public void run()
					{
						try {
							request.getTextPanel().propertyChangeSupport.firePropertyChange("REMOVE_PULLDOWN", Boolean.FALSE, Boolean.TRUE);
							Component[] comps = request.getComponents();
							setComponentsVisibleFor(comps, false);
							target.removeInstantWhois(comps);
                        
							clearNick(request.getTextPanel().getHoverAreaID());//remove them completely
						}
						catch (InstantWhoisFacade$HideInstantWhoisTimeout$NullPointerException e)
						{
						}
					}
				});
            }
			
			// previousTarget is dropped only when it is the same entry, so a reply still awaited
			// for another entry can be matched.
			if (currentTarget != null && currentTarget.key.equals(request.key))
            {
				if (currentTarget == previousTarget)
					previousTarget = null;

				currentTarget = null;
			}
			
			// activeTarget is compared by text panel because fast swaps share one panel between
			// entries.
			if (activeTarget != null && activeTarget.getTextPanel() == request.getTextPanel())
			{
				activeTarget = null;
			}
		}

	}

	/**
	 * Releases a refresh key after 30 s so registerRefresh accepts that name and place again.
	 */
	private class RefreshKeyTimeout extends Timeoutable
	{
		public final String refreshKey;
		
        private RefreshKeyTimeout(String refreshKey)
		{
			super(InstantWhoisManager.this.deadlineAfter(30L * 1000L), "");

			this.refreshKey = refreshKey;
		}

        @Override
        public void timeIsUpImpl()
		{
			try
			{
				refreshKeys.remove(refreshKey);
			}
			catch (InstantWhoisFacade$ArrayOutOfBoundsException e)
			{
			}
		}
	}

    private class StatsSendTimeout extends Timeoutable
	{
        public StatsSendTimeout()
		{
			super(InstantWhoisManager.this.deadlineAfter(1000L * 60 * 30), "ServerStats");
        }

        @Override
        public void timeIsUpImpl()
		{
            try 
			{
                // Sends at most once per timeoutMillis (30 s); a refused call leaves both queues
                // untouched.
                if (System.currentTimeMillis() - lastStatsSent < timeoutMillis)
                    return;

				lastStatsSent = System.currentTimeMillis();

				Protocol stats = chat.protocol.createProtocol("INSTANT_WHOIS_STATS");
                boolean sent = false;

                // Both queues are drained from the front and each time is added as a short
                // millisecond value; the message goes out only if at least one time was added.
                while (requestTimes.size() > 0)
				{
                    Number time = (Number)requestTimes.elementAt(0);
                    
					requestTimes.removeElementAt(0);
                    
					if (time != null)
					{
                        stats.addToArray("REQUEST_RESPONSE_TIME", (Protocol) chat.protocol.createProtocol("REQUEST_RESPONSE_TIME").setShort("SHORT_TIME_MILLIS", time.shortValue()));
                        sent = true;
                    }
                }

                while (viewTimes.size() > 0)
				{
                    Number time = (Number)viewTimes.elementAt(0);
                    viewTimes.removeElementAt(0);

                    if (time != null) {
                        stats.addToArray("VIEW_TIME", (Protocol) chat.protocol.createProtocol("VIEW_TIME").setShort("SHORT_TIME_MILLIS", time.shortValue()));
                        sent = true;
                    }
                }
            
                if (sent)
                chat.put(stats);
            }
			catch (Exception e)
			{
				chat.log("iwhoisStatsSend", e, "");
            } 
        }
    }

    /**
     * Handles one statsQueue entry per run, under the same "ServerStats" key as StatsSendTimeout.
     */
    private class StatsGenerateTimeout extends Timeoutable
	{
        public StatsGenerateTimeout()
		{
            super(InstantWhoisManager.this.deadlineAfter(500), "ServerStats");
        }

        @Override
        public void timeIsUpImpl()
		{
            try 
			{
                if (statsQueue.size() > 0)
				{
                    InstantWhoisEntry request = (InstantWhoisEntry)statsQueue.elementAt(0);
                    statsQueue.removeElementAt(0);

                    if (request != null)
					{
                        // Durations are capped at Short.MAX_VALUE, so 40000 ms is recorded as
                        // 32767.
                        Short shownDuration = new Short((short)Math.min(request.getShownDuration(), Short.MAX_VALUE));
                        Short visibleDuration = new Short((short)Math.min(request.getVisibleDuration(), Short.MAX_VALUE));

                        // An entry still referenced by any target is moved to the back and
                        // measured on a later run.
                        if (request == currentTarget || previousTarget == request || lastTarget == request)
                            statsQueue.addElement(request);
						else
						{
                            // Values below 0 are not recorded.
                            if (visibleDuration.longValue() > -1)
                                viewTimes.add(visibleDuration);

                            if (shownDuration.longValue() > -1)
                                requestTimes.add(shownDuration);
                        }
                    }

                    // Roughly one run in a hundred that handles an entry attempts a send, which
                    // StatsSendTimeout still limits to once per timeoutMillis.
                    if (Math.random() < .01)
					{
                        new StatsSendTimeout().timeIsUp();
                    }
                }
            }
			catch (Exception e)
			{
                chat.log("iwhoisStatsGenerate", e, "");
            }
        }

    }

    private class ShowTimeout extends InstantWhoisTimeout
	{
        public ShowTimeout(InstantWhoisEntry request)
		{
            super(request, InstantWhoisManager.this.showKey(request.key));
        }

        @Override
        public void timeIsUpImpl()
		{
	 		if (missingUsers.contains(request.name)) //Prevent any more whoises from popping up
			{
				return;
			}

     		request.markVisible();

            // sameWhois means this key is already current; sameTab means a popup is on screen in
            // the same target.
            boolean sameWhois = currentTarget != null && currentTarget.getKey().equals(request.getKey());
            boolean sameTab = activeTarget != null && activeTarget.getTarget() == request.getTarget();
            boolean usingFastSwap = false;

			if (sameTab)
				setComponentsVisibleFor(request.getComponents(), true);
				
			// Fast swap: the new entry takes over the on-screen popup's bounds, text panel and
			// components instead of adding new ones, and the old entry's highlight is removed.
			if (sameTab && !sameWhois)
			{
				usingFastSwap = true;
				request.applyBounds(activeTarget.getPreferredBounds());
				request.setTextPanel(activeTarget.getTextPanel());
				request.setComponents(activeTarget.getComponents());
				request.getTextPanel().setGlobalHoverAreaID(request.getKey());

				if (activeTarget.getContentType() != null)
				{
					activeTarget.getContentType().removeHighlight(activeTarget.name, activeTarget.getData());
				}

				request.getTextPanel().propertyChangeSupport.firePropertyChange("REMOVE_PULLDOWN", Boolean.FALSE, Boolean.TRUE);
			}
			
            if (sameWhois)
            {
   				if (request.getContentType() != null)
					request.getContentType().addHighlight(request.name, request.getData(), null);

                return;
            }

            // A popup in another target is hidden after 100 ms under an empty key, so a later
            // hover's cancel of hideKey cannot stop that hide.
            if (!sameWhois && !usingFastSwap && currentTarget != null)
            {
				currentTarget.setExpiryIn(100L);
				queue.add(new HideTimeout(currentTarget, ""));
			}

			if (!sameWhois)
             	currentTarget = request;

			// From here on, current, previous and active targets all point to this entry.
			previousTarget = currentTarget;
			activeTarget = previousTarget;

		 	if (request.getContentType() != null)
			{
            	request.getContentType().addHighlight(request.name, request.getData(), null);
            }

			if (previousTarget == request)
			{
				applyCachedWhoisFor(InstantWhoisManager.this, request.name, request);
			}


			Rectangle bounds = request.getBounds();
			Rectangle pluginDimensions = request.getTarget().getInstantWhoisParentSize();
			Dimension myDimension = request.getSize();

			// Unlike placement for a served reply, this placement avoids no obstacles.
			Rectangle myRect = PulldownPlacer.findPlacementAvoiding(bounds, pluginDimensions, myDimension, request.isPrivate(), new Rectangle[0], null);
			
			request.applyBounds(myRect);
			
            InstantWhoisManager.this.scheduleActivation(request);

			// Only a new popup needs adding to the target; a fast swap reuses components that are
			// already there.
			if (!usingFastSwap)
			{
				AppletUtils.runLater(new Runnable()
				{
					@Override
					public void run()
					{
						try {
							Component[] comps = request.getComponents();
							request.getTarget().addInstantWhois(comps);

							setComponentsVisibleFor(comps, true);
							
							request.getTextPanel().setVisible(true);
							request.getTextPanel().repaint();
						}
						catch (InstantWhoisFacade$ShowInstantWhoisTimeout$NullPointerException e)
						{
						}
					}
				});
			}

			// Reports the opened whois by name to the chat.
			chat.trySendQuickWhoisOpened(request.name);
        }
    }

	//re-requests the whois for as long as the entry stays current
	private class ActivationTimeout extends Timeoutable
	{
		private final InstantWhoisEntry request;

		public ActivationTimeout(long timeInMillis, InstantWhoisEntry request)
		{
			super(deadlineAfter(timeInMillis), refreshRequestKey(request));
			this.request = request;
		}
		
		@Override
		public void timeIsUpImpl()
		{
			// Runs the pending cleanup and then the request directly, replacing the id entry.
			// registerRefresh still lets through at most one request per name and place every 30
			// s, so a 5000 ms interval sends one of about six runs. The timeout reschedules itself
			// until the entry stops being current.
			if (currentTarget != null && currentTarget == request)
			{
				new PendingRequestTimeout(request).timeIsUp();
				new RequestTimeout(request).timeIsUp();
				InstantWhoisManager.this.scheduleActivation(request);
			}
		}
	}
}
