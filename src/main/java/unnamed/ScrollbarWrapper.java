/*
 * Adapts an AWT vertical Scrollbar to the TextPanelScrollbar interface by forwarding each call to
 * the one scrollbar it holds. Every forwarded call sits in a try that catches one exception type;
 * when it is caught, setters do nothing, int getters return 0 and isEnabled returns false.
 */
package unnamed;

import base.TextPanelAWTScrollbar$ArrayOutOfBoundsException;
import base.TextPanelScrollbar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentListener;

public class ScrollbarWrapper
    implements TextPanelScrollbar {

  /**
   * Public and returned by getComponent, so callers place and hold the same live widget.
   */
  public Scrollbar scrollbar;

  public ScrollbarWrapper() {
    // Value 1, visible 1, range 0 to 1; AWT keeps the value between the minimum and the maximum
    // minus visible, so the starting value becomes 0 and a real range has to come through
    // setValues.
    scrollbar = new Scrollbar(Scrollbar.VERTICAL, 1, 1, 0, 1);
  }

  public void addAdjustmentListener(AdjustmentListener listener) {
    try {

      scrollbar.addAdjustmentListener(listener);
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
  }

  public Component getComponent() {
    return scrollbar;
  }

  public int getMaximum() {
    try {

      // Returns 0 if the call throws the caught type, which looks the same as a real zero maximum.
      return scrollbar.getMaximum();
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
    return 0;
  }

  public int getValue() {
    try {

      return scrollbar.getValue();
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
    return 0;
  }

  public int getVisibleAmount() {
    try {

      return scrollbar.getVisibleAmount();
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
    return 0;
  }

  public void removeAdjustmentListener(AdjustmentListener listener) {
    try {

      scrollbar.removeAdjustmentListener(listener);
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
  }

  public void repaint() {
    try {

      scrollbar.repaint();
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
  }

  public void setBackground(Color color) {
    try {

      scrollbar.setBackground(color);
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
  }

  public void setEnabled(boolean enabled) {
    try {

      scrollbar.setEnabled(enabled);
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
  }

  public void setLineIncrement(int increment) {
    try {

      // setLineIncrement is AWT's older name for the unit increment, so getUnitIncrement reads
      // back this value.
      scrollbar.setLineIncrement(increment);
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
  }

  public void setOrientation(int orientation) {
    try {

      scrollbar.setOrientation(orientation);
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
  }

  public void setPageIncrement(int increment) {
    try {

      // Likewise, the page increment is what getBlockIncrement returns.
      scrollbar.setPageIncrement(increment);
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
  }

  public void setValue(int value) {
    try {

      scrollbar.setValue(value);
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
  }

  public void setValues(int value, int visible, int minimum, int maximum) {
    try {

      // AWT adjusts inconsistent arguments together: with value 50, visible 10, minimum 0 and
      // maximum 40, the value becomes 30.
      scrollbar.setValues(value, visible, minimum, maximum);
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
  }

  public void setVisible(boolean visible) {
    try {

      scrollbar.setVisible(visible);
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
  }

  public boolean isEnabled() {
    try {

      return scrollbar.isEnabled();
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
    // Also false when the call throws.
    return false;
  }

  public int getUnitIncrement() {
    try {

      return scrollbar.getUnitIncrement();
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
    return 0;
  }

  public int getBlockIncrement() {
    try {

      return scrollbar.getBlockIncrement();
    } catch (TextPanelAWTScrollbar$ArrayOutOfBoundsException _ex) {
    }
    return 0;
  }
}
