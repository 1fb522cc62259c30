/*
 * Draws a balloon picture carrying a hanging sign with up to several lines of text. The balloon
 * rises from below the area for 20 s, bobs in place for 10 s, then drifts right for 7 s. The
 * constructor fixes the three phase end times and prepares the wrapped text lines. Each frame,
 * drawSign and drawPicture compute the same sway and bob positions from the current time, so sign
 * and balloon move together. drawSign also tilts the sign by comparing the position with one
 * computed a second earlier. drawSprite returns true after the drift phase ends.
 */
package unnamed;

import base.ImageBox;
import base.KImage;
import base.TextPanelSpriteMontgolfier$ArrayOutOfBoundsException;
import base.module.Server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Arrays;
import java.util.Hashtable;

public class MontgolfierSprite extends AbstractSprite {

    // -- Factor(s)...

    public final int riseDuration = 20000;

    /**
     * Phase lengths are in milliseconds. They are multiplied by 1,000,000 to get the nanosecond
     * end times.
     */
    public final int swayDuration = 10000;
    public final int driftDuration = 7000;
    public final String[] textLines;
    public final String picPath;

    public final int maxHeight = 82;
    public final int baseY = 5;

    public final int swayAmplitude = 3;

    public final int padding = 15;

    /**
     * The three end times are absolute nanosecond timestamps chained from construction: rise ends
     * at +20 s, sway at +30 s and drift at +37 s.
     */
    public final long riseEndTime;

    // -- Member variable(s)...
    public final long swayEndTime;

    public final long driftEndTime;

    /**
     * Turned off for good after the first frame whose rotated drawing throws.
     */
    public boolean useRotation = true;
    /**
     * Created once, at the first frame's sign size, and redrawn on every frame.
     */
    public BufferedImage cachedSign = null;

    public MontgolfierSprite(Server server, Hashtable parameters) {
        super(server, parameters, 0);

        riseEndTime = nowNanos() + riseDuration * 1000000L;
        swayEndTime = riseEndTime + swayDuration * 1000000L;
        driftEndTime = swayEndTime + driftDuration * 1000000L;

        String s;
        if (parameters.containsKey("text")) {
            s = String.valueOf(parameters.get("text"));
        } else {
            s = "";
        }

        String[] lines;
        // turn at most three '#' into line breaks
        int breaksLeft = 3;
        // Up to three '#' become "\r\n". Any further '#' becomes a space below. For example,
        // "A#B#C#D#E" ends as the lines A, B, C and "D E". Trimming drops the '\r' left after
        // splitting on '\n'.
        while (breaksLeft > 0 && s.indexOf('#') >= 0) {
            s = s.substring(0, s.indexOf('#')) + "\r\n" + s.substring(s.indexOf('#') + 1);
            breaksLeft--;
        }

        lines = TextUtils.splitChar(s.replace('#', ' '), '\n');
        for (int index = 0; index < lines.length; index++) {
            lines[index] = lines[index].trim();
            String[] goodLines = TextUtils.wrapToWidth(lines[index],
                    162, AppletUtils.getToolkit().getFontMetrics(getTextFont()));
            if (goodLines.length > 1) {
                {
                    // Inserts the wrapped pieces in place of the long line and shifts the later
                    // lines down. For example, [a, long, c] with "long" split in two becomes [a,
                    // lo, ng, c].
                    String[] langereListe = Arrays.copyOf(lines, lines.length + goodLines.length - 1);
                    for (int j = 0; j < goodLines.length; j++) {
                        langereListe[index + j] = goodLines[j].trim();
                    }
                    for (int j = index + 1; j < lines.length; j++) {
                        langereListe[j + goodLines.length - 1] = lines[j];
                    }
                    lines = langereListe;
                }
            }
        }
        // Trailing empty lines are removed. If nothing is left, a line of three spaces keeps the
        // sign a non-zero width.
        while (lines.length > 0 && lines[lines.length - 1].isEmpty()) {
            lines = Arrays.copyOf(lines, lines.length - 1);
        }
        if (lines.length == 0 || lines.length == 1 && lines[0].isEmpty()) {
            lines = new String[] { "   " };
        }
        this.textLines = lines;

        // Uses the "pic" parameter when present, otherwise the default balloon image.
        picPath = parameters.containsKey("pic") ? String.valueOf(parameters.get("pic"))
                : "features/madmontgolfier/montgolfiere.gif";

    }

    /**
     * On any exception from the rotated path, rotation is disabled and the sign is drawn again
     * unrotated in the same frame.
     */
    @Override
    public boolean drawSprite(Graphics g, int x, int y, int width, int height, ImageObserver observer) {
        try {
            drawSign(g, x, y, width, height, observer, useRotation);
        } catch(final Exception e) {
            useRotation = false;
            drawSign(g, x, y, width, height, observer, false);
        }
        drawPicture(g, x, y, width, height, observer);

        return nowNanos() > driftEndTime;
    }

    @Override
    public void drawBackground(Graphics g, int width, int height, ImageObserver observer) {
        // nop
    }

    /**
     * Builds the sign box under the balloon. It is 14 px wider than the widest line and 20 px per
     * line plus 10 px tall, hung on two grey ropes. It is painted into cachedSign, then drawn
     * under an optional rotation about the balloon's bottom centre.
     */
    private final void drawSign(Graphics g, int x, int y, int width, int height, ImageObserver observer,
            boolean useRotation) {
        // Areas shorter than 4 * 82 = 328 px use a quarter of the height. A height of 200 gives
        // 50, which pushes the sign down below the balloon.
        int imgMaxHeight = (height < 4 * maxHeight) ? height / 4 : maxHeight;
        // -- First, we load the sprite image...
        KImage ki = getPicsImage(picPath);
        // -- Second, we load the sign image...
        ImageBox signBox = ImageBox.getInstance("sign...fileending1_jpg", 495,
                "features/madmontgolfier");
        // -- Third, we find a good place for text to be displayed...
        final int imgWidth = ki.getWidth(observer);
        final int imgHeight = ki.getHeight(observer);
        long now = nowNanos();

        g.setFont(this.getTextFont());
        int textWidth = measureMaxWidth(g, textLines);

        // if image is wider than sign...
        int signWidth = Math.max(textWidth + 14, imgWidth);

        // Resting x keeps the wider of the sign and the picture inside the right edge. Width 800,
        // sign 176 and picture 100 give 800 - 88 - 50 - 15 = 647.
        int restX = width - signWidth / 2 - imgWidth / 2 - padding;
        int xStretch = 2 * width;

        // compute positions for sign depending on actual time (Windy)
        int signX = computeSwayX(now, signWidth, restX, xStretch, 0, false);
        // The same sway delayed by 10^9 ns (one second), using the swinging variant. The
        // difference between the two positions drives the tilt.
        int laggingSignX = computeSwayX(now, signWidth, restX, xStretch, 1000000000, true);

        // compute y position for sign depending on screen size...
        int signYPosition = computeBobY(height, imgHeight, now, 2 * height);

        int imgMiddleXPos = signX + 0 + imgWidth / 2;
        AffineTransform oldTransform = null;

        // only rotate if is enabled
        // flag is set true for normal use...
        if (useRotation) {
            // The shift binds after the subtraction, so this is 4 * (signX - laggingSignX) /
            // laggingSignX. A 5 px lead at x 647 gives about 0.031 rad.
            double signRotationAngle = (double) (signX - laggingSignX << 2) / (double) laggingSignX;

            // The saved transform is restored after the sign is drawn, so the balloon picture is
            // not rotated.
            oldTransform = ((Graphics2D) g).getTransform();

            ((Graphics2D) g).transform(AffineTransform.getRotateInstance(signRotationAngle,
                    imgMiddleXPos, signYPosition + imgHeight - 3));
        }
        final int pos = signX + 0 + imgWidth / 2 - textWidth / 2;
        Rectangle signDimension = new Rectangle();
        final String[] strings = textLines;

        final int[] stringHeights = new int[strings.length];
        final int stringHeight = 20;

        int i = 0;

        while (i < strings.length) {
            stringHeights[i] =
                    (int) (g.getFontMetrics().getStringBounds(strings[i], g).getHeight());
            signDimension.height += stringHeight;
            i++;
        }

        signDimension.x = pos - 7;
        // The sign sits imgMaxHeight below the balloon's bottom, minus one line height plus one.
        signDimension.y = signYPosition + imgHeight + imgMaxHeight - stringHeight + 1;
        signDimension.width = textWidth + 14;
        signDimension.height += 5 * 2;

        // baseline of the first text line
        int baselineY = stringHeight * 7 / 8;

        // This is integer division. A sign at least three times as wide as it is tall is made
        // taller to exactly a 3:1 ratio. A width of 176 and height of 30 give a factor of about
        // 1.96, a height of 58, and a baseline lowered from 17 to 31.
        final int widthRatio = signDimension.width / signDimension.height;
        final int minRatio = 3;

        if (widthRatio >= minRatio) {
            float heightFactor = (float) signDimension.width / (float) signDimension.height / minRatio;

            int oldHeight = signDimension.height;
            signDimension.height = (int) (signDimension.height * heightFactor);
            baselineY += (signDimension.height - oldHeight) / 2;
        }
        // The half-transparent grey ropes run from 10 px either side of the balloon's centre to 5
        // px inside the sign's top corners.
        g.setColor(new Color(127, 127, 127, 127));
        g.drawLine(imgMiddleXPos - 10, signYPosition + imgHeight - 3,
                signDimension.x + 5, signDimension.y + 10);
        g.drawLine(imgMiddleXPos + 10, signYPosition + imgHeight - 3,
                signDimension.x + signDimension.width - 5, signDimension.y + 10);

        if (cachedSign == null) {
            int imageType = BufferedImage.TYPE_4BYTE_ABGR;
            cachedSign = new BufferedImage(signDimension.width, signDimension.height, imageType);
        }

        Graphics offset3Graphics = g;
        
        Graphics offset2Graphics = cachedSign.getGraphics();
        offset2Graphics.setFont(this.getTextFont());
        
        offset2Graphics.setColor(Color.white);
        // A white panel inset 4 px is filled first, then the box image is painted over it.
        offset2Graphics.fillRect(4, 4, signDimension.width - 8, signDimension.height - 8);

        signBox.paint(offset2Graphics, 0, 0, signDimension.width, signDimension.height, null, null);

        offset2Graphics.setColor(Color.black);
        int currentY = 0;

        i = 0;

        final String[] lines = textLines;

        // Each line is centred on the sign using the widest line's width, so the lines share one
        // left edge.
        while (i < lines.length) {
            offset2Graphics.drawString(lines[i], signDimension.width / 2 - textWidth / 2,
                    baselineY + currentY);
            currentY += stringHeight;
            i++;
        }
        // cached sign...
        this.cacheImage(cachedSign);
        // Drawn through the possibly rotated graphics, so the sign tilts while the ropes drawn
        // above keep the same transform.
        offset3Graphics.drawImage(cachedSign, signDimension.x, signDimension.y, observer);

        // restore the original transform

        if (useRotation) {
            ((Graphics2D) offset3Graphics).setTransform(oldTransform);
        }
    }

    // for standard text used for the sign
    private final Font getTextFont() {
        // Returns null when the listed exception is caught.
        try {
            return AppletUtils.getDefaultFont(true, false, 12);
        } catch(TextPanelSpriteMontgolfier$ArrayOutOfBoundsException _ex) {
            return null;
        }
    }

    /**
     * Draws the balloon image at the unrotated sway x and the bob y computed from the same inputs
     * as drawSign, so the sign stays aligned below it.
     */
    private final void drawPicture(Graphics g, int x, int y, int width, int height, ImageObserver observer) {
        try {
            // update cached image...
            KImage image = this.getPicsImage(picPath);
            this.cacheImage(image.getImage());
            final int pictureWidth = image.getWidth(observer);
            final int pictureHeight = image.getHeight(observer);
            long now = nowNanos();

            g.setFont(this.getTextFont());
            final int longestWidth = Math.max(measureMaxWidth(g, textLines)
                    + 14, pictureWidth);
            int signWidth = longestWidth;
            int restX = width - signWidth / 2 - pictureWidth / 2 - padding;
            int xStretch = 2 * width;

            // compute positions for sign depending on actual time (Windy)
            int signX = computeSwayX(now, longestWidth, restX, xStretch, 0, false);
            // The default of twice the height puts the picture below the area once the drift phase
            // is over.
            int signYPosition = computeBobY(height, pictureHeight, now, 2 * height);
            // draw image...
            g.drawImage(image.getImage(), signX, signYPosition, observer);
        } catch(final TextPanelSpriteMontgolfier$ArrayOutOfBoundsException _ex) {}
    }

    /**
     * During the rise, y runs from height + imgHeight down to baseY. Height 400 and an image of
     * 100 start at 500 and end at 5. During sway and drift, it bobs ±3 px around 5, completing two
     * sine cycles in each phase. After the drift phase it returns defaultY.
     */
    private final int computeBobY(int height, int imgHeight, long now, int defaultY) {
        int yPos = defaultY;
        try {
            if (now < riseEndTime) {
                final float progress = 1.0f - progressOf(getStartTime(), riseDuration);
                yPos = (int) ((height + imgHeight - baseY) * progress) + baseY;
            } else if (now < swayEndTime) {
                final double progress = progressOf(riseEndTime, swayDuration);
                yPos = baseY + (int) (Math.sin(4.0 * Math.PI * progress)
                        * swayAmplitude);
            } else if (now < driftEndTime) {
                final double progress = progressOf(swayEndTime, driftDuration);
                yPos = baseY + (int) (Math.sin(4.0 * Math.PI * progress)
                        * swayAmplitude);
            }
        } catch(final TextPanelSpriteMontgolfier$ArrayOutOfBoundsException _ex) {
            return 0;
        }
        return yPos;
    }

    /**
     * Gives x for a time shifted back by timeDiff. During the rise, the cosine term starts at
     * cos(π) = -1, so x begins 60 px right of restX. In the sway phase, it holds restX unless
     * rotation asks for a ±10 px swing. During the drift it moves right by up to 2 * (signWidth +
     * 15) px, which is 382 for a width of 176. After the drift phase it returns defaultX, which is
     * off the area.
     */
    private final int computeSwayX(long now, int signWidth, int restX, int defaultX,
            int timeDiff, boolean rotation) {
        long now2 = now - timeDiff;
        int signX = defaultX;

        try {
            if (now2 < riseEndTime) {
                // use cos for first start phase
                final double progress = progressOf(getStartTime() + timeDiff, riseDuration);
                signX = restX
                        - (int) (60 * Math.cos(4.71238898038469 * progress
                        + Math.PI));
            } else if (now2 < swayEndTime && !rotation) {

                // hold position
                signX = restX;
            } else if (now2 < swayEndTime && rotation) {
                final float progress = progressOf(getStartTime() + timeDiff, swayDuration);
                signX = restX
                        - (int) (10 * Math.cos(Math.PI * (progress * 4.0F) + Math.PI / 2));
            } else if (now2 < driftEndTime) {
                final float progress = progressOf(swayEndTime + timeDiff, driftDuration);
                signX = restX
                        + (int) (2 * (signWidth + padding) * progress);
            }
        } catch(final TextPanelSpriteMontgolfier$ArrayOutOfBoundsException _ex) {
            return 0;
        }

        return signX;
    }

	// calculates width of the longest of the given strings
	private final int measureMaxWidth(Graphics g, String[] strings) {
        // The widest line in the current font decides both the sign width and the text's left
        // edge.
        try {
            int width = 0;
            FontMetrics fontMetrics = g.getFontMetrics();
            for (int index = 0; index < strings.length; index++) {
                width = Math.max(width, fontMetrics.stringWidth(strings[index]));
            }
            return width;
        } catch(final TextPanelSpriteMontgolfier$ArrayOutOfBoundsException _ex) {}
        return 0;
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
        return "Montgolfier";
    }
}
