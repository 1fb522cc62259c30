package unnamed;

/**
 * Marks a sprite that a text panel draws (see base.ITextPanelSprite). Stage sprites are ani.Sprite.
 */
public interface Sprite
{
}
