/*
 * Unchecked exception type carrying no message, created through its no-argument constructor.
 */
package base.extension;

public class StatisticReports$ArrayOutOfBoundsException extends java.lang.RuntimeException
{
  public StatisticReports$ArrayOutOfBoundsException() {}
}
