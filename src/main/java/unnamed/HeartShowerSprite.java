/*
 * Animates a shower of heart images that fall from the top of the area and stay where they land,
 * under two nick names joined by " + ". The constructor fixes a ten-second timeline and adds the
 * first heart. Each drawSprite call paints the nicks, may add one heart depending on the current
 * phase, then paints every heart. Each Heart computes its own fall from its start time and
 * duration. drawSprite returns true once more than two seconds have passed since the timeline's
 * end.
 */
package unnamed;

import base.KImage;
import base.TextPanel;
import base.TextPanelSpriteHeartyShower$ParseException;
import base.module.Server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

public class HeartShowerSprite extends AbstractSprite {

    // -- Factor(s)...

    private static final long MILLION = 1000000L;
    /**
     * Set in the static initializer, which runs before any instance field initializer, so the span
     * fields below see 1,000,000,000 here.
     */
    private static long NANOS_PER_SECOND;
    private static final String HEART_1_PATH = "features/hearty-shower/heart_01.png";
    private static final String HEART_2_PATH = "features/hearty-shower/heart_02.png";
    private static final String HEART_3_PATH = "features/hearty-shower/heart_03.png";

    // -- Animation times...
    private long totalSpan = 10 * NANOS_PER_SECOND;
    /**
     * All spans are in nanoseconds, so totalSpan is 10 * 10^9 and this one is 1.5 * 10^9.
     */
    private long phaseOneSpan = (long) (1.5 * NANOS_PER_SECOND);
    private long phaseTwoSpan = 2 * NANOS_PER_SECOND;
    private long phaseThreeSpan = (long) (2.5 * NANOS_PER_SECOND);

    /**
     * Parallel to heartDurations and heartOffsets: a heart takes all three values at the same
     * index. For example, index 2 gives heart_03 falling for 2.5 s with offset 0.
     */
    private final String[] heartPaths = { HEART_1_PATH, HEART_2_PATH, HEART_3_PATH };
    private final long[] heartDurations = { phaseOneSpan, phaseTwoSpan, phaseThreeSpan };
    private final int[] heartOffsets = { 15, 10, 0 };

    // -- Member variable(s)...

    private final TextPanel textPanel;
    private long endTime;
    private int maxHearts = 300;
    private ArrayList<Heart> hearts;
    private String nick1;
    private String nick2;
    private long midTime;
    private long startTime;
    private long quarterTime;
    private Color color1;
    private Color color2;

    private static Color PINK;
    private static Color BLUE;

    static {
        try {
            NANOS_PER_SECOND = MILLION * 1000L;
            PINK = new Color(255, 132, 255);
            BLUE = new Color(83, 176, 255);
        } catch (TextPanelSpriteHeartyShower$ParseException _ex) {}
    }

    // -- Constructor(s)...

    public HeartShowerSprite(Server server, Hashtable parameters, TextPanel textPanel) {
        // Reads nick1/nick2 and their colour ids from the parameters. An id of "2" gives PINK, any
        // other non-empty id gives BLUE, and a missing or empty id gives white.
        super(server, parameters, 6000);
        this.textPanel = textPanel;
        startTime = nowNanos();
        nick1 = getStringProperty("nick1", (String) null);
        nick2 = getStringProperty("nick2", (String) null);
        String colorId1 = getStringProperty("nick1color", (String) null);
        String colorId2 = getStringProperty("nick2color", (String) null);
        color1 = (colorId1 == null || colorId1.isEmpty()) ? Color.WHITE
                : colorId1.equals("2") ? PINK : BLUE;
        color2 = (colorId2 == null || colorId2.isEmpty()) ? Color.WHITE
                : colorId2.equals("2") ? PINK : BLUE;
        endTime = startTime + totalSpan;
        midTime = startTime + totalSpan / 2;
        quarterTime = startTime + (totalSpan / 4);
        hearts = new ArrayList<Heart>();
        Random random = new Random();

        // add first heart...
        Heart h = new Heart(nextRandomValue(random), startTime,
                heartDurations[(int) (startTime % heartDurations.length)],
                heartPaths[(int) (startTime % heartPaths.length)],
                heartOffsets[(int) (startTime % heartOffsets.length)]);
        // The list is never empty after this, which drawSprite relies on when it reads the last
        // heart.
        hearts.add(h);

    }

    // keeps the horizontal position of a heart away from the edges

    private final double nextRandomValue(Random random) {
        // The first draw falls between -0.1 and just under 0.9. When it is negative, a fresh
        // nextDouble replaces it, and the result is then shifted right by 0.05.
        double value = random.nextDouble() - 0.1;
        if (value < 0) {
            value = random.nextDouble();
        }
        return value + 0.05;
    }

    /**
     * Stops adding hearts at 300 or once fewer than 2.5 s are left before endTime. The spawn
     * chance per frame depends on the phase. In the mid phase, nextInt(1) always returns 0, so a
     * heart is added on every frame. In the first quarter, a progressLevel of 1 gives nextInt(3),
     * a 1-in-3 chance.
     */
    @Override
    public boolean drawSprite(Graphics g, int x, int y,
            int width, int height, ImageObserver observer) {
        long now = nowNanos();

        this.drawNicks(g, x, y, width, height, observer);

        boolean createHeart = false;
        Random random = new Random();
        if (hearts.size() < maxHearts && now < endTime - phaseThreeSpan) {

            // define randoms...

            int offset = (int) (totalSpan / MILLION);
            float progress = progressOf(startTime, offset);
            int randomInt = -1;
            // Ten times the progress value, truncated: a progress of 0.57 gives 5. In the last
            // phase that means nextInt(3).
            int progressLevel = (int) (10 * progress);

            if (now < quarterTime) {
                // hearts for first quarter time...
                randomInt = random.nextInt(4 - progressLevel);
            } else if (now < midTime) {
                // constant rate for mid time..
                randomInt = random.nextInt(1);
            } else if (now < endTime) {
                // hearts for last quarter time...
                randomInt = random.nextInt(-2 + progressLevel);

            }

            createHeart = randomInt == 0;
        }

        if (createHeart) {
            // get pos x of highest heart and create new heart...
            double posX = Heart.getPosX(hearts.get(hearts.size() - 1));
            double max = 0.3;

            // new random value must be more than 0.3 far away from
            // the last heart
            double rand = nextRandomValue(random);
            // Redraws until the new position is at least 0.3 away from the most recently added
            // heart. For example, a last posX of 0.5 accepts only values up to 0.2 or from 0.8.
            while (rand < posX + max && rand > posX - max) {
                rand = nextRandomValue(random);
            }
            // Picks from the parallel arrays by the time modulo 3, so which heart image appears is
            // effectively random per frame.
            Heart h = new Heart(rand, now, heartDurations[(int) (now % heartDurations.length)],
                    heartPaths[(int) (now % heartPaths.length)],
                    heartOffsets[(int) (now % heartOffsets.length)]);
            hearts.add(h);
        }

        // draw all hearts...

        for (Heart h : hearts) {
            h.draw(g, x, y, width, height, observer);
        }

        // Hearts themselves stop drawing two seconds after their own landing, so this extra two
        // seconds keeps the last landed hearts visible.
        return nowNanos() > endTime + 2 * NANOS_PER_SECOND;
    }

    /**
     * Each nick's font is fitted to 45% of the width minus 40 px. A width of 500 gives (460 * 45)
     * / 100 = 207 px. Exceptions of the listed type are swallowed, so that frame shows no nicks.
     */
    private final void drawNicks(Graphics g, int x, int y, int width,
            int height, ImageObserver observer) {
        // draw nicks...
        try {
            if (nick1 != null && nick2 != null) {

                Font fontSatisfied1 = TextSprite.fontFor(nick1, 30, Font.BOLD, (width
                        - 40) * 45 / 100, null);
                Font fontSatisfied2 = TextSprite.fontFor(nick2, 30, Font.BOLD, (width
                        - 40) * 45 / 100, null);

                // draw nick1...

                textPanel.inhalt.paintCenteredText(g, 1.0f, -20, 0, fontSatisfied1.getSize(),
                        nick1, color1, (byte) 1);

                textPanel.inhalt.paintCenteredText(g, 1.0f, 0, 0, 30, " + ",
                        Color.WHITE, (byte) 2);

                // draw nick2...

                textPanel.inhalt.paintCenteredText(g, 1.0f, 20, 0, fontSatisfied2.getSize(),
                        nick2, color2, (byte) 0);
            }

        } catch(TextPanelSpriteHeartyShower$ParseException _ex) {}
    }

    @Override
    public void drawBackground(Graphics g, int width, int height, ImageObserver observer) {
        // none!
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public boolean isDetachedFromText() {
        return true;
    }

    @Override
    public void kill() {
        // nop
    }

    @Override
    public String getName() {
        return "HeartyShower";
    }

    public static long getNanosPerSecond() {
        return NANOS_PER_SECOND;
    }

    /**
     * One falling heart. Its x is a fraction of the drawing width, and it has its own copy of the
     * image.
     */
    private class Heart {
        private final double posX;
        private final double posY;
        private final long endTime;
        private KImage image;
        private final long startTime;
        private final long duration;

        private final int offsetX;

        /**
         * posY starts at -10, so the top of the image begins just above the visible area.
         */
        public Heart(double posX, long startTime, long duration, String heartPath, int offsetX) {
            this.posX = posX;
            this.posY = -10;
            this.startTime = startTime;
            this.image = getPicsImage(heartPath).copy();
            this.endTime = startTime + duration;
            this.duration = duration;
            this.offsetX = offsetX;
        }

        /**
         * Landing height is posY + height - (15 - offsetX). With height 400, offset 15 gives 390
         * and offset 0 gives 375. While falling, that distance is scaled by the progress of its
         * own duration. Before its start, or more than 2 s after landing, nothing is drawn.
         */
        public void draw(Graphics g, int x, int y, int width, int height,
                ImageObserver observer) {
            try {
                long now = nowNanos();
                if (now > endTime + 2 * getNanosPerSecond()) {
                    // too late...
                    return;
                }
                int heartHeight;
                if (now > endTime) {
                    // landed...
                    heartHeight = (int) (posY + (height - (15 - offsetX)));

                    cacheImage(image.getImage());
                    image.paint(g, (int) (width * posX), heartHeight, image.getWidth(observer),
                            image.getHeight(observer), observer);

                } else if (now > startTime) {
                    // is showing...
                    float phaseProgress = progressOf(startTime, (int) (duration / MILLION));
                    cacheImage(image.getImage());
                    heartHeight = (int) (posY + phaseProgress * (height - (15 - offsetX)));
                    // now paint heart...
                    image.paint(g, (int) (width * posX), heartHeight, image.getWidth(observer),
                            image.getHeight(observer), observer);
                }
            } catch(TextPanelSpriteHeartyShower$ParseException _ex) {}
        }

        /**
         * Static accessor used by the enclosing sprite to space new hearts from the last one.
         */
        public static double getPosX(HeartShowerSprite.Heart instance) {
            return instance.posX;
        }
    }

}
