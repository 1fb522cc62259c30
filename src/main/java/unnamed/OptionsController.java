/*
 * Drives an options dialog in which two checkbox groups pick a card and set discount labels.
 * execute remembers the host frame, listens to the "options" panel, shows the current card, and
 * parses a discount list of key:integer pairs separated by commas. Each checked "checkboxN" event
 * sets the first group for N below 10, or else the second group to N-10. updateView then shows the
 * card named from both values and relabels three discount buttons. On a first call, updateView
 * runs before the list is parsed, so it sets no discount labels.
 */
package unnamed;

import base.GraphicalButton;
import base.SparaboDialog$IOException;
import base.TextPanel;

import java.awt.CardLayout;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

public class OptionsController implements ScriptCommand, PropertyChangeListener {

  private ChatFormFrame host;
  /**
   * Both group values start at 0.
   */
  private int group1Value;
  private int group2Value;
  /**
   * Maps a key made of both group values, such as "1-2", to an integer.
   */
  private Map discounts;

  public OptionsController() {
    discounts = new HashMap();
  }

  public void execute(ChatFormFrame chatformframe, String s) {
    try {

      host = chatformframe;
      ((TextPanel)chatformframe.findComponent("options")).propertyChangeSupport.addPropertyChangeListener(this);
      updateView();
      if (s != null) {
        String[] as = s.split(",");
        for (int i = 0; i < as.length; i++) {
          String[] as1 = as[i].split(":");
          // Each entry needs a colon and an integer after it; a later entry with the same key
          // replaces an earlier one.
          discounts.put(as1[0], new Integer(as1[1]));
        }

      }
    } catch (SparaboDialog$IOException _ex) {
    }
  }

  public void propertyChange(PropertyChangeEvent propertychangeevent) {
    try {

      String s = propertychangeevent.getPropertyName();
      // Only checks are handled; unchecking a box leaves both values unchanged.
      if (s.startsWith("checkbox") && ((Boolean)propertychangeevent.getNewValue()).booleanValue()) {
        // For example "checkbox12" sets the second group to 2, and "checkbox3" sets the first
        // group to 3.
        int i = Integer.parseInt(s.substring("checkbox".length()));
        if (i < 10) {
          group1Value = i;
        } else {
          group2Value = i - 10;
        }
        updateView();
      }
    } catch (SparaboDialog$IOException _ex) {
    }
  }

  public void updateView() {
    try {
      Container container = (Container)host.findComponent("dynamic");
      if (container != null) {
        String s;
        // Only the second group chosen gives card-0-N and only the first gives card-N-0; otherwise
        // both numbers are used, such as card-1-2, or card-0-0 with neither chosen.
        if (group1Value == 0 && group2Value > 0) {
          s = "card-0-N";
        } else if (group1Value > 0 && group2Value == 0) {
          s = "card-N-0";
        } else {
          s = "card-" + group1Value + "-" + group2Value;
        }
        if (container instanceof TextPanel) {
          ((TextPanel)container).inhalt.showTab(s);
        } else {
          ((CardLayout)container.getLayout()).show(container, s);
        }
      }
      // The entry for the current pair is the base each button's value is compared with.
      Integer integer = (Integer)discounts.get(group1Value + "-" + group2Value);
      if (integer != null) {
        updateDiscountButton("2-" + group2Value, 102, integer);
        updateDiscountButton("3-" + group2Value, 103, integer);
        updateDiscountButton(group1Value + "-2", 112, integer);
      }
    } catch (SparaboDialog$IOException _ex) {
    }
  }

  private final void updateDiscountButton(String s, int i, Integer integer) {
    GraphicalButton graphicalbutton = ((TextPanel)host.findComponent("options")).getButton(i);
    if (graphicalbutton != null) {
      Integer entry = (Integer)discounts.get(s);
      // A button with no matching entry is hidden.
      if (entry == null) {
        graphicalbutton.setVisible(false);
        return;
      }
      // Percentage below the base, rounded: an entry of 80 against a base of 100 gives 20 and the
      // label "-20%", while an entry at or above the base hides the button.
      int j = (int)Math.round(100D - entry.doubleValue() * 100D / integer.doubleValue());
      graphicalbutton.setVisible(j > 0);
      graphicalbutton.setText("-" + j + "%");
    }
  }
}
