/*
 * Contract for a switchable element that renders itself as a string for a TextPanel.
 */
package unnamed;

import base.TextPanel;

public interface Toggle {
  String render(TextPanel container);
  void reset();
  boolean isEnabled();
  void setEnabled(boolean enabled);
}
