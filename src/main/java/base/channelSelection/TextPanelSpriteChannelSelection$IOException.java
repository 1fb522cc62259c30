/*
 * Unchecked exception type with no message, built only by its no-argument constructor.
 */
package base.channelSelection;

public class TextPanelSpriteChannelSelection$IOException extends java.lang.RuntimeException
{
  public TextPanelSpriteChannelSelection$IOException() {}
}
