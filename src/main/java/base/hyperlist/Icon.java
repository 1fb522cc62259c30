/*
 * Pairs a required image with an optional width; IconList stores Integer.MIN_VALUE here for its
 * own image.
 */
package base.hyperlist;

import base.KImage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Icon {
    public KImage image;

    @Nullable
    public Integer width;

    public Icon(@Nonnull KImage image, Integer width) {
        this.image = image;
        this.width = width;
    }
}
