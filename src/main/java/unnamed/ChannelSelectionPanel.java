/*
 * Shows a channel picker on a stage: a full-size background, a centered categories text panel, a
 * close button, and a scrollable channel list with its own scrollbar, linked by group IDs so each
 * is placed relative to another. The sprites live on the panel's own stage, or on the stage of the
 * GroupFrameStage it opens in, whose overlay components stay hidden until kill shows them again.
 * Before each paint and on resize the layout is rechecked against the stage size, scaling the
 * categories down when the stage is too small. Changes to the chat's channel list and hover color
 * arrive as property changes; picking an entry sends a server command or a put to the chat. kill
 * undoes the constructor's listener registrations.
 */
package unnamed;

import ani.AlignmentPoint;
import ani.AnimationStep;
import ani.Stage;
import ani.TextPanelSprite;

import base.GroupChat;
import base.GroupFrameStage;
import base.HyperList;
import base.KImage;
import base.TextPanel;
import base.channelSelection.ChannelSelectionException;
import base.module.Channel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;
import java.util.WeakHashMap;

@SuppressWarnings({"UnusedParameters", "unused"})
public class ChannelSelectionPanel extends ChatPanelSprite implements ImageObserver,
    PropertyChangeListener
{
  // Size of the categories panel; the layout scales it down once the stage is smaller than this
  // plus 20 in either direction.
  private static final int                 WIDTH                    = 550;
  private static final int                 HEIGHT                   = 380;
  private static final Color               OVERLAY_COLOR;

  private static final String              BACKGROUND_SPRITE_ID     = "CHANNEL_SELECTION_BACKGROUND";
  private static final String              CATEGORIES_SPRITE_ID     = "CHANNEL_SELECTION_CATEGORIES";
  private static final String              CHANNEL_LIST_SPRITE_ID   = "CHANNEL_SELECTION_CHANNEL_LIST";
  private static final String              CLOSE_SPRITE_ID          = "CHANNEL_SELECTION_CLOSE";
  public static final String               NAME                     = "ChannelSelection";

  // Weakly keyed, so an image entry disappears once nothing else references the image.
  private Set<Image>                       pendingImages            = Collections.<Image> newSetFromMap(new WeakHashMap<Image, Boolean>());

  // Serialises the overlay resize and scale step in updateLayout.
  private final Object                     lock                     = new Object();

  private HyperList                        channelList;
  // Last seen stage size; updateLayout compares against it to skip work when nothing changed.
  private int                              width                    = 100;
  private int                              height                   = 100;
  static {
    OVERLAY_COLOR = new Color(150, 150, 150, 200);
  }
  /**
   * The stage where all sprites of the channel selection lie, could either be the stage
   * of the channel selection itself or the stage of the GroupFrameStage which it's opened in.
   */
  private Stage                            stage;

  /**
   * @return The stage where all sprites of the channel selection lie, could either be the stage
   * of the channel selection itself or the stage of the GroupFrameStage which it's opened in.
   */
  @Override
  public Stage getStage() {
    // Falls back to the inherited stage while the field is still unset.
    return stage != null ? stage : super.getStage();
  }

  /**
   * Opens a channel selection panel with the semi-transparent overlay background.
   * @param g The GroupChat instance
   * @param channel The frame for which the channel selection should be opened
   * @param layer The container passed on to the panel
   * @param categoryText The text shown in the categories panel
   */
  public ChannelSelectionPanel(GroupChat g, Channel channel, Container layer, String categoryText)
  {
    this(g, channel, layer, categoryText, true);
  }

  public ChannelSelectionPanel(GroupChat g, Channel channel, Container layer, String categoryText,
      boolean overlay)
  {
    super(channel, g, layer, new Hashtable(), 100000);
    ButtonSprite.init(g);
    stage = super.panelStage;

    // These settings apply to the panel's own stage, and stay on it even when the field is then
    // pointed at a GroupFrameStage's stage.
    stage.setMouseWheelHandlingSpriteFilter(new Stage.MouseWheelFilter());
    stage.setFirstActionTargetOnly(true);
    stage.setFocusable(false);
    stage.setClipOffscreenSpritesEnabled(false);
    stage.setZIndex(getZIndex());

    if (channel instanceof GroupFrameStage) {
      GroupFrameStage gf = (GroupFrameStage) channel;
      // Hidden here and shown again in kill.
      gf.hideOverlayComponents();
      stage = gf.stage;
    }

    // Both registrations are removed in kill.
    stage.addImageObserver(this);
    stage.addActionListener(this);

    Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    // Sprites take priorities from this area offset up to offset plus 4, in the order they are
    // created.
    final int PRIORITY_OFFSET = PanelArea.CHANNEL_SELECTION.getPriorityOffset();

    // Background
    BackgroundSprite background = new BackgroundSprite(PRIORITY_OFFSET, BACKGROUND_SPRITE_ID, (overlay ? OVERLAY_COLOR : new Color(
        150, 150, 150, 0)), width, height);
    // A click on the background triggers the same CLOSE action as the close button, which
    // actionPerformed answers with kill.
    background.setClickFunction(CLOSE_SPRITE_ID);

    background.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
    background.addAnimationStep(new AnimationStep(0, 0));

    // Sprites are queued and added together by addAllDelayedSprites below.
    stage.addSpriteDelayed(background);


    // Categories
    TextPanelSprite categories = new TextPanelSprite(PRIORITY_OFFSET + 1, g, CATEGORIES_SPRITE_ID, WIDTH, HEIGHT, false, 100, 5000,
        true, false);
    // Group IDs chain the placement: categories centered on the background, close button 10 pixels
    // in from its top-right corner, channel list 25 pixels in from its bottom-left, scrollbar's
    // left edge on the list's right edge.
    categories.setGroupID(BACKGROUND_SPRITE_ID);
    categories.setAlignmentPoint(AlignmentPoint.CENTER);
    categories.setAttachmentPoint(AlignmentPoint.CENTER);
    categories.addAnimationStep(new AnimationStep(0, 0));
    categories.setDoScale(true);

    TextPanel categoriesPanel = categories.getPanel();
    categoriesPanel.setLineBreakFontSize(12f);
    categoriesPanel.print(categoryText);

    stage.addSpriteDelayed(categories);


    // Close button
    KImage closeButtonImg = g.getImageFromCacheOrInitAsyncLoading(
        "pics/selection/close-button.png", stage);
    KImage closeButtonHoverImg = g.getImageFromCacheOrInitAsyncLoading(
        "pics/selection/close-button_hover.png", stage);

    ImageSprite closeButton = new ImageSprite(PRIORITY_OFFSET + 2, CLOSE_SPRITE_ID, closeButtonImg,
        closeButtonHoverImg, closeButtonHoverImg, CLOSE_SPRITE_ID);
    closeButton.setGroupID(CATEGORIES_SPRITE_ID);
    closeButton.setAlignmentPoint(AlignmentPoint.TOP_RIGHT);
    closeButton.setAttachmentPoint(AlignmentPoint.TOP_RIGHT);
    closeButton.addAnimationStep(new AnimationStep(-10, 10));
    closeButton.setMouseCursor(handCursor);

    stage.addSpriteDelayed(closeButton);


    // Channel list
    channelList = new HyperList(g, this, 1, Color.WHITE, true, true, true, false);
    channelList.setRepaintComponent(stage);
    channelList.setVisible(true);

    int channelListWidth = 350;
    int channelListHeight = 190;

    channelList.setOpaque(true);
    channelList.forceSize(channelListWidth, channelListHeight);
    channelList.setUseHandCursor(true);
    channelList.setHoverBackgroundColor(g.channelListHoverColor);
    channelList.setSeparationLineColor(new Color(220, 220, 220));
    channelList.setRightAlignExtraInfosEnabled(true);
    channelList.setUnderlineOnHoverEnabled(false);
    channelList.setAdditionalItemHeight(3);
    channelList.setFixDeltaX(-17);
    channelList.setBorderTop(true);
    channelList.setIconSuffix("pics/layout/icon_usercount.png");
    channelList
        .setIconSuffixHover("pics/layout/icon_usercount_inv.png");

    Dimension dim = new Dimension(channelListWidth, channelListHeight);
    channelList.setSize(dim);
    channelList.setPreferredSize(dim);

    // Filled from the chat before the list sprite is built around its content component.
    refreshChannelList();

    ScrollbarSprite2 channelListSprite = new ScrollbarSprite2(PRIORITY_OFFSET + 3, stage,
        CHANNEL_LIST_SPRITE_ID, channelList.getWidth(), channelList.getHeight(), channelList.inhalt);
    channelListSprite.setGroupID(CATEGORIES_SPRITE_ID);
    channelListSprite.setAlignmentPoint(AlignmentPoint.BOTTOM_LEFT);
    channelListSprite.setAttachmentPoint(AlignmentPoint.BOTTOM_LEFT);
    channelListSprite.addAnimationStep(new AnimationStep(25, -25));
    channelListSprite.setMouseCursor(handCursor);

    stage.addSpriteDelayed(channelListSprite);

    // Mouse events on the list sprite go to a ScrollMouseListener on the list's scrollbar
    // component.
    channelListSprite.setMouseEventListener(new ScrollMouseListener(channelList.schieber.getComponent(), stage));

    Component comp = channelList.schieber.getComponent();
    ScrollbarSprite2 channelListScrollbar = new ScrollbarSprite2(PRIORITY_OFFSET + 4, stage,
        "channelListScrollbar", 20, channelListHeight, comp);
    channelListScrollbar.setGroupID(CHANNEL_LIST_SPRITE_ID);
    channelListScrollbar.setAlignmentPoint(AlignmentPoint.LEFT);
    channelListScrollbar.setAttachmentPoint(AlignmentPoint.RIGHT);
    channelListScrollbar.addAnimationStep(new AnimationStep(0, 0));

    stage.addSpriteDelayed(channelListScrollbar);


    // Add all delayed sprites to the stage
    stage.addAllDelayedSprites();


    // Keeps list contents and hover color in step with the chat; removed again in kill.
    GroupChat.propertySupport.addPropertyChangeListener("CHANNEL_LIST", this);
    GroupChat.propertySupport.addPropertyChangeListener("CHANNEL_LIST_HOVER_COLOR",
        this);
  }

  private final void refreshChannelList() {
    try {
      // Copies the chat's current group list into the HyperList and repaints; a
      // ChannelSelectionException is swallowed.
      channelList.copyFrom(((GroupChat) server).grlist);
      stage.repaint();
    } catch (ChannelSelectionException e) {
    }
  }

  public void setCategoriesText(String text) {
    // Does nothing if the categories sprite or its panel is missing.
    TextPanelSprite sprite = (TextPanelSprite) stage.getSprite(CATEGORIES_SPRITE_ID);
    if (sprite != null) {
      TextPanel tp = sprite.getPanel();
      if (tp != null) {
        tp.printReplace(text, false);
      }
    }
  }

  private final void updateLayout(boolean forceUpdate) {
    // Runs on a forced call or when stage width or height differ from the cached size, then caches
    // the new size.
    if ( forceUpdate | (height != stage.getHeight() || width != stage.getWidth()) ) {
      width = stage.getWidth();
      height = stage.getHeight();


      synchronized (this.lock) {
        BackgroundSprite overlay = (BackgroundSprite) stage.getSprite(BACKGROUND_SPRITE_ID);
        if (overlay != null) {
          overlay.setSize(width, height);
        }

        // Scale example: the minimum is 570 by 400; a 456 by 500 stage gives min(0.8, 1.25) = 0.8,
        // and any stage at least that large keeps 1.
        float scale = 1f;
        int minWidth = WIDTH + 20;
        int minHeight = HEIGHT + 20;
        if (width < minWidth || height < minHeight)
          scale = Math.min((float) width / (float) minWidth, (float) height / (float) minHeight);
        // Each update adds another CountdownStep with the current scale to the categories sprite.
        stage.getSprite(CATEGORIES_SPRITE_ID).addAnimationStep(new CountdownStep(0, scale));
      }
    }
  }

  public void actionPerformed(ActionEvent e) {
    try {
      boolean ctrlHeld = (e.getModifiers() & InputEvent.CTRL_MASK) != 0;
      boolean shiftHeld = (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;
      boolean mouse1Held = (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0;
      boolean altHeld = (e.getModifiers() & InputEvent.ALT_MASK) != 0;
      boolean mouse3Pressed = (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
      GroupChat gc = (GroupChat) server;
  
      String ac = e.getActionCommand();
  
      // Close from the button or the background kills the panel but still falls through to the
      // list checks and super.
      if (CLOSE_SPRITE_ID.equals(ac)) {
        kill();
      }
  
      if (e.getSource() == channelList) {
        // List action commands are one type character followed by the entry name, e.g. "lLobby".
        char channelListType = ac.charAt(0);
        String userName = ac.substring(1);
  
        if (channelListType == 'l') {
          // 'l' joins the channel via /go, with a '+' before the name when Ctrl is held, then
          // closes the panel.
          if (ctrlHeld)
            getChannel().sendServerMsg("/go +" + userName, false, false);
          else
            getChannel().sendServerMsg("/go " + userName, false, false);
  
          kill();
        } else if (channelListType == 'r' || channelListType == 'R' || channelListType == 'm' || channelListType == 'M') {
          // Drops a trailing count in parentheses together with the character before it: "Lobby
          // (12)" becomes "Lobby".
          int indx = userName.indexOf("(");
          if (indx != -1)
            userName = userName.substring(0, indx - 1);
  
          if (userName.length() == 0) {
            // An empty name returns early, skipping super.actionPerformed.
            return;
          }
  
          // Sends "r", the chat's separator and the name through the chat.
          gc.put("r" + GroupChat.sep + userName);
        }
      }
  
      super.actionPerformed(e);
    } catch (ChannelSelectionException ce) {
    }
  }

  public void onSizeChanged(int oldWidth, int oldHeight, int newWidth, int newHeight) {
    try {
      // updateLayout only does work when the stage size changed since the last check.
      updateLayout(false);
    } catch (ChannelSelectionException e) {
    }
  }

  public void drawOverlay(Graphics g, int width, int height, ImageObserver o) {
  }

  public void beforePaint(Graphics g, int width, int height, ImageObserver o) {
    try {
      updateLayout(false);
    } catch(ChannelSelectionException ce) {
    }
  }

  public void afterPaint(Graphics g, int width, int height, ImageObserver o) {
  }

  @Override
  public boolean imageUpdate(Image src, int flags, int x, int y, int w, int h) {
    // Drops the image once its width or height is known
    if ((flags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) != 0 && pendingImages.remove(src)) {
    }
    // Returning false tells AWT this observer wants no further updates for the image.
    return false;
  }

  @Override
  public int getWidth() {
    // Last stage width seen by updateLayout, not the fixed panel size.
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    if ("CHANNEL_LIST".equals(evt.getPropertyName())) {
      refreshChannelList();
    } else if ("CHANNEL_LIST_HOVER_COLOR".equals(evt.getPropertyName())) {
      // The event's new value is cast to Color and applied directly.
      channelList.setHoverBackgroundColor((Color) evt.getNewValue());
      stage.repaint();
    }
  }
  
  @Override
  public void kill() {
    super.kill();
    // Removes the background sprite by ID; the listeners and observers registered in the
    // constructor are dropped next.
    stage.removeSprite(BACKGROUND_SPRITE_ID);
    stage.removeActionListener(this);
    stage.removeImageObserver(this);
    GroupChat.propertySupport.removePropertyChangeListener("CHANNEL_LIST", this);
    GroupChat.propertySupport.removePropertyChangeListener("CHANNEL_LIST_HOVER_COLOR",
        this);
    Channel channel = getChannel();
    // Restores the overlay components hidden in the constructor when opened inside a
    // GroupFrameStage.
    if (channel instanceof GroupFrameStage) {
      GroupFrameStage frameStage = (GroupFrameStage) channel;
      frameStage.showOverlayComponents();
    }

  }
}
