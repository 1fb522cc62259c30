/*
 * Image observer that is also told about painted images; ImageBox.loadImage reports each image it
 * obtains.
 */
package base;

import java.awt.Image;
import java.awt.image.ImageObserver;

public interface ImageObserverMonitor extends ImageObserver
{
	public void addPaintedImage(Image image);
	
	public void addPaintedImage(KImage image);
}
