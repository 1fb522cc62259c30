/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base;

public class TextPanelSpriteWeatherWind$ArrayOutOfBoundsException extends RuntimeException {}
