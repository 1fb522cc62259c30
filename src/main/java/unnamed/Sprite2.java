package unnamed;

/**
 * A text panel sprite that would pick the mouse cursor while the pointer is over it; nothing here asks it.
 */
public interface Sprite2
{
}
