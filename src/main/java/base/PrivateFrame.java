/*
 * Shows one private conversation with one or more chat partners, and keeps a static registry of
 * every open conversation so that incoming lines can be routed to the right window. The partner
 * Vector and the comma-joined allPartners string are kept in step by partnerUpdate, and the
 * routing checks in print and findPrivateFrame compare against them. Losing focus arms a blinking
 * title, and the next message that is printed while the window is inactive starts the blinking.
 * When the connection is lost, check and setInputAllowed lock the input and offer a rejoin button.
 * Sent lines go into a 32-slot ring buffer that the arrow keys browse.
 */
package base;

import base.instantwhois.InstantWhoisTarget;
import base.module.Server;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ChatInputKeyListener;
import unnamed.ImageContainer;
import unnamed.ChatView;
import unnamed.HistoryKeyHandler;
import unnamed.RejoinChannelListener;
import unnamed.MainWindow;
import unnamed.FixedSizePanel;
import unnamed.HintTextArea;
import unnamed.OffsetLayout;
import unnamed.EditTextField;
import unnamed.InstantWhoisManager;
import unnamed.TypingListener;
import unnamed.TypingNotifier;
import unnamed.TypingIndicatorSprite;
import unnamed.TextLookup;
import unnamed.MessageSpamGuard;
import unnamed.TextUtils;
import unnamed.AppletUtils;

public class PrivateFrame extends MainWindow implements InstantWhoisTarget, HistoryKeyHandler, ChatWindow, ChatView, TypingListener {

    /**
     * Keyed by the lowercased name of a single partner and shared by all frames. The Byte holds
     * bit 1 for showing public messages and bit 2 for sound.
     */
    private static Hashtable checkboxStates = new Hashtable();
    /**
     * Group 1 takes everything between "pp:" and the closing brace, so a marker written as
     * {pp:Anna} yields "Anna".
     */
    private static final Pattern ppPattern = Pattern.compile("°>\\{pp:([^}]+)\\}<°");

    // Instances
    public static Vector<PrivateFrame> instances = new Vector<PrivateFrame>(3);

    public static Vector<PrivateFrame> getInstances() {
        return instances;
    }

    /**
     * Suchfunktion für PM Fenster. Liefert PrivateFrame wenn es einen Chat
     * für den/ die partner gibt, sonst null.
     *
     * @param partners
     */
    public static PrivateFrame findPrivateFrame(String partners) {
        // Names are lowercased, trimmed and put into sets, so order and duplicates do not matter:
        // "Bob, anna" finds a frame whose partners are "Anna, Bob". The list is searched from the
        // end, so the newest matching frame wins.
        LinkedHashSet<String> p1 = TextUtils.toTrimmedSet(partners.toLowerCase().split(","));
        // discovering
        Vector v1 = getInstances();
        for (int i1 = v1.size() - 1; i1 >= 0; --i1) {
            PrivateFrame pf = (PrivateFrame) v1.elementAt(i1);
            LinkedHashSet<String> p2 = TextUtils.toTrimmedSet(pf.allPartners.toLowerCase().split(","));
            // Equal size plus containsAll amounts to set equality, so a frame with extra partners
            // does not match.
            if (p1.size() == p2.size() && p1.containsAll(p2)) {
                return pf;
            }
        }
        return null;
    }

    private Panel contentPanel = new Panel();

    public Panel checkboxPanel;
    public Checkbox makeSound, showPublicMessages;
    public TransLabel checkboxSpacer;
    public TextPanel tp;
    public TextPanel igPanel;
    public CommonTextField tf;
    public PrivateFrameParent gf;
    public GroupChat gc;
    private String nick;
    public String allPartners;
    public Vector<String> partners;
    /**
     * True when the only partner is the user's own nick; print then handles lines that mention
     * that nick instead of matching partners.
     */
    private boolean selfMode;
    /**
     * blinkArmed is set only when the window is deactivated, and blinking can start only while it
     * is armed; blinkCount animates the title.
     */
    private boolean blinkArmed = false;
    private boolean blinking = false;
    private int blinkCount = 0;
    
    /* History AREA */
    public static final int historySize = 32;
    /**
     * Ring buffer indexed with mask 31, which relies on historySize being 32. The slot at
     * historyHead holds the line being typed, and historyIndex counts how far back from it the
     * field is showing.
     */
    private String[] history = new String[historySize];
    private volatile int historyHead;
    private volatile int historyIndex;
    /* END HISTORY AREA */

    public ImageContainer actionButtonPanel;

    /**
     * Time of the last focus request, used to throttle repeats to one every 500 ms.
     */
    private long lastFocusRequest;

    /**
     * Das Panel, was den realen Content anzeigt wird auch realContent genannt, da das contentPane der Komponente ja
     * nur das Panel beinhaltet, das all das wiederum anzeigen soll.
     */
    public Panel realContent;


    public Panel centerPanel;
    public long lastMessageTimestamp = -1;

    private final TypingIndicatorSprite typingSprite;

    /**
     * Passes false for makeStayInVisible, so this form always announces PRIVATEFRAME_CREATED.
     */
    public PrivateFrame(GroupChat gc, PrivateFrameParent f, String nick, String partner) {
        this(gc, f, nick, partner, false);
    }

    public PrivateFrame(GroupChat gc, PrivateFrameParent f, String nick, String allPartners, boolean makeStayInVisible) {
        super();

        setLayout(new OffsetLayout(OffsetLayout.LAST_ONLY, 0, 0));
        //Das Panel ueber das realContent eingebunden und angezeigt wird, wird an der Komponente eingebunden.
        add(contentPanel);

        contentPanel.setLayout(new OffsetLayout(OffsetLayout.LAST_ONLY, 0, 0));

        gf = f;
        this.gc = gc;
        // Activation stops blinking and focuses the input; deactivation arms blinking, so only
        // messages that arrive while the window is in the background make it blink.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent ev) {
                dispose();
            }

            @Override
            public void windowActivated(WindowEvent ev) {
                stopBlinking();
                requestFocusToTextField();
            }

            @Override
            public void windowDeactivated(WindowEvent ev) {
                tp.windowDeactivated();
                armBlinking();
            }
        });

        // Registered before the widgets exist, so the registry can reach a frame that is still
        // being built.
        instances.addElement(this);

        /*
         * Initialisiert das realContent,
         */
        realContent = new Panel();
        realContent.setLayout(new BorderLayout());
        if (gf != null)
            setFont(gf.getCurrentFont());

        /*
         * Setzt das realContent an die Komponente
         */
        contentPanel.add(realContent);

        /**
         * History Code
         */
        historyIndex = 0;
        historyHead = 0;
        // Starts the draft slot as an empty string so the first step back in history has something
        // to return to.
        history[0] = "";
        /* END History Code */

        this.nick = nick;
        this.allPartners = allPartners;
        partners = new Vector<String>(2);
        // this.allPartners is replaced by partnerUpdate with a normalized form whenever a partner
        // is added: "anna,bob" becomes "anna, bob".
        addPartners(allPartners);
        checkboxPanel = new Panel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        checkboxSpacer = new TransLabel("");

        // These are the configuration defaults; restoreCheckboxState further down can override
        // them for a single-partner chat.
        showPublicMessages = new Checkbox(TextLookup.getById(76), this.gc.appletConfig.fontSettings.publicMsgInPPEnabled);
        showPublicMessages.setFont(AppletUtils.getDefaultFont(false, false, 12));
        makeSound = new Checkbox(TextLookup.getById(77), this.gc.appletConfig.fontSettings.soundInPPEnabled);
        makeSound.setFont(AppletUtils.getDefaultFont(false, false, 12));
        // Picks the input widget by platform and Java version. The branch taken decides which key
        // listener handles Enter and history.
        if (AppletUtils.isMacOs && (AppletUtils.javaMinorVersion > 6 || AppletUtils.javaUpdateVersion >= 55)) {
            tf = new EditTextField(this);
        } else {
            tf = new HintTextArea(this);
        }
        // Needs both tf and allPartners to be set, so it cannot run any earlier.
        updateEmptyText();
        tf.setBackground(Color.white);
        tf.setForeground(Color.black);
        if (tf instanceof EditTextField) {
            EditTextField etf = (EditTextField) tf;
            ChatInputKeyListener l = new ChatInputKeyListener(etf.textComponent, this, gc);
            tf.getComponent().addKeyListener(l);
        } else {
            tf.addKeyListener(new SendKeyListener());
        }
        // The notifier receives the Vector returned by getPartnerNames.
        tf.addKeyListener(new TypingNotifier(gc, getPartnerNames()));
        // they should hold some reasonable amount of lines:

        tp = new TextPanel(this.gc, 1000, 5000, false, false, false, null, this, this);
        tp.inhalt.configureTextPanel(this.gc, false, false, 14);
        tp.setParentWindow(this);

        tp.forceSize(480, 310);
        tp.setBorders(false, true, false, false);
        // The sprite draws the typing indicator inside the text view; print and setTypingUntil
        // feed it times.
        typingSprite = new TypingIndicatorSprite(tp, gc, null);
        tp.addSprite(typingSprite);
        // Tab pressed in the text view moves focus back to the input.
        setupTabKeys(tp.inhalt);

        if (gf != null)
            tp.setScrollSpeed(gf.getTextPanel().getScrollSpeed());
        actionButtonPanel = new ImageContainer(new BorderLayout());
        checkboxPanel.add(showPublicMessages);
        checkboxPanel.add(makeSound);
        // The ignore shortcut is built only for chats with exactly one partner, because the
        // command it prints carries that one escaped nick.
        if (gc.isIgnoreVisible() && partners.size() == 1) {
            igPanel = new TextPanel(this.gc, 100, 200, true, true, true);
            igPanel.setBorders(false, false, false, false);
            igPanel.forceSize(150, 18);
            igPanel.setParent(checkboxPanel);
            String s1 = "°>{-scroll}<°°>{-drag}<°°>{-scrollbar}<°°12°°>icons/ignore/ignore_bright...recolor_T.h_0.png<BB>_hIgnorieren|/ig $NICK<°";
            igPanel.print(s1.replace("$NICK", TextUtils.escapeSpecial(partners.get(0))));

            checkboxPanel.add(igPanel);
        }

        realContent.add("North", checkboxPanel);
        centerPanel = new Panel(new BorderLayout());
        centerPanel.add("Center", tp);
        centerPanel.add("South", actionButtonPanel);

        realContent.add("Center", centerPanel);
        realContent.add("South", tf.getComponent());

        // Runs before pack so that the enabled or locked input state, and any rejoin button, is
        // part of the packed layout.
        check();

        move(150, 80);

        pack();

        // Restored after pack and followed by another check that reapplies the colors to the
        // checkboxes.
        restoreCheckboxState();
        check();
        
        // Every user toggle writes both flags back into the shared table.
        ItemListener saveCheckboxStateListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent iev) {
                saveCheckboxState();
            }
        };
        makeSound.addItemListener(saveCheckboxStateListener);
        showPublicMessages.addItemListener(saveCheckboxStateListener);

        // Listeners on propertySupport hear about the new frame unless the caller asked for it to
        // stay invisible.
        if (! makeStayInVisible) {
            GroupChat.propertySupport.firePropertyChange("PRIVATEFRAME_CREATED", null, this);
        }

        AppletUtils.setWindowIcons(this, gc, new String[] { "pics/frame_icon_bubble.png" });
    }

    public Panel getContentPane() {
        return contentPanel;
    }

    /**
     * Focus traversal has to be disabled, or Tab would be consumed for traversal and never reach
     * keyPressed.
     */
    private final void setupTabKeys(Component c) {
        c.setFocusTraversalKeysEnabled(false);
        c.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_TAB) {
                    requestFocusToTextField();
                    e.consume();
                }

            }

        });
    }

    public static String postMessagePPText;

    /**
     * Walks every AWT frame in the process rather than the instances list, so any PrivateFrame
     * refreshes its hint.
     */
    public static void setPostMessagePPText(String text) {
        postMessagePPText = text;
        Frame[] frames = getFrames();
        for (Frame frame : frames) {
            if (frame instanceof PrivateFrame) {
                ((PrivateFrame) frame).updateEmptyText();
            }
        }
    }

    /**
     * $NICKS becomes the partner list, and a null hint is passed through unchanged.
     */
    public void updateEmptyText() {
        String str = postMessagePPText;
        if (str != null)    str = str.replace("$NICKS", allPartners);
        tf.setEmptyText(str);
        tf.getComponent().repaint();
    }

    /**
     * Only single-partner chats are stored. Example: public messages on and sound off gives 1 | 0
     * = 1; both on gives 3.
     */
    public void saveCheckboxState() {
        if (partners.size() == 1)
            checkboxStates.put(partners.elementAt(0).toString().toLowerCase(), new Byte((byte) ((showPublicMessages.getState() ? 1 : 0)
                | (makeSound.getState() ? 2 : 0))));
    }

    /**
     * With no stored entry the checkboxes keep their configuration defaults.
     */
    public void restoreCheckboxState() {
        if (partners.size() == 1) {
            Byte b = (Byte) checkboxStates.get(partners.elementAt(0).toString().toLowerCase());
            if (b != null) {
                showPublicMessages.setState((b.byteValue() & 1) != 0);
                makeSound.setState((b.byteValue() & 2) != 0);
            }
        }
    }

    public void requestFocusToTextField() {
        // Requests within 500 ms of the previous one are dropped, so repeated activations or Tab
        // presses do not refocus over and over.
        if (tf != null && lastFocusRequest < System.currentTimeMillis() - 500) {
            AppletUtils.requestFocusOnce(tf.getComponent());
            lastFocusRequest = System.currentTimeMillis();
        }
    }

    private final void armBlinking() {
        blinkArmed = true;
        blinking = false;
    }

    /**
     * Each call refreshes the title through doBlink. The sound and the BLINKING event fire only on
     * the change from not blinking to blinking, and the sound only if makeSound is checked.
     */
    public void startBlinking() {
        if (blinkArmed) {
            boolean f = !blinking;
            if (makeSound.getState() && !blinking) {
                gc.play("toktok.au");
            }
            blinking = true;
            doBlink();
            if (f) {
                GroupChat.propertySupport.firePropertyChange(new PropertyChangeEvent(this,
                    "PRIVATE_FRAME_BLINKING", Boolean.valueOf(false), Boolean.valueOf(true)));
            }
        }
    }

    public void stopBlinking() {
        // An event is fired only if the frame was actually blinking; both flags are cleared, so
        // blinking needs a new deactivation before it can start again.
        boolean f = blinking && blinkArmed;
        blinking = false;
        blinkArmed = false;
        if (f) {
            GroupChat.propertySupport.firePropertyChange(new PropertyChangeEvent(this,
                "PRIVATE_FRAME_BLINKING", Boolean.valueOf(true), Boolean.valueOf(false)));
        }
    }

    /**
     * While the frame is blinking, each step registers it with gc again.
     */
    public void doBlink() {
        ++blinkCount;
        updateTitle();
        if (blinking) {
            gc.registerForBlinking(this);
        }
    }

    public static void printAllSpecialMode(String nick, String text) {
        Vector v1 = getInstances();
        for (int i1 = v1.size() - 1; i1 >= 0; --i1) {
            ((PrivateFrame) v1.elementAt(i1)).specialPrint(nick, text);
        }
    }

    /**
     * Only self-mode frames print here; the result is true if at least one of them printed the
     * line.
     */
    public static boolean printAllSelfMode(boolean toErrBuf, String nick, String partner, String text) {
        boolean b = false;
        Vector v1 = getInstances();
        for (int i1 = v1.size() - 1; i1 >= 0; --i1) {
            PrivateFrame pf = (PrivateFrame) v1.elementAt(i1);
            if (pf.isInSelfMode()) {
                b |= pf.print(toErrBuf, nick, partner, text, true);
            }
        }
        return b;
    }

    public void addPartners(String partners) {
        changePartners(partners, true);
    }

    public void removePartners(String partners) {
        changePartners(partners, false);
    }

    /**
     * Tokens are trimmed. Empty tokens are skipped by addPartner, and the loop never removes the
     * last remaining partner.
     */
    public void changePartners(String partners, boolean mode) {
        StringTokenizer st = new StringTokenizer(partners, ",");
        while (st.hasMoreTokens()) {
            if (mode) {
                addPartner(st.nextToken().trim());
            } else {
                removePartner(st.nextToken().trim());
            }
        }
    }

    /**
     * Adding is case-insensitive, so "Anna" is not added when "anna" is present.
     */
    public void addPartner(String name) {
        if (name.length() > 0) {
            if (!isPartner(name)) {
                partners.addElement(name);

                partnerUpdate();
            }
        }
    }

    public void removePartner(String name) {
        // A chat never drops its last partner. Only the first case-insensitive match goes, and the
        // method returns right after removing, so the iterator is not used again after the Vector
        // changes.
        if (partners.size() > 1) {
            for (Iterator i = partners.iterator(); i.hasNext();) {
                String partnerName = (String) i.next();
                if (partnerName.equalsIgnoreCase(name)) {
                    partners.remove(partnerName);
                    partnerUpdate();
                    return;
                }
            }
        }
    }

    public void partnerUpdate() {
        // determine state
        selfMode = (partners.size() == 1 && isPartner(nick));
        // build allPartners
        String tmp = "";
        for (int i = 0; i < partners.size(); ++i) {
            tmp += (i > 0 ? ", " : "") + partners.elementAt(i);
        }
        allPartners = tmp;
        // adjust title
        updateTitle();
    }

    /**
     * While blinking, the title gets a "* " prefix and, when bit 4 of blinkCount is clear, the
     * suffix text 88. For counts 0 to 3 the suffix shows, for 4 to 7 it is hidden, and so on.
     */
    private final void updateTitle() {
        setTitle(
            (blinking ? "* " : "") +
            TextLookup.getById(19) + allPartners + (blinking && (blinkCount & 4) == 0 ? TextLookup.getById(88) : "")
        );
    }

    public static void checkAll() {
        Vector v1 = getInstances();
        for (int i1 = v1.size() - 1; i1 >= 0; --i1) {
            ((PrivateFrame) v1.elementAt(i1)).check();
        }
    }

    // true: input was disabled:
    public boolean checkConnectState() {
        // Locks input when the server is disconnected. When connected but the parent channel is
        // offline, it moves gf to the active group frame if there is one, or else locks input. It
        // returns true when the input is locked.
        boolean f = !gc.connected;
        if (gc.connected && gf.isOffline()) {
            GroupFrame gfx = gc.getActiveGroupFrame();
            if (gfx == null) {
                f = true;
            } else
                gf = gfx;
        }
        if (f) {
            setInputAllowed(false);
        }
        return f;
    }

    /**
     * Returns early while locked; otherwise it reopens input and copies colors and font settings
     * from the parent's text view. Without a parent it uses black on white and a freshly made
     * TextPanel as the source.
     */
    public void check() {
        if (checkConnectState())
            return;
        setInputAllowed(true);
        Color fontColor = (gf != null ? gf.getFontColor() : Color.BLACK);
        Color bgColor = (gf != null ? gf.getNicklistBackgroundColor() : Color.WHITE);
        showPublicMessages.setForeground(fontColor);
        showPublicMessages.setBackground(bgColor);
        showPublicMessages.repaint();
        makeSound.setForeground(fontColor);
        makeSound.setBackground(bgColor);
        makeSound.repaint();
        checkboxSpacer.setBackground(bgColor);
        checkboxPanel.setBackground(bgColor);
        // taking formal things of the gc textpanel:
        TextPanel gctp = (gf != null ? gf.getTextPanel() : new TextPanel(this.gc, 100, 1000, true, true, true));
        tp.setStandardTextColor(fontColor);
        tp.setBackgroundColor(bgColor);
        typingSprite.updateColors(fontColor, bgColor);
        tp.STANDARDFONTSIZE = gctp.STANDARDFONTSIZE;
        tp.breakLineFont = gctp.breakLineFont;
        tp.schieber.setBackground(gctp.getBackgroundColor());
        tp.schieber.repaint();
        tp.setColorCodeRed(gctp.getColorCodeRed());
        tp.setColorCodeGreen(gctp.getColorCodeGreen());
        tp.setColorCodeBlue(gctp.getColorCodeBlue());
        tp.backgroundUpdateNeeded = true;
        tp.updateEmbeddedComponentsDesign();
        tp.repaint();
        if (igPanel != null) {
            igPanel.setStandardTextColor(fontColor);
            igPanel.setBackgroundColor(bgColor);
            igPanel.setColorCodeRed(gctp.getColorCodeRed());
            igPanel.setColorCodeGreen(gctp.getColorCodeGreen());
            igPanel.setColorCodeBlue(gctp.getColorCodeBlue());
            igPanel.backgroundUpdateNeeded = true;
            igPanel.updateEmbeddedComponentsDesign();
            igPanel.repaint();
        }

    }

    /**
     *
     * @param inputAllowed
     *            Funktion, die Die Eingabemöglichkeit zusperrt
     */
    public void setInputAllowed(boolean inputAllowed) {
        // Acts only on a change of state, detected through tf.isEditable, so repeated calls with
        // the same value do nothing.
        if (inputAllowed && !tf.isEditable()) {
            tf.setEditable(true);
            tf.setBackground(Color.WHITE);
            tf.setText("");
            actionButtonPanel.removeAll();

            GroupChat.reValidate(actionButtonPanel);

        }
        // the connection is lost:
        else if (!inputAllowed && tf.isEditable()) {

            // Saves the unsent text to history before the field is overwritten with the offline
            // notice, so it can be recalled with the arrow keys.
            pushToHistory();
            tf.setEditable(false);
            tf.setBackground(Color.LIGHT_GRAY);
            tf.setText(TextLookup.getById(16));

            String channelName = this.gf.getChannelName();

            GraphicalButton rejoinButton = new GraphicalButton(gc, TextLookup.getById(118));
            Dimension size = new Dimension(150, 40);
            GraphicalButton.makeDefaultBlue(rejoinButton);
            rejoinButton.setFont(AppletUtils.getDefaultFont(false, false, 18));
            FixedSizePanel containerPanel = new FixedSizePanel(size);
            containerPanel.setLayout(new GridLayout());
            
            // A parent GroupFrame that does not allow reactivation is handed to the rejoin
            // listener.
            GroupFrame synchronizedFrame = null;
            if (gf instanceof GroupFrame) {
                GroupFrame f = (GroupFrame) gf;
                if (! f.allowsReactivate()) {
                    synchronizedFrame = f;
                }
            }

            rejoinButton.addActionListener(new RejoinChannelListener(gc, channelName, synchronizedFrame, null));
            containerPanel.add(rejoinButton);
            actionButtonPanel.removeAll();
            actionButtonPanel.add(containerPanel);

            GroupChat.reValidate(actionButtonPanel);

        }

    }

    public boolean isInSelfMode() {
        return selfMode;
    }

    @Override
    public TextPanel getTextPanel() {
        return tp;
    }

    public void specialPrint(String nick, String message) {
        if (isPartner(nick)) {
            tp.print("°" + tp.getColorCodeBlue() + "°" + message);
        }
    }

    public boolean toggleShowPublicMessages() {
        boolean state = !showPublicMessages.getState();
        showPublicMessages.setState(state);
        return state;
    }

    public boolean printPublic(boolean toErrBuf, String nick, String message, boolean noStaus) {
        if (showPublicMessages.getState()) {
            return print(toErrBuf, nick, nick, message, true, noStaus);
        }
        return false;
    }

    public boolean print(boolean toErrBuf, String nick, String partner, String message, boolean noStaus) {
        // A line with no partner is offered as a public message, and false is returned whether or
        // not it was shown.
        if (partner == null) {
            printPublic(toErrBuf, nick, message, noStaus);
            return false;
        }
        return print(toErrBuf, nick, partner, message, false, noStaus);
    }

    /**
     * The 5-argument print passes its last argument here as soundMode. A line from anyone other
     * than the user resets the typing indicator to now. In self mode a line is printed only if it
     * contains the own nick; otherwise the sender plus recipients must equal the partner set, or
     * the line must be a special butler line. Sounds are muted only for this one print and then
     * turned back on.
     */
    public boolean print(boolean toErrBuf, String nick, String partner, String message, boolean noStatus, boolean soundMode) {
        String lowerPartner = partner.toLowerCase();
        if (!gc.getNick().equalsIgnoreCase(nick)) {
            setTypingUntil(System.currentTimeMillis());
        }
        if (selfMode) {
            if (message.toLowerCase().indexOf(lowerPartner) != -1) {
                startBlinking();
                tp.setPlaySounds(soundMode);
                tp.print("_" + nick + "_ " + message);
                tp.setPlaySounds(true);
                return true;
            }
        } else {
            boolean specialMode = isSpecialPPMessage(gc, nick, message, partners);

            if (matchesPartners(nick, partner) || specialMode) {

                String formattedLine = gc.generateTextPanelString(nick, partner, message, noStatus, "", this, false, false);
                // Identical formatted lines that arrive within the spam delay are dropped, but the
                // method still reports the line as handled.
                if (isNewMessage(formattedLine)) {
                    tp.setPlaySounds(soundMode);
                    tp.print(formattedLine, toErrBuf, true);
                    tp.setPlaySounds(true);

                    startBlinking();
                    lastMessage = formattedLine;
                    lastMessageTimestamp = System.currentTimeMillis();
                }
                // Special butler lines return false even when printed.
                return !specialMode;
            }
        }
        return false;
    }

    /**
     * Builds the set of sender and recipients, drops the user's own nick, and compares it with the
     * partners. Example: own nick "me", sender "anna", recipients "me, bob" gives {anna, bob},
     * which equals partners "Bob, Anna".
     */
    private final boolean matchesPartners(String nick, String partnerList) {
        Set<String> allNames = new TreeSet<String>();
        if (nick != null && nick.trim().length()> 0) {
            for (String name : nick.split(",")) {
                name = name.trim();
                if (name.length() > 0) allNames.add(name.toLowerCase());
            }
        }
        if (partnerList != null && partnerList.trim().length() > 0) {
            for (String name : partnerList.split(",")) {
                name = name.trim();
                if (name.length() > 0) allNames.add(name.toLowerCase());
            }
        }
        allNames.remove(gc.getNick().toLowerCase());


        Set<String> partners = new TreeSet<String>();
        if (allPartners != null && allPartners.trim().length() > 0) {
            for (String name : allPartners.split(",")) {
                name = name.trim();
                if (name.length() > 0) partners.add(name.toLowerCase());
            }
        }

        return allNames.equals(partners);
    }

    /**
     * True for a butler line carrying the general marker, or for one whose pp:nick marker names
     * one of the given partners.
     */
    public static boolean isSpecialPPMessage(Server server, String nick, String message, Collection<String> partners) {
        if (isSpecialPPMessageForAll(server, nick, message)) return true;
        String ppNick = getSpecialPPNick(server, nick, message);
        if (ppNick != null && isPartner(ppNick, partners)) return true;
        return false;
    }

    public static boolean isSpecialPPMessageForAll(Server server, String nick, String message) {
        if ((server.isButler(nick)) && message.contains("°>{pp}<°")) {
            return true;
        }
        return false;
    }

    public static String getSpecialPPNick(Server server, String nick, String message) {
        // The cheap contains checks come before the regex; the captured nick has its backslashes
        // unescaped and is then trimmed.
        if ((server.isButler(nick)) && message.contains("°>{pp:") && message.contains("}<°")) {
            Matcher m = ppPattern.matcher(message);
            if (m.find()) {
                String ppNick = TextUtils.unescapeBackslashes(m.group(1)).trim();
                return ppNick;
            }
        }
        return null;
    }

    private String lastMessage = null;

    /**
     * After the spam delay has expired every line counts as new; within it only a line equal to
     * the previous one is rejected.
     */
    private final boolean isNewMessage(String msg) {
        if (MessageSpamGuard.isDelayExpired(lastMessageTimestamp)) {
            return true;
        }
        if (msg.equals(lastMessage))
            return false;
        return true;
    }

    public final boolean isPartner(String nick) {
        return isPartner(nick, partners);
    }


    /**
     * Linear, case-insensitive membership test.
     */
    public static boolean isPartner(String nick, Collection<String> partners) {
        for (String partnerName : partners) {
            if (nick.equalsIgnoreCase(partnerName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void dispose() {
        // Leaves the registry first so that broadcasts and findPrivateFrame stop seeing the frame;
        // superDispose skips this step.
        instances.removeElement(this);
        GroupChat.releaseMem(this);
        super.dispose();

    }

    public void superDispose() {
        super.dispose();
    }

    public void addToHistory(String text) {

        // Example: with head 31 the text is stored in slot 31, head wraps to 0, and slot 0 becomes
        // the new empty draft; index resets to the newest position.
        history[historyHead++] = text;
        historyHead &= 31;
        history[historyHead] = "";
        historyIndex = 0;

    }

    @Override
    public boolean handleHistoryEvent(KeyEvent ke) {

        HintTextArea dv1 = (tf instanceof HintTextArea ? (HintTextArea) tf : null);
        // With a HintTextArea, arrows only browse history when Ctrl is held or the field is already
        // navigating.
        if (ke.getKeyCode() == KeyEvent.VK_UP && historyIndex < historySize - 1
                && (ke.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK || dv1 == null || dv1.isHistoryNavigating())) {
            // Leaving the draft position saves the current text into the head slot, so Down back
            // to index 0 restores what was being typed.
            if (historyIndex == 0) {
                history[historyHead] = tf.getText();
            }
            ++historyIndex;
        } else if (ke.getKeyCode() == KeyEvent.VK_DOWN && historyIndex > 0
                && (ke.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK || dv1 == null || dv1.isHistoryNavigating())) {
            --historyIndex;
        } else
            return false;

        // The mask wraps negative offsets: head 2 and index 3 give -1 & 31 = 31. A slot never
        // written is null, and the step is undone, leaving the field as it is.
        String text = history[(historyHead - historyIndex) & 31];
        if (text == null) {
            historyIndex--;
        } else {

            tf.setText(text);

        }
        gc.getQuests().sendCheckExternal("scrollHistory");

        // Returns true only for handled arrow keys; any other key returns false above so the
        // caller keeps processing it.
        return true;

    }

    @Override
    public void addInstantWhois(Component[] comps) {
        InstantWhoisManager.addComponents(getContentPane(), comps, 0);
    }

    @Override
    public void addInstantWhois(Component comp, InstantWhoisTarget.InstantWhoisComponentWrapperFactory wrapperFactory) {
        addInstantWhois(new Component[] { comp });
    }

    @Override
    public Rectangle getInstantWhoisParentSize() {
        return new Rectangle(contentPanel.getSize());
    }

    @Override
    public void removeInstantWhois(Component[] comps) {
        InstantWhoisManager.removeComponents(getContentPane(), comps);
    }

    @Override
    public Container getInstantWhoisTargetComponent() {
        return getContentPane();
    }

    @Override
    public PrivateFrameParent getPrivateFrameParentForInstantWhois() {
        return gf;
    }

    @Override
    public GroupChat getServer() {
        return gc;
    }

    public String getNick() {
        return nick;
    }

    public Vector<String> getPartnerNames() {
        return partners;
    }

    @Override
    public PrivateFrameParent getChannel() {
        return gf;
    }

    @Override
    public void pasteTextInTextField(String text, boolean pushHistory, boolean insertLeadingSpace, boolean insertTrailingSpace) {
        // Text is pasted only into a visible, editable field; with pushHistory the current text is
        // saved first.
        if (tf.isEditable() && tf.isShowing()) {
            if (pushHistory) {
                pushToHistory();
            }
            GroupChat.insertText(tf, text, insertLeadingSpace, insertTrailingSpace);
        }
    }

    public void pushToHistory() {
        String s1 = tf.getText();
        // Empty and whitespace-only text is not stored.
        if (s1 != null && !s1.trim().equals("")) {
            addToHistory(s1);
        }
    }

    @Override
    public void handleFunctionKeys(KeyEvent ev) {
    }

    /**
     * Goes backwards because dispose removes each frame from the same Vector; clear then empties
     * it in any case.
     */
    public static void disposeAll() {
        Vector v1 = getInstances();
        for (int i1 = v1.size() - 1; i1 >= 0; --i1) {
            ((PrivateFrame) v1.elementAt(i1)).dispose();
        }
        instances.clear();
    }

    @Override
    public void sendMsg(String text, String target) {
        // Anything not starting with "/" is wrapped as a private message: "hi" with partners
        // "anna, bob" becomes "/p anna, bob:hi". The field is cleared before sending, and the raw
        // text goes to history only if visitMe, or else handleMsg, accepts it.
        String msg = gc.convertEscapeCharacterToStandard(text).trim();
        if (msg.length() > 0) {
            tf.setText("");
            if (!msg.startsWith("/")) {
                msg = "/p " + allPartners + ":" + msg;
            }
            if (gc.visitMe(gf, this, tp, msg, true) || gf.handleMsg(msg, false, false)) {
                addToHistory(text);
            }
        }
    }

    @Override
    public String[] getNicknames() {
        // This window reports no nicknames of its own.
        return new String[0];
    }

    @Override
    public String[] getConversationNicks() {
        return (gf instanceof GroupFrame ? ((GroupFrame)gf).getConversationNicks() : new String[0]);
    }

    /**
     * Used with HintTextArea input. Enter without Shift sends the line; every other key goes to
     * the history handler, which ignores keys that are not arrows.
     */
    protected class SendKeyListener extends KeyAdapter {
        public SendKeyListener() {
        }

        @Override
        public void keyPressed(KeyEvent ev) {
            if (ev.getKeyCode() == KeyEvent.VK_ENTER && !ev.isShiftDown()) {
                // While the parent is offline Enter does nothing, and the typed text stays in the
                // field.
                if (!gf.isOffline()) {
                    String s1 = tf.getText();
                    String s3 = gc.convertEscapeCharacterToStandard(s1).trim();
                    if (s3.length() > 0) {
                        tf.setText("");
                        if (!s3.startsWith("/")) {
                            s3 = "/p " + allPartners + ":" + s3;
                        }
                        if (gc.visitMe(gf, PrivateFrame.this, tp, s3, true) || gf.handleMsg(s3, false, false)) {
                            addToHistory(s1);
                        }
                    }
                }
            } else {
                handleHistoryEvent(ev);
            }
        }
    }

    @Override
    public void setTypingUntil(long typingUntil) {
        // Ignored until the constructor has built the sprite.
        if (typingSprite != null) typingSprite.setTypingUntil(typingUntil);
    }
}
