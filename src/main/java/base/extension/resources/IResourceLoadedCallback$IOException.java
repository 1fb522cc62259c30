/*
 * Unchecked exception type with no members; serial-version warnings are suppressed.
 */
package base.extension.resources;

@SuppressWarnings("serial")
public class IResourceLoadedCallback$IOException extends RuntimeException {

}
