package unnamed;

import base.GroupChat;
import base.UserContext;

import java.awt.Component;
import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

public class NickComboBox extends JComboBox<String> {

  private static final long serialVersionUID = 578017551187161145L;

  private GroupChat chat;

  private UserContext pendingContext = new UserContext(null, null, null);

  private ComboBoxEditor editor;

  /** True while refreshSuggestions changes the items: a selection the model makes then is no choice of the user's. */
  private boolean refreshing;

  /**
   * The combo box must be editable; init must be called before refreshSuggestions, because editor
   * is assigned there.
   */
  public NickComboBox(GroupChat chat) {
    super();
    this.chat = chat;

    setEditable(true);
  }

  public void init() {
    editor = getEditor();

    for (Component component : getComponents()) {
      if (component instanceof JButton) {
        component.addMouseListener(new ButtonMouseListener());
      }
    }

    JTextComponent editorComponent = ((JTextComponent) editor.getEditorComponent());
    editorComponent.addKeyListener(new NickTypingListener());

    // Enter in the editor only triggers login if the current context has a password. Key code 10
    // is the Enter character.
    editor.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        if (!TextUtils.isNullOrEmpty(chat.getAppSession().getUserContext()
            .getPassword())) {
          // Enter-Taste als Login-Aktion weiterreichen
          NickComboBox.this.chat.action(new Event(NickComboBox.this, 0L, Event.KEY_PRESS, 0, 0, Event.ENTER, 0), null);
        }
      }
    });

    addItemListener(new UserSwitchListener());

    refreshSuggestions(true);
  }

  /**
   * Never returns null; an empty selection gives "".
   */
  public String getSelectedItem() {
    Object ob = super.getSelectedItem();
    return ob == null ? "" : ob.toString();
  }

  /** Whether the nick shown is a typed one that is not remembered (the pending placeholder context is active). */
  public boolean hasText() {
    return isPendingContextActive();
  }

  /**
   * Reference equality: true only while the placeholder context created for an unknown nick is the
   * session's context.
   */
  public boolean isPendingContextActive() {
    return chat.getAppSession().getUserContext() == pendingContext;
  }

  /** A typed nick whose login was confirmed is a remembered one now: the next nick typed starts a context of its own. */
  public void loginConfirmed() {
    if (isPendingContextActive())
      pendingContext = new UserContext(null, null, null);
  }

  /**
   * With ignoreInvalidPrefix, every remembered nick is offered. Otherwise only nicks that start
   * with the typed text, case-insensitively, and are not equal to it are offered. Example: "an"
   * offers "Anna" but not "an".
   */
  public void refreshSuggestions(boolean ignoreInvalidPrefix) {

    String text = editor.getItem().toString();

    List<String> allowedSuggestions = new ArrayList<String>();
    for (UserContext uc : chat.getAppSession().getLastLoginServerContexts()) {
      if (ignoreInvalidPrefix
          || (text != null
          && uc.getNick().toLowerCase().indexOf(text.toLowerCase()) == 0
          && !uc.getNick().equalsIgnoreCase(text))) {
        allowedSuggestions.add(uc.getNick());
      }
    }

    List<String> currentSuggestions = new ArrayList<String>();
    Object selected = super.getSelectedItem();
    refreshing = true;
    // Iterates backwards so removeItemAt does not shift indexes not yet visited. Items already
    // present are kept so the list is not rebuilt.
    for (int i = getItemCount() - 1; i >= 0; i--) {
      String ac = getItemAt(i);
      if (!allowedSuggestions.contains(ac))
        removeItemAt(i);
      else
        currentSuggestions.add(ac);
    }
    for (String allowed : allowedSuggestions) {
      if (!currentSuggestions.contains(allowed))
        addItem(allowed);
    }
    refreshing = false;
    // The model selects the first item added to an empty list; nothing was chosen, the typed text stays.
    if (selected == null && super.getSelectedItem() != null) {
      setSelectedIndex(-1);
      editor.setItem(text);
    }
  }

  private final class NickTypingListener extends KeyAdapter {
    @Override
    public void keyReleased(KeyEvent e) {
      JTextComponent editorComponent = (JTextComponent) getEditorOf(NickComboBox.this).getEditorComponent();
      String text = editorComponent.getText();
      // Navigation keys are skipped; backspace still updates the context.
      if (e.isActionKey() && KeyEvent.VK_BACK_SPACE != e.getKeyCode()) {
        return;
      }
      //as soon as it is a valid nick, the context is switched
      UserContext uc = chat.getAppSession().getUserContextForUser(text);
      if (uc != null) {
        // Clearing the selection and refreshing the items can change the editor text, so the typed
        // text is restored afterwards.
        setSelectedIndex(-1);
        refreshSuggestions(true);
        editorComponent.setText(text);
        setSelectedItem(text);
        showPopup();
      } else {
        // An unknown nick goes into the single reusable pending context, which becomes the session
        // context once; it never holds a password (a confirmed login leaves it for a fresh one).
        UserContext pending = getPendingContextOf(NickComboBox.this);
        pending.setNick(text);
        if (!isPendingContextActive()) {
          chat.getAppSession().setUserContext(pending);
        }
        setSelectedIndex(-1);
        // Clearing the selection can empty the editor: the suggestions are made for the typed text.
        editorComponent.setText(text);
        refreshSuggestions(false);
        editorComponent.setText(text);
        // An empty list is not shown: it would lie over the password field and take its click.
        setPopupVisible(getItemCount() > 0);
      }
    }
  }

  private final class ButtonMouseListener extends MouseAdapter {
    @Override
    public void mousePressed(MouseEvent e) {
      NickComboBox.this.refreshSuggestions(true);
    }
  }

  private class UserSwitchListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Deselect events are ignored, so each switch is applied once.
      if (refreshing || e.getStateChange() != ItemEvent.SELECTED)
        return;
      String nick = e.getItem().toString();
      //as soon as it is a valid nick, the context is switched
      UserContext uc = getChatOf(NickComboBox.this).getAppSession().getUserContext(nick);
      if (uc != null)
        getChatOf(NickComboBox.this).getAppSession().setUserContext(uc);
    }
  }

  public static GroupChat getChatOf(NickComboBox box) {
    return box.chat;
  }

  public static UserContext getPendingContextOf(NickComboBox box) {
    return box.pendingContext;
  }

  public static ComboBoxEditor getEditorOf(NickComboBox box) {
    return box.editor;
  }

}
