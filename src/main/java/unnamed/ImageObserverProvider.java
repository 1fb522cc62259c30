package unnamed;

import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Supplies the observer that should be told about updates of one image.
 */
public interface ImageObserverProvider {

	/**
	 * The observer to notify about updates of this image.
	 */
	ImageObserver getImageObserver(Image image);
}
