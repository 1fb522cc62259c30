package unnamed;

/**
 * Helpers for String arrays.
 */
public class StringArrays {

	/**
	 * Whether the array holds the string (case-sensitive); false if either is null.
	 */
	public static boolean contains(String[] array, String s) {
		return StringUtil.containsString(array, s);
	}
}
