package base.util;

/**
 * Gender of a user, as used to pick a placeholder profile picture.
 */
public enum Gender {
	MALE, FEMALE, UNKNOWN
}
