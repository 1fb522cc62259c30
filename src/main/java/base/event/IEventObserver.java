/*
 * Observer callback; EventObservers stops dispatching an event once treat returns true.
 */
package base.event;

public interface IEventObserver
{
  boolean treat(base.event.IEventToken token);
}
