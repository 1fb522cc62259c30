package unnamed;

import base.module.Server;

import java.util.Hashtable;

/**
 * A sprite drawn by a text panel; the same as AbstractSprite under the name its subclasses use.
 */
public abstract class TextPanelSprite extends AbstractSprite {

	public TextPanelSprite(Server server, Hashtable properties, int zIndex) {
		super(server, properties, zIndex);
	}
}
