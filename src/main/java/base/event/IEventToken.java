/*
 * Event wrapper whose getToken value EventObservers uses to select registered observers.
 */
package base.event;

public interface IEventToken
{
  Object getToken();
}
