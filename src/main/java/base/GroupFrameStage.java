package base;

import ani.AlignmentPoint;
import ani.AnimationStep;
import ani.PaintListener;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;
import ani.WebviewSprite;
import ani.handler.EventDelegator;
import ani.layout.Layoutable;
import ani.layout.MultiLayout;
import ani.layout.Orientation;

import base.instantwhois.InstantWhoisTarget;
import base.webview.Webview;
import base.webview.WebviewMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JScrollBar;
import javax.swing.RepaintManager;

import unnamed.ScrollbarSprite;
import unnamed.PanelArea;
import unnamed.SideBarLayout;
import unnamed.CountdownStep;
import unnamed.ComponentWrapper;
import unnamed.VideoSpace;
import unnamed.ObjectHolder;
import unnamed.ButtonSprite;
import unnamed.ColorBoxSprite;
import unnamed.PPanelModule;
import unnamed.TextUtils;
import unnamed.AppletUtils;
import unnamed.ScrollbarSprite2;
import unnamed.ImageSprite;

/**
 * Implements AppletCommandObserver so that handle() receives the "sidebar" and "secondListCommand"
 * commands registered in the constructor; the frame is also passed as a PropertyChangeListener to
 * the global property support.
 */
public class GroupFrameStage extends GroupFrame implements AppletCommandObserver {
    private static final long serialVersionUID = 4189947248999506464L;

    /**
     * Group id shared by every sprite of the second list, so removeSecondList can drop all of them
     * with one removeSpriteRecursive call and can find the group sprite that holds the listener.
     */
    private final static String secondListGroupId = "secondListGrp";
    /**
     * Group id given to the sidebar head and sidebar border sprites, which ties them to the
     * sideBarGroup sprite created from this id.
     */
    private final static String sideBarGroupId = "sideBarGroup";

    /**
     * Height subtracted from the inner size in getInstantWhoisParentSize.
     */
    private final static int buttonRowHeight = 50;
    /**
     * Height of the input row inside layoutChatAreaAndInput; the smiley box and push-to-talk
     * buttons use the same value as their width, so they come out square.
     */
    private final static int inputRowHeight = 50;
    private final static int actionRowHeight = 50;
    /**
     * Pixel width the nick is truncated to in the expanded sidebar header, measured with the 17
     * point default font; longer nicks end in "...".
     */
    private final static int sideBarNickWidth = 88;
    /**
     * Width given to the sidebar column while expanded; applySidebarState switches between this
     * and the minimized width.
     */
    public final static int SIDE_BAR_WIDTH = 220;
    public final static int SIDE_BAR_WIDTH_MINIMIZED = 48;

    /**
     * Fixed height of the channel header sprite; also added to the video space height in
     * getInstantWhoisParentSize and passed to the JavaScript video position call.
     */
    public static final int CHANNEL_HEADER_HEIGHT = 56;

    /**
     * Caps the second list width: its scroll sprite is created MAX_NICKLIST_WIDTH - 20 wide, which
     * is 200 pixels.
     */
    public static final int MAX_NICKLIST_WIDTH = SIDE_BAR_WIDTH;

    /**
     * The one drawing surface of the window; every sprite added or removed anywhere in this class
     * goes through it, and layouts only position sprites that were first added here.
     */
    @Nonnull
    public final Stage stage;

    /**
     * Root of the layout tree; it is registered as a component listener on the stage, so each
     * stage resize reaches it, and it splits the width between the sidebar column and
     * layoutHeaderBarAndRest.
     */
    public final SideBarLayout layoutSideBarAndRest;

    /**
     * Vertical stack right of the sidebar: webview top bars, then the chat and lists row; the
     * video space, the video chat sprite and top header components are inserted at its front.
     */
    private final MultiLayout layoutHeaderBarAndRest = new MultiLayout("layoutHeaderBarAndRest");

    /**
     * Horizontal row holding, in the order added, the chat column, the second list and the channel
     * header plus nick list column.
     */
    private final MultiLayout layoutChatAreaAndLists = new MultiLayout("layoutChatAreaAndLists") {
    };

    /**
     * Column with the channel header at a fixed CHANNEL_HEADER_HEIGHT above the nick list scroll
     * sprite, which takes the rest.
     */
    private final MultiLayout layoutNickListAndChannelHeader = new MultiLayout("layoutNickListAndChannelHeader");

    /**
     * Chat column from top to bottom: header boxes, webview header bars, the scrolling chat area,
     * the 33 pixel button bar, an optional 2 pixel input border and the input row.
     */
    private final MultiLayout layoutChatAreaAndInput = new MultiLayout("layoutChatAreaAndInput");

    /**
     * Sidebar column: head sprite with its computed height, then layoutSideBarCenter, with a 1
     * pixel border sprite laid over its full height at the right edge.
     */
    private final MultiLayout layoutSideBar = new MultiLayout("layoutSideBar");

    /**
     * Input row: a white box covering the whole row, the text field wrapper taking the remaining
     * width, and any buttons added later.
     */
    private final MultiLayout layoutInputAndButtons = new MultiLayout("layoutInputAndButtons");

    /**
     * Holds one sprite per header box, in the order kept by headerBoxPanels; removeAllExtraGUI
     * empties it.
     */
    private final MultiLayout layoutHeaderBars = new MultiLayout("layoutHeaderBars");

    /**
     * Webviews in HEADERBAR mode, stacked between the header boxes and the chat area, each at its
     * preferred height.
     */
    private final MultiLayout layoutWebviewHeaderBars = new MultiLayout("layoutWebviewHeaderBars");

    /**
     * Webviews in TOPBAR mode, placed above the chat and lists row and spanning its full width.
     */
    private final MultiLayout layoutWebviewTopBars = new MultiLayout("layoutWebviewTopBars");

    /**
     * Filled by addSecondList with the label button and the second list scroll sprite; emptied by
     * removeSecondList.
     */
    private final MultiLayout layoutSecondList = new MultiLayout("layoutSecondList");

    /**
     * Middle of the sidebar column, taking the height left below the head sprite; it is public,
     * and no code here adds to it.
     */
    public final MultiLayout layoutSideBarCenter = new MultiLayout("layoutSideBarCenter");

    /**
     * Follows the chat sprite's size through a component listener; the event delegator sprite
     * covers it, and OVERLAY webviews are pinned to its top right corner.
     */
    private final MultiLayout layoutChatArea = new MultiLayout("layoutChatArea");

    /**
     * Rebuilt from markup by updateChannelHeader each time header data, colors, sound state or
     * post count change.
     */
    private TextPanelSprite channelHeaderSprite;

    public Sprite sideBarGroup;

    /**
     * Its preferred height is recomputed from the navigation markup by updateSideBarHeader, and
     * the sidebar layout is revalidated only when that height changes.
     */
    private TextPanelSprite sideBarHeadSprite;

    /**
     * Wraps actionButtonTextPanel; removeAllButtons hides it and showButtonBar shows it again,
     * each followed by a revalidate of the chat column.
     */
    private TextPanelSprite buttonBarSprite;

    /**
     * Last count passed to setPostCount; it is handed to the channel navigation markup, and the
     * headers are rebuilt only when a new value differs.
     */
    private int postCount; // number of posts

    /**
     * Set while a second list exists and cleared by removeSecondList, so setSecondListButtonLabel
     * only prints when the sprite is present.
     */
    private TextPanelSprite secondListSprite;

    /**
     * Header box panels sorted by header box index; the list is also the lock guarding it together
     * with layoutHeaderBars.
     */
    private List<TextPanel> headerBoxPanels = new ArrayList<>();

    /**
     * Text color chosen by updateGuiColors: white on a dark background, dark gray otherwise.
     */
    private Color guiTextColor;

    /**
     * Derived from the text color through AppletUtils.toggleRedBlack; its RGB string is put into
     * icon file names in the header markup.
     */
    private Color guiHoverColor;

    /**
     * Border color used by every list, panel and border sprite; CHANNEL_CONFIG listeners reapply
     * it to each of them.
     */
    private Color guiBorderColor;

    /**
     * Copy of the background color of ta, also set as the stage background.
     */
    private Color guiBackgroundColor;

    /**
     * Button style name put into the markup of buttons; set by updateGuiDesign, so it stays null
     * until that method runs once.
     */
    private String guiButtonStyle;

    /**
     * Starts true, while the sidebar is first laid out at full width, which is why the constructor
     * calls applySidebarState directly; volatile because the flag is read inside runnables handed
     * to runNowOrLater.
     */
    private volatile boolean sidebarMinimized = true;

    /**
     * Created on first request by getVideoChatContainer and never reset afterwards.
     */
    private JLayeredPane videoChatContainer;

    /**
     * Observers asked by show() whether to veto showing the window.
     */
    private List<GroupChat.IGroupFrameObserver> frameObservers;

    /**
     * Copy-on-write set, so iteration in removeAllWebviews is not disturbed when removeWebview
     * takes an entry out of it, as it does on a "disposed" event.
     */
    private Set<Webview> webviews = new CopyOnWriteArraySet<>();

    /**
     * Builds the full layout tree under the tree lock, registers listeners for commands,
     * properties and window events, then adds and at once removes the reconnect overlay.
     */
    public GroupFrameStage(String extendedTitle, GroupChat groupChat, int x, int y, int width, int height,
                           int sizeGroup, int baseMessageId, String channelName, boolean embedded,
                           List<GroupChat.IGroupFrameObserver> frameObservers) {
        super(channelName, groupChat, 3, width, height, x, y, null, -1, false, false);
        this.frameObservers = frameObservers;

        // AWT validation and layout take this same lock, so holding it keeps them from running
        // over the half-built component tree.
        synchronized (getTreeLock()) {
            ButtonSprite.loadImages(groupChat);

            this.stage = new Stage(groupChat, 2000, 2000, 10000, 5000);
            stage.setScalingEnabled(false);
            stage.setOpaque(true);
            stage.setFirstActionTargetOnly(true);
            stage.setClipOffscreenSpritesEnabled(false);
            stage.setMouseWheelHandlingSpriteFilter(new Stage.MouseWheelSpriteFilter());
            // A stage action whose command starts with "/" runs as a chat function against this
            // window's text panel; any other command is ignored here.
            stage.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    final String actionCommand = e.getActionCommand();
                    if (actionCommand.startsWith("/"))
                        groupChat.executeChatFunction(actionCommand, getTextPanel(), GroupFrameStage.this, false, false,
                                false);
                }
            });

            // Created before any updateGuiDesign call below, because updateGuiDesign hands each
            // panel to this layout through applyToPanel.
            layoutSideBarAndRest = new SideBarLayout("layoutSideBarAndRest", this);
            layoutSideBarAndRest.setMargins(true, false, false, false);
            // Paint requests from the system for the frame are ignored; what is seen comes from
            // the stage it contains.
            setIgnoreRepaint(true);

            // The two applet commands handled in handle(); both registrations are removed again
            // when the window closes.
            groupChat.addAppletCommandObserver("sidebar", this);
            groupChat.addAppletCommandObserver("secondListCommand", this);
            // The frame listens to these global properties itself; propertyChange dispatches on
            // the property name.
            GroupChat.propertySupport.addPropertyChangeListener("UNREAD_CONVERSATION_COUNT", this);
            GroupChat.propertySupport.addPropertyChangeListener("PHOTO_MOD_COUNT", this);
            GroupChat.propertySupport.addPropertyChangeListener("AUCTION_ENABLED", this);
            GroupChat.propertySupport.addPropertyChangeListener("OWN_AUTHENTICITY", this);
            GroupChat.propertySupport.addPropertyChangeListener("SIDEBAR_MINIMIZED_INIT", this);

            // On close the command registrations are dropped; on deiconify the stage is repainted
            // so its contents show again.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    try {
                        groupChat.removeAppletCommandObserver("sidebar", GroupFrameStage.this);
                        groupChat.removeAppletCommandObserver("secondListCommand", GroupFrameStage.this);
                    } catch (NullPointerException ex) {
                    }
                }

                @Override
                public void windowDeiconified(WindowEvent wevent) {
                    try {
                        stage.repaint();
                    } catch (NullPointerException ex) {
                    }
                }
            });
            // Both the frame and overlappingPane use CoverLayout, so the stage added as "COVER" is
            // stretched over the whole inner area; overlappingPane is emptied first so the stage
            // is its only covered child.
            setLayout(new CoverLayout());
            add("COVER", overlappingPane);
            overlappingPane.removeAll();
            overlappingPane.setLayout(new CoverLayout());
            overlappingPane.add("COVER", stage);

            // Recomputes the colors only for CHANNEL_CONFIG events whose source is this frame;
            // events for other frames leave this frame's colors unchanged.
            GroupChat.propertySupport.addPropertyChangeListener("CHANNEL_CONFIG", new ObjectHolder(this) {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (GroupFrameStage.this == evt.getSource())
                        updateGuiColors();
                }
            });

            // Colors must be set before the sprites below read getGuiBorderColor and before any
            // panel is styled.
            updateGuiColors();
            // From here on every stage resize reaches the root layout and re-splits the window.
            stage.addComponentListener(layoutSideBarAndRest);
            // The sidebar column gets the fixed width SIDE_BAR_WIDTH while the rest is added with
            // "w1"; inside the rest, the webview top bars keep their preferred height and the chat
            // and lists row is added with "w2".
            layoutSideBarAndRest.add(layoutSideBar, new Object[]{Orientation.Horizontal, SIDE_BAR_WIDTH});
            layoutSideBarAndRest.add(layoutHeaderBarAndRest, new Object[]{Orientation.Horizontal, "w1"});
            layoutHeaderBarAndRest.add(layoutWebviewTopBars, new Object[]{Orientation.Vertical, "FIX_PREFERRED_SIZE"});
            layoutHeaderBarAndRest.add(layoutChatAreaAndLists, new Object[]{Orientation.Vertical, "w2"});

            layoutHeaderBarAndRest.add(layoutChatAreaAndLists, new Object[]{Orientation.Vertical, "w2"});

            // Chat column first with "w1"; the second list is capped at its preferred width.
            layoutChatAreaAndLists.add(layoutChatAreaAndInput, new Object[]{Orientation.Horizontal, "w1"});
            layoutChatAreaAndLists.add(layoutSecondList,
                    new Object[]{Orientation.Horizontal, "MAX_PREFERRED_SIZE", "w1"});

            {
                // Channel header block: the header sprite is built, styled and filled with its
                // first markup before any CHANNEL_CONFIG event can restyle it.
                final int id = PanelArea.CHANNEL_HEADER.getId();
                channelHeaderSprite = new TextPanelSprite(id, groupChat, "channelHeader", 100,
                        CHANNEL_HEADER_HEIGHT, false, 10, 100, true, false);
                channelHeaderSprite.setDoScale(true);
                stage.addSprite(channelHeaderSprite);
                layoutNickListAndChannelHeader.add(channelHeaderSprite,
                        new Object[]{Orientation.Vertical, CHANNEL_HEADER_HEIGHT});

                final TextPanel channelTp = channelHeaderSprite.getPanel();
                channelTp.setParentWindow(this);
                channelTp.setLineBreakFontSize(15);
                channelTp.setBorders(true, false, false, true);

                // Unlike the color listener above, this restyles the header panel on every
                // CHANNEL_CONFIG event, whatever its source.
                GroupChat.propertySupport.addPropertyChangeListener("CHANNEL_CONFIG", new ObjectHolder(this) {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        try {
                            updateGuiDesign(channelTp);
                        } catch (NullPointerException e) {
                        }
                    }
                });
                // Styling must run before updateChannelHeader because the header markup reads the
                // hover and text colors set up by updateGuiColors.
                updateGuiDesign(channelTp);
                updateChannelHeader();
            }

            {
                // Nick list block: list[0] is styled, wrapped by a sprite, paired with its scroll
                // bar and placed below the channel header.
                final HyperList hl1 = list[0];
                hl1.setRepaintComponent(stage);
                hl1.setVisible(true);
                hl1.setOpaque(true);
                hl1.inhalt.setBackground(Color.WHITE);
                hl1.setUsePerLineScrollEffectForLongLines(true);
                hl1.setHoverBackgroundColor(new Color(233, 233, 255));
                hl1.setHoverForegroundColor(Color.BLACK);
                hl1.setUnderlineOnHoverEnabled(false);
                hl1.setSelectWithCtrlOnly(true);
                hl1.setUseHandCursor(true);
                hl1.setBorderModern(true);
                hl1.setBorders(true, false, false, false);
                hl1.setPaddingTop(2);
                hl1.setPaddingBottom(2);

                // Keeps the nick list border in step with the border color after each
                // CHANNEL_CONFIG event.
                GroupChat.propertySupport.addPropertyChangeListener("CHANNEL_CONFIG", new ObjectHolder(this) {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        try {
                            hl1.setBorderColor(getGuiBorderColor());
                        } catch (NullPointerException e) {
                        }
                    }
                });
                hl1.setBorderColor(getGuiBorderColor());
                // Forced to the sidebar width; the sprite below copies this as its preferred size.
                hl1.forceSize(SIDE_BAR_WIDTH, 80);

                final int id = PanelArea.NICKLIST.getId();
                // Wraps the list content at the stage's current height; the layout sets the real
                // size later.
                ScrollbarSprite2 sprite = new ScrollbarSprite2(id, stage, "nickList", SIDE_BAR_WIDTH, stage.getHeight(),
                        hl1.inhalt);

                // Fixed width with hl1's preferred size, so the row containing it gives the nick
                // list its preferred width.
                sprite.setFixedWidth(true);
                sprite.setPreferredSize(hl1.getPreferredSize());
                stage.addSprite(sprite);

                // The cast requires that hl1.schieber hold a JScrollBar; otherwise a
                // ClassCastException ends the constructor.
                JScrollBar scrollBar = (JScrollBar) hl1.schieber.getComponent();
                // Combines the content sprite with the Swing scroll bar; this combined sprite, not
                // the content sprite, is what enters the layout.
                ScrollbarSprite scrollbarSprite = new ScrollbarSprite("nickListWithScrollbar", 100,
                        100, sprite, scrollBar, stage);
                stage.addSprite(scrollbarSprite);

                // The nick list takes the space below the header, and the whole column is capped
                // at its preferred width in the row.
                layoutNickListAndChannelHeader.add(scrollbarSprite, new Object[]{Orientation.Vertical, "w1"});
                layoutChatAreaAndLists.add(layoutNickListAndChannelHeader,
                        new Object[]{Orientation.Horizontal, "MAX_PREFERRED_SIZE", "w1"});
            }

            // Chat area block: the frame's text panel becomes a stage sprite with an event
            // delegator laid over it, a scroll bar beside it, and header, button and input rows
            // around it.
            TextPanel tp1;
            {
                tp1 = getTextPanel();
                tp1.setBackgroundColorPaint(true);
                tp1.inhalt.setRepaintComponent(stage);
                tp1.setBorders(false);
                tp1.setPaddingLeft(4);

                // Keeps the chat panel border in step with the border color after each
                // CHANNEL_CONFIG event.
                GroupChat.propertySupport.addPropertyChangeListener("CHANNEL_CONFIG", new ObjectHolder(this) {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        try {
                            tp1.setBorderColor(getGuiBorderColor());
                        } catch (NullPointerException e) {
                        }
                    }
                });

                tp1.setBorderColor(getGuiBorderColor());
                tp1.setFont(AppletUtils.findFont(getGuiFontName(), false, false, 12));

                final int id = PanelArea.CHAT_AREA.getId();
                TextPanelSprite tp1Sprite = new TextPanelSprite(id, groupChat, "chatArea", 100,
                        100, tp1);
                tp1Sprite.setDoScale(true);
                stage.addSprite(tp1Sprite);
                // Switched on after the sprite is added to the stage and before setStage links the
                // panel to that sprite.
                tp1.setTranslutientModeEnabled(true, true);
                tp1.setStage(stage, tp1Sprite);
                tp1Sprite.setVisible(true);

                // Each resize of the chat sprite queues a CountdownStep carrying the new size as a
                // rectangle at 0,0.
                tp1Sprite.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent e) {
                        try {
                            tp1Sprite
                                    .addAnimationStep(new CountdownStep(new Rectangle(tp1Sprite.getWidth(), tp1Sprite.getHeight())));
                        } catch (NullPointerException ex) {
                        }
                    }
                });

                // A second sprite, one id above the chat area, wraps the panel's event delegator;
                // it is laid over layoutChatArea with "COVER" below, and layoutChatArea follows
                // the chat sprite's size through the listener registered next.
                final EventDelegator eventDel = tp1.getEventDelegator();
                final ScrollbarSprite2 eventDelSprite = new ScrollbarSprite2(PanelArea.CHAT_AREA.getId() + 1, stage,
                        "chatAreaEvtDlgtr", 100, 100, eventDel);
                stage.addSprite(eventDelSprite);

                tp1Sprite.addComponentListener(layoutChatArea);
                layoutChatArea.add(eventDelSprite, new Object[]{"COVER"});

                // Header boxes, then webview header bars, go above the scrolling chat area and
                // keep their preferred heights.
                layoutChatAreaAndInput.add(layoutHeaderBars, new Object[]{Orientation.Vertical, "FIX_PREFERRED_SIZE"});
                layoutChatAreaAndInput.add(layoutWebviewHeaderBars,
                        new Object[]{Orientation.Vertical, "FIX_PREFERRED_SIZE"});

                // The chat sprite enters the layout only through this scroll bar sprite, which
                // takes the remaining height of the chat column.
                final ScrollbarSprite tp1Scroll = new ScrollbarSprite("chatAreaScrollbar", 100,
                        100, tp1Sprite, stage);
                stage.addSprite(tp1Scroll);
                layoutChatAreaAndInput.add(tp1Scroll, new Object[]{Orientation.Vertical, "w1"});

                // The button bar shares the chat area's id and sits 33 pixels high between the
                // chat area and the input row.
                buttonBarSprite = new TextPanelSprite(PanelArea.CHAT_AREA.getId(), groupChat, "buttonBar",
                        100, 100, actionButtonTextPanel);
                buttonBarSprite.setDoScale(true);
                stage.addSprite(buttonBarSprite);
                layoutChatAreaAndInput.add(buttonBarSprite, new Object[]{Orientation.Vertical, 33});
                buttonBarSprite.getPanel().setParentWindow(this);

                layoutChatAreaAndInput.add(layoutInputAndButtons, new Object[]{Orientation.Vertical, inputRowHeight});
            }

            // A white box spanning the whole input row, behind the text field component.
            final int id = PanelArea.TEXT_INPUT.getId() - 2;
            ColorBoxSprite inputSprite = new ColorBoxSprite(id, null, Color.WHITE, 100, 100);

            stage.addSprite(inputSprite);

            layoutInputAndButtons.add(inputSprite, new Object[]{"COVER"});

            // Index 0 puts the text field component first in the root container, which in AWT is
            // the top of the z-order.
            final Component tfComponent = tf.getComponent();
            getRootContainer().add(tfComponent, 0);

            // Kept in a field so buttons can be inserted after it in the input row.
            textFieldLayoutable = new ComponentWrapper(tfComponent);

            layoutInputAndButtons.add(textFieldLayoutable, new Object[]{Orientation.Horizontal, "w1"});

            // For a Swing text field, the border becomes a sprite, the Swing border is removed,
            // and the field is painted again after each stage paint so it stays visible above the
            // stage.
            if (tfComponent instanceof JComponent) {

                addInputFieldBorder();

                ((JComponent) tfComponent).setBorder(null);
                // Paint the Swing text field on top of the stage
                stage.addPaintListener(new PaintListener() {

                    @Override
                    public void beforePaint(Graphics g, int width, int height, ImageObserver observer) {
                    }

                    // Translates to the field's position minus its parent's insets and paints it
                    // straight into the stage's Graphics; double buffering is off during that
                    // paint so the field draws into this Graphics rather than into a back buffer,
                    // and it is switched back on afterwards.
                    @Override
                    public void afterPaint(Graphics g, int width, int height, ImageObserver observer) {
                        JComponent component = (JComponent) tf.getComponent();
                        if (component.isShowing()) {
                            Insets insets2 = component.getParent().getInsets();
                            g.translate(component.getX() - insets2.left, component.getY() - insets2.top);
                            RepaintManager manager = RepaintManager.currentManager(component);
                            manager.setDoubleBufferingEnabled(false);
                            component.paint(g);
                            manager.setDoubleBufferingEnabled(true);
                        }
                    }
                });

            }

            // SIDEBAR

            final int sideBarId = PanelArea.SIDEBAR.getId();

            // Group sprite for the sidebar; the head and border sprites join it through
            // setGroupID.
            sideBarGroup = stage.addGroup(sideBarGroupId);

            sideBarGroup.addAnimationStep(new AnimationStep(0, 0));

            // Head sprite starts 96 pixels high; updateSideBarHeader later replaces its preferred
            // height with the computed one.
            sideBarHeadSprite = new TextPanelSprite(sideBarId + 1, groupChat, "sideBarHead", 100, 96, false,
                    10, 100, true, false);
            sideBarHeadSprite.setGroupID(sideBarGroupId);
            sideBarHeadSprite.setDoScale(true);
            sideBarHeadSprite.setPreferredSize(100, 96);
            stage.addSprite(sideBarHeadSprite);
            // FIX_PREFERRED_SIZE lets the height set by updateSideBarHeader take effect when the
            // sidebar layout is revalidated.
            layoutSideBar.add(sideBarHeadSprite, new Object[]{Orientation.Vertical, "FIX_PREFERRED_SIZE"});

            final TextPanel sideBarTp = sideBarHeadSprite.getPanel();
            sideBarTp.setParentWindow(this);
            sideBarTp.setLineBreakFontSize(15);
            sideBarTp.setBorders(false);
            // Fills the head with its first markup; updateSideBarHeader also runs updateGuiDesign
            // on the panel itself.
            updateSideBarHeader();

            GroupChat.propertySupport.addPropertyChangeListener("CHANNEL_CONFIG", new ObjectHolder(this) {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    try {
                        updateGuiDesign(sideBarTp);
                    } catch (NullPointerException ex) {
                    }
                }
            });
            updateGuiDesign(sideBarTp);

            layoutSideBar.add(layoutSideBarCenter, new Object[]{Orientation.Vertical, "w1"});

            int borderWidth = 1;

            // One pixel wide, laid over the sidebar's full height at its right edge as a
            // separating line.
            ColorBoxSprite sideBarBorderSprite = new ColorBoxSprite(PanelArea.SIDEBAR.getId() + 10, null,
                    getGuiBorderColor(), borderWidth, 100);
            sideBarBorderSprite.setGroupID(sideBarGroupId);
            stage.addSprite(sideBarBorderSprite);
            layoutSideBar.add(sideBarBorderSprite, new Object[]{"COVER_HEIGHT", AlignmentPoint.RIGHT});

            GroupChat.propertySupport.addPropertyChangeListener("CHANNEL_CONFIG", new ObjectHolder(this) {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    try {
                        sideBarBorderSprite.setColor(getGuiBorderColor());
                    } catch (NullPointerException e) {
                    }
                }
            });
            sideBarBorderSprite.setColor(getGuiBorderColor());
            overlappingPane.doLayout();
            // With a module present its stored state wins; without one the flag stays true and the
            // sidebar starts minimized.
            PPanelModule module = PPanelModule.findInstance(groupChat);
            if (module != null)
                sidebarMinimized = module.isSidebarMinimized();
            // Called directly, not through setSidebarMinimized, because that method returns early
            // when the flag is unchanged, while the layout was built with the full SIDE_BAR_WIDTH
            // regardless of the flag.
            applySidebarState();
            stage.doLayout();
            overlappingPane.repaint();
        }

        // Adding and then removing the overlay runs hideOverlayComponents and
        // showOverlayComponents once, leaving the text field visible with the overlay flag
        // cleared.
        showReconnectButton(true);
        removeReconnectOverlay();
    }

    /**
     * Idempotent by sprite name, so the constructor and both button adders may each call it. A
     * Swing text field gets a 2 pixel row inserted just above the input row; any other field gets
     * the line laid over the top edge of the input row across its width.
     */
    private final void addInputFieldBorder() {
        if (stage.getSprite("inputFieldBorder") == null) {
            {
                final ColorBoxSprite colorBoxSprite = new ColorBoxSprite(PanelArea.NICKLIST.getId() + 1,
                        "inputFieldBorder", new Color(174, 174, 174), 50, 2);
                colorBoxSprite.setBorderColor(new Color(105, 105, 105));
                colorBoxSprite.setBorderSides(false, false, true, false);
                stage.addSprite(colorBoxSprite);
                if (tf.getComponent() instanceof JComponent) {
                    layoutChatAreaAndInput.add(colorBoxSprite,
                            new Object[]{Orientation.Vertical, 2, "INSERT_BEFORE", layoutInputAndButtons});
                    layoutChatAreaAndInput.revalidate();
                } else {
                    layoutInputAndButtons.add(colorBoxSprite, new Object[]{AlignmentPoint.TOP, "COVER_WIDTH"});
                    layoutInputAndButtons.revalidate();
                }
            }
        }
    }

    /**
     * Adds the smiley box button once, found by sprite name, at the end of the input row as a
     * square of inputRowHeight. A right-button release sends "/sb-open" and any other button sends
     * "/sb-toggle"; the third image repeats the first.
     */
    public void addSmileyBoxButton() {
        if (stage.getSprite("smileyBoxButton") == null) {
            final KImage imglocal1 = groupChat.getImageFromCacheOrInitAsyncLoading("pics/gui/icon_smileybox.png", stage);
            final KImage imglocal2 = groupChat.getImageFromCacheOrInitAsyncLoading("pics/gui/icon_smileybox_hover.png",
                    stage);
            final KImage imglocal3 = imglocal1;
            final ImageSprite sprite = new ImageSprite(PanelArea.NICKLIST.getId(), "smileyBoxButton", imglocal1,
                    imglocal2, imglocal3, "void");

            sprite.setHoverEnabled(true);
            sprite.setMouseCursor(Sprite.HAND_CURSOR);
            sprite.setMouseEventListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    try {
                        if (e.getButton() == MouseEvent.BUTTON3)
                            groupChat.sendWithAppletCommands("/sb-open", GroupFrameStage.this);
                        else
                            groupChat.sendWithAppletCommands("/sb-toggle", GroupFrameStage.this);
                    } catch (NullPointerException ex) {
                    }
                }
            });
            stage.addSprite(sprite);
            layoutInputAndButtons.add(sprite, new Object[]{Orientation.Horizontal, inputRowHeight});

            addInputFieldBorder();
        }
    }

    /**
     * Adds the push-to-talk button once, found by sprite name, right after the text field; it
     * starts visible only while video is streaming. The two property listeners keep its icon and
     * visibility in step afterwards; the name guard keeps them from being registered twice.
     */
    public void addPushToTalkButton() {
        if (stage.getSprite("pushToTalkButton") == null) {
            final KImage image1 = groupChat.getImageFromCacheOrInitAsyncLoading("pics/gui2/mic.gif", stage);
            final KImage image2 = groupChat.getImageFromCacheOrInitAsyncLoading("pics/gui2/mic_hover.gif", stage);
            final KImage image3 = groupChat.getImageFromCacheOrInitAsyncLoading("pics/gui2/mic_active.gif", stage);
            final ImageSprite sprite = new ImageSprite(PanelArea.NICKLIST.getId(), "pushToTalkButton", image1, image2,
                    image3, "void");

            sprite.setHoverEnabled(true);
            sprite.setMouseCursor(Sprite.HAND_CURSOR);
            sprite.setMouseEventListener(new MouseAdapter() {
                // Per-button latch state kept across presses and releases.
                public boolean latched = false;

                // Flips the latch and reports it to the JavaScript side; the active icon is set
                // only when the latch turns on.
                private final void toggleLatch() {
                    latched = !latched;
                    if (latched)
                        setPushToTalkButtonActive(true);
                    groupChat.jsSupport.executeJS("KVChat.latchSendOwnAudio(" + latched + ");");
                }

                // Pressing always reports audio sending as on while the JavaScript video code is
                // available; what the release does depends on the button and the latch.
                @Override
                public void mousePressed(MouseEvent ev) {
                    if (groupChat.jsVideoCodeAvailable)
                        groupChat.jsSupport.executeJS("KVChat.sendOwnSendAudioStatus(true);");
                }

                // Right release flips the latch. Left release with the latch on turns it off;
                // otherwise it reports sending as off. Example: right release latches (icon
                // active, latch true); a later left release unlatches, and the press before it has
                // reported sending as on.
                @Override
                public void mouseReleased(MouseEvent e) {
                    if (groupChat.jsVideoCodeAvailable)
                        if (e.getButton() == MouseEvent.BUTTON3) {
                            toggleLatch();
                        } else {
                            if (latched) {
                                toggleLatch();
                            } else {
                                groupChat.jsSupport.executeJS("KVChat.sendOwnSendAudioStatus(false);");
                            }
                        }
                }
            });
            sprite.setVisible(groupChat.getVideoCallsInstance().isVideoStreaming());
            stage.addSprite(sprite);
            layoutInputAndButtons.add(sprite, new Object[]{Orientation.Horizontal, inputRowHeight,
                    "INSERT_AFTER", textFieldLayoutable});

            addInputFieldBorder();

            // Casts each new value to Boolean and unboxes it, so these two properties must carry
            // non-null Boolean values.
            PropertyChangeListener pttListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    final String propertyName = evt.getPropertyName();
                    if ("VIDEO_PUSH_TO_TALK".equals(propertyName)) {
                        setPushToTalkButtonActive((Boolean) evt.getNewValue());
                    } else if ("VIDEO_STREAMING".equals(propertyName)) {
                        setPushToTalkButtonVisible((Boolean) evt.getNewValue());
                    }
                }
            };
            GroupChat.propertySupport.addPropertyChangeListener("VIDEO_PUSH_TO_TALK", pttListener);
            GroupChat.propertySupport.addPropertyChangeListener("VIDEO_STREAMING", pttListener);
        }

    }

    /**
     * Does nothing when the button was never added.
     */
    public void setPushToTalkButtonVisible(boolean enable) {
        final Sprite pttButton = stage.getSprite("pushToTalkButton");
        if (pttButton != null)
            pttButton.setVisible(enable);
    }

    /**
     * Builds the container the first time it is requested.
     */
    @Override
    public Container getVideoChatContainer() {
        if (videoChatContainer == null)
            initVideoChatContainer();
        return videoChatContainer;
    }

    /**
     * Creates a layered pane whose own mouse events are forwarded to its children, wraps it in a
     * semi-transparent clipped sprite placed first in layoutHeaderBarAndRest, and adds a 2 pixel
     * border line right below it.
     */
    private final void initVideoChatContainer() {
        try {
            videoChatContainer = new JLayeredPane();
            videoChatContainer.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent me) {
                    try {
                        dispatchToChildren(me);
                    } catch (NullPointerException ex) {
                    }
                }

                @Override
                public void mousePressed(MouseEvent me) {
                    try {
                        dispatchToChildren(me);
                    } catch (NullPointerException ex) {
                    }
                }

                // getComponentAt returns the container itself when no child is hit; that case is
                // skipped, since dispatching to the container would run this listener again.
                private final void dispatchToChildren(MouseEvent me) {
                    final Component c = videoChatContainer.getComponentAt(me.getPoint());
                    if (c != null && c != videoChatContainer) {
                        me.setSource(c);
                        c.dispatchEvent(me);
                    }
                }

                @Override
                public void mouseReleased(MouseEvent me) {
                    try {
                        dispatchToChildren(me);
                    } catch (NullPointerException ex) {
                    }
                }

                // Exit and move events go to every child, not only the one under the pointer, so
                // each child sees them.
                @Override
                public void mouseExited(MouseEvent ev) {
                    try {
                        for (Component c : videoChatContainer.getComponents()) {
                            ev.setSource(c);
                            c.dispatchEvent(ev);
                        }
                    } catch (NullPointerException e) {
                    }
                }
            });
            videoChatContainer.addMouseMotionListener(new MouseAdapter() {
                @Override
                public void mouseMoved(MouseEvent ev) {
                    try {
                        for (Component c : videoChatContainer.getComponents()) {
                            ev.setSource(c);
                            c.dispatchEvent(ev);
                        }
                    } catch (NullPointerException ex) {
                    }
                }
            });

            // The sprite gets id 1, clipping, 0.25 opacity and initialImage as its picture; it is
            // inserted at the front of layoutHeaderBarAndRest with "w2".
            final ScrollbarSprite2 sprite = new ScrollbarSprite2(1, stage, "videoChat", videoChatContainer);
            sprite.setClipEnabled(true);
            sprite.setOpacity(0.25f);
            sprite.setImage(groupChat.getImageFromCacheOrInitAsyncLoading(initialImage, videoChatContainer));
            stage.addSprite(sprite);
            layoutHeaderBarAndRest.add(sprite, new Object[]{"INSERT_FIRST", Orientation.Vertical, "w2"});
            // Added without the "COVER" name, so CoverLayout does not track it and leaves its
            // bounds alone.
            add(videoChatContainer);

            {
                final ColorBoxSprite colorBoxSprite = new ColorBoxSprite(1, "videoChatBorder",
                        new Color(174, 174, 174), getWidth(), 2);
                colorBoxSprite.setBorderColor(Color.white);
                colorBoxSprite.setBorderSides(false, false, true, false);
                stage.addSprite(colorBoxSprite);
                layoutHeaderBarAndRest.add(colorBoxSprite, new Object[]{"INSERT_AFTER", sprite, Orientation.Vertical, 2});
                layoutHeaderBarAndRest.revalidate();
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * When active, mic_active becomes the normal image and also the image given to setActiveImage;
     * when inactive the images are mic and mic_hover. The cast requires that the sprite under this
     * name be an ImageSprite.
     */
    public void setPushToTalkButtonActive(boolean active) {
        final ImageSprite pttButton = (ImageSprite) stage.getSprite("pushToTalkButton");
        if (pttButton != null) {
            final KImage normalIcon = groupChat.getImageFromCacheOrInitAsyncLoading(
                    active ? "pics/gui2/mic_active.gif" : "pics/gui2/mic.gif", stage);
            final KImage hoverIcon = active ? normalIcon
                    : groupChat.getImageFromCacheOrInitAsyncLoading("pics/gui2/mic_hover.gif", stage);
            pttButton.setNormalImage(normalIcon);
            pttButton.setActiveImage(hoverIcon);
            stage.repaint();
        }
    }

    /**
     * In embedded mode the background image of ta is cleared first; both headers are rebuilt in
     * every case.
     */
    @Override
    public void updateGUI() {
        if (isEmbedded())
            ta.setBackgroundImage(null, null, -1);

        updateChannelHeader();
        updateSideBarHeader();
    }

    /**
     * Rebuilds the channel header markup and prints it over the old contents; the work is handed
     * to AppletUtils.runNowOrLater, and failures from missing parts are caught in both places.
     */
    public void updateChannelHeader() {
        try {
            AppletUtils.runNowOrLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String hoverHex = AppletUtils.colorToRgbString(getGuiHoverColor());
                        // A category header needs both channelSizeGroup and channelRating above
                        // zero; only then is the channel info text added on the left.
                        final boolean categoryHeader = channelSizeGroup > 0 && channelRating > 0;
                        final boolean showAppManager = groupChat.isAppManager(channelName);
                        // By operator precedence this is (showAppManager && categoryHeader) ||
                        // !owner ? false : true, so edit shows only for the channel owner, and not
                        // when the app manager icon and a category header are both present.
                        // Example: owner, app manager, category header gives false; owner, no app
                        // manager gives true.
                        final boolean showEdit = showAppManager && categoryHeader
                                || !groupChat.isMyChannelOwner(channelName) ? false : true;

                        final StringBuilder b = new StringBuilder();
                        final String menuSid = "appletChannelHeaderNew";
                        {
                            b.append("\u00b0>{padding}0<>{-drag}<>{-scroll}<\u00b0");
                            // Column spec: "w1" for the info area, one 36 column per optional icon
                            // (billard, app manager, edit), two 36 columns for the fixed icons,
                            // then a 12 column. Example: an owner in a non-billard channel without
                            // app manager gets w1|36|36|36|12, five columns.
                            b.append("\u00b0>{table|10|w1,middle");
                            final boolean billardChannel = channelName.startsWith("/Billard ");
                            if (billardChannel)
                                b.append("|36,middle");
                            if (showAppManager)
                                b.append("|36,middle");
                            if (showEdit)
                                b.append("|36,middle");
                            b.append("|36,middle");
                            b.append("|36,middle");
                            b.append("|12}<\u00b0");

                            b.append("\u00b0>");
                            b.append("transparent1x1...h_").append(51).append(".gif");
                            b.append("<\u00b0");

                            // The "{tc}" markers appended below come to four plus one per optional
                            // icon, matching the number of columns in the spec above; adding an
                            // icon cell needs its own 36 column there as well.
                            b.append("\u00b0>{tc}<\u00b0");

                            if (categoryHeader) {
                                b.append("\u00b0>LEFT<\u00b0");
                                getChannelInfoText(b, false, hoverHex, GroupFrameStage.this.getGuiTextColor());
                            }
                            b.append("\u00b0>{tc}<\u00b0");
                            b.append("\u00b0>RIGHT<\u00b0");

                            // Each optional icon is a normal and a hover image, the hover one
                            // named with the hover color's RGB string, followed by a cell with its
                            // slash command and menu sid.
                            if (billardChannel) {
                                b.append("\u00b0>gui3/info...recolor_T.png|gui3/info...recolor_")
                                        .append(hoverHex)
                                        .append(".png<\u00b0");
                                b.append("\u00b0>|/billard-menu sid~" + menuSid + "<\u00b0");
                                b.append("\u00b0>{tc}<\u00b0");
                            }
                            if (showAppManager) {
                                b.append("\u00b0>gui3/userapps...recolor_T.png|gui3/userapps...recolor_")
                                        .append(hoverHex)
                                        .append(".png<\u00b0");
                                b.append("\u00b0>|/apps sid~" + menuSid + "|/apps sid~" + menuSid + ":status")
                                        .append("<\u00b0");
                                b.append("\u00b0>{tc}<\u00b0");
                            }
                            if (showEdit) {
                                b.append("\u00b0>gui3/mychannel-edit...recolor_T.png|gui3/mychannel-edit...recolor_")
                                        .append(hoverHex).append(".png<\u00b0");
                                b.append("\u00b0>|/mychannel sid~" + menuSid + "<\u00b0");
                                b.append("\u00b0>{tc}<\u00b0");
                            }
                            b.append("\u00b0>gui3/notruf...recolor_T.png|gui3/notruf...recolor_")
                                    .append(hoverHex)
                                    .append(".png<\u00b0");
                            b.append("\u00b0>|/admincall sid~" + menuSid + ":-<\u00b0");

                            b.append("\u00b0>{tc}<\u00b0");

                            // The sound icon follows the current sound setting;
                            // setSoundButtonStatus calls back here so the icon is rebuilt when
                            // that setting changes.
                            String soundIcon = groupChat.appletConfig.soundSettings.soundOn ? "gui3/icon_sound_on"
                                    : "gui3/icon_sound_off";
                            b.append("\u00b0>").append(soundIcon).append("...recolor_T.png|")
                                    .append(soundIcon).append("...recolor_").append(hoverHex)
                                    .append(".png<\u00b0");
                            b.append("\u00b0>|/togglesound sounds/sound_on.au<\u00b0");
                            b.append("\u00b0>{tc}<>{endtable}<\u00b0");
                        }

                        // Replaces the whole header content; nothing from the previous markup
                        // remains.
                        channelHeaderSprite.printReplace(b.toString());
                    } catch (NullPointerException e) {
                    }
                }
            });

        } catch (NullPointerException e) {
        }
    }

    /**
     * Rebuilds the sidebar head markup, sets the head sprite's preferred height from the
     * navigation markup, and revalidates the sidebar only when that height changed. Minimized, the
     * head shows only a small round profile picture; expanded, it shows the picture, the truncated
     * nick, an optional count row and an edit button.
     */
    public void updateSideBarHeader() {
        try {
            AppletUtils.runNowOrLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        final TextPanel tp = sideBarHeadSprite.getPanel();
                        updateGuiDesign(tp);
                        final StringBuilder b = new StringBuilder();
                        final boolean hideSideBar = sidebarMinimized;
                        b.append("\u00b0>{-scroll}<>{-drag}<\u00b0");
                        // Outside embedded mode a menu icon is added whose command is "/sidebar
                        // show" or "/sidebar hide", the arguments that handle() parses.
                        if (!isEmbedded()) {
                            final String hoverHex = AppletUtils.colorToRgbString(getGuiHoverColor());
                            b.append("#\u00b0>{alignTop}15<+0008>LEFT<\u00b0");
                            b.append(
                                    "\u00b0>gui/menu_open...nopush.recolor_T.png|gui/menu_open_hover...nopush.recolor_" +
                                            hoverHex + ".png<" + ">|/sidebar ")
                                    .append(hideSideBar ? "show" : "hide")
                                    .append("<\u00b0#");
                        }
                        final String nick = groupChat.getNick();
                        if (hideSideBar) {
                            b.append("\u00b0>");
                            b.append(groupChat.getProfilePictureUrl(nick, PhotoSize.MEDIUM_SQUARE,
                                    "quadcut_32.clippath_circle" + ".my_" + "18" + ".mx_" + "-4"));
                            b.append("<>|/w sid~sidebarProfilePic-min<\u00b0");
                        } else {
                            b.append("\u00b0>{alignTop}16<>{table|37|75|w1}<\u00b0");
                            b.append("\u00b0>{tc}<>");
                            b.append(groupChat.getProfilePictureUrl(nick, PhotoSize.MEDIUM_SQUARE,
                                    "quadcut_56.clippath_circle"));
                            b.append("<>|/w sid~sidebarProfilePic<\u00b0");

                            // The upload link appears only when the user has no profile picture.
                            if (!groupChat.hasProfilePicture(nick))
                                b.append("#\u00b0>center<12+9502+0004BB>Hochladen|/foto upload<\u00b0");

                            final String onlyName = TextUtils.truncateToWidth(nick, sideBarNickWidth,
                                    AppletUtils.getDefaultFont(true, false, 17), "...");
                            b.append("\u00b0>{tc}<>LEFT<17+0000\u00b0\u00b0\u00b0_\u00b0>_h")
                                    .append(TextUtils.escapeWikiMarkup(onlyName));
                            b.append("|/w sid~sidebarNick<\u00b0_");
                            b.append("#\u00b013+9502\u00b0\u00b0\u00b0");

                            // The count row is added only when the "knuddelAmount" client config
                            // holds a non-blank value; every item in it carries the same buy
                            // command.
                            final String knuddelCount = groupChat.getClientConfig().getStringConfig("knuddelAmount");
                            if (!TextUtils.isBlank(knuddelCount)) {
                                final String buyKnuddelCommand = "/buyKnuddel sid~sidebarHead";
                                b.append("_\u00b0>_h|" + buyKnuddelCommand + "<\u00b0");
                                b.append("\u00b0>--<\u00b0");
                                b.append("\u00b0>sm_classic_yellow.gif<\u00b0");
                                b.append("\u00b0>--<\u00b0");
                                b.append(" \u00b0>_h" + knuddelCount + "|" + buyKnuddelCommand + "<\u00b0");
                                b.append("\u00b0>--<\u00b0 ");
                                // This icon is recolored with the text color, not the hover color
                                // used for the other icons.
                                final String hoverHex = AppletUtils.colorToRgbString(getGuiTextColor());
                                b.append("\u00b0>payment/knuddel-buy/buy-knuddel_channel...recolor_" + hoverHex
                                        + ".png<\u00b0");
                                b.append("\u00b0>--<\u00b0");
                                b.append("\u00b0>_h|" + buyKnuddelCommand + "<\u00b0_");
                            }

                            b.append("\u00b0>{endtable}<\u00b0");

                            /** ### Buttons ### **/

                            b.append("#_\u00b0>{alignTop}65<12+0112>{button}Bearbeiten||call|/e sid~sidebarHead|width|82|color|")
                                    .append(getGuiButtonStyle()).append("<\u00b0_");
                        }

                        final int navigationIndex = 88;
                        // Navigation width follows the sidebar state: 48 pixels minimized, 220
                        // expanded.
                        final int width = hideSideBar ? SIDE_BAR_WIDTH_MINIMIZED : SIDE_BAR_WIDTH;

                        b.append("#\u00b0>{alignTop}").append(navigationIndex + 20).append("<+0000>LEFT<\u00b0#");

                        // Height is the value returned by getChannelNavigation plus 30, then 10
                        // more when the result exceeds navigationIndex. Example: 200 returned
                        // gives 230, then 240; 40 returned gives 70, which is not above 88 and
                        // stays 70.
                        final int height = groupChat.getChannelButtonManager().getChannelNavigation(b, width,
                                navigationIndex, postCount, getGuiTextColor(), getGuiBackgroundColor(), isEmbedded(),
                                !hideSideBar) +
                                30;
                        tp.printReplace(b.toString(), true);
                        final int adjustedHeight = height > navigationIndex ? height + 10 : height;
                        // The revalidate runs only on a real change of height, so repeated
                        // rebuilds with the same height do not re-lay out the sidebar.
                        if (sideBarHeadSprite.getPreferredSize().height != adjustedHeight) {
                            sideBarHeadSprite.setPreferredSize(100, adjustedHeight);
                            layoutSideBar.revalidate();
                        }
                    } catch (NullPointerException ex) {
                    }

                }
            });
        } catch (NullPointerException ex) {
        }
    }

    /**
     * Stores the count inside the runnable and rebuilds the header and the sidebar menu only if
     * the new count differs from the stored one.
     */
    @Override
    public void setPostCount(final int postCount) {
        try {
            AppletUtils.runNowOrLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        final boolean changed = GroupFrameStage.this.postCount !=
                                postCount;
                        GroupFrameStage.this.postCount = postCount;
                        if (changed) {
                            updateChannelHeader();
                            updateSideBarMenu();
                        }
                    } catch (NullPointerException e) {
                    }
                }
            });
        } catch (NullPointerException ex) {
        }
    }

    /**
     * The header markup holds channel-dependent icons and commands, so it is rebuilt after the
     * name changes.
     */
    @Override
    public void setChannelName(String channelName) {
        try {
            super.setChannelName(channelName);
            updateChannelHeader();
        } catch (NullPointerException ex) {
        }
    }

    /**
     * Besides the superclass work, removes the reconnect overlay and every header box sprite. Each
     * element of layoutHeaderBars is cast to Sprite, which holds only while addHeaderBox is the
     * sole source of those elements.
     */
    @Override
    public void removeAllExtraGUI() {
        super.removeAllExtraGUI();

        removeReconnectOverlay();

        synchronized (headerBoxPanels) {
            headerBoxPanels.clear();
            for (Layoutable layoutable : (List<Layoutable>) (List) layoutHeaderBars.getElementsVertical())
                stage.removeSprite((Sprite) layoutable);
            layoutHeaderBars.removeAll();
        }
    }

    /**
     * Maps the padding to the sidebar state: negative copies the sidebar layout's visibility,
     * positive expands, zero minimizes. Example: -1 with a visible sidebar layout minimizes it.
     * The null check covers calls made before this class's field initializers run, such as from
     * the superclass constructor.
     */
    @Override
    public void setPaddingLeft(int paddingLeft) {
        if (layoutSideBar != null)
            setSidebarMinimized(paddingLeft < 0 ? layoutSideBar.isVisible() : paddingLeft > 0 ? false : true);
    }

    /**
     * The vote box sprites join the "chatArea" group.
     */
    @Override
    public void addVoteBox(VoteBox voteBox) {
        try {
            voteBox.addAsSprites(stage).setGroupID("chatArea");
        } catch (NullPointerException e) {
        }
    }

    /**
     * Returns false in every case, whether or not a vote box was removed.
     */
    @Override
    public boolean removeVoteBox() {
        if (voteBox != null)
            voteBox.removeFromStage(stage);
        return false;
    }

    /**
     * Guards the overlay with compareAndSet, so showing and removing each happen once per change
     * of state however often they are called.
     */
    private AtomicBoolean reconnectShown = new AtomicBoolean();

    /**
     * Removes both overlay sprites from the stage and the layout, makes the hidden components
     * visible again and stops reacting to Enter and Space on the stage.
     */
    private final void removeReconnectOverlay() {
        if (reconnectShown.compareAndSet(true, false)) {
            layoutSideBarAndRest.remove(stage.removeSprite("reconnectOverlay"));
            layoutSideBarAndRest.remove(stage.removeSprite("reconnectButton"));
            showOverlayComponents();
            stage.removeKeyListener(enterKeyListener);
        }
    }

    /**
     * While the overlay is shown, Enter or Space on the stage reconnects to this window's channel.
     */
    private KeyListener enterKeyListener = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE)
                groupChat.reconnect(channelName);
        }
    };

    /**
     * The visible argument is not read; the first call after a removal adds a translucent white
     * overlay that absorbs clicks and a centered 150 by 50 button sending "/reconnect". Focus
     * moves to the stage so enterKeyListener receives key presses.
     */
    @Override
    public void showReconnectButton(boolean visible) {
        if (reconnectShown.compareAndSet(false, true)) {
            final int id = PanelArea.RECONNECT_BUTTON.getId();

            final ColorBoxSprite sprite = new ColorBoxSprite(id,
                    "reconnectOverlay", new Color(255, 255, 255, 160), 0, 0);
            sprite.setClickFunction("nothing");
            stage.addSprite(sprite);
            layoutSideBarAndRest.add(sprite, new Object[]{"COVER"});

            final ButtonSprite button = new ButtonSprite(id + 1, "reconnectButton",
                    "bluebutton-s", "bluebutton-s_hover", 50, 0, "Neu eintreten", 15, Color.WHITE,
                    null,
                    "/reconnect");
            button.setSize(150, 50);
            stage.addSprite(button);
            layoutSideBarAndRest.add(button, new Object[]{AlignmentPoint.CENTER});

            layoutSideBarAndRest.doLayout();

            hideOverlayComponents();

            stage.addKeyListener(enterKeyListener);

            stage.requestFocusInWindow();
        }
    }

    /**
     * Undoes hideOverlayComponents: the text field and every non-Stage child of overlappingPane
     * become visible, component wrappers in the vertical stack are shown and repainted, focus
     * returns to the text field and the JavaScript side is told the overlay is gone.
     */
    public void showOverlayComponents() {
        try {
            final Component tfComp = tf.getComponent();
            tfComp.setVisible(true);
            for (Component component : overlappingPane.getComponents())
                if (!(component instanceof Stage))
                    component.setVisible(true);

            layoutInputAndButtons.revalidate();
            tfComp.requestFocusInWindow();

            final List<Layoutable> allComponents = (List<Layoutable>) (List) layoutHeaderBarAndRest.getElementsVertical();
            for (Layoutable layoutable : allComponents)
                if (layoutable instanceof ComponentWrapper) {
                    layoutable.setVisible(true);
                    ((ComponentWrapper) layoutable).getComponent().repaint();
                }

            GroupChat.reValidate(this);
            layoutSideBarAndRest.revalidate();

            if (groupChat.jsVideoCodeAvailable)
                groupChat.jsSupport.executeJS("KVChat.setAppletOverlayActive(false);");
        } catch (NullPointerException e) {
        }
    }

    /**
     * Hides everything that is not drawn by the stage, since such components would otherwise stay
     * on top of the overlay, and tells the JavaScript side an overlay is active. There is no
     * NullPointerException guard here, unlike showOverlayComponents.
     */
    public void hideOverlayComponents() {
        final Component tfComp = tf.getComponent();
        tfComp.setVisible(false);
        for (Component component : overlappingPane.getComponents())
            if (!(component instanceof Stage))
                component.setVisible(false);

        final List<Layoutable> allComponents = (List<Layoutable>) (List) layoutHeaderBarAndRest.getElementsVertical();
        for (Layoutable layoutable : allComponents)
            if (layoutable instanceof ComponentWrapper)
                layoutable.setVisible(false);

        if (groupChat.jsVideoCodeAvailable)
            groupChat.jsSupport.executeJS("KVChat.setAppletOverlayActive(true);");
    }

    /**
     * Clears the action buttons and hides their bar; showButtonBar brings the bar back.
     */
    @Override
    public void removeAllButtons() {
        try {
            actionButtonTextPanel.clear();
            buttonBarSprite.setVisible(false);
            layoutChatAreaAndInput.revalidate();
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void showButtonBar() {
        try {
            buttonBarSprite.setVisible(true);
            layoutChatAreaAndInput.revalidate();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Clears ta and sets its top padding to 4.
     */
    @Override
    public void clearTextPanel() {
        try {
            ta.clear();
            ta.setPaddingTop(4);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Only commands sent from this frame are handled; a command from any other frame returns false
     * and is left to other observers.
     */
    @Override
    public boolean handle(String command, String arg, String line, Frame sender, String chaturl) {

        if (sender == this) {
            if ("secondListCommand".equals(command)) {
                executeSecondListCommand();
                return true;
            } else if ("sidebar".equals(command)) {

                // "show" means not minimized, "hide" means minimized, and "toggle" flips the
                // current value. Any other argument is consumed
                // without a change.
                Boolean minimize = null;
                if (arg.equals("show")) {
                    minimize = Boolean.FALSE;
                } else if (arg.equals("hide")) {
                    minimize = Boolean.TRUE;
                } else if (arg.equals("toggle")) {
                    // Toggle flips the current flag, so two toggles in a row restore the starting
                    // state.
                    minimize = !sidebarMinimized;
                }
                if (minimize != null)
                    setSidebarMinimized(minimize);
                // Returns true for every "sidebar" argument, including unknown ones.
                return true;
            }
        }
        return false;
    }

    public boolean isSidebarMinimized() {
        return sidebarMinimized;
    }

    /**
     * Embedded frames are never minimized: the requested true is turned into false. The state is
     * applied only when the resulting value differs from the current one, so repeated calls with
     * the same value do nothing.
     */
    public void setSidebarMinimized(boolean sidebarMinimized) {
        final boolean hideSidebar = sidebarMinimized && !isEmbedded();
        if (this.sidebarMinimized != hideSidebar) {
            this.sidebarMinimized = hideSidebar;
            applySidebarState();
        }
    }

    /**
     * Runs under the tree lock via runNowOrLater: sets the sidebar column's width for the flag,
     * rebuilds the head markup, revalidates the root layout and fires "SIDEBAR_MINIMIZED" with the
     * opposite of the new value as old value.
     */
    private final void applySidebarState() {
        try {
            AppletUtils.runNowOrLater(new Runnable() {
                @Override
                public void run() {
                    synchronized (getTreeLock()) {
                        layoutSideBarAndRest.setLayoutParams(layoutSideBar,
                                new Object[]{
                                        Orientation.Horizontal,
                                        sidebarMinimized ? SIDE_BAR_WIDTH_MINIMIZED : SIDE_BAR_WIDTH
                                });

                        updateSideBarHeader();
                        layoutSideBarAndRest.revalidate();

                        GroupChat.propertySupport.firePropertyChange(new PropertyChangeEvent(GroupFrameStage.this,
                                "SIDEBAR_MINIMIZED", !sidebarMinimized ? true : false, sidebarMinimized));

                        // Focus goes back to the text field only when this window already has
                        // focus, so changing the sidebar does not steal focus from another window.
                        if (isFocused())
                            requestFocusToTextField();
                    }
                }
            });
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void setSoundButtonStatus(boolean active) {
        updateChannelHeader();
    }

    /**
     * Wraps the panel in a sprite at its preferred size and inserts it among the header bars in
     * index order, then revalidates the chat column. Example: with indices 1, 3, 3 stored, a box
     * with index 2 stops at the first 3, goes to position 1, and its sprite is placed before that
     * panel.
     */
    @Override
    public void addHeaderBox(TextPanel headerBox) {
        Dimension d = headerBox.getPreferredSize();
        TextPanelSprite sprite = new TextPanelSprite(PanelArea.CHANNEL_HEADER.getId(), groupChat,
                "headerBox" + headerBox.getHeaderBoxIndex(), d.width, d.height, headerBox);
        sprite.setPreferredSize(d);
        sprite.setDoScale(true);
        stage.addSprite(sprite);
        // Keeps headerBoxPanels sorted by header box index. The sprite is inserted before the
        // first panel with a larger index. When nextPanel is null, INSERT_BEFORE is given null and
        // the box is appended. Equal indices keep the order they arrived in.
        synchronized (headerBoxPanels) {
            // Add with a ordering index.
            TextPanel nextPanel = null;
            int i = 0;
            for (TextPanel tp : headerBoxPanels) {
                if (tp.getHeaderBoxIndex() > headerBox.getHeaderBoxIndex()) {
                    nextPanel = tp;
                    break;
                }
                i++;
            }
            headerBoxPanels.add(i, headerBox);
            layoutHeaderBars.add(sprite, new Object[]{Orientation.Vertical, "FIX_PREFERRED_SIZE", "INSERT_BEFORE",
                    nextPanel});
        }
        layoutChatAreaAndInput.revalidate();
    }

    /**
     * Disposing a webview may lead to removeWebview through its "disposed" listener, which the
     * copy-on-write set tolerates during this loop.
     */
    @Override
    public void removeAllWebviews() {
        try {
            for (Webview webview : webviews)
                webview.dispose();
        } catch (NullPointerException ex) {
        }
    }

    /**
     * A heavyweight browser is removed as a Swing child. A lightweight one is removed through its
     * own sprite, not whatever now holds its "webview:" id. If it has none, nothing else happens. A new
     * ComponentWrapper is built for the heavyweight removal, so layout removal relies on wrapper
     * equality.
     */
    @Override
    public synchronized void removeWebview(Webview webview) {
        try {
            // The set entry is dropped before any layout work, so the set no longer holds the
            // webview even if the steps below return early or fail.
            webviews.remove(webview);
            Layoutable webviewLayoutable;
            if (webview.getBrowser().isHeavyWeight()) {
                final JComponent wvComp = webview.getComponent();
                webviewLayoutable = new ComponentWrapper(wvComp);
                overlappingPane.remove(wvComp);
            } else {
                WebviewSprite webviewSprite = webview.getBrowser().getSprite();
                if (webviewSprite == null)
                    return;
                webviewLayoutable = webviewSprite;
                webviewSprite.destroy();
            }

            // TOPBAR and HEADERBAR have their own layouts; every other mode is removed from
            // layoutChatArea, where OVERLAY webviews are added.
            final WebviewMode mode = webview.getMode();
            if (mode == WebviewMode.TOPBAR) {
                layoutWebviewTopBars.remove(webviewLayoutable);
                layoutWebviewTopBars.revalidate();
            } else if (mode == WebviewMode.HEADERBAR) {
                layoutWebviewHeaderBars.remove(webviewLayoutable);
                layoutWebviewHeaderBars.revalidate();
            } else {
                layoutChatArea.remove(webviewLayoutable);
                layoutChatArea.revalidate();
            }
            stage.repaint();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Runs through runNowOrLater and first removes the same webview, so adding it again replaces
     * the old entry instead of doubling it. A heavyweight browser is added to overlappingPane as a
     * Swing child; a lightweight one becomes a WebviewSprite in the "webviews" group, which is
     * created the first time it is needed.
     */
    @Override
    public synchronized void addWebview(final Webview webview) {
        try {
            AppletUtils.runNowOrLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        removeWebview(webview);
                        webviews.add(webview);

                        Layoutable webviewLayoutable;
                        if (webview.getBrowser().isHeavyWeight()) {
                            final JComponent wvComp = webview.getComponent();
                            overlappingPane.add(wvComp);
                            wvComp.setVisible(true);
                            webviewLayoutable = new ComponentWrapper(wvComp);
                        } else {
                            String groupId = "webviews";
                            if (stage.getSprite(groupId) == null) {
                                final Sprite group = stage.addGroup(groupId);
                                group.addAnimationStep(new AnimationStep(0, 0));
                            }

                            final JComponent wvComp = webview.getComponent();
                            final WebviewSprite webviewSprite = new WebviewSprite(PanelArea.WEBVIEW.getId(), stage,
                                    webview,
                                    wvComp.getWidth(),
                                    wvComp.getHeight());
                            webviewSprite.setGroupID(groupId);
                            webviewSprite.setStage(stage);
                            webviewLayoutable = webviewSprite;
                            webviewSprite.setVisible(true);
                            stage.addSprite(webviewSprite);

                            // The sprite follows the webview component's size on each "size" event
                            // and then revalidates its layout.
                            webview.propertySupport.addPropertyChangeListener(new PropertyChangeListener() {
                                @Override
                                public void propertyChange(PropertyChangeEvent evt) {
                                    Webview wv = (Webview) evt.getSource();
                                    if ("size".equals(evt.getPropertyName())) {
                                        final JComponent wvComp = wv.getComponent();
                                        webviewSprite.setSize(wvComp.getWidth(), wvComp.getHeight());
                                        webviewSprite.revalidateLayout();
                                    }
                                }
                            });
                        }

                        // A "disposed" event removes the webview from this frame through
                        // removeWebview.
                        webview.propertySupport.addPropertyChangeListener(new PropertyChangeListener() {
                            @Override
                            public void propertyChange(PropertyChangeEvent evt) {
                                Webview wv = (Webview) evt.getSource();
                                if ("disposed".equals(evt.getPropertyName())) {
                                    removeWebview(wv);
                                }
                            }
                        });

                        // A mode other than TOPBAR, HEADERBAR and OVERLAY leaves the webview out
                        // of every layout, though it stays in the set and on the stage or pane.
                        final WebviewMode mode = webview.getMode();
                        if (mode == WebviewMode.TOPBAR) {
                            layoutWebviewTopBars.add(webviewLayoutable, new Object[]{Orientation.Vertical,
                                    "FIX_PREFERRED_SIZE"});
                            layoutWebviewTopBars.revalidate();
                        } else if (mode == WebviewMode.HEADERBAR) {
                            layoutWebviewHeaderBars.add(webviewLayoutable, new Object[]{Orientation.Vertical,
                                    "FIX_PREFERRED_SIZE"});
                            layoutWebviewHeaderBars.revalidate();
                        } else if (mode == WebviewMode.OVERLAY) {
                            // OVERLAY webviews sit at the top right of the chat area, offset by
                            // the given insets, at their preferred size and clipped to
                            // layoutChatArea.
                            layoutChatArea.add(webviewLayoutable,
                                    new Object[]{AlignmentPoint.TOP_RIGHT, new Insets(10, -10, -10, 10),
                                            "FIX_PREFERRED_SIZE", "CLIP_TO", layoutChatArea});
                            layoutChatArea.revalidate();
                        }
                        stage.repaint();
                        GroupChat.reValidate(GroupFrameStage.this);

                    } catch (NullPointerException ex) {
                    }
                }
            });
        } catch (NullPointerException e) {
        }
    }

    /**
     * Removes the first sprite whose panel is this header box, and only if the box was in
     * headerBoxPanels. Each element is cast to TextPanelSprite, which holds while only
     * addHeaderBox fills this layout.
     */
    @Override
    public void removeHeaderBox(TextPanel headerBox) {
        synchronized (headerBoxPanels) {
            if (headerBoxPanels.remove(headerBox)) {
                final List<Layoutable> elementsVertical = (List<Layoutable>) (List) layoutHeaderBars.getElementsVertical();
                for (Layoutable layoutable : elementsVertical) {
                    TextPanelSprite tpSprite = (TextPanelSprite) layoutable;
                    if (tpSprite.getPanel() == headerBox) {
                        layoutHeaderBars.remove(layoutable);
                        stage.removeSprite(tpSprite);
                        break;
                    }
                }
            }
        }
        layoutChatAreaAndInput.doLayout();
    }

    /**
     * Removes the CHANNEL_CONFIG listener stored on the group sprite before removing the group and
     * its sprites, since the listener refers to the list's panels; clearing secondListSprite makes
     * later label updates do nothing.
     */
    @Override
    public void removeSecondList(boolean isChangingViews) {
        super.removeSecondList(isChangingViews);
        final Sprite group = stage.getSprite(secondListGroupId);
        if (group != null) {
            final ObjectHolder listener = (ObjectHolder) group.getUserData("listener");
            if (listener != null)
                GroupChat.propertySupport.removePropertyChangeListener(listener);
        }
        stage.removeSpriteRecursive(secondListGroupId);
        layoutSecondList.removeAll();
        secondListSprite = null;
        layoutSideBarAndRest.revalidate();
    }

    /**
     * Prints the label, escaped for the markup, as a button whose command "/secondListCommand" is
     * the one handle() maps to executeSecondListCommand.
     */
    @Override
    public void setSecondListButtonLabel(String lbl) {
        super.setSecondListButtonLabel(lbl);
        if (secondListSprite != null)
            secondListSprite.getPanel()
                    .printReplace("\u00b0>{paddingLeft}8<>CENTER<13>{button}  " + TextUtils.escapeWikiMarkup(lbl)
                            + "  ||call|/secondListCommand|color|" + getGuiButtonStyle() + "<\u00b0", true);
    }

    /**
     * Adds a 30 pixel label button above the second list's scroll sprite, all in
     * secondListGroupId, and stores its CHANNEL_CONFIG listener on the group sprite so
     * removeSecondList can unregister it.
     */
    @Override
    public void addSecondList(Hashtable h) {
        try {
            super.addSecondList(h);
            final Sprite group = stage.addGroup(secondListGroupId);
            group.addAnimationStep(new AnimationStep(0, 0));

            secondListSprite = new TextPanelSprite(PanelArea.NICKLIST.getId(), groupChat, "secondListBtn", 10,
                    30, false, 10, 100, true, false);
            secondListSprite.setGroupID(secondListGroupId);
            secondListSprite.setDoScale(true);
            stage.addSprite(secondListSprite);
            layoutSecondList.add(secondListSprite, new Object[]{Orientation.Vertical, 30});

            final TextPanel tp = secondListSprite.getPanel();
            tp.setScrolling(false);
            tp.setDragging(false);
            tp.setParentWindow(this);
            tp.setBorders(true, false, false, false);
            tp.setBorderColor(getGuiBorderColor());
            setSecondListButtonLabel(secondListButton.getLabel());

            final HyperList hl2 = list[1];
            hl2.setRepaintComponent(stage);
            hl2.setVisible(true);
            hl2.setOpaque(true);
            hl2.inhalt.setBackground(Color.WHITE);

            {
                final int id = PanelArea.NICKLIST.getId();
                // The list sprite is 20 pixels narrower than the nick list cap, 200 pixels, and
                // takes hl2's preferred size.
                final ScrollbarSprite2 scrollSprite = new ScrollbarSprite2(id, stage, "secondList",
                        MAX_NICKLIST_WIDTH - 20, stage.getHeight(), hl2.inhalt);
                scrollSprite.setGroupID(secondListGroupId);
                scrollSprite.setFixedWidth(true);
                scrollSprite.setPreferredSize(hl2.getPreferredSize());
                stage.addSprite(scrollSprite);

                hl2.setBorderModern(true);
                hl2.setBorders(true, true, false, false);
                hl2.setBorderColor(getGuiBorderColor());
                hl2.setFontName(getGuiFontName());

                final ObjectHolder listener = new ObjectHolder(this) {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // Like the frame's own color listener, this reacts only to events whose
                        // source is this frame.
                        if (GroupFrameStage.this == evt.getSource()) {
                            tp.setBorderColor(getGuiBorderColor());
                            hl2.setBorderColor(getGuiBorderColor());
                        }
                    }
                };
                GroupChat.propertySupport.addPropertyChangeListener("CHANNEL_CONFIG", listener);
                group.setUserData("listener", listener);

                final JScrollBar scrollBar2 = (JScrollBar) hl2.schieber.getComponent();

                ScrollbarSprite scrollbarSprite2 = new ScrollbarSprite("secondListScrollbar", 100,
                        100, scrollSprite, scrollBar2, stage);
                stage.addSprite(scrollbarSprite2);
                layoutSecondList.add(scrollbarSprite2, new Object[]{Orientation.Vertical, "w1"});
            }

            layoutSecondList.revalidate();
        } catch (NullPointerException e) {
        }

    }

    /**
     * Creates the video space once and inserts it at the front of layoutHeaderBarAndRest at its
     * preferred height; each change of bounds, size or position goes through notifyVideoPosition.
     */
    public void addVideoSpace() {
        if (videoSpace == null) {
            videoSpace = new VideoSpace() {
                // The last geometry sent to the JavaScript side; all start at -1 so the first
                // notification is always sent.
                public int lastX = -1;
                public int lastY = -1;
                public int lastWidth = -1;
                public int lastHeight = -1;

                @Override
                public boolean setBounds(int x, int y, int width, int height) {
                    try {
                        boolean changed = super.setBounds(x, y, width, height);
                        notifyVideoPosition();
                        return changed;
                    } catch (NullPointerException ex) {
                        return false;
                    }
                }

                @Override
                public boolean setSize(int width, int height) {
                    try {
                        boolean changed = super.setSize(width, height);
                        notifyVideoPosition();
                        return changed;
                    } catch (NullPointerException ex) {
                        return false;
                    }
                }

                @Override
                public boolean setPosition(int x, int y) {
                    try {
                        boolean changed = super.setPosition(x, y);
                        notifyVideoPosition();
                        return changed;
                    } catch (NullPointerException ex) {
                        return false;
                    }
                }

                // Height follows the width at 3/10, for example 600 wide gives 180 high;
                // applyVideoSize runs only when the preferred height differs. The JavaScript call
                // is made only when x, y, width or height changed since the last one, and failures
                // there are printed rather than thrown.
                private final void notifyVideoPosition() {
                    final int width = getWidth();
                    // height is 3/10 of the width
                    final int height = width * 3 / 10;
                    final Dimension preferredSize = getPreferredSize();
                    if (preferredSize == null || height != preferredSize.height)
                        applyVideoSize(width, height);
                    if (groupChat.jsVideoCodeAvailable) {
                        try {
                            final int x = getX();
                            final int y = getY();
                            if (x != lastX || y != lastY || width != lastWidth ||
                                    height != lastHeight) {
                                lastX = x;
                                lastY = y;
                                lastWidth = width;
                                lastHeight = height;
                                final int appWidth = groupChat.getWidth();
                                groupChat.jsSupport.executeJS("KVChat.setVideoPositionRelative(" + x + ", " + y
                                        + ", " + width + ", " + height + ", " + SIDE_BAR_WIDTH + ", " +
                                        CHANNEL_HEADER_HEIGHT + ", " + appWidth + ");");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            layoutHeaderBarAndRest.add(videoSpace,
                    new Object[]{Orientation.Vertical, "INSERT_FIRST", "FIX_PREFERRED_SIZE"});
            layoutHeaderBarAndRest.revalidate();
        }
    }

    /**
     * Removes the video space from the layout and clears the field, so addVideoSpace can create a
     * new one later.
     */
    public void removeVideoSpace() {
        if (videoSpace != null) {
            layoutHeaderBarAndRest.remove(videoSpace);
            layoutHeaderBarAndRest.revalidate();
            videoSpace = null;
        }
    }

    private VideoSpace videoSpace;

    private ComponentWrapper textFieldLayoutable;

    /**
     * Adds the component at z-order index 0 of the root container and at the front of
     * layoutHeaderBarAndRest at its preferred height; extra parameters are appended after the
     * fixed ones.
     */
    public void addTopHeaderComponent(Component component, Object... additionalParams) {
        try {
            getRootContainer().add(component, 0);
            List<Object> param = new ArrayList<>();
            Collections.addAll(param, Orientation.Vertical, "INSERT_FIRST", "FIX_PREFERRED_SIZE");
            Collections.addAll(param, additionalParams);
            layoutHeaderBarAndRest.add(new ComponentWrapper(component), param.toArray());
            layoutHeaderBarAndRest.revalidate();
        } catch (NullPointerException e) {
        }
    }

    /**
     * A new ComponentWrapper is built for removal, so removal from the layout relies on wrapper
     * equality with the one created by addTopHeaderComponent.
     */
    public void removeTopHeaderComponent(Component component) {
        try {
            getRootContainer().remove(component);
            layoutHeaderBarAndRest.remove(new ComponentWrapper(component));
            layoutHeaderBarAndRest.revalidate();
        } catch (NullPointerException e) {
        }
    }

    // Stretches every component added under the name "COVER" over the whole container
    public static class CoverLayout implements LayoutManager {

        /**
         * Only components added under the name "COVER" are tracked; others keep whatever bounds
         * they are given elsewhere.
         */
        private Set<Component> coveredComponents = new HashSet<>();

        @Override
        public void removeLayoutComponent(Component comp) {
            try {
                coveredComponents.remove(comp);
            } catch (NullPointerException e) {
            }
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            // Reports the parent's current size as its preferred size, so the layout never asks
            // the container to grow or shrink.
            return parent.getSize();
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            try {
                // A fixed 100 by 100 minimum, whatever the children.
                return new Dimension(100, 100);
            } catch (NullPointerException ex) {
                return null;
            }
        }

        @Override
        public void layoutContainer(Container parent) {
            try {
                final int width = parent.getWidth();
                final int height = parent.getHeight();
                final Insets insets = parent.getInsets();

                // Each covered component gets the parent's area inside its insets. Example: an 800
                // by 600 parent with insets of 30 at top and 5 elsewhere gives bounds 5, 30, 790,
                // 565.
                for (Component component : coveredComponents)
                    component.setBounds(insets.left, insets.top, width - insets.left - insets.right,
                            height - insets.top - insets.bottom);
            } catch (NullPointerException e) {
            }
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {
            if ("COVER".equals(name))
                coveredComponents.add(comp);

        }

    }

    /**
     * After the stage registers the components, each TextPanel among them gets the GUI font.
     */
    @Override
    public void addInstantWhois(final Component[] cArray) {
        stage.addInstantWhois(cArray);
        for (Component component : cArray)
            if (component instanceof TextPanel)
                ((TextPanel) component).setFontName(getGuiFontName());
    }

    @Override
    public void addInstantWhois(Component component,
                                InstantWhoisTarget.InstantWhoisComponentWrapperFactory componentWrapperFactory) {
        try {
            stage.addInstantWhois(component, componentWrapperFactory);
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void removeInstantWhois(Component[] cArray) {
        try {
            stage.removeInstantWhois(cArray);
        } catch (NullPointerException e) {
        }
    }

    /**
     * The flag is ignored; both variants return the same rectangle.
     */
    @Override
    public Rectangle getInstantWhoisParentSize(boolean wvIsEmpty) {
        return getInstantWhoisParentSize();
    }

    /**
     * Starts from the inner size, subtracts the button row, and when a video space exists moves
     * the top below it and the channel header. Example: inner 800 by 600 gives height 550; a 180
     * high video space then gives y 236 and height 314.
     */
    @Override
    public Rectangle getInstantWhoisParentSize() {
        final Rectangle r = new Rectangle(getInnerSize());
        r.height -= buttonRowHeight;
        if (videoSpace != null) {
            r.y = videoSpace.getHeight() + CHANNEL_HEADER_HEIGHT;
            r.height -= r.y;
        }
        return r;
    }

    /**
     * Embedded frames report the size of groupChat; others report the frame size minus its insets,
     * for example 816 by 639 with insets 31, 8, 8, 8 gives 800 by 600.
     */
    public Dimension getInnerSize() {
        try {
            if (isEmbedded())
                return groupChat.getSize();
            else {
                final Dimension s = getSize();
                final Insets i = getInsets();
                s.height -= i.top + i.bottom;
                s.width -= i.left + i.right;
                return s;
            }
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Dispatches global property events after the superclass sees them. The client config update
     * counts only when groupChat is its source, and PHOTO_MOD_COUNT only when the source equals
     * the user's own nick.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        if ("UPDATE_CLIENT_CONFIG".equals(evt.getPropertyName())) {
            if (evt.getSource() == groupChat) {
                updateTitle();
                updateChannelHeader();
                updateSideBarHeader();
            }
        } else if ("SIDEBAR_MINIMIZED_INIT".equals(evt.getPropertyName())) {
            // The new value is cast and unboxed, so the event must carry a non-null Boolean;
            // setSidebarMinimized then still keeps embedded frames expanded.
            setSidebarMinimized((Boolean) evt.getNewValue());
        } else if ("AUCTION_ENABLED".equals(evt.getPropertyName())) {
            updateSideBarMenu();
        } else if ("UNREAD_CONVERSATION_COUNT".equals(evt.getPropertyName())) {
            setPostCount((Integer) evt.getNewValue());
        } else if ("PHOTO_MOD_COUNT".equals(evt.getPropertyName())) {
            if (groupChat.getNick().equals(evt.getSource())) {
                updateChannelHeader();
                updateSideBarHeader();
            }
        } else if ("OWN_AUTHENTICITY".equals(evt.getPropertyName())) {
            updateSideBarHeader();
        }
    }

    @Nonnull
    public Stage getStage() {
        return stage;
    }

    public void updateSideBarMenu() {
        updateSideBarHeader();
    }

    /**
     * Revalidation only re-lays out the sprite tree from its root.
     */
    @Override
    public void revalidate() {
        try {
            layoutSideBarAndRest.revalidate();
        } catch (NullPointerException e) {
        }
    }

    /**
     * After the superclass switches mode, rebuilds the sidebar menu, applies the GUI font and
     * borders to ta and both lists, adds the push-to-talk button if missing and lets the Control
     * key act as push-to-talk on both the stage and the text field. list[1] is styled only when it
     * exists.
     */
    @Override
    public void setEmbedded(boolean embedded) {
        super.setEmbedded(embedded);
        updateSideBarMenu();

        final String fontName = getGuiFontName();
        final TextPanel tp1 = ta;
        tp1.setFontName(fontName);
        tp1.setBorders(false, true, false, false);

        final HyperList hl1 = list[0];
        hl1.setFontName(fontName);
        hl1.setBorders(true, true, false, false);
        if (list[1] != null) {
            final HyperList hl2 = list[1];
            hl2.setFontName(fontName);
            hl2.setBorders(true, true, false, false);
        }

        addPushToTalkButton();
        {
            // Holding Control reports audio sending as on and releasing it as off, only while the
            // JavaScript video code is available and video is streaming.
            KeyAdapter ka = new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_CONTROL && groupChat.jsVideoCodeAvailable &&
                            groupChat.getVideoCallsInstance().isVideoStreaming())
                        groupChat.jsSupport.executeJS("KVChat.sendOwnSendAudioStatus(true);");

                }

                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_CONTROL && groupChat.jsVideoCodeAvailable &&
                            groupChat.getVideoCallsInstance().isVideoStreaming())
                        groupChat.jsSupport.executeJS("KVChat.sendOwnSendAudioStatus(false);");
                }
            };
            stage.addKeyListener(ka);
            tf.addKeyListener(ka);
        }
    }

    public Color getGuiTextColor() {
        return guiTextColor;
    }

    public Color getGuiHoverColor() {
        return guiHoverColor;
    }

    public Color getGuiBorderColor() {
        return guiBorderColor;
    }

    public Color getGuiBackgroundColor() {
        return guiBackgroundColor;
    }

    /**
     * Treats a background with gray level below 165 as dark: white text and border on dark, 80,
     * 80, 80 gray otherwise. Example: gray level 120 gives white text, 200 gives dark gray. The
     * background color itself is copied to the stage.
     */
    private final synchronized void updateGuiColors() {
        try {
            final boolean isDarkBackground = AppletUtils.grayLevel(this.ta.getBackgroundColor()) < 165;
            final Color darkTextColor = new Color(80, 80, 80);
            this.guiTextColor = isDarkBackground ? Color.WHITE : darkTextColor;
            this.guiHoverColor = AppletUtils.toggleRedBlack(this.guiTextColor);
            this.guiBorderColor = isDarkBackground ? Color.WHITE : darkTextColor;
            this.guiBackgroundColor = this.ta.getBackgroundColor();
            ta.setBorderColor(this.guiBorderColor);
            stage.setBackground(this.guiBackgroundColor);
        } catch (NullPointerException e) {
        }

    }

    /**
     * Copies the current colors, the color codes of ta and the GUI font onto the panel, computing
     * the colors first if they are not set yet. The button style uses its own threshold of 50:
     * gray level 30 gives "clearWhite", while 120 gives "clearBlack" even though text is white
     * below 165. Any exception is printed, not thrown.
     */
    @Override
    public void updateGuiDesign(final TextPanel panel) {
        try {

            if (this.guiTextColor == null)
                updateGuiColors();
            panel.setStandardTextColor(getGuiTextColor());
            panel.setLinkHighlightColor((getGuiHoverColor()));
            panel.setBorderColor(getGuiBorderColor());
            panel.setBackgroundColor(getGuiBackgroundColor());

            panel.setColorCodeRed(ta.getColorCodeRed());
            panel.setColorCodeBlue(ta.getColorCodeBlue());
            panel.setColorCodeGreen(ta.getColorCodeGreen());

            panel.setFontName(getGuiFontName());

            this.guiButtonStyle = AppletUtils.grayLevel(ta.getBackgroundColor()) < 50 ? "clearWhite" :
                    "clearBlack";

            layoutSideBarAndRest.applyToPanel(panel);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getGuiButtonStyle() {
        return guiButtonStyle;
    }

    /**
     * Every panel and list styled here uses this one fixed font name.
     */
    private final String getGuiFontName() {
        return "arial";
    }

    /**
     * Both size setters drop a NullPointerException from the superclass, so resizing before the
     * layout tree exists is silently ignored.
     */
    @Override
    public void setSize(Dimension d) {
        try {
            super.setSize(d);
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void setSize(int width, int height) {
        try {
            super.setSize(width, height);
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void updateChannelHeaderInfos() {
        updateChannelHeader();
    }

    /**
     * Every observer is asked, because |= does not short-circuit; if any of them returns true the
     * window is not shown.
     */
    @Override
    public void show() {
        boolean veto = false;
        for (GroupChat.IGroupFrameObserver frameObserver : frameObservers)
            veto |= frameObserver.show(this);
        if (!veto)
            super.show();
    }
}
