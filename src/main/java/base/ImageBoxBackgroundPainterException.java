/*
 * Unchecked exception type that adds no fields or methods to RuntimeException.
 */
package base;

public class ImageBoxBackgroundPainterException extends RuntimeException
{

}
