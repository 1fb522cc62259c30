package base;

/**
 * Declares an unchecked exception type with no added fields or constructors.
 */
public class AdvancedChannelElementsSettingFailure extends RuntimeException {
}
