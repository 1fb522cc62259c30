/*
 * Supplies a KImage looked up by its name.
 */
package unnamed;

import base.KImage;

public interface ImageProvider {

    KImage getImage(String name);

}
