/*
 * Builds and shows a fixed 1008x691 loading screen. The constructor creates an OpacityJFrame and
 * stores it and a start time in the caller's table under "reuseJFrame" and "loadStartTime". It
 * then creates a black stage, adds four image sprites and one text sprite, and hands frame and
 * stage to setupFrame. setupFrame fixes the stage's size and places it in the frame's content
 * pane. It makes the frame resizable and turns on stage scaling only when the screen is smaller
 * than the stage, and shrinks the frame to fit the screen. waitForPaint passes its argument on to
 * the stage's waitUntilPaint.
 */
package unnamed;

import ani.AnimationStep;
import ani.Stage;

import base.KImage;
import base.SmileyWarsPreloadScreen$IOException;
import base.module.Server;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.JFrame;

public class LoadingScreen {

  private static final int WIDTH = 1008;
  private static final int HEIGHT = 691;
  /**
   * Every sprite shares x 504, half of WIDTH; the y values set their vertical order: logo 285,
   * march 360, text 400, bar 435.
   */
  private static final int BG_X = 504;
  private static final int BG_Y = 345;
  private static final int LOGO_X = 504;
  private static final int LOGO_Y = 285;
  private static final int MARCH_X = 504;
  private static final int MARCH_Y = 360;
  private static final int BAR_X = 504;
  private static final int BAR_Y = 435;
  private static final int TEXT_X = 504;
  private static final int TEXT_Y = 400;
  private final Server localServer;
  private ani.Stage stage;

  public LoadingScreen(Server server, Hashtable hashtable) {
    localServer = server;
    OpacityJFrame opacityjframe = new OpacityJFrame("Loading ...");
    hashtable.put("reuseJFrame", opacityjframe);
    hashtable.put("loadStartTime", unnamed.AppUtil.currentTimeNanos());
    stage = new ani.Stage(server, WIDTH, HEIGHT, 50);
    stage.forceSize(WIDTH, HEIGHT);
    stage.setBackground(Color.black);
    loadSprites(stage);
    setupFrame(opacityjframe, stage, WIDTH, HEIGHT, true);
  }

  /**
   * i and j are the stage's content size; flag asks for pack and, when scaling applies, a
   * FrameResizeListener.
   */
  public static void setupFrame(JFrame jframe, ani.Stage stage1, int i, int j, boolean flag) {
    stage1.setSize(new Dimension(i, j));
    stage1.setPreferredSize(new Dimension(i, j));
    stage1.setMinimumSize(new Dimension(i, j));
    stage1.setMaximumSize(new Dimension(i, j));
    Container container = jframe.getContentPane();
    container.setBackground(Color.BLACK);
    // A ContentStage gets a null layout with a StageComponent added first and the stage added
    // after it, both placed at 0,0 with the full size; any other stage is added directly.
    if (stage1 instanceof ContentStage) {
      container.setLayout(null);
      StageComponent stagecomponent = new StageComponent((ContentStage)stage1);
      stagecomponent.setBounds(0, 0, i, j);
      stagecomponent.setSize(new Dimension(i, j));
      stagecomponent.setPreferredSize(new Dimension(i, j));
      stagecomponent.setMinimumSize(new Dimension(i, j));
      stagecomponent.setMaximumSize(new Dimension(i, j));
      container.add(stagecomponent);
      ((ContentStage)stage1).setStageComponent(stagecomponent);
      stage1.setBounds(0, 0, i, j);
      container.add(stage1);
    } else {
      container.add(stage1);
    }
    Dimension dimension1 = unnamed.AppUtil.getToolkit().getScreenSize();
    // True when the screen is narrower or shorter than the content; the frame then becomes
    // resizable and the stage scales at low quality.
    boolean flag1 = dimension1.width < i || dimension1.height < j;
    jframe.setResizable(flag1);
    stage1.setLowQuality(flag1);
    stage1.setScalingEnabled(flag1);
    if (flag) {
      jframe.pack();
    }
    // The frame is shown before its insets are read, since a frame reports its real insets only
    // once it has a native peer.
    jframe.setVisible(true);
    // Shrinks to the screen with integer arithmetic keeping the ratio; on an 800x600 screen,
    // 1008x691 becomes 800x548 (691*800/1008 truncated), and the height check then passes.
    int k = i;
    int l = j;
    if (dimension1.width < k) {
      l = j * dimension1.width / i;
      k = dimension1.width;
    }
    if (dimension1.height < l) {
      k = k * dimension1.height / l;
      l = dimension1.height;
    }
    Insets insets = jframe.getInsets();
    Dimension dimension2 = new Dimension(k + insets.left + insets.right, l + insets.top + insets.bottom);
    // The frame size adds the insets back to the content size and is also set as the frame's
    // maximum.
    jframe.setSize(dimension2);
    jframe.setMaximumSize(dimension2);
    // The listener is installed only for a resizable frame that was packed.
    if (flag1 && flag) {
      jframe.addComponentListener(new FrameResizeListener(jframe, stage1));
    }
  }

  /**
   * Assigns ids 0 to 4 in order; each add method swallows its own failures, so a sprite that fails
   * is simply missing.
   */
  private final void loadSprites(ani.Stage stage1) {
    try {
      addImageSprite(0, BG_X, BG_Y, "loading_bg_001.jpg");
      addImageSprite(1, LOGO_X, LOGO_Y, "loading_logo_001.gif");
      addImageSprite(2, MARCH_X, MARCH_Y, "loading_march-ani_001.gif");
      addImageSprite(3, BAR_X, BAR_Y, "loading_bar_001.gif");
      addTextSprite(4, TEXT_X, TEXT_Y, "wird geladen...");
    } catch (SmileyWarsPreloadScreen$IOException _ex) {
    }
  }

  private final void addTextSprite(int i, int j, int k, String s) {
    try {

      // White text on black; the sprite is added only if its construction succeeds.
      TextSprite textsprite = new TextSprite(i, s, 12, 1, Color.white, Color.black);
      textsprite.addAnimationStep(new AnimationStep(j, k));
      stage.addSprite(textsprite);
    } catch (SmileyWarsPreloadScreen$IOException _ex) {
    }
  }

  private final void addImageSprite(int i, int j, int k, String s) {
    try {

      // loadImage returns null when the lookup throws, and that null is passed into the sprite.
      ImageSprite imagesprite = new ImageSprite(i, loadImage(s), null, null, null);
      imagesprite.addAnimationStep(new AnimationStep(j, k));
      stage.addSprite(imagesprite);
    } catch (SmileyWarsPreloadScreen$IOException _ex) {
    }
  }

  private final KImage loadImage(String s) {
    try {

      // Images are looked up under pics/smileywars/ on the server.
      return localServer.getImage("pics/smileywars/" + s);
    } catch (SmileyWarsPreloadScreen$IOException _ex) {
    }
    return null;
  }

  public void waitForPaint(long l) {
    try {

      stage.waitUntilPaint(l);
    } catch (SmileyWarsPreloadScreen$IOException _ex) {
    }
  }
}
