/*
 * Runs a timed search game on a channel's text panel, where litter images show only inside a
 * circle around the mouse pointer and one target is hidden among them: a door, or a findee drawn
 * twice side by side. The constructor reads the channel, timeout, image key and level from the
 * parameters, places the target away from the previous hunt's spot, scatters litter and registers
 * itself as an event interceptor. Mouse events record the pointer position, which both drawing and
 * hit tests read. Clicking a target reports success and starts a four-second fade of the clicked
 * target, clicking litter reports it at most once per second, and passing the deadline reports
 * failure.
 */
package unnamed;

import ani.handler.EventInterceptor;

import base.KImage;
import base.TextPanel;
import base.TextPanelSpriteTreasureHunt$ParseException;
import base.module.Protocol;
import base.module.Server;

import java.applet.AudioClip;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

/**
 * Treasure hunt: a spotlight follows the mouse and the user has to find the door or findee in the channel.
 */
public class TreasureHuntSprite extends AbstractSprite implements EventInterceptor {

    private static final long nanosPerMilli = 1000 * 1000;
    
    /**
     * One second in nanoseconds, 1000 * 1000 * 1000, used for the deadline, the fade window and
     * the litter throttle.
     */
    private static long nanosPerSecond = 1000 * nanosPerMilli;
    
    /**
     * The panel size is raised to at least minWidth by minHeight before drawing, so fractional
     * positions always map onto an area of at least 800 by 600.
     */
    private static int minWidth = 800;
    
    private static int minHeight = 600;
    
    /**
     * Radius in pixels of the circular clip around the pointer, so the visible circle is 90 pixels
     * across.
     */
    private float clipRadius = 45f;
    
    /**
     * Each "$NR" in the door paths is replaced by the chosen door index 0 to 2.
     */
    private static final String doorBgPath = "features/schatzsuche/door_$NR_bg.png";
    private static final String doorUnclickedPath = "features/schatzsuche/door_$NR_unclicked.gif";
    private static final String doorClickedPath = "features/schatzsuche/door_$NR_clicked.gif";
    private static final String doorSoundPath = "pics/features/schatzsuche/door_$NR_clicked.mp";
    
    /**
     * Each "$NR" in the findee paths is replaced by the IMAGE parameter itself.
     */
    private static final String findeeBgPath = "features/schatzsuche/findee_$NR_bg.png";
    private static final String findeeUnclickedPath = "features/schatzsuche/findee_$NR_unclicked.gif";
    private static final String findeeClickedPath = "features/schatzsuche/findee_$NR_clicked.gif";
    private static final String findeeSoundPath = "pics/features/schatzsuche/findee_$NR_clicked.mp";
    
    private static final String spotlightPath = "features/schatzsuche/spotlight_type2_darkring.png";
    
    /**
     * Each "$NR" in the litter paths is replaced by a random litter variant, 0 or 1.
     */
    private static final String litterBgPath = "features/schatzsuche/litter_$NR_bg.png";
    private static final String litterUnclickedPath = "features/schatzsuche/litter_$NR_unclicked.gif";
    
    /**
     * Painted only for the "firstdoor" image key.
     */
    private static final String hintText = "Suche mit der Maus die Tür im Channel.";
    
    private final TextPanel textPanel;
    
    /**
     * Absolute time in nanoseconds at which the sprite ends. It starts as the search timeout, is
     * reset to four seconds after a find and is set to now by kill.
     */
    private long deadline;
    private long startTime3;
    
    /**
     * Static, so the spot of the last hunt survives into the next sprite and the next target
     * avoids it. A value of -1 means nothing has been placed yet.
     */
    private static double lastPlacedX = -1;
    private static double lastPlacedY = -1;
    /**
     * Static index of the last door image used, so consecutive door hunts tend to show different
     * doors.
     */
    private static int lastDoorIndex = -1;
    
    /** Schatzsuche Level ID */
    private int levelId;
    
    /** Name of the channel, where the animation is running */
    private String channelName;

    /** Name of the image */
    private String imageKey;
    
    /**
     * Set once a target is clicked. It switches drawSprite to the fade-out and makes both event
     * methods ignore further input.
     */
    private boolean finished = false;
    
    private KImage spotlight;
    
    /**
     * In findee mode both targets share the same images and position, and the secondary one is
     * drawn shifted right by its background width.
     */
    private Target primaryTarget;
    private Target secondaryTarget;

    /** True if the object is a door */
    private boolean isDoor;
    
    /**
     * Records which target was clicked, so drawFinished shows that one.
     */
    private boolean secondaryClicked;
    
    public ArrayList<Litter> litters = new ArrayList<Litter>();
    
    /**
     * Time in nanoseconds of the last litter report, used to allow at most one report per second.
     */
    public long lastLitterTime = 0L;
    
    /**
     * Pointer position from the latest mouse event, written by shouldDispatchEvent and read by
     * drawSearch and isMouseOver.
     */
    private int mouseX;
    private int mouseY;
    
    /**
     * Panel size from the last drawSearch. Hit boxes are scaled by it, and it stays 0 until the
     * first frame.
     */
    private int panelWidth;
    private int panelHeight;
    
    /**
     * True while the pointer is over a findee target on a mouse move. drawSearch then draws the
     * targets without the circular clip.
     */
    private boolean clipActive;
    
    private boolean isFirstDoor = false;
    
    /**
     * TIMEOUT_SECONDS and LEVEL_ID are unboxed from Integer, so the parameters must hold Integer
     * values under these keys.
     */
    public TreasureHuntSprite(Server server, Hashtable parameters, TextPanel textPanel) {
        super(server, parameters, 6000); 
        this.textPanel = textPanel;
        this.channelName = (String)parameters.get("CHANNEL_NAME");
        int timeoutInSeconds = (Integer) parameters.get("TIMEOUT_SECONDS");
        this.imageKey = (String) parameters.get("IMAGE");
        this.levelId = (Integer) parameters.get("LEVEL_ID");

        this.startTime3 = this.nowNanos();
        
        // For example, a 30-second timeout gives a deadline of startTime3 + 30 * 1,000,000,000
        // nanoseconds.
        this.deadline = startTime3 + timeoutInSeconds * nanosPerSecond;
        
        Random rand = new Random();
        double x = randomX(rand, !isDoor);
        double y = randomY(rand);
        
        // Once a previous hunt has placed a target, the candidate is redrawn until it lies outside
        // a 0.3 box around that spot.
        if (lastPlacedX != -1 || lastPlacedY != -1) {
            final double[] pos = pickPosition(lastPlacedX, lastPlacedY, x, y, rand);
            x = pos[0];
            y = pos[1];
        }
        // The static spot is updated before the images load, so the next sprite avoids this
        // position.
        lastPlacedX = x;
        lastPlacedY = y;
        
        spotlight = getPicsImage(spotlightPath);

        isFirstDoor = imageKey.equals("firstdoor");
        isDoor = isFirstDoor || imageKey.equals("door");
        KImage unclickedImg = null;
        KImage unclickedBgImg = null;
        KImage clickedImg = null;
        AudioClip sound = null;
        
        if (isDoor) {
            //Randomly choose a door as the target
            int i = rand.nextInt(3);
            if (i == lastDoorIndex) i = rand.nextInt(3);
            lastDoorIndex = i;
            
            unclickedImg = getPicsImage(doorUnclickedPath.replace("$NR", "" + i));
            unclickedBgImg = getPicsImage(doorBgPath.replace("$NR", "" + i));
            // Only the clicked image is copied, so a copy of it is painted for this target.
            clickedImg = getPicsImage(doorClickedPath.replace("$NR", "" + i)).copy();
            sound = server.getDiscreteSound(doorSoundPath.replace("$NR", "" + i));
        } else {
            unclickedImg = getPicsImage(findeeUnclickedPath.replace("$NR", "" + imageKey));
            unclickedBgImg = getPicsImage(findeeBgPath.replace("$NR", "" + imageKey));
            clickedImg = getPicsImage(findeeClickedPath.replace("$NR", "" + imageKey)).copy();
            sound = server.getDiscreteSound(findeeSoundPath.replace("$NR", "" + imageKey));
            
            // Only findee mode creates a secondary target. Every later use of secondaryTarget is
            // guarded by !isDoor.
            secondaryTarget = new Target(unclickedImg, unclickedBgImg, clickedImg, sound, x, y, true);
        }
        
        primaryTarget = new Target(unclickedImg, unclickedBgImg, clickedImg, sound, x, y, false);
        
        // Litter placement reads the targets' positions, so it must run after both targets are
        // built.
        placeLitter(rand);

        // Registering here routes mouse events to shouldDispatchEvent and dispatchEvent until kill
        // removes the interceptor.
        textPanel.getEventDelegator().addEventInterceptor(this);
        
        // Disabled for the whole hunt and enabled again on a find or a timeout.
        textPanel.disableQW();
    }
    
    /**
     * Try to place given number of litters on the screen. 
     * @param rand
     */
    private final void placeLitter(Random rand) {
        // Between 2 and 8 litters, since nextInt(7) gives 0 to 6.
        int n = rand.nextInt(7) + 2;
        
        for (int i = 0; i < n; i++) {
            int j = rand.nextInt(2);
            
            KImage unclickedBgImg = getPicsImage(litterBgPath.replace("$NR", "" + j));
            KImage unclickedImg = getPicsImage(litterUnclickedPath.replace("$NR", "" + j));
            
            double x = randomX(rand, !isDoor);
            double y = randomY(rand);
            
            // The first litter skips the wider 0.3 checks and the checks against earlier litters,
            // and only gets the final 0.2 push away from the targets.
            if (i > 0) {
                //If a litter is too near the target, move it away
                if (Math.abs(Target.getX(primaryTarget) - x) < 0.3 && Math.abs(Target.getY(primaryTarget) - y) < 0.3) {
                    if ((Math.abs(Target.getX(primaryTarget) - x) < 0.3)) {
                        x += x < 0.5 ? 0.4 : -0.4; 
                        y += y < 0.8 ? 0.1 : -0.1;
                    } else {
                        x += x < 0.8 ? 0.1 : -0.1; 
                        y += y < 0.5 ? 0.4 : -0.4;
                    }
                }
                // The secondary target is compared 0.1 further right and down, which roughly
                // matches where it is drawn.
                if (!isDoor && Math.abs(Target.getX(secondaryTarget) + 0.1 - x) < 0.3 
                        && Math.abs(Target.getY(secondaryTarget) + 0.1 - y) < 0.3) {
                    x += x < 0.5 ? 0.4 : -0.4; 
                    y += y < 0.5 ? 0.4 : -0.4;
                }
                
                //litters should not be too close with each other
                for (int k = 0; k < 2; k++) {
                    for (int l = i - 1; l >= 0; l--) {
                        if (Math.abs(Litter.getX(litters.get(l))- x) < 0.2 && Math.abs(Litter.getY(litters.get(l)) - y) < 0.3) {
                            if (Math.abs(Litter.getX(litters.get(l)) - x) < 0.2) {
                                x += (x < 0.6 ? 0.3 : -0.3); 
                                y += (y < 0.8 ? 0.1 : -0.1);
                            } else {
                                x += (x < 0.7 ? 0.2 : -0.2); 
                                y += (y < 0.7 ? 0.2 : -0.2);
                            }
                        }
                    }
                }
            }

            // Final check with a smaller 0.2 box against the primary target, applied to every
            // litter including the first. The shifts can leave positions outside the 0 to 1 range.
            if (Math.abs(Target.getX(primaryTarget) - x) < 0.2 && Math.abs(Target.getY(primaryTarget) - y) < 0.2) {
                if ((Math.abs(Target.getX(primaryTarget) - x) < 0.2)) {
                    x += x < 0.7 ? 0.2 : -0.2; 
                    y += y < 0.8 ? 0.1 : -0.1;
                } else {
                    x += x < 0.8 ? 0.1 : -0.1; 
                    y += y < 0.7 ? 0.2 : -0.2;
                }
            }
            if (!isDoor && Math.abs(Target.getX(secondaryTarget) + 0.1 - x) < 0.2 
                    && Math.abs(Target.getY(secondaryTarget) + 0.1 - y) < 0.2) {
                x += x < 0.7 ? 0.2 : -0.2; 
                y += y < 0.7 ? 0.2 : -0.2;
            }
            
            litters.add(new Litter(unclickedBgImg, unclickedImg, x, y));
        }
    }
    
    /**
     * Decide x-,y-coordinates for next litters or official animation.
     * @param lastPlacedX
     * @param lastPlacedY
     * @param x
     * @param y
     * @param rand
     * @return array
     */
    private final double[] pickPosition(double lastPlacedX, double lastPlacedY, double x, double y, Random rand) {
        // The loop runs only when both previous coordinates are set. Each retry draws a fresh x
        // and y, and there is no retry limit.
        try {
            if (lastPlacedX != -1 && lastPlacedY != -1) {
                // For example, with the last spot at (0.5, 0.5), a candidate (0.6, 0.4) differs by
                // 0.1 on both axes and is redrawn, while (0.1, 0.45) differs by 0.4 on x and is
                // kept.
                while ((Math.abs(lastPlacedX - x) < 0.3 && Math.abs(lastPlacedY - y) < 0.3)) {
                    x = randomX(rand, !isDoor);
                    y = randomY(rand);
                }
            }
            return new double[] { x, y };
        } catch (final TextPanelSpriteTreasureHunt$ParseException e) {
            return null;
        }
    }
    
    /**
     * Randomize x-coordinate for official animation or litters.
     * @param rand
     * @param message
     * @return x-coordinate
     */
    private final double randomX(Random rand, boolean rightAligned) {
        // Rejection sampling keeps x uniform on [0, limit]. The limit is 0.75 when rightAligned is
        // true and 0.85 otherwise.
        double x = rand.nextDouble();
        double limit = rightAligned ? 0.75 : 0.85;
        
        while (x > limit) x = rand.nextDouble();
        
        return x;
    }
    
    /**
     * Randomize y-coordinate for official animation or litters
     * @param rand
     * @return y-coordinate
     */
    private final double randomY(Random rand) {
        try {
            // Draws are repeated until y is at most 0.85, which leaves room below for the image
            // height.
            double y = rand.nextDouble();
            while (y > 0.85) y = rand.nextDouble();
            return y;
        } catch (final TextPanelSpriteTreasureHunt$ParseException e) {
            return 0.0;
        }
    }

    @Override
    public void drawBackground(Graphics g, int w, int h, ImageObserver imageObserver) {
    }

    /**
     * Returns true once the deadline has passed, whether that is the search timeout, the end of
     * the fade-out or a kill.
     */
    @Override
    public boolean drawSprite(Graphics g, int x, int y, int maxw, int maxh, ImageObserver observer) {
        if (maxh < minHeight) {
            maxh = minHeight;
        }
        if (maxw < minWidth) {
            maxw = minWidth;
        }
        if (this.finished) {
            this.drawFinished(g, maxw, maxh, observer);
        } else {
            this.drawSearch(g, maxw, maxh, observer);
        }
        boolean timeout = (this.nowNanos() > this.deadline);
        // If nothing was found in time, the state disabled in the constructor is enabled again.
        // After a find, handleFound has already done this.
        if (!this.finished && timeout) {
            textPanel.enableQW();
        }
        return timeout;
    }

    private void drawSearch(Graphics g, int maxw, int maxh, ImageObserver observer) {
        //Update width and height for mouseMoved events to recognize the hit targets
        panelWidth = maxw;
        panelHeight = maxh;
        
        if (isFirstDoor) drawHint(g);

        Shape clip = g.getClip();
        // Litters are drawn only inside this circle around the pointer.
        g.setClip(new Ellipse2D.Float(mouseX - clipRadius, mouseY - clipRadius, 
                2 * clipRadius, 2 * clipRadius));

        for (Litter l : litters) {
            Litter.drawLitter(l, g, maxw, maxh, observer);
        }

        // When the pointer is over a findee target, the original clip is restored first, so the
        // whole target shows instead of only the part inside the circle.
        if (clipActive) g.setClip(clip);
        Target.drawTarget(primaryTarget, g, observer, maxw, maxh);
        

        if (!isDoor) Target.drawTarget(secondaryTarget, g, observer, maxw, maxh);
        
        g.setClip(clip);
        cacheImage(spotlight.getImage());
        // The spotlight is centred using half of the primary target's unclicked image size plus 5
        // pixels, not the spotlight's own size.
        spotlight.paint(g, mouseX - Target.getUnclickedImage(primaryTarget).getWidth(observer) / 2 + 5,
                mouseY - Target.getUnclickedImage(primaryTarget).getHeight(observer) / 2 + 5, observer);
        
        // The failure report is sent from the drawing path on each search frame after the
        // deadline.
        boolean timeout = (this.nowNanos() > this.deadline);
        if (timeout) {
            //It is not clicked successfully, so found = false
            sendEnd(channelName, false, levelId);
        }
    }

    private void drawHint(Graphics g) {
        try {
            // Any ParseException from painting the hint is swallowed, so the frame still draws.
            textPanel.inhalt.paintCenteredText(g, 1.0f, 0, 0, 25, hintText, Color.WHITE, (byte) 2);
        } catch (final TextPanelSpriteTreasureHunt$ParseException e) {
        }
    }
    
    /**
     * Returns true on the first litter whose unclicked image box contains the pointer.
     */
    private final boolean isLitterHit(ImageObserver observer) {
        for (Litter l : litters) {
            if (l.isHit(observer)) return true;
        }
        return false;
    }
    
    private final void drawFinished(Graphics g, int maxw, int maxh, ImageObserver observer) {
        float initAlpha = GraphicsUtil.getAlpha(g);
        // Only the last second before the deadline fades. Before that the target is drawn with the
        // current alpha.
        boolean fadeout = nowNanos() > deadline - nanosPerSecond;
        if (fadeout) {
            // Alpha is 1 minus the progress over a 1000 ms span that starts one second before the
            // deadline.
            float alpha = 1f - progressOf(deadline - nanosPerSecond, (int) (nanosPerSecond/nanosPerMilli));
            GraphicsUtil.setAlpha(g, alpha);
        }
        if (secondaryClicked) {
            secondaryTarget.draw(g, observer, maxw, maxh);
        } else primaryTarget.draw(g, observer, maxw, maxh);
        
        // The alpha saved at entry is restored, so later drawing on the same Graphics is not
        // faded.
        GraphicsUtil.setAlpha(g, initAlpha);
    }
    
    private final void handleFound() {
        try {
            // The success report is sent before the state changes, and setting finished stops
            // later click events from reporting again.
            sendEnd(channelName, true, levelId);

            this.finished = true;
            // The primary target's sound is played even when the secondary was clicked. In findee
            // mode both targets were built with the same clip.
            AudioClip s = Target.getSound(primaryTarget);
            s.play();
            // Allows four seconds of display, the last of which fades out in drawFinished.
            this.deadline = this.nowNanos() + 4 * nanosPerSecond;
            this.textPanel.enableQW();
        } catch (final TextPanelSpriteTreasureHunt$ParseException e) {
        }
    }

    @Override
    public void kill() {
        if (textPanel.getEventDelegator() != null) {
            textPanel.getEventDelegator().removeEventInterceptor(this);
        }
        // Setting the deadline to now makes the next drawSprite return true.
        this.deadline = this.nowNanos();
    }

    @Override
    public boolean isDetachedFromText() {
        return true;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public String getName() {
        return "TreasureHunt";
    }

    @Override
    public int getWidth() {
        return 0;
    }

    public boolean shouldDispatchEvent(AWTEvent event) {
        // After a find the sprite stops claiming events.
        if (finished) return false;

        //handling mouse events
        if (event instanceof MouseEvent) {
            MouseEvent e = (MouseEvent) event;
            // The pointer position is stored for every mouse event before any other test, so
            // drawing and hit tests see the latest position.
            mouseX = e.getX();
            mouseY = e.getY();
            // In findee mode, mouse moves also set clipActive, which drawSearch uses to show the
            // target unclipped.
            if (!isDoor && e.getID() == MouseEvent.MOUSE_MOVED) {
                if (primaryTarget.isHit(null) || secondaryTarget.isHit(null)) {
                    clipActive = true;
                    return true;
                }
                if (isLitterHit(null)) {
                    return true;
                }
                clipActive = false;
                return false;
            }
            // For other mouse events, and all events in door mode, the result is true whenever the
            // pointer is over a target or a litter.
            return primaryTarget.isHit(null) || (!isDoor && secondaryTarget.isHit(null))
                    || isLitterHit(null);
        }
        return false;
    }

    public void dispatchEvent(AWTEvent event) {
        try {
            if (finished) return;
            if (event instanceof MouseEvent) {
                MouseEvent e = (MouseEvent) event;
                boolean primaryHit = primaryTarget.isHit(null);
                boolean secondaryHit = !isDoor && secondaryTarget.isHit(null);
                boolean litterHit = isLitterHit(null);
                // A hand cursor is set over anything clickable.
                if (primaryHit || secondaryHit || litterHit) {
                    textPanel.inhalt.getMouseCursorComponent().setCursor(Cursor
                            .getPredefinedCursor(Cursor.HAND_CURSOR));
                }
                // Any of clicked, pressed or released with the first button counts. Only the first
                // hit acts, because handleFound sets finished and later events return early.
                if ((e.getID() == MouseEvent.MOUSE_CLICKED
                        || e.getID() == MouseEvent.MOUSE_PRESSED
                        || e.getID() == MouseEvent.MOUSE_RELEASED)
                        && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 0) {
                    //If mouse clicks and hits the door or findee
                    if (secondaryHit) {
                        secondaryClicked = true;
                        handleFound();
                    } else if (primaryHit) {
                        handleFound();
                    } else if (this.nowNanos() > this.lastLitterTime + nanosPerSecond
                            && litterHit) {
                        sendLitter(channelName, levelId);
                        this.lastLitterTime = this.nowNanos();
                    }
                }
            }
        } catch (final TextPanelSpriteTreasureHunt$ParseException e) {
        }
    }
    
    /**
     * Send "treasure hunt end" protocol to server.
     * @param channel
     * @param found
     * @param levelId
     */
    public void sendEnd(String channel, boolean found, int levelId) {
        try {
            // The server uses the GAME_ID key to receive the level id.
            Protocol p = this.server.getProtocolTranscoder().newProtocol_2("TREASUREHUNT_END");
            p.setString("CHANNEL_NAME", channel);
            p.setBoolean("FOUND", found);
            p.setInt("GAME_ID", levelId);

            this.server.put(p);
        } catch (final TextPanelSpriteTreasureHunt$ParseException e) {
        }
    }
    
    /**
     * Send "treasure hunt litter" protocol to server.
     * @param channel
     * @param levelId
     */
    private final void sendLitter(String channel, int levelId) {
        try {
            Protocol p = this.server.getProtocolTranscoder().newProtocol_2("TREASUREHUNT_LITTER");
            p.setString("CHANNEL_NAME", channel);
            p.setInt("GAME_ID", levelId);

            this.server.put(p);
        } catch (final TextPanelSpriteTreasureHunt$ParseException e) {
        }
    }
    
    /**
     * Static bridge that Target and Litter use to run the hit test against this sprite's pointer
     * and panel size. A ParseException counts as no hit.
     */
    public static boolean isInside(TreasureHuntSprite th, ImageObserver observer, KImage image, 
            double x, double y, boolean rightAligned) {
        try { 
            return th.isMouseOver(observer, image, x, y, rightAligned);
        } catch (final TextPanelSpriteTreasureHunt$ParseException e) {
        }
        return false;
    }
    
    private boolean isMouseOver(ImageObserver observer, KImage image, double x, double y, boolean rightAligned) {
        try {
            // For example, with panelWidth 800, x 0.5 and a 100-pixel-wide image, the box starts
            // at 400, or at 500 when right-aligned.
            if (rightAligned) {
                // A right-aligned hit box is shifted right by one image width, the same as the
                // right-aligned drawing in Target.
                return new Rectangle((int) (panelWidth * x) + image.getWidth(observer),
                        (int) (panelHeight * y), image.getWidth(observer),
                        image.getHeight(observer)).contains(mouseX, mouseY);
            }
            // The box is the image's size placed at the fractional position scaled by the last
            // drawn panel size.
            return new Rectangle((int) (panelWidth * x),
                    (int) (panelHeight * y), image.getWidth(observer),
                    image.getHeight(observer)).contains(mouseX, mouseY);
        } catch (final TextPanelSpriteTreasureHunt$ParseException e) {
        }
        return false;
    }
    
    /**
     * Target template. Contains files and other necessary info about target.
     */
    private class Target {

        private final KImage unclickedImage;
        private final KImage background;
        private final KImage clickedImage;
        
        private final AudioClip sound;
        
        private final double x;
        private final double y;
        
        /**
         * True only for the findee's secondary target. It shifts drawing and hit testing right by
         * one background width.
         */
        private final boolean rightAligned;

        /**
         * Construct a target.
         * @param unclickedImage
         * @param background
         * @param clickedImage
         * @param sound
         * @param x
         * @param y
         * @param rightAlign
         */
        public Target(KImage unclickedImage, KImage background, KImage clickedImage, AudioClip sound,
                double x, double y, boolean rightAlign) {
            this.unclickedImage = unclickedImage;
            this.background = background;
            this.clickedImage = clickedImage;
            this.sound = sound;
            this.x = x;
            this.y = y;
            this.rightAligned = rightAlign;
        }

        /**
         * Draw the target animation.
         * @param g
         * @param maxw
         * @param maxh
         * @param observer
         */
        public void draw(Graphics g, ImageObserver observer, int maxw, int maxh) {
            // For example, with maxw 800, x 0.5 and a 100-pixel background, the primary target
            // starts at 400 and the right-aligned one at 500.
            int upperLeftX = rightAligned 
                    ? (int) (maxw * x) + background.getWidth(observer) 
                            : (int) (maxw * x);
            // Each image is cached and then painted at the same corner in the order background,
            // unclicked, clicked, so the clicked image ends up on top.
            cacheImage(background.getImage());
            background.paint(g, upperLeftX, (int) (maxh * y), observer);
            cacheImage(unclickedImage.getImage());
            unclickedImage.paint(g, upperLeftX, (int) (maxh * y), observer);
            cacheImage(clickedImage.getImage());
            clickedImage.paint(g, upperLeftX, (int) (maxh * y), observer);
        }
        
        /**
         * Draws the same way as draw but without the clicked image. drawSearch uses it for the
         * target before it is found.
         */
        private final void drawGuarded(Graphics g, ImageObserver observer, int maxw, int maxh) {
            try {
                int upperLeftX = rightAligned 
                        ? (int) (maxw * x) + background.getWidth(observer) 
                                : (int) (maxw * x);
                cacheImage(background.getImage());
                background.paint(g, upperLeftX, (int) (maxh * y), observer);
                cacheImage(unclickedImage.getImage());
                unclickedImage.paint(g, upperLeftX, (int) (maxh * y), observer);
            } catch (final TextPanelSpriteTreasureHunt$ParseException e) {
            }
        }
        
        /**
         * The hit box uses the background image's size, not the unclicked image's.
         */
        public boolean isHit(ImageObserver observer) {
            try { 
                return isInside(TreasureHuntSprite.this, observer, background, x, y, rightAligned);
            } catch (final TextPanelSpriteTreasureHunt$ParseException e) {
            }
            return false;
        }
        
        /**
         * Static accessors used by placeLitter and drawSearch to read a target's fields.
         */
        public static double getX(Target t) { return t.x; }
        public static double getY(Target t) { return t.y; }
        
        /**
         * Any ParseException is swallowed, so a failing target does not stop the frame.
         */
        public static void drawTarget(Target t, Graphics g, ImageObserver observer, int maxw, int maxh) {
            try {
                t.drawGuarded(g, observer, maxw, maxh);
            } catch (final TextPanelSpriteTreasureHunt$ParseException e) {
            }
        }
        
        public static KImage getUnclickedImage(Target t) { return t.unclickedImage; }
        public static AudioClip getSound(Target t) { return t.sound; }
    }
    
    /**
     * Litter template. Contains two images and x-y-coordinates of itself.
     */
    private class Litter {
        
        private final KImage backgroundImage;
        private final KImage unclickedImage;
        
        private final double x;
        private final double y;
        
        /**
         * Construct a litter.
         * @param backgroundImage
         * @param unclickedImage
         * @param x
         * @param y
         */
        public Litter(KImage backgroundImage, KImage unclickedImage, double x, double y) {
            this.backgroundImage = backgroundImage;
            this.unclickedImage = unclickedImage;
            this.x = x;
            this.y = y;
        }
        
        private final void drawImages(Graphics g, int maxw, int maxh, ImageObserver observer) {
            try {
                cacheImage(backgroundImage.getImage());
                // As with the targets, the background is painted first and the unclicked image
                // over it.
                backgroundImage.paint(g, (int) (maxw * x), (int) (maxh * y), observer);
                cacheImage(unclickedImage.getImage());
                unclickedImage.paint(g, (int) (maxw * x), (int) (maxh * y), observer);
            } catch (final TextPanelSpriteTreasureHunt$ParseException e) {
            }
        }
        
        /**
         * The litter's hit box uses its unclicked image and is never right-aligned.
         */
        public boolean isHit(ImageObserver observer) {
            try { 
                return isInside(TreasureHuntSprite.this, observer, unclickedImage, x, y, false);
            } catch (final TextPanelSpriteTreasureHunt$ParseException e) {
            }
            return false;
        }
        
        public static double getX(Litter l) { return l.x; }
        public static double getY(Litter l) { return l.y; }
        
        /**
         * Any ParseException is swallowed, so one failing litter does not stop the others from
         * being drawn.
         */
        public static void drawLitter(Litter l, Graphics g, int maxw, int maxh, ImageObserver observer) {
            try {
                l.drawImages(g, maxw, maxh, observer);
            } catch (final TextPanelSpriteTreasureHunt$ParseException e) {
            }
        }
    }
}
