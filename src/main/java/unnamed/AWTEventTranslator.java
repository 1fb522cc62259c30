/*
 * Translates AWT events into legacy java.awt.Event objects, or into null when an event has no
 * translation. convert switches on the AWT event id and builds one Event per recognised kind:
 * window moves and state changes, keys, mouse actions, scrollbar adjustments, item and action
 * events, and focus changes. dispatch runs convert and hands any non-null result to an EventSink.
 * Before any key event is converted, the sink may claim it through consumes. mapKeyCode turns
 * special keys into legacy key constants through KEY_CODE_MAP and passes every other key through
 * as its character.
 */
package unnamed;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.List;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

/**
 * Diese Klasse dient zum Umwandeln von AWT Events in welche vom Legacy Events.
 * Es werden Hilfmethoden enthalten, um lowlevel arbeiten zu können.
 *
 */
public class AWTEventTranslator {

  /**
   * Rows of {AWT virtual key code, legacy Event key constant}. mapKeyCode scans the rows in order
   * and stops at the first match, so a repeated first column would hide later rows. Keys missing
   * here fall back to their key character.
   */
  private final static int[][] KEY_CODE_MAP = {
          {KeyEvent.VK_HOME, Event.HOME,},
          {KeyEvent.VK_END, Event.END,},
          {KeyEvent.VK_PAGE_UP, Event.PGUP,},
          {KeyEvent.VK_PAGE_DOWN, Event.PGDN,},
          {KeyEvent.VK_UP, Event.UP,},
          {KeyEvent.VK_DOWN, Event.DOWN,},
          {KeyEvent.VK_LEFT, Event.LEFT,},
          {KeyEvent.VK_RIGHT, Event.RIGHT,},

          {KeyEvent.VK_F1, Event.F1,},
          {KeyEvent.VK_F2, Event.F2,},
          {KeyEvent.VK_F3, Event.F3,},
          {KeyEvent.VK_F4, Event.F4,},
          {KeyEvent.VK_F5, Event.F5,},
          {KeyEvent.VK_F6, Event.F6,},
          {KeyEvent.VK_F7, Event.F7,},
          {KeyEvent.VK_F8, Event.F8,},
          {KeyEvent.VK_F9, Event.F9,},
          {KeyEvent.VK_F10, Event.F10,},
          {KeyEvent.VK_F11, Event.F11,},
          {KeyEvent.VK_F12, Event.F12,},

          {KeyEvent.VK_PRINTSCREEN, Event.PRINT_SCREEN,},
          {KeyEvent.VK_SCROLL_LOCK, Event.SCROLL_LOCK,},
          {KeyEvent.VK_CAPS_LOCK, Event.CAPS_LOCK,},
          {KeyEvent.VK_NUM_LOCK, Event.NUM_LOCK,},
          {KeyEvent.VK_PAUSE, Event.PAUSE,},
          {KeyEvent.VK_INSERT, Event.INSERT,},
  };

//-- Methoden -----------------------------------------------------------------------------------------------------

  /**
   * Diese Methode versucht AWT Event zu verarbeiten. Wenn das Ereignis mir nicht bekannt ist wird null
   * zurückgegeben.
   */
  public static Event convert(AWTEvent evt) {
    // With no sink, consumes is never asked, so no key event is filtered out.
    return convert(evt, null);
  }

  /**
   * Returns null for ids not handled below. It also returns null for COMPONENT_MOVED from sources
   * other than Frame or Dialog, for key events the sink consumes, for bare Shift, Ctrl or Alt, and
   * for unknown adjustment types. evt must not be null, because getSource is read first.
   */
  public static Event convert(AWTEvent evt, EventSink sink) {
    int id, modifier;
    Event result = null;
    Object src = evt.getSource();
    // Window, mouse and action cases pass this AWT id on unchanged as the legacy id. They rely on
    // the legacy Event constants having the same numeric ids as their AWT counterparts.
    switch (id = evt.getID()) {
      case ComponentEvent.COMPONENT_MOVED:
        if ((src instanceof Frame) || (src instanceof Dialog)) {
          Point location = ((Component) src).getLocation();
          // The window's current location goes into x and y, and when is 0.
          result = new Event(src, 0L, Event.WINDOW_MOVED, location.x, location.y, 0, 0);
        }
        break;

      case WindowEvent.WINDOW_CLOSING:
      case WindowEvent.WINDOW_ICONIFIED:
      case WindowEvent.WINDOW_DEICONIFIED:
        result = new Event(src, id, null);
        break;

      case KeyEvent.KEY_PRESSED:
      case KeyEvent.KEY_RELEASED:
        KeyEvent ke = (KeyEvent) evt;
        // consumes is asked before the modifier-key check, so the sink sees Shift, Ctrl and Alt
        // presses too.
        if (sink != null && sink.consumes(ke))
          break;
        int keyid = id;
        // For an action key, such as an arrow or function key, the legacy model uses the separate
        // ids KEY_ACTION and KEY_ACTION_RELEASE. All other keys keep the AWT press or release id.
        if (ke.isActionKey()) {
          if (id == KeyEvent.KEY_PRESSED)
            keyid = Event.KEY_ACTION;
          else
            keyid = Event.KEY_ACTION_RELEASE;
        }

        // Reine Modifier-Tasten (Shift, Strg, Alt) werden ignoriert
        modifier = ke.getKeyCode();
        if (modifier == KeyEvent.VK_SHIFT || modifier == KeyEvent.VK_CONTROL || modifier == KeyEvent.VK_ALT)
          break;

        // Legacy modifiers know only shift, ctrl, meta and alt. Clearing BUTTON1_MASK keeps the
        // left-button bit out, so SHIFT plus BUTTON1 arrives as SHIFT alone.
        result = new Event(ke.getSource(), ke.getWhen(), keyid, 0, 0, mapKeyCode(ke), ke.getModifiers() & ~InputEvent.BUTTON1_MASK);
        break;

      case MouseEvent.MOUSE_PRESSED:
      case MouseEvent.MOUSE_RELEASED:
      case MouseEvent.MOUSE_MOVED:
      case MouseEvent.MOUSE_ENTERED:
      case MouseEvent.MOUSE_EXITED:
      case MouseEvent.MOUSE_DRAGGED:
        MouseEvent me = (MouseEvent) evt;
        result = new Event(me.getSource(), me.getWhen(), id, me.getX(), me.getY(), 0, me.getModifiers() & ~InputEvent.BUTTON1_MASK);
        // The Event constructor has no click-count parameter, so the count is copied afterwards.
        result.clickCount = me.getClickCount();
        break;

      case AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED:
        modifier = 0;
        AdjustmentEvent de = (AdjustmentEvent) evt;
        // The adjustment type selects the legacy scroll id, and the new scrollbar value becomes
        // the argument.
        switch (de.getAdjustmentType()) {
          case AdjustmentEvent.UNIT_INCREMENT:
            modifier = Event.SCROLL_LINE_DOWN;
            break;

          case AdjustmentEvent.UNIT_DECREMENT:
            modifier = Event.SCROLL_LINE_UP;
            break;

          case AdjustmentEvent.BLOCK_DECREMENT:
            modifier = Event.SCROLL_PAGE_UP;
            break;

          case AdjustmentEvent.BLOCK_INCREMENT:
            modifier = Event.SCROLL_PAGE_DOWN;
            break;

          case AdjustmentEvent.TRACK:
            // While the thumb is being dragged, each step is SCROLL_ABSOLUTE. The final position
            // arrives as SCROLL_END.
            if (de.getValueIsAdjusting()) {
              modifier = Event.SCROLL_ABSOLUTE;
            } else {
              modifier = Event.SCROLL_END;
            }
            break;

          default:
            break;
        }

        // An unrecognised adjustment type leaves modifier at 0, and the result stays null.
        if (modifier != 0)
          result = new Event(de.getSource(), modifier, de.getValue());
        break;

      case ItemEvent.ITEM_STATE_CHANGED:
        ItemEvent ie = (ItemEvent) evt;
        modifier = Event.ACTION_EVENT;
        // src is reused as the event argument. A List yields LIST_SELECT or LIST_DESELECT with the
        // item. A Choice yields ACTION_EVENT with the item. Any other source yields ACTION_EVENT
        // with a Boolean that is true when selected. For this reason the real source is read from
        // ie at 169.
        if (src instanceof List) { // Liste
          modifier = (ie.getStateChange() == ItemEvent.SELECTED) ? Event.LIST_SELECT : Event.LIST_DESELECT;
          src = ie.getItem();
        } else if (src instanceof Choice)
          src = ie.getItem();
        else
          src = Boolean.valueOf(ie.getStateChange() == ItemEvent.SELECTED);

        result = new Event(ie.getSource(), modifier, src);
        break;

      case ActionEvent.ACTION_PERFORMED:
        ActionEvent ae = (ActionEvent) evt;
        String arg;
        // For buttons and menu items the label becomes the argument, so an action command set on
        // them is not used.
        if (src instanceof Button) {
          arg = ((Button) src).getLabel();
        } else if (src instanceof MenuItem) {
          arg = ((MenuItem) src).getLabel();
        } else
          arg = ae.getActionCommand();

        result = new Event(ae.getSource(), 0L, id, 0, 0, 0, ae.getModifiers(), arg);
        break;

      case FocusEvent.FOCUS_GAINED:
        // Focus changes carry no argument.
        result = new Event(evt.getSource(), Event.GOT_FOCUS, null);
        break;

      case FocusEvent.FOCUS_LOST:
        result = new Event(evt.getSource(), Event.LOST_FOCUS, null);
        break;
    }
    return result;
  }

  /**
   * Wandelt das Event um und reicht es, falls es bekannt ist, an den
   * EventSink weiter.
   */
  public static void dispatch(AWTEvent evt, EventSink sink) {
    // sink may be null inside convert, but here accept is called on it whenever a result exists.
    Event result = convert(evt, sink);
    if (result != null) {
      sink.accept(result);
    }
  }

  /**
   * Example: VK_F5 maps to Event.F5 from the table, and the key 'a' maps to its character 'a'. A
   * key found in neither place yields KeyEvent.CHAR_UNDEFINED.
   */
  private static int mapKeyCode(KeyEvent ke) {
    int keyCode = ke.getKeyCode();
    int result = -1;

    for (int[] pair : KEY_CODE_MAP) {
      if (pair[0] == keyCode) {
        result = pair[1];
        break;
      }
    }

    if (result == -1)
      return ke.getKeyChar();
    return result;
  }

  /**
   * consumes lets the owner take key events before they are converted. accept receives every event
   * that dispatch converted.
   */
  public static interface EventSink {

    public void accept(Event evt);

    public boolean consumes(KeyEvent evt);
  }
}
