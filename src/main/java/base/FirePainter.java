/*
 * Renders one of two effects, chosen by the constructor used: an animated fire with smoke drawn
 * from a heat grid, or falling snow. For fire, move advances the heat simulation by a number of
 * steps matching elapsed time; each step heats the bottom row, drops random sparks and lets heat
 * rise and cool. paint then converts a downscaled top part of the grid into ARGB pixels through
 * fixed palettes and tiles the resulting image across a width. paintSnow moves and draws an array
 * of flake heights. Use each instance only for the effect its constructor set up, since the other
 * effect's arrays stay null.
 */
package base;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;

import unnamed.AppletUtils;

public class FirePainter {

    /**
     * heatSpread is the cooling per step; sparkThreshold is the column count per spark; sparks are
     * sparkWidth by sparkHeight cells placed within sparkRowRange rows of the bottom; maxHeat is a
     * spark's heat and the last firePalette index; sourceHeat refills the bottom row.
     */
    private static final int heatSpread = 3, maxDecaySteps = 5, sparkThreshold = 160, sparkRowRange = 24, sparkWidth = 7, sparkHeight = 4,
            maxHeat = 1224, sourceHeat = 280;
    /**
     * Smoke levels: heat of at least 4, 12, 20 or 30 counts as level 1 to 4.
     */
    private static final int[] heatThresholds = new int[]{4, 12, 20, 30};
    private static final int[] firePalette, smokePalette;

    static {
        // If constructing a Color with alpha throws an Error, smoke falls back to opaque colors.
        boolean alphaSupported = true;
        try {
            new Color(0, 0, 0, 12);
        } catch (Error ex) {
            alphaSupported = false;
        }
        smokePalette = new int[maxDecaySteps];
        // Since colorFill excludes the end value, smoke alphas are 0, 42, 84, 127 and 169, so
        // index 0 is fully transparent.
        colorFill(smokePalette, 0, maxDecaySteps, 0, 0, 0, alphaSupported ? 0 : 255, 0, 0, 0, alphaSupported ? 212 : 255);
        // set fire colors
        firePalette = new int[maxHeat + 1];
        // Over heat 0 to 255 the fire runs from black through blue, red and yellow to white; every
        // heat from 256 to maxHeat is plain white.
        colorFill(firePalette, 0, 32, 0, 0, 0, 255, 0, 0, 255, 255); // blue
        colorFill(firePalette, 32, 96, 0, 0, 255, 255, 255, 0, 0, 255); // red
        colorFill(firePalette, 96, 160, 255, 0, 0, 255, 255, 255, 0, 255); // yellow
        colorFill(firePalette, 160, 256, 255, 255, 0, 255, 255, 255, 255, 255); // white
        colorFill(firePalette, 256, firePalette.length, 255, 255, 255, 255, 255, 255, 255, 255); // white
    }

    /**
     * Fills palette[start] to palette[end-1] with a linear blend from the start to the end color;
     * the end color itself is never written. firePalette[16], half way from black to blue, gets
     * blue 127.
     */
    public static void colorFill(int[] palette, int start, int end, int rs, int gs, int bs, int as, int re, int ge, int be, int ae) {
        int len = end - start;
        for (int i = 0; i < len; i++) {
            palette[start + i] = getColor(
                    (rs * (len - i) + re * i) / len,
                    (gs * (len - i) + ge * i) / len,
                    (bs * (len - i) + be * i) / len,
                    (as * (len - i) + ae * i) / len);
        }
    }

    /**
     * Erzeugt aus den Werten einen ARGB-Integer-Farbwert.
     * @param r Der Rotanteil
     * @param g Der Grünanteil
     * @param b Der Blauanteil
     * @param a Der Alphakanal/die Sichtbarkeit
     * @return Ein Farbwert
     */
    public static int getColor(int r, int g, int b, int a) {
        // Color channels are clamped to 0 to 255 but alpha is not, so it must already lie in that
        // range.
        return (a << 24) | ((r < 0 ? 0 : r > 255 ? 255 : r) << 16) | ((g < 0 ? 0 : g > 255 ? 255 : g) << 8) | (b < 0 ? 0 : b > 255 ? 255 : b);
    }

    /**
     * Snow instance: one entry per flake; big doubles each flake's size.
     */
    public FirePainter(int snow, boolean big) {
        snowflakes = new int[snow];
        snowSize = big ? 2 : 1;
    }

    /**
     * Fire instance: a heat grid of width by height cells and an image of cellWidth by
     * screenHeight pixels sampling every scale-th cell. fire is a percentage of the scaled height:
     * width 100, height 60, fire 50 and scale 2 give cellWidth 50 and screenHeight 61*50/2/100 =
     * 15.
     */
    public FirePainter(int width, int height, int fire, int scale) {
        this.width = width;
        this.height = height;
        cellWidth = (width + scale - 1) / scale;
        screenHeight = (height + scale - 1) * fire / scale / 100;
        this.scale = scale;
        heat = new int[height * width];
        pixels = new int[screenHeight * cellWidth];
        imageSource = new MemoryImageSource(cellWidth, screenHeight, pixels, 0, cellWidth);
        // Animated so each newPixels call in convert pushes fresh pixels to the image.
        imageSource.setAnimated(true);
        image = AppletUtils.getToolkit().createImage(imageSource);
    }

    private int width = -1, height = -1, cellWidth = -1, screenHeight = -1, scale = -1;
    private Image image;
    private int[] heat, pixels;
    private int sparkAccumulator = 0;
    private MemoryImageSource imageSource;

    /**
     * Runs as many steps as refresh-per-second ticks have passed, but only after more than 14 ms
     * and at most 20 at once. Integer division counts tick boundaries crossed, so with refresh 30
     * a 100 ms gap gives 3 steps. A clock that went back resets the start point.
     */
    public void move(int refresh) {
        long now = System.currentTimeMillis();
        if (now < lastMoveTime) {
            lastMoveTime = now;
        }
        if (now - lastMoveTime > 14) {
            int move = (int) (now * refresh / 1000 - lastMoveTime * refresh / 1000);
            lastMoveTime = now;
            if (move > 20) {
                move = 20;
            }
            while (move > 0) {
                move();
                move--;
            }
        }
    }

    /**
     * The bottom row and sparks are heated before cool spreads heat upward in the same step.
     */
    public void move() {
        igniteBottom();
        spawnSparks();
        cool();
    }

    private final void igniteBottom() {
        fillRange(heat, width * (height - 1), width * height, sourceHeat);
    }

    private final void fillRange(int[] data, int pos, int end, int value) {
        while (pos < end) {
            data[pos++] = value;
        }
    }

    private final void spawnSparks() {
        // The remainder carries over, giving on average one spark per 160 columns per step: width
        // 400 makes two sparks and keeps 80.
        sparkAccumulator += width;
        while (sparkAccumulator > sparkThreshold) {
            sparkAccumulator -= sparkThreshold;
            int x = (int) (Math.random() * width);
            // x may lie up to sparkWidth cells left of column 0; those cells land at the end of
            // the row above in the flat array. The lowest origin row is height-27, so the grid
            // needs enough rows for that index to stay non-negative.
            int y = (int) (Math.random() * sparkRowRange);
            drawSpark(x - sparkWidth, height - sparkHeight - y);
        }
    }

    private final void drawSpark(int x, int y) {
        for (int x2 = 0; x2 < sparkWidth; x2++) {
            for (int y2 = 0; y2 < sparkHeight; y2++) {
                heat[(y + y2) * width + x2 + x] = maxHeat;
            }
        }
    }

    /**
     * Working top-down in place, each cell reads rows below that are not yet cooled in this pass,
     * so heat moves up one row per step. Stopping width+1 short of the end keeps the lower-right
     * neighbour in bounds and leaves the bottom row unchanged; at row edges the side neighbours
     * wrap to the other end of a row. Four cells of 280 give (1120+2)>>2 - 3 = 277.
     */
    private final void cool() {
        int max = heat.length - width - 1;
        int heatSum;
        // each cell averages itself with the three cells below it, then cools down
        for (int pos = 0; pos < max; pos++) {
            heatSum = ((heat[pos] + heat[pos + width] + heat[pos + width - 1] + heat[pos + width + 1] + 2) >> 2) - heatSpread;
            heat[pos] = (heatSum < 0 ? 0 : heatSum);
        }
    }

    /**
     * Refreshes the pixels, then draws the image at steps of cellWidth until the given width is
     * covered, so the fire repeats horizontally; this width parameter hides the grid width field.
     */
    public void paint(Graphics g, int x, int y, int width) {
        convert();
        // Image paint
        int i = 0;
        while (i < width) {
            g.drawImage(image, x + i, y, null);
            i += cellWidth;
        }
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void convert() {
        int smoke = 0;
        // One pixel row spans scale grid rows; pos samples every scale-th cell of every scale-th
        // row, from the top of the grid.
        int s2 = width * scale;
        for (int y = 0; y < screenHeight; y++) {
            int py = y * s2;
            for (int x = 0; x < cellWidth; x++) {
                int pos = py + x * scale;
                int value = heat[pos];
                // Heat indexes the fire palette directly; no cell exceeds maxHeat, the palette's
                // last index.
                if (value > 0) {
                    pixels[y * cellWidth + x] = firePalette[value];
                } else {
                    // über "Feuer" wird Rauch erzeugt, das nur einfarbig ist
                    int smoke1 = 0;
                    // Looks up to maxDecaySteps sampled rows below: the smoke level there, less
                    // one per row of distance, and the strongest result wins.
                    for (int dist = 1; dist <= maxDecaySteps; dist++) {
                        int pos2 = pos + dist * s2;
                        if (pos2 < heat.length) {
                            int sumHeat = heat[pos2];
                            int s3 = 0;
                            for (int i = heatThresholds.length - 1; i >= 0; i--) {
                                if (sumHeat >= heatThresholds[i]) {
                                    s3 = i + 1;
                                    break;
                                }
                            }
                            s3 -= dist - 1;
                            if (s3 > smoke1) {
                                smoke1 = s3;
                            }
                        }
                    }
                    // Rauch durchschnittsglätten
                    int smoothed = (smoke + smoke1 + 1) >> 2;
                    // smoke holds the level of the last cold pixel scanned, even across rows;
                    // averaging it with this one and shifting by two keeps indices within 0 to 2,
                    // so levels 4 and 4 give 9>>2 = 2.
                    smoke = smoke1;
                    if (smoothed == 0) {
                        // Zero is a fully transparent pixel.
                        pixels[y * cellWidth + x] = 0;
                    } else {
                        pixels[y * cellWidth + x] = smokePalette[smoothed];
                    }
                }
            }
        }
        // Tells the image about the changed area so the next drawImage shows the new frame.
        imageSource.newPixels(0, 0, cellWidth, screenHeight);
    }

    private int snowSize;
    /**
     * Zero makes the first move call see a huge gap, which the step cap limits.
     */
    private long lastMoveTime = 0;
    /**
     * Each flake's y position; 0 means it is not yet falling.
     */
    private int[] snowflakes;
    private long lastSnowTime = System.currentTimeMillis();

    public void paintSnow(Graphics g, int width, int height) {
        g.setColor(Color.white);
        long now = System.currentTimeMillis();
        // 20 ticks per second, at most 20 per call. lastSnowTime only moves when a tick runs, so
        // short gaps add up until a tick is due.
        int tickCount = (int) (now - lastSnowTime) * 20 / 1000;
        if (tickCount > 20) {
            tickCount = 20;
        }
        while (tickCount > 0) {
            for (int i = 0; i < snowflakes.length; i++) {
                if (snowflakes[i] == 0) {
                    // An idle flake starts at the top with chance 1/n per tick, so on average at
                    // most about one flake starts per tick.
                    if (Math.random() < 1f / snowflakes.length) {
                        snowflakes[i] = 1;
                    }
                } else {
                    // Flakes fall 1 or 2 pixels per tick, lower indices more often 2, with chance
                    // about 1 - i/n; passing height restarts a flake at the top.
                    snowflakes[i] += 1 + (Math.random() > (float) i / snowflakes.length ? 1 : 0);
                    if (snowflakes[i] > height) {
                        snowflakes[i] = 1;
                    }
                }
            }
            lastSnowTime = now;
            tickCount--;
        }
        Color back = Color.gray;
        new Color(158, 157, 211);
        for (int i = 0; i < snowflakes.length; i++) {
            int y = snowflakes[i];
            if (y > 0) {
                // x is fixed per flake by its index, plus a sine sway of up to 3, 6 or 9 pixels
                // depending on i % 3, wrapped within width + 37.
                int x = ((i * 3571 + (int) (Math.sin(now / 700d + i * 49) * (i % 3 + 1) * 3))) % (width + 37);
                // Size bits come from i xor y, so a flake's shape changes as it falls.
                int sizew = 1 + ((i ^ y) >> 1 & 1);
                int sizeh = 1 + ((i ^ y) & 1);
                if (sizew == 1 && sizeh == 1) {
                    if (((x ^ y) / 3 & 1) == 0) {
                    }
                }
                g.setColor(Color.white);
                // Big flakes are doubled and shifted up and left by their unscaled size.
                if (snowSize > 1) {
                    x -= sizew;
                    y -= sizeh;
                }
                g.fillRect(x, y, sizew * snowSize, sizeh * snowSize);
            }
        }
    }
}
