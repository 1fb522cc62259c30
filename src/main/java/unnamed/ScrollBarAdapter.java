/*
 * Adapts a Swing JScrollBar to the TextPanelScrollbar interface. Each method forwards to the
 * wrapped bar, catches the listed exception, and returns 0 or false in place of a result.
 * setValues raises a flag around its update so that adjustment listeners can tell a change made
 * through setValues from other value changes.
 */
package unnamed;

import base.TextPanelJScrollbar$Exception;
import base.TextPanelScrollbar;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

/**
 * Diese Scrollbar - Implementation ist ein Wrapper um eine
 * JScrollBar.
 */
public class ScrollBarAdapter implements TextPanelScrollbar {

  /**
   * Starts vertical with value 1, extent 1 and a range from 0 to 2; setValues replaces these.
   */
  public JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL, 1, 1, 0, 2);
  
  // true, solange setValues() die Werte der Scrollbar setzt
  private volatile boolean isAdjusting = false;

  @Override
  public void addAdjustmentListener(AdjustmentListener l) {
    try {
      scrollBar.addAdjustmentListener(l);
    } catch (TextPanelJScrollbar$Exception e) {}
  }

  @Override
  public Component getComponent() {
    return scrollBar;
  }

  @Override
  public int getMaximum() {
    try {
      return scrollBar.getMaximum();
    } catch (TextPanelJScrollbar$Exception e) {
      return 0;
    }
  }

  @Override
  public int getValue() {
    try {
      return scrollBar.getValue();
    } catch (TextPanelJScrollbar$Exception e) {
      return 0;
    }
  }

  @Override
  public int getVisibleAmount() {
    try {
      return scrollBar.getVisibleAmount();
    } catch (TextPanelJScrollbar$Exception e) {
      return 0;
    }
  }

  @Override
  public void removeAdjustmentListener(AdjustmentListener l) {
    try {
      scrollBar.removeAdjustmentListener(l);
    } catch (TextPanelJScrollbar$Exception e) {}
  }

  @Override
  public void repaint() {
    try {
      scrollBar.repaint();
    } catch (TextPanelJScrollbar$Exception e) {}
  }

  @Override
  public void setBackground(Color c) {
    try {
      scrollBar.setBackground(c);
    } catch (TextPanelJScrollbar$Exception e) {}
  }

  @Override
  public void setEnabled(boolean b) {
    try {
      scrollBar.setEnabled(b);
    } catch (TextPanelJScrollbar$Exception e) {}
  }

  @Override
  public void setLineIncrement(int l) {
    try {
      // The interface's line increment maps to Swing's unit increment.
      scrollBar.setUnitIncrement(l);
    } catch (TextPanelJScrollbar$Exception e) {}
  }

  @Override
  public void setOrientation(int o) {
    try {
      scrollBar.setOrientation(o);
    } catch (TextPanelJScrollbar$Exception e) {}
  }

  @Override
  public void setPageIncrement(int l) {
    // The interface's page increment maps to Swing's block increment.
    try {
      scrollBar.setBlockIncrement(l);
    } catch (TextPanelJScrollbar$Exception e) {}
  }

  @Override
  public void setValue(int v) {
    try {
      scrollBar.setValue(v);
    } catch (TextPanelJScrollbar$Exception e) {}
  }

  @Override
  public void setValues(int value, int visible, int min, int max) {
    // JScrollBar notifies its adjustment listeners while setValues runs, so a listener that calls
    // isAdjusting() during that call sees true. The catch covers any Exception, so an exception
    // from setValues still lets the flag be cleared.
    isAdjusting = true;
    try {
      scrollBar.setValues(value, visible, min, max);
    } catch (Exception e) {
    }
    isAdjusting = false;
  }

  @Override
  public void setVisible(boolean b) {
    try {
      scrollBar.setVisible(b);
    } catch (TextPanelJScrollbar$Exception e) {}
  }

  @Override
  public boolean isEnabled() {
    try {
      return scrollBar.isEnabled();
    } catch (TextPanelJScrollbar$Exception e) {
    }
    return false;
  }

  @Override
  public int getUnitIncrement() {
    try {
      return scrollBar.getUnitIncrement();
    } catch (TextPanelJScrollbar$Exception e) {
      return 0;
    }
  }

  @Override
  public int getBlockIncrement() {
    try {
      return scrollBar.getBlockIncrement();
    } catch (TextPanelJScrollbar$Exception e) {
      return 0;
    }
  }

  /**
   * True only while setValues is running; the flag is volatile, so a call from another thread also
   * sees its current value.
   */
  public boolean isAdjusting() {
    return isAdjusting;
  }
}
