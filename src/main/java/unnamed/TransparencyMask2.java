/*
 * Builds a per-pixel opacity mask from an AWT image and answers whether a point falls on an opaque
 * pixel. The image is drawn into an ARGB buffer, and its alpha is read into a BitSet indexed by y
 * * width + x. When the size or pixels are not yet available, this object, acting as the
 * ImageObserver, runs loadImage again from imageUpdate once a frame completes or loading ends,
 * fails or aborts.
 */
package unnamed;

import base.util.TransparencyChecker$Exception;

import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.WritableRaster;
import java.util.BitSet;

public class TransparencyMask2 implements ImageObserver {

    private BitSet opaqueMask;
    private int width;
    private int height;

    public TransparencyMask2(Image image) {
        loadImage(image, true);
    }

    private final void loadImage(Image image, boolean waitForComplete) {
        // These return -1 while the size is still unknown, and then no mask is built on this pass.
        width = image.getWidth(this);
        height =image.getHeight(this);
        if (width > 0 && height > 0) {
            BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            // drawImage returns false while pixels are incomplete, leaving the mask for the retry;
            // the retry passes null, so it registers no further observer.
            boolean drawDone = bi.getGraphics().drawImage(image, 0, 0, waitForComplete ? this : null);

            if (drawDone) readAlphaMask(bi);

            bi.flush();
        }
    }

    private final void readAlphaMask(BufferedImage bi) {
        BitSet bs = new BitSet(width * height);
        WritableRaster wr = bi.getAlphaRaster();
        int[] data = new int[1];
        for (int x = 0; x<width; x++) {
            for (int y = 0; y < height; y++) {
                data = (int[])wr.getDataElements(x, y, data);
                // The bit is set where the top byte of the alpha data element is non-zero.
                bs.set(y * width + x, (data[0] >>> 24) != 0);
            }
        }

        opaqueMask = bs;
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        try {
            System.out.println("" + img + " : " + infoflags);
            if ((infoflags & (FRAMEBITS | ALLBITS | ERROR | ABORT)) != 0) {
                loadImage(img, false);
                // Returning false tells AWT this observer needs no more updates.
                return false;
            } else {
                return true;
            }
        } catch (TransparencyChecker$Exception qmse) {
            return false;
        } 
    }

    public boolean isOpaqueAt(Point2D p2d) {
        int x = (int)p2d.getX();
        int y = (int)p2d.getY();
        // Points outside the image, and any lookup failure such as no mask built yet, count as
        // opaque. Example: with width 10, the point (3.7, 2) truncates to (3, 2) and reads bit 23.
        if (isOutside(x, 0, width) || isOutside(y, 0, height)) {
            return true;
        } else {
            try {
                return opaqueMask.get(y * width + x);
            } catch (RuntimeException e) {
                return true;
            }
        }
    }

    private final boolean isOutside(int val, int low, int high) {
        // Low bound inclusive, high bound exclusive, so a value equal to the width or height is
        // outside.
        return val < low || val >= high;
    }
}
