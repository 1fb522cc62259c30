/*
 * Declares an unchecked exception type that adds no members to RuntimeException.
 */
package base.kcode.designer;

public class ChatMessageDesigner$Exception extends RuntimeException
{
}
