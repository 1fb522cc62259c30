/*
 * Wraps another event observer and hands an event to it only when at least one registered
 * TokenFilter matches. treat returns true only if a filter matched and the delegate also reported
 * handling the event.
 */
package unnamed;

import base.event.IEventObserver;
import base.event.IEventToken;
import base.protocol.FilteringEventObserver$ArrayOutOfBoundsException;

import java.util.LinkedHashSet;

/**
 * Event observer that will only delegate to the event observer it
 * contains if one of the filters matches the event token.
 */
public class FilteredObserver implements IEventObserver {

  public interface TokenFilter {
    boolean matches(IEventToken eventToken);
  }

  private final IEventObserver delegate;
  private LinkedHashSet<TokenFilter> filters = new LinkedHashSet<TokenFilter>();

  public FilteredObserver(IEventObserver delegate, LinkedHashSet<TokenFilter> filters) {
    this.delegate = delegate;
    // The given set replaces the empty default as is, so later addFilter and removeFilter calls
    // change the caller's set too.
    this.filters = filters;
  }

  public FilteredObserver(IEventObserver delegate, TokenFilter filter) {
    this.delegate = delegate;
    this.filters.add(filter);
  }

  public void addFilter(TokenFilter filter) {
    try {
      filters.add(filter);
    } catch (FilteringEventObserver$ArrayOutOfBoundsException e) {}
  }

  public void removeFilter(TokenFilter filter) {
    try {
      filters.remove(filter);
    } catch (FilteringEventObserver$ArrayOutOfBoundsException e) {}
  }

  @Override
  public boolean treat(IEventToken eventToken) {
    // With no filters nothing passes and the delegate is never called.
    if (filters.size() == 0)
      return false;

    boolean matches = false;
    // Using |= runs every filter even after one has matched.
    for (TokenFilter filter : filters)
      matches |= filter.matches(eventToken);

    // The && skips the delegate entirely when no filter matched.
    return matches && delegate.treat(eventToken);
  }

  public IEventObserver getDelegate() {
    return delegate;
  }
}
