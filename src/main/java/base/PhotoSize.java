package base;

/**
 * Size variant of a profile picture.
 */
public enum PhotoSize {
	MEDIUM, MEDIUM_SQUARE
}
