/*
 * Builds AWT form windows from a compact character-encoded description string and reports user
 * input back to a GroupChat. takeOrCreate picks a pending frame or a new one, resetForReuse clears
 * its per-form state, and initFromData reads the window header and then calls buildLayout, which
 * recurses into nested panels. Every form component goes into the parallel components/values
 * vectors and into nameMap/reverseNameMap. Each values entry is a PART_END-separated attribute
 * string that action() and sendSubmit read to decide whether to submit, light-submit, open a URL,
 * select a text area or close. Static methods over openFrames find, rebuild, update and report
 * frames by frame key and chat instance, and openEditor builds a separate editor window with a
 * live preview that a background thread polls.
 */
package unnamed;

import base.FlexibleFrame$IOException;
import base.GraphicalButton;
import base.GroupChat;
import base.GroupFrame;
import base.NarrowChoice;
import base.PrivateFrameParent;
import base.TextPanel;
import base.TransLabel;
import base.instantwhois.InstantWhoisTarget;
import base.module.Protocol;
import base.module.Server;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The frame is the listener for its own components (action, item, key, mouse, window) and the
 * Runnable for the editor polling thread; an instance holds either a parsed form or, through
 * openEditor, the editor layout.
 */
public class ChatFormFrame extends DialogBase implements MouseListener,
		KeyListener, ItemListener, WindowListener, ActionListener, Runnable,
		InstantWhoisTarget {
	/**
	 * True only when os.name is exactly "Mac OS X" and the VM vendor contains "apple"; the
	 * checkbox builder reads it to swap dark checkbox backgrounds.
	 */
	private static final boolean isMacOs;
	/**
	 * Set by takeOrCreate and openFromProtocol; when true, initFromData keeps the current window
	 * position instead of calling positioniereNeben.
	 */
	private boolean reused;

	private TextPanel editorPanel;
	private JTextArea inputArea;
	private JTextArea previewArea;
	private Button sendButton;
	/**
	 * Volatile because dispose sets it on the event thread while the editor thread polls it in
	 * run().
	 */
	private volatile boolean closing;

	/**
	 * Registry of live frames: the constructor and initFromData add to it, and unregister removes
	 * from it. Most static lookups iterate it while synchronized on the vector.
	 */
	public static Vector<ChatFormFrame> openFrames;

	/**
	 * Monitor for the reusableFrame handoff in takeOrCreate.
	 */
	private static final Object lock;
	/**
	 * Frame that the next takeOrCreate reuses instead of constructing a new one; takeOrCreate
	 * clears it again.
	 */
	private static ChatFormFrame reusableFrame;
	/**
	 * Cursor into source. Every read* helper advances it, and nextName and some switch cases step
	 * it back to un-read a tag character.
	 */
	private int readPos = 0;
	/**
	 * components and values are parallel: values.elementAt(i) is the attribute string of
	 * components.elementAt(i). findProperty, getValueAt, action and the selectAll index depend on
	 * this alignment, so add entries only through addComponent.
	 */
	private Vector<Object> components;
	private Vector values;
	/**
	 * Passed with every chat.put; read from the 'm' header tag as a four-character int.
	 */
	private int streamId;
	private boolean interactive;
	/**
	 * sendSubmit reports this flag as the "s1"/"s0" prefix of interactive submits.
	 */
	private boolean keyTriggered; // set when Print Screen was pressed in interactive mode
	/**
	 * Enabled by the 'x' header tag; getValueAt then prefixes each value with the component's name
	 * and '='.
	 */
	private boolean keyValueMode;
	/**
	 * Message from the 'd' header tag that handleEvent sends through putToChat when the window is
	 * destroyed.
	 */
	private String closeCommand;
	/**
	 * Name to component lookup and its reverse. The frame itself can be registered here through
	 * the 'q' header tag.
	 */
	private Hashtable nameMap;
	private Hashtable reverseNameMap;
	/**
	 * Maps a component to a NUL-separated action script that runActions interprets.
	 */
	private Hashtable actionMap;
	/**
	 * Per type-character counters for generated component names, indexed by the type character's
	 * low byte.
	 */
	private byte[] idCounters;
	/**
	 * Set by the 'q' header tag; it identifies the frame to the server and to findFramesById,
	 * unregister and sendOpenedList.
	 */
	private String frameKey;
	/**
	 * Radio group id to CheckboxGroup, so checkboxes with the same 'r' id anywhere in one frame
	 * share a group.
	 */
	private Hashtable checkboxGroups;

	private GroupChat chat;
	/**
	 * Joins submitted fields; taken from the first character of GroupChat.sep.
	 */
	public static final char separator;
	/**
	 * FIELD_END ends each string that readString reads, and PART_END closes blocks and separates
	 * attributes. The static builders replace these characters in caller text with 'o' and 'a' so
	 * the text cannot end a field or block early.
	 */
	public static final char FIELD_END = 245;
	public static final char PART_END = 227;

	private static final String FONT_NAME = "Arial";

	public static final String VERSION_PATH = ":" + "8080" + "/test/version.html";
	public static final String GRAY_DOT_PATH = ":" + "8080" + "/test/gray_dot.gif";

	static {
		isMacOs = detectMacOs();
		try {
			ScriptCommand.ScriptCommands.registerDefaults();
			openFrames = new Vector<ChatFormFrame>(10, 5);
		} catch (FlexibleFrame$IOException x) {
		}
		lock = new Object();
		separator = GroupChat.sep.charAt(0);
	}

	/**
	 * Any Throwable while reading the properties, such as a missing os.name, yields false.
	 */
	private static boolean detectMacOs() {
		try {
			String os = System.getProperty("os.name");
			if (os.equals("Mac OS X")) {
				String vendor = System.getProperty("java.vm.vendor")
						.toLowerCase();
				return vendor.contains("apple");
			}
		} catch (Throwable t) {
		}
		return false;
	}

	/**
	 * Cleared by the 'c' header tag. After that, a 'dispose' attribute closes the window only when
	 * its submit succeeded.
	 */
	private boolean disposeAllowed = true;

	/**
	 * Opens a resizable window with an 800x600 inner size. It holds a read-only text area named t0
	 * in the centre (21 rows from 'V'-'A', 68 columns from 133-'A', vertical scrollbar, font size
	 * 'N'-'A' = 13) showing sendingHerename. In the south is a flow panel with an " OK " button
	 * that disposes the window and a " SelectAll " button whose selectAll0 attribute selects
	 * component index 0, the text area. The trailing PART_ENDs close the button options, the flow
	 * panel and the root panel.
	 */
	public static void openWindowWithTitle(String title,
			String sendingHerename, GroupChat chat) {
		String t = title.replace(FIELD_END, 'o').replace(PART_END, 'a');
		String s = sendingHerename.replace(FIELD_END, 'o').replace(PART_END,
				'a');
		ChatFormFrame result = takeOrCreate(t + FIELD_END + 'r' + "w"
				+ encodeShort(800) + encodeShort(600) + PART_END + 't' + s
				+ FIELD_END + 'V' + (char) 133 + 's' + "g" + 'N' + PART_END
				+ "SpFb OK " + FIELD_END + 'd' + PART_END + "b SelectAll "
				+ FIELD_END + "SA" + PART_END + PART_END + PART_END + PART_END,
				chat);
		if (chat != null) {
			chat.moveToUniquePosition(result, true);
		}
	}

	/**
	 * Packs the low 16 bits into two chars, high byte first, which is the order readShort expects;
	 * 800 becomes chars 3 and 32, and readShort rebuilds 3<<8|32 = 800.
	 */
	private static String encodeShort(int i) {
		try {
			return "" + (char) ((i >> 8) & 0xFF) + (char) (i & 0xFF);
		} catch (FlexibleFrame$IOException ignored) {
			return null;
		}
	}

	/**
	 * Builds a named-card root holding one panel with a background image. Its centre is a text
	 * panel named "dtpid" that prints l. When names is non-empty, a 300x50 flow bar in the south
	 * gets one bold, blue, 15-point graphical button per name. A button's values entry becomes its
	 * 'k' value (a chat function if it looks like a slash command, otherwise the id that
	 * getValueAt returns); without a value the button just disposes the window.
	 */
	public static ChatFormFrame openFormFrame(String t, String image, String l,
			GroupChat chat, int width, int height, String[] names,
			String[] values) {
		t = t.replace(FIELD_END, 'o').replace(PART_END, 'a');
		// When image is given, a fixed markup prefix that contains the image name is put in front
		// of l before the character replacement.
		if (image != null) {
			l = "#°+9007>{paddingLeft}10<>{paddingRight}10<>{imageboxstart}boxS...repeat<20°#"
					+ "°+0016°_"
					+ image
					+ "_# #°+9004>{imageboxend}<16°#°+0005°"
					+ l;
		}
		l = l.replace(FIELD_END, 'o').replace(PART_END, 'a');
		String r = t
				+ FIELD_END
				+ "w"
				+ encodeShort(width)
				+ encodeShort(height)
				+ PART_END
				+ "CpUpics/layout/bg_trend.png"
				+ FIELD_END
				+ "U"
				+ encodeShort(width)
				+ encodeShort(height)
				+ "Bc"
				+ l
				+ FIELD_END + "~dtpid" + FIELD_END
				+ "ipics/layout/bg_trend.png" + FIELD_END + encodeShort(0)
				+ PART_END;
		// values must be at least as long as names when it is non-null, because it is indexed with
		// names' indexes.
		if (names != null) {
			if (names.length > 0) {
				r += "Sp";
				r += "U" + FIELD_END;
				r += "U" + encodeShort(300) + encodeShort(50);
				r += "b" + (char) 235 + (char) 235 + (char) 255;
				r += "F";
			}
			for (int i = 0; i < names.length; i++) {
				r += "b" + names[i] + FIELD_END;
				r += "g" + "P";
				r += "c";
				r += "e";
				r += "b";
				r += "h" + (char) 235 + (char) 235 + (char) 255;
				// 'k' attaches the value; 'd' marks a close-only button.
				if (values != null && values[i] != null) {
					r += "k" + values[i] + FIELD_END;
				} else {
					r += "d";
				}

				r += PART_END;
			}
		}
		r += PART_END;
		r += PART_END;
		r += PART_END;
		r += PART_END;
		ChatFormFrame result = takeOrCreate(r, chat);
		if (chat != null) {
			chat.moveToUniquePosition(result, true);
		}
		return result;
	}

	/**
	 * Only in interactive mode does Print Screen set keyTriggered, which the next submit reports
	 * as "s1".
	 */
	private final void markKeyTriggered(KeyEvent e) {
		try {
			if (interactive) {
				if (e.getKeyCode() == KeyEvent.VK_PRINTSCREEN) {
					keyTriggered = true;
				}
			}
		} catch (FlexibleFrame$IOException ignored) {
		}
	}

	/**
	 * Key listeners are added only in interactive mode, so Print Screen is seen from any focused
	 * form component.
	 */
	private final void listenKeys(Component c) {
		if (interactive) {
			c.addKeyListener(this);
		}
	}

	public void setChat(GroupChat chat) {
		try {
			this.chat = chat;
		} catch (FlexibleFrame$IOException ignored) {
		}
	}

	public GroupChat getChat() {
		return chat;
	}

	// reads up to the next FIELD_END and skips it
	private final String readString() {
		try {
			int index = source.indexOf(FIELD_END, readPos);
			String result = source.substring(readPos, index);
			readPos = index + 1;
			return result;
		} catch (FlexibleFrame$IOException ex) {
			return null;
		}
	}

	/**
	 * Decodes one character as an offset from 'A', so 'A' gives 0 and 'M' gives 12.
	 */
	private final int readSmallInt() {
		try {
			int result = source.charAt(readPos) - 'A';
			readPos++;
			return result;
		} catch (FlexibleFrame$IOException ignored) {
			return 0;
		}
	}

	/**
	 * Always consumes one character; 't' or 'T' yields true and any other character yields false.
	 */
	private final boolean readBool() {
		try {
			return source.toLowerCase().charAt(readPos++) == 't';
		} catch (FlexibleFrame$IOException ignored) {
			return false;
		}
	}

	private final char readChar() {
		try {
			return source.charAt(readPos++);
		} catch (FlexibleFrame$IOException ignored) {
			return 0;
		}
	}

	/**
	 * Returns the raw char value without masking, so callers that need 0-255 rely on the encoder
	 * to send bytes.
	 */
	private final int readByte() {
		try {
			return source.charAt(readPos++);
		} catch (FlexibleFrame$IOException ignored) {
			return 0;
		}
	}

	/**
	 * Big-endian pair: chars 1 and 44 give 1<<8|44 = 300.
	 */
	private final int readShort() {
		try {
			return (readByte() << 8) | readByte();
		} catch (FlexibleFrame$IOException ignored) {
			return 0;
		}
	}

	/**
	 * Two shorts, high first: chars 0,1,0,2 give 1<<16|2 = 65538.
	 */
	private final int readInt() {
		try {
			return (readShort() << 16) | readShort();
		} catch (FlexibleFrame$IOException ignored) {
			return 0;
		}
	}

	/**
	 * Consumes only a PART_END; any other character stays unread so the caller can read it as the
	 * next tag.
	 */
	private final boolean readEndOfBlock() {
		try {
			if (source.charAt(readPos) == PART_END) {
				readPos++;
				return true;
			} else {
				return false;
			}
		} catch (FlexibleFrame$IOException ignored) {
			return false;
		}
	}

	/**
	 * Reads red, green and blue chars in that order; java.awt.Color rejects any channel outside
	 * 0-255 with an IllegalArgumentException.
	 */
	private final Color readColor() {
		try {
			return new Color(readByte(), readByte(), readByte());
		} catch (FlexibleFrame$IOException ignored) {
			return null;
		}
	}

	private final boolean hasProperty(int index, String key) {
		return findProperty(index, key) != null;
	}

	/**
	 * Finds key only at the start of the attribute string or directly after a PART_END, and
	 * returns the text up to the next PART_END or the end. Example: attribute PART_END +
	 * "selectAll3" + PART_END with key "selectAll" yields "3"; "sendback" followed directly by
	 * PART_END yields "", which still counts as present for hasProperty.
	 */
	private final String findProperty(int index, String key) {
		String cmpValues = (String) values.elementAt(index);
		if (cmpValues != null) {
			int pos = 0;
			n: while (pos >= 0) {
				pos = cmpValues.indexOf(key, pos);
				if (pos >= 0) {
					if (pos == 0 || cmpValues.charAt(pos - 1) == PART_END) {
						int valueStart = pos + key.length();
						int nextPos = cmpValues.indexOf(PART_END, valueStart);
						if (nextPos < 0) {
							return cmpValues.substring(valueStart);
						} else {
							return cmpValues.substring(valueStart, nextPos);
						}
					}
					pos++;
				} else {
					break n;
				}
			}
		}
		return null;
	}

	/**
	 * The only place that adds to components and values, which keeps the two vectors
	 * index-aligned.
	 */
	private final void addComponent(Component c, Object data) {
		try {
			listenKeys(c);
			components.addElement(c);
			values.addElement(data);
		} catch (FlexibleFrame$IOException ignored) {
		}
	}

	/**
	 * A leading '~' introduces an explicit name ending at FIELD_END. Otherwise the character is
	 * pushed back and a name is generated from the type and its counter: the first text area is
	 * "t0", the next "t1". The counters are bytes, so after 127 the number goes to -128.
	 */
	private final String nextName(char type) {
		try {
			if (readChar() == '~') {
				return readString();
			} else {
				readPos--;
				return "" + type + (idCounters[(type & 0xff)]++);
			}
		} catch (FlexibleFrame$IOException x) {
			return null;
		}
	}

	/**
	 * Creates the button lazily so that option tags such as 'h', 'a' or 'k' can act on it before
	 * its block ends. Once created it is returned unchanged, so a later '!' or 'c' no longer
	 * affects it: "!h" gives a disabled button, while "h!" gives an enabled one. Graphical buttons
	 * always get the action listener; plain ones get it only in interactive mode.
	 */
	private final Component getOrCreateButton(Component prev, String label,
			boolean useGraphic, boolean enabled) {
		if (prev == null) {
			if (useGraphic) {
				GraphicalButton button = new GraphicalButton(chat, label);
				button.setEnabled(enabled);
				button.addActionListener(this);
				button.setDoubleHeight();
				prev = button;
			} else {
				Button button = new Button(label);
				if (interactive) {
					button.addActionListener(this);
				}
				if (!enabled) {
					button.disable();
				}
				prev = button;
			}
		}
		return prev;
	}

	/**
	 * Reads a container header and then its children until PART_END. Control tags (U background
	 * and size, b and f colors) loop; C (named cards), F (flow), G (grid from four small ints), P
	 * (scroll pane with a size) and B or any other character (border layout) end the header.
	 * Returns null if the declared exception occurs.
	 */
	private final Container buildLayout() {
		try {
			Container result = null;
			LayoutManager layoutManager = null;
			String background = null;
			boolean needsAreaSplit = false;
			boolean namedCards = false;
			String placement = null;
			int fixedWidth = 0;
			int fixedHeight = 0;
			Color cBackground = null;
			Color cForeground = null;
			boolean foundCtrl;
			do {
				foundCtrl = false;
				switch (readChar()) {
				case 'C': {
					namedCards = true;
					layoutManager = new NamedCardLayout();
					break;
				}
				// Skips one more character, then falls through to default, which steps back one,
				// so only the 'B' tag itself is consumed. An unknown character, by contrast, is
				// pushed back and read as the first child.
				case 'B': {
					readPos++;
				}
				default: {
					readPos--;
					needsAreaSplit = true;
					layoutManager = new BorderLayout();
					break;
				}
				case 'F': {
					layoutManager = new FlowLayout();
					break;
				}
				case 'G': {
					layoutManager = new GridLayout(readSmallInt(),
							readSmallInt(), readSmallInt(), readSmallInt());
					break;
				}
				// The ScrollPane becomes the result directly, so a later U background is not
				// applied. The scrollable flag drives the size nudge on the first paint on macOS.
				case 'P': {
					scrollable = true;
					result = new ScrollPane();
					result.setSize(readShort(), readShort());
					break;
				}
				// The first U names the background image and a second U gives its fixed width and
				// height.
				case 'U': {
					if (background == null) {
						background = readString();
					} else {
						fixedWidth = readShort();
						fixedHeight = readShort();
					}
					foundCtrl = true;
					break;
				}
				case 'b': {
					cBackground = readColor();
					foundCtrl = true;
					break;
				}
				case 'f': {
					cForeground = readColor();
					foundCtrl = true;
					break;
				}
				}
			} while (foundCtrl);
			if (result == null) {
				if (background != null) {
					ImageContainer image = new ImageContainer(layoutManager);
					image.setImageSource(chat
							.getImageFromCacheOrInitAsyncLoading(
									background, image));
					if ((fixedWidth | fixedHeight) != 0) {
						image.setFixedSize(fixedWidth, fixedHeight);
					}
					result = image;
				} else {
					result = new Panel(layoutManager);
				}
			}
			if (cBackground != null) {
				result.setBackground(cBackground);
			}
			if (cForeground != null) {
				result.setForeground(cForeground);
			}
			listenKeys(result);
			String next = "";
			int fontStyle = Font.PLAIN;
			int fontSize = 12;
			// Each child is an optional placement character, a type character, type-specific
			// fields and an option block closed by PART_END.
			while (!readEndOfBlock()) {
				// Only border-layout containers read a placement; an unrecognised character is
				// pushed back and the child goes to CENTER.
				if (needsAreaSplit) {
					switch (readChar()) {
					case 'N': {
						placement = BorderLayout.NORTH;
						break;
					}
					case 'S': {
						placement = BorderLayout.SOUTH;
						break;
					}
					// The increment and decrement cancel out, so just the 'C' is consumed.
					case 'C': {
						readPos++;
						readPos--;
						placement = BorderLayout.CENTER;
						break;
					}
					default: {
						readPos--;
						placement = BorderLayout.CENTER;
						break;
					}
					case 'W': {
						placement = BorderLayout.WEST;
						break;
					}
					case 'E': {
						placement = BorderLayout.EAST;
						break;
					}
					}
				}
				char cType = readChar();
				Component comp = null;
				{
					String attr = null;
					String label;
					switch (cType) {
					// Text panel: the text comes first, then the name, then options t (attribute
					// string), s (size), h and f (colors), i (image and intensity), z (font size),
					// n (no scrolling) and o (no scrollbar).
					case 'c': {// text panel
						String text = readString();
						attr = "";
						boolean mayScroll = true;
						int w = -1;
						int h = -1;
						Color bg = null;
						Color fg = null;
						String imageSource = null;
						int intensity = 0;
						int fSize = -1;
						boolean disableScroller = false;
						next = nextName(cType);
						while (!readEndOfBlock()) {
							switch (readChar()) {
							case 't': {
								attr = readString();
								break;
							}
							case 's': {
								w = readShort();
								h = readShort();
								break;
							}
							case 'h': {
								bg = readColor();
								break;
							}
							case 'f': {
								fg = readColor();
								break;
							}
							case 'i': {
								imageSource = readString();
								intensity = readShort();
								break;
							}
							case 'z': {
								fSize = readSmallInt();
								break;
							}
							case 'n': {
								mayScroll = false;
								break;
							}
							case 'o': {
								disableScroller = true;
								break;
							}
							}
						}
						TextPanel comp2 = new TextPanel(chat, TextPanel
								.guessLines(text), TextPanel
								.guessWords(text), true, true, false, null,
								this, this);
						comp2.flexibleFrameComponentId = next;
						comp2.setParentWindow(this);
						if (fSize > 0) {
							comp2.STANDARDFONTSIZE = fSize;
						}
						if (disableScroller) {
							comp2.disallowScrollbar();
						}
						listenKeys(comp2.inhalt);
						if (imageSource != null) {
							comp2.setBackgroundImage(chat
									.getImageFromCacheOrInitAsyncLoading(
											imageSource, comp2.inhalt),
									intensity);
						}
						if (bg != null) {
							comp2.setBackgroundColor(bg);
							comp2.schieber.setBackground(bg);
						}
						if (fg != null) {
							comp2.setStandardTextColor(fg);
						}
						if (w > 0) {
							comp2.forceSize(w, h);
						}
						// Interactive forms always print without scrolling.
						if (interactive) {
							mayScroll = false;
						}
						if (text.length() > 0) {
							comp2.print(text, mayScroll, false);
						}
						comp = comp2;
						addComponent(comp, attr);
						// A formValue entry in the 't' attribute string becomes the panel's
						// default form value.
						String cropped = findProperty(values.size() - 1,
								"formValue");
						if (cropped != null) {
							comp2.setDefaultFormValue(cropped);
						}
						break;
					}
					// Checkbox: unlike the other types it does not reset fontStyle and fontSize,
					// so without 'b', 'i', 'p' or 'g' it takes the values left by the previous
					// component in this container.
					case 'x': {
						next = nextName(cType);
						attr = "sendback" + PART_END;
						CompactCheckbox check = new CompactCheckbox();
						String e;
						boolean darkColor = false;
						while (!readEndOfBlock()) {
							switch (readChar()) {
							case 'b': {
								fontStyle = Font.BOLD;
								break;
							}
							case 'i': {
								fontStyle = Font.ITALIC;
								break;
							}
							case 'p': {
								fontStyle = Font.PLAIN;
								break;
							}
							case 'g': {
								fontSize = readSmallInt();
								break;
							}
							case 'l': {
								e = readString();
								check.setLabel(e);
								break;
							}
							case 's': {
								check.setState(readBool());
								break;
							}
							case 'h': {
								Color color = readColor();
								// When AppUtil.sumChannels of the background is below 40, the
								// background counts as dark; on the Apple VM it is later replaced
								// by the foreground color.
								darkColor = AppUtil.sumChannels(color) < 40;
								check.setBackground(color);
								break;
							}
							case 'f': {
								check.setForeground(readColor());
								break;
							}
							case 'r': {
								Integer radioId = new Integer(readSmallInt());
								CheckboxGroup radioGroup = (CheckboxGroup) checkboxGroups
										.get(radioId);
								if (radioGroup == null) {
									radioGroup = new CheckboxGroup();
									checkboxGroups
											.put(radioId, radioGroup);
								}
								check.setCheckboxGroup(radioGroup);
								break;
							}
							case 'd': {
								check.disable();
								break;
							}
							// 'S' attaches an action script of state/command pairs that runActions
							// runs when the checkbox changes.
							case 'S': {
								check.addItemListener(this);
								e = readString();
								actionMap.put(check, e);
								break;
							}
							}
						}
						if (isMacOs && darkColor) {
							check.setBackground(check.getForeground());
						}
						check.setFont(new Font(FONT_NAME, fontStyle,
								fontSize));
						addComponent(comp = check, attr);
						break;
					}
					// Text field: initial text first, then a small-int column count, then the name
					// and the option block. fontSize -1 keeps the platform font unless 'g' sets a
					// size.
					case 'f': {// textfield
						TextField tf = new TextField(chat
								.convertEscapeCharacterToLocalVersion(readString()),
								readSmallInt());
						fontSize = -1;
						fontStyle = Font.PLAIN;

						Color bg = Color.white;
						Color fg = Color.black;
						next = nextName(cType);
						attr = "sendback" + PART_END;
						while (!readEndOfBlock()) {
							switch (readChar()) {
							case 'h': {
								bg = readColor();
								break;
							}
							case 'f': {
								fg = readColor();
								break;
							}
							case 'b': {
								fontStyle = Font.BOLD;
								break;
							}
							case 'g': {
								fontSize = readSmallInt();
								break;
							}
							case 'c': {
								tf.setEchoChar(readChar());
								break;
							}
							case 'e': {
								tf.setEditable(readBool());
								break;
							}
							}
						}
						if (fontSize > 0) {
							tf.setFont(new Font(FONT_NAME, fontStyle,
									fontSize));
						}
						tf.addKeyListener(this);
						tf.setBackground(bg);
						tf.setForeground(fg);
						addComponent(comp = tf, attr);
						break;
					}
					// Label options: style and size, colors, a baseline offset ('a'), transparency
					// ('t'), alignment flags and underline. 's' adds a lightsubmit value that a
					// click sends, and 'n' marks it for sendback.
					case 'l': {
						String text = readString();
						TransLabel label2 = new TransLabel(text);
						boolean transparent = false;
						fontStyle = Font.PLAIN;
						fontSize = 12;
						next = nextName(cType);
						attr = "" + PART_END;
						while (!readEndOfBlock()) {
							switch (readChar()) {
							case 'b': {
								fontStyle = Font.BOLD;
								break;
							}
							case 'i': {
								fontStyle = Font.ITALIC;
								break;
							}
							case 'p': {
								fontStyle = Font.PLAIN;
								break;
							}
							case 'g': {
								fontSize = readSmallInt();
								break;
							}
							case 'f': {
								label2.setForeground(readColor());
								break;
							}
							case 'a': {
								label2.setBaselineOffset((byte) readByte());
								break;
							}
							case 't': {
								transparent = true;
								break;
							}
							case 'h': {
								label2.setBackground(readColor());
								break;
							}
							case 's': {
								// getValueAt later returns the text between PART_END +
								// "lightsubmit" and the next PART_END instead of the label text.
								attr += ("" + PART_END + "lightsubmit" + readString() + PART_END);
								label2.setCursor(new Cursor(Cursor.HAND_CURSOR));
								break;
							}
							case 'n': {
								attr += ("" + PART_END + "sendback" + PART_END);
								break;
							}
							case 'l': {
								label2.addAttribute(TransLabel.LEFT);
								break;
							}
							case 'r': {
								label2.addAttribute(TransLabel.RIGHT);
								break;
							}
							case 'u': {
								label2.addAttribute(TransLabel.UNDERLINED);
								break;
							}
							case 'c': {
								label2.addAttribute(TransLabel.MIDDLE);
								break;
							}
							}
						}
						label2.setFont(new Font(FONT_NAME, fontStyle,
								fontSize));
						if (transparent) {
							label2.setBackground(null);
						}
						comp = label2;
						// The mouse listener lets mousePressed route a single click on the label
						// into action().
						comp.addMouseListener(this);
						addComponent(comp, attr);
						break;
					}
					// Button options: 'S' makes it select the text area at a component index, 's',
					// 'o', 'n' and 'd' add submit, light submit, sendback and dispose flags, 'u'
					// adds a URL or command, 'a' attaches an action script, and 'c' switches to a
					// graphical button.
					case 'b': {// Button
						label = readString();
						boolean image = false;
						boolean disabled = false;
						boolean defaultBlue = false;
						fontStyle = Font.PLAIN;
						fontSize = 12;
						next = nextName(cType);
						attr = "" + PART_END;
						Component ext = null;
						while (!readEndOfBlock()) {
							switch (readChar()) {
							case 'S': {
								attr += ("selectAll" + readSmallInt() + PART_END);
								break;
							}
							case 'b': {
								fontStyle = Font.BOLD;
								break;
							}
							case 'i': {
								fontStyle = Font.ITALIC;
								break;
							}
							case 'p': {
								fontStyle = Font.PLAIN;
								break;
							}
							case 'g': {
								fontSize = readSmallInt();
								break;
							}
							case 'c': {
								image = true;
								break;
							}
							case 'f': {
								if (!image) {
									ext = getOrCreateButton(ext, label,
											image, !disabled);
									ext.setForeground(readColor());
								}
								break;
							}
							case 'h': {
								ext = getOrCreateButton(ext, label, image,
										!disabled);
								ext.setBackground(readColor());
								break;

							}
							case 'l': {
								if (ext instanceof GraphicalButton) {
									((GraphicalButton) ext).setOnlySubmitWhenLoggedIn(true);
								}
								break;
							}
							case 'I': {

								if (ext instanceof GraphicalButton) {
									GraphicalButton gb = (GraphicalButton) ext;
									gb.addImageIcon(readString());
									gb.centerLabelOnly();
								}
								break;
							}
							// Affects only a button that has not been created yet.
							case '!': {
								disabled = true;
								break;
							}
							case 'a': {
								ext = getOrCreateButton(ext, label, image,
										!disabled);
								actionMap.put(ext, readString());
								break;

							}
							case 's': {
								attr += "submit" + PART_END;
								break;
							}
							case 'd': {
								attr += "dispose" + PART_END;
								break;
							}
							case 'o': {
								attr += "lightsubmit" + PART_END;
								break;
							}
							case 'n': {
								attr += "sendback" + PART_END;
								break;
							}
							case 'u': {
								attr += "openurl" + readString() + PART_END;
								break;
							}
							case 'e': {
								defaultBlue = true;
								break;
							}
							// On a graphical button a name matching "(_.)?/.*", such as "/help" or
							// "_x/help", is bound as a chat function. Anything else is stored as
							// an id that getValueAt submits in place of the label.
							case 'k': {
								String fcName = readString();
								if (image && fcName.matches("(_.)?/.*")) {
									/*
									 * does look like a channel function.
									 */
									ext = getOrCreateButton(ext, label, image,
											!disabled);
									((GraphicalButton) ext).setChatFunction(fcName, true, true);
								} else {
									attr += "id" + FIELD_END + fcName + PART_END;
								}
								break;
							}
							}
						}
						// Makes sure a button exists even when no option tag forced its creation.
						Component comp2 = getOrCreateButton(ext,
								label, image, !disabled);
						comp2.setFont(new Font(FONT_NAME, fontStyle, fontSize));
						if (defaultBlue && comp2 instanceof GraphicalButton) {
							GraphicalButton.makeDefaultBlue(
									(GraphicalButton) comp2);
						}
						comp = comp2;
						addComponent(comp, attr);
						break;
					}
					// Choice: the first block holds options, and the second lists the items, each
					// ending with FIELD_END, until PART_END.
					case 'o': {// choice
						next = nextName(cType);
						attr = "sendback" + PART_END;
						Choice choice = new Choice();
						int selectedIndex = -1;
						String selected = null;
						boolean globalFont = false;
						while (!readEndOfBlock()) {
							switch (readChar()) {
							case 'd': {
								choice.disable();
								break;
							}
							// 'A' falls through into 'a', so it both attaches the script and adds
							// preexecute, which makes initFromData run the script once after the
							// form is built.
							case 'A': {
								attr += "" + "preexecute" + PART_END;
							}
							case 'a': {
								choice.addItemListener(this);
								actionMap.put(choice, readString());
								break;

							}
							case 'C': {
								selected = readString();
								break;
							}
							case 'c': {
								selectedIndex = readSmallInt();
								break;
							}
							case 'f': {
								choice.setForeground(readColor());
								break;
							}
							case 'h': {
								choice.setBackground(readColor());
								break;
							}
							case 'g': {
								fontSize = readSmallInt();
								globalFont = true;
								break;
							}
							}
						}
						if (globalFont) {
							choice.setFont(new Font(FONT_NAME,
									Font.PLAIN, fontSize));
						}
						while (!readEndOfBlock()) {
							choice.add(readString());
						}
						// A selection by item text wins over a selection by index.
						if (selected != null) {
							choice.select(selected);
						} else if (selectedIndex >= 0) {
							choice.select(selectedIndex);
						}
						addComponent(comp = choice, attr);
						break;
					}
					// A nested container is named and placed but not added to components, so it
					// never submits and does not count in selectAll indexes.
					case 'p': {
						next = nextName(cType);
						comp = buildLayout();
						break;
					}
					// Text area: text, then a small-int row count and column count (the second and
					// third TextArea constructor arguments), then the name and options.
					case 't': {// textarea
						attr = "";
						boolean editable = false;
						// Scrollbar selection: 's' gives vertical only, 'w' horizontal only, 'b' both,
						// and the default is none. These are passed as the TextArea scrollbars argument.
						int type = TextArea.SCROLLBARS_NONE;

						String value = chat.convertEscapeCharacterToLocalVersion(readString());
						int wide = readSmallInt();
						int width = readSmallInt();
						Color bg = Color.white;
						Color fg = null;
						next = nextName(cType);
						fontSize = 12;
						String counterId = null;
						int counterMax = -1;
						while (!readEndOfBlock()) {
							switch (readChar()) {
							case 'g': {
								fontSize = readSmallInt();
								break;
							}
							case 'h': {
								bg = readColor();
								break;
							}
							case 'f': {
								fg = readColor();
								break;
							}
							case 's': {
								type = TextArea.SCROLLBARS_VERTICAL_ONLY;
								break;
							}
							case 'w': {
								type = TextArea.SCROLLBARS_HORIZONTAL_ONLY;
								break;
							}
							case 'b': {
								type = TextArea.SCROLLBARS_BOTH;
								break;
							}
							case 'e': {
								editable = true;
								break;
							}
							case 'c': {
								counterId = readString();
								counterMax = readShort();
								break;
							}
							}
						}
						comp = new TextArea(value, wide, width, type);
						// A character counter is attached only when both a non-empty counter id
						// and a positive maximum were given.
						if (!StringUtil.isNullOrEmpty(counterId)
								&& counterMax > 0) {
							comp
									.addKeyListener(new CharCountListener(
											chat, (TextArea) comp, this,
											counterId, counterMax));
						}
						comp.addKeyListener(this);
						comp.setFont(new Font(FONT_NAME, Font.PLAIN,
								fontSize));
						if (bg != null) {
							comp.setBackground(bg);
						}
						if (fg != null) {
							comp.setForeground(fg);
						}
						((TextArea) comp).setEditable(editable);
						// Only editable text areas are sent back on submit.
						if (editable) {
							attr += "sendback" + PART_END;
						}
						addComponent(comp, attr);
						break;
					}
					// An unknown type becomes an error label named by its generated name. No
					// further characters are consumed, and the label is not added to components.
					default: {
						next = nextName(cType);
						label = "Error (" + next + ")";
						comp = new Label(label);
						break;
					}
					}
				}
				// Named-card containers use the component name as the card key so switchcard can
				// show it; border layouts use the placement read for this child.
				if (comp != null) {
					nameMap.put(next, comp);
					reverseNameMap.put(comp, next);
					comp.setName(next);
					if (namedCards) {
						result.add(next, comp);
					} else if (needsAreaSplit) {
						result.add(placement, comp);
					} else {
						result.add(comp);
					}
				}
			}
			return result;
		} catch (FlexibleFrame$IOException ignored) {
			return null;
		}
	}

	/**
	 * An ActionEvent yields its action command; a component that is not in the form yields a
	 * single space.
	 */
	public String getComponentValue(Object comp) {
		if (comp instanceof ActionEvent) {
			return ((ActionEvent) comp).getActionCommand();
		}
		for (int i = 0; i < components.size(); i++) {
			if (components.elementAt(i) == comp) {
				return getValueAt(i);
			}
		}
		return " ";
	}

	/**
	 * Extracts the submitted value by type. Text is converted with
	 * convertEscapeCharacterToStandard, checkboxes give "1" or "0", and buttons give their id if
	 * one was set, otherwise their label. An empty or null result becomes " ", so every field
	 * between separators is non-empty.
	 */
	public String getValueAt(int i) {
		Object comp = components.elementAt(i);
		Object val = values.elementAt(i);
		String msg = null;
		if (comp instanceof TextField) {
			msg = chat.convertEscapeCharacterToStandard(((TextField) comp).getText());
		}
		if (comp instanceof Button || comp instanceof GraphicalButton) {
			// "id" + FIELD_END is three characters long, hence the +3 offset to the start of the
			// id.
			if (((String) val).indexOf("id" + FIELD_END) != -1) {
				msg = ((String) val).substring(
						((String) val).indexOf("id" + FIELD_END) + 3,
						((String) val).indexOf(PART_END, ((String) val)
								.indexOf("id" + FIELD_END) + 3));
			} else if (comp instanceof GraphicalButton) {
				msg = ((GraphicalButton) comp).getLabel();
			} else {
				msg = ((Button) comp).getLabel();
			}
		}
		if (comp instanceof TextArea) {
			msg = chat.convertEscapeCharacterToStandard(((TextArea) comp).getText());
		}
		if (comp instanceof Checkbox) {
			msg = ((Checkbox) comp).getState() ? ("1") : ("0");
		}
		if (comp instanceof Choice) {
			msg = ((Choice) comp).getSelectedItem();
		}
		if (comp instanceof TextPanel) {
			msg = ((TextPanel) comp).inhalt.getUserInput();
		}
		if (comp instanceof TransLabel) {
			if (((String) val).indexOf(PART_END + "lightsubmit") != -1) {
				msg = ((String) val).substring(
						((String) val).indexOf(PART_END + "lightsubmit")
								+ ("" + PART_END + "lightsubmit").length(),
						((String) val).indexOf(PART_END, ((String) val)
								.indexOf(PART_END + "lightsubmit")
								+ ("" + PART_END + "lightsubmit").length()));
			} else {
				msg = ((TransLabel) comp).label;
			}
		}
		if (msg == null || msg.length() == 0) {
			msg = " ";
		}
		// in key=value mode, prefix the value with the component's name
		if (keyValueMode) {
			Object key = reverseNameMap.get(comp);
			if (key != null) {
				msg = key.toString() + "=" + msg;
			}
		}
		return msg;
	}

	// returns whether the message was put to the chat
	public boolean sendSubmit(Object cause, boolean lightVersion) {
		String msg;
		if (!enterPressed || (System.currentTimeMillis() - openedTime) > 2000L) {
			String inter = interactive ? (keyTriggered ? ("s1") : ("s0"))
					+ separator : "";
			if (lightVersion) {
				msg = inter + getComponentValue(cause) + separator;
			} else {
				if (cause instanceof Button
						|| cause instanceof GraphicalButton
						|| cause instanceof ActionEvent) {
					msg = inter + getComponentValue(cause) + separator;
				} else {
					msg = inter + " " + separator;
				}
				for (int i = 0; i < components.size(); i++) {
					Component c = (Component) components.elementAt(i);
					if (c == null) {
						continue;
					}
					// Components whose own or any ancestor's visibility is off, such as those on
					// hidden cards, are left out.
					if (!isShownInTree(c)) {
						continue;
					}
					if (hasProperty(i, "sendback")
							|| (c instanceof SendBackable && ((SendBackable) c)
							.isSendBack())) {
						msg += getValueAt(i) + separator;
					}
				}
			}
			return putToChat(msg);
		} else {
			return false;
		}
	}

	/**
	 * Prefixes the group name and chat name, each followed by separator; without a chat nothing is
	 * sent and the result is false.
	 */
	private final boolean putToChat(String msg) {
		try {
			if (chat != null) {
				return chat.put(groupName + separator + chatName + separator + msg, false, this.streamId);
			} else {
				return false;
			}
		} catch (FlexibleFrame$IOException x) {
			return false;
		}
	}

	/**
	 * Walks up the parent chain, so the top-level window itself must also be visible.
	 */
	private final boolean isShownInTree(Component c) {
		if (c.isVisible()) {
			Container comp = c.getParent();
			if (comp == null) {
				return true;
			} else {
				return isShownInTree(comp);
			}
		} else {
			return false;
		}
	}

	/**
	 * Wraps the event in a legacy Event so action() handles AWT and Swing sources the same way.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			action(
					new Event(e.getSource(), 0, e.getActionCommand()),
					null);
		} catch (FlexibleFrame$IOException ignored) {
		}
	}

	/**
	 * For the editor's send button, pastes the preview into the active group frame. For a form
	 * component, runs its action script and then checks its attribute string in a fixed order:
	 * openurl, selectAll, lightsubmit or submit, then dispose. Returns true only for registered
	 * form components.
	 */
	public boolean action(Event evt, Object what) {
		GroupChat.propertySupport.firePropertyChange(
				"GLOBAL_AWT_EVENT", null, evt);
		if (evt.target == sendButton) {
			if (chat != null) {
				GroupFrame gFrame = chat.getActiveGroupFrame();
				if (gFrame != null) {
					gFrame.pasteTextInTextField(previewArea.getText());
					AppUtil.requestFocusOnce(gFrame);
				}
			}
		} else {
			if (components.contains(evt.target)) {
				runActions(evt.target);
				boolean success = true;
				Object lockedObject = values.elementAt(components
						.indexOf(evt.target));
				if (lockedObject != null) {
					if (((String) lockedObject).indexOf(
							"" + PART_END + "openurl") != -1) {
						GroupChat.out("COMMAND: openurl");
						try {
							int startPos = ((String) lockedObject).indexOf(
									"" + PART_END + "openurl")
									+ ("" + PART_END + "openurl").length();
							String url = ((String) lockedObject)
									.substring(
											startPos,
											((String) lockedObject)
													.indexOf(PART_END, startPos));
							if (url.startsWith("/")) {
								chat.send(null, url);
							} else {
								if (url.length() > 0) {
									String title = "-";
									if (evt.target instanceof Button) {
										title = ((Button) evt.target)
												.getLabel();
									} else if (evt.target instanceof GraphicalButton) {
										title = ((GraphicalButton) evt.target)
												.getLabel();
									}
									chat.showURL("http://" + url,
											"chaturl", title);
								}
							}
						} catch (Exception ignored) {
						}
					}
					if (((String) lockedObject).indexOf(""
							+ PART_END + "selectAll") != -1) {
						try {
							int startPos = ((String) lockedObject).indexOf(
									""
											+ PART_END
											+ "selectAll")
									+ ("" + PART_END + "selectAll")
											.length();
							// The index counts only components added through addComponent, so
							// nested panels and error labels are skipped.
							int targetIndex = Integer
									.parseInt(((String) lockedObject)
											.substring(
													startPos,
													((String) lockedObject)
															.indexOf(
																	PART_END,
																	startPos)));
							if (components.elementAt(targetIndex) instanceof TextArea) {
								TextArea textArea = ((TextArea) components
										.elementAt(targetIndex));
								textArea.selectAll();
								AppUtil.requestFocusOnce(textArea);
							}
						} catch (Exception ignored) {
						}
					}
					// A submit runs only when the chat is connected in the channel or the
					// graphical button does not require login; success stays true when no submit
					// flag is present.
					boolean loggedIn = chat.isConnectedInChannel();
					boolean requiresLoggedIn = false;
					if (evt.target instanceof GraphicalButton) {
						requiresLoggedIn = ((GraphicalButton) evt.target)
								.isOnlySubmitWhenLoggedIn();
					}
					// Light submit is tested first and excludes a full submit. PART_END + "submit"
					// cannot match inside "lightsubmit", because there "submit" is not preceded by
					// PART_END.
					if (((String) lockedObject).indexOf(""
							+ PART_END + "lightsubmit") != -1) {
						if ((loggedIn || !requiresLoggedIn)
								&& sendSubmit(evt.target, true)) {
							success = true;
						} else {
							success = false;
						}
					} else if (((String) lockedObject).indexOf(""
							+ PART_END + "submit") != -1) {
						if ((loggedIn || !requiresLoggedIn)
								&& (sendSubmit(evt.target, false))) {
							success = true;
						} else {
							success = false;
						}
					}
					// With the 'c' header tag (disposeAllowed false) the window closes only after
					// a successful submit.
					if (((String) lockedObject).indexOf(""
							+ PART_END + "dispose") != -1
							&& (success || disposeAllowed)) {
						closeUnlessJustOpened();
					}
				}
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public boolean isChatMode() {
		return chatMode;
	}

	/**
	 * Under the lock, takes the pending frame if one is set and clears the slot, so each pending
	 * frame is reused once; reset and initialisation then happen outside the lock.
	 */
	public static ChatFormFrame takeOrCreate(String data, GroupChat parent) {
		ChatFormFrame frame;
		synchronized (lock) {
			frame = reusableFrame == null ? new ChatFormFrame(parent, "")
					: reusableFrame;
			frame.reused = reusableFrame != null;
			reusableFrame = null;
		}
		resetForReuse(frame);
		frame.initFromData(data, parent);
		return frame;
	}

	// escapes a string for use inside a Java string literal
	private static String escapeForJava(String s) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\"') {
				out.append("\\\"");
			} else if (c == '\n') {
				out.append("\\n");
			} else if (c == '\r') {
				out.append("\\r");
			} else if (c == '\t') {
				out.append("\\t");
			} else if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')
					|| ('0' <= c && c <= '9')) {
				out.append(c);
			} else {
				String h = Integer.toHexString(c);
				// Left-pads to four hex digits; 0xE9 becomes "00e9".
				h = "0000".substring(h.length()) + h;
				out.append("\\u").append(h);
			}
		}
		return out.toString();
	}

	/**
	 * Returns the frame to an empty form state before initFromData; initFromData depends on the
	 * new maps existing, since 'q' writes into nameMap. The old children are saved before
	 * removeAll so their text panels can be released. The window listener is removed so the 'a'
	 * tag adds it exactly once.
	 */
	private static void resetForReuse(ChatFormFrame frame) {
		if (frame.isResizable()) {
			frame.setResizable(false);
		}
		Component[] comp = frame.getComponents();
		frame.removeAll();
		releaseTextPanels(comp);
		frame.pages = null;
		frame.components = new Vector<Object>(10, 10);
		frame.values = new Vector<Object>(10, 10);
		frame.nameMap = new Hashtable();
		frame.reverseNameMap = new Hashtable();
		frame.actionMap = new Hashtable();
		frame.keyValueMode = false;
		frame.idCounters = new byte[256];
		frame.checkboxGroups = new Hashtable();
		frame.keyTriggered = false;
		frame.scrollable = false;
		frame.frameKey = null;
		frame.closeCommand = null;
		frame.disposeAllowed = true;
		frame.interactive = false;
		frame.innerSizeSet = false;
		frame.removeWindowListener(frame);
	}

	/**
	 * Depth-first over the component tree; any TextPanel.Content found releases its memory.
	 */
	private static void releaseTextPanels(Component[] comp) {
		try {
			for (Component c : comp) {
				if (c instanceof TextPanel.Content) {
					((TextPanel.Content) c).releaseMem();
				}
				if (c instanceof Container) {
					releaseTextPanels(((Container) c).getComponents());
				}
			}
		} catch (FlexibleFrame$IOException x) {
		}
	}

	/**
	 * The title runs up to the first FIELD_END and header tags follow until PART_END; tag
	 * characters without a case are consumed and ignored. The form is then built onto page "Main"
	 * of a card layout, next to a "Blank" page with a centred label that interactive windows show
	 * while inactive.
	 */
	public void initFromData(String data, GroupChat parent) {
		try {
			setTitle(data.substring(0, data.indexOf(FIELD_END)));

			this.streamId = 0;
			this.source = data;
			this.readPos = data.indexOf(FIELD_END) + 1;
			this.chat = parent;
			if (!reused) {
				positioniereNeben(this, parent);
			}
			String pluginCommand = null;
			String pluginValue = null;
			while (!readEndOfBlock()) {
				switch (readChar()) {
				case 's':
					groupName = readString();
					chatName = readString();
					break;
				case 'f': {
					Color cc = readColor();
					setForeground(cc);
					break;
				}
				case 'h': {
					Color cc = readColor();
					setBackground(cc);
					break;
				}
				case 'c': {
					disposeAllowed = false;
					break;
				}
				case 'N': {
					persistent = false;
					break;
				}
				case 'd': {
					closeCommand = readString();
					break;
				}
				case 'i': {
					pluginCommand = readString();
					pluginValue = readString();
					break;
				}
				case 'm': {
					streamId = readInt();
					break;
				}
				case 'a':
					interactive = true;
					removeWindowListener(this);
					addWindowListener(this);
					break;
				case 'x':
					keyValueMode = true;
					break;
				case 'p': {
					setLocation(readShort(), readShort());
					break;
				}
				case 'w': {
					// The given outer size is reduced by 6 horizontally and 29 vertically before
					// it is applied; 800x600 becomes 794x571.
					GroupChat.setInnerSize(this, readShort() - 3 - 3,
							readShort() - 26 - 3);
					innerSizeSet = true;
					break;
				}
				case 'q': {
					String s = readString();
					// Registers the frame itself so commands can address it by this key.
					nameMap.put(s, this);
					reverseNameMap.put(this, s);
					frameKey = s;
					setName(s);
					break;
				}
				case 'C': {
					chatMode = true;
					break;
				}
				case 'r':
					setResizable(true);
					break;
				case 'o':
					startupFormId = readString();
					break;
				}
			}
			pages = new Panel[2];
			for (int i = 0; i < pages.length; i++) {
				pages[i] = new Panel();
				pages[i].setLayout(new ScrollLayout());
			}
			setLayout(new NamedCardLayout());
			pages[0].add(buildLayout());
			add("Main", pages[0]);
			TransLabel blank = new TransLabel(StringResources
					.getById(87), TransLabel.CENTERED | TransLabel.MIDDLE);
			blank.setFont(AppUtil.getDefaultFont(true, false, 30));
			pages[1].add(blank);
			add("Blank", pages[1]);
			// Packs only when no explicit size was given by 'w'.
			if (!innerSizeSet) {
				pack();
			}
			// Runs the scripts of components marked preexecute once, now that every named target
			// exists.
			for (int i = 0; i < components.size(); i++) {
				if (hasProperty(i, "preexecute")) {
					runActions(components.elementAt(i));
				}
			}
			Dimension dim = getSize();
			// A window smaller than 50 in width plus height is made resizable.
			if (dim.width + dim.height < 50) {
				setResizable(true);
			}
			// Adds the frame only when it is missing, so a reused frame is not listed twice.
			if (openFrames.contains(this) == false) {
				openFrames.addElement(this);
			}
			// The plugin runs last, after the layout is complete.
			if (pluginCommand != null) {
				ScriptCommand plugin = ScriptCommand.ScriptCommands.create(pluginCommand);
				if (plugin != null) {
					plugin.execute(this, pluginValue);
				}
			}
			// Restarts the 2000 ms window during which an Enter or space press cannot submit or
			// close.
			openedTime = System.currentTimeMillis();
		} catch (FlexibleFrame$IOException ignored) {
		}
	}

	/**
	 * Places the frame 150 pixels up and left of the active group frame, clamped at 0; a group
	 * frame at (100, 400) gives (0, 250). With no chat or group frame it uses (100, 70), and while
	 * the mouse is down in a module it uses (0, 0). The position is left alone when the platform
	 * chooses it.
	 */
	private static void positioniereNeben(Frame nf, GroupChat chat) {
		int newX = 100;
		int newY = 70;
		if (chat != null) {
			GroupFrame gFrame = chat.getActiveGroupFrame();
			if (gFrame != null) {
				if (gFrame.mouseDownInModule) {
					nf.setLocation(0, 0);
					return;
				}
				Point p1 = gFrame.getLocation();
				newX = p1.x - 150;
				newY = p1.y - 150;
				if (newX < 0) {
					newX = 0;
				}
				if (newY < 0) {
					newY = 0;
				}
			}
		}
		if (!nf.isLocationByPlatform()) {
			nf.setLocation(newX, newY);
		}
	}

	/**
	 * Every placement, including 'p' and positioniereNeben, goes through
	 * FramePlacer.clampToScreen.
	 */
	public void setLocation(int x, int y) {
		try {
			Point newLoc = FramePlacer.clampToScreen(this, x, y);
			super.setLocation(newLoc.x, newLoc.y);
		} catch (FlexibleFrame$IOException ignored) {
		}
	}

	public void setLocation(Point p) {
		try {
			setLocation(p.x, p.y);
		} catch (FlexibleFrame$IOException ignored) {
		}
	}

	/**
	 * Registers the frame in openFrames immediately.
	 */
	private ChatFormFrame(GroupChat parent, String t) {
		super(t);
		this.chat = parent;
		openFrames.addElement(this);
		openedTime = System.currentTimeMillis();
	}

	/**
	 * Builds and shows the editor, then starts the thread that polls the input area every second.
	 */
	public static void openEditor(GroupChat parent) {
		try {
			final ChatFormFrame f = new ChatFormFrame(parent, "Editor");
			f.buildEditorLayout();
			f.pack();
			positioniereNeben(f, parent);
			parent.moveToUniquePosition(f, false);
			f.show();
			new Thread(f, "EditorThread").start();
		} catch (FlexibleFrame$IOException ignored) {
		}
	}

	/**
	 * Input area at the top, rendered text panel in the middle, read-only preview at the bottom
	 * and the send button below. The parallel vectors are created here because resetForReuse is
	 * not used on this path.
	 */
	private final void buildEditorLayout() {
		try {
			this.components = new Vector<Object>(10, 10);
			this.values = new Vector<Object>(10, 10);

			Color bgEditor = new Color(192, 192, 255);

            editorPanel = new TextPanel(chat, 1000, 10000, true, true, false, null, this, this);
			editorPanel.setBackgroundColor(bgEditor);
			editorPanel.STANDARDFONTSIZE = 16;
			editorPanel.setStandardTextColor(Color.black);
			editorPanel.forceSize(250, 200);
			editorPanel.enableRestrictedMode();
			addComponent(editorPanel, "");

			inputArea = new JTextArea("", 6, 50);
			inputArea.addKeyListener(this);
			addComponent(inputArea, "");

			previewArea = new JTextArea("", 2, 50);
			previewArea.setEditable(false);
			previewArea.addKeyListener(this);
			addComponent(previewArea, "");

			sendButton = new Button(StringResources.getById(81));
			addComponent(sendButton, "");

			Panel editorPane = new Panel(new BorderLayout(5, 5));
			Panel buttonPane = new Panel(new FlowLayout());

			editorPane.setBackground(bgEditor);

			setBackground(bgEditor);
			setLayout(new BorderLayout(5, 5));

			JScrollPane jsp1 = new JScrollPane(inputArea);
			JScrollPane jsp2 = new JScrollPane(editorPanel);

            jsp1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			inputArea.setWrapStyleWord(true);
			inputArea.setLineWrap(true);

            editorPane.add(BorderLayout.NORTH, jsp1);
			editorPane.add(BorderLayout.CENTER, jsp2);
			editorPane.add(BorderLayout.SOUTH, previewArea);

			buttonPane.add(sendButton);

			TransLabel nordLabel = new TransLabel("");
			nordLabel.setFont(AppUtil.getDefaultFont(false, false, 1));
			add("North", nordLabel);
			add("West", new TransLabel(""));
			add("East", new TransLabel(""));
			add("Center", editorPane);
			add("South", buttonPane);

			inputArea.setText(StringResources.getById(78));
			editorPanel.print(StringResources.getById(79));
			previewArea.setText(StringResources.getById(80));

			inputArea.selectAll();
		} catch (FlexibleFrame$IOException x) {
		}
	}

	/**
	 * WindowEvent.WINDOW_CLOSING and Event.WINDOW_DESTROY share the value 201, so the close
	 * request reaches the WINDOW_DESTROY branch of handleEvent.
	 */
	public void processEvent(AWTEvent e) {
		try {
			if (e.getSource() == this && e instanceof WindowEvent
					&& e.getID() == WindowEvent.WINDOW_CLOSING) {
				handleEvent(new Event(null, WindowEvent.WINDOW_CLOSING, null));
			} else {
				super.processEvent(e);
			}
		} catch (FlexibleFrame$IOException ignored) {
		}
	}

	/**
	 * A space or Enter press starts the short-after-opening guard, losing focus tells text panels
	 * the window is inactive, and destroy sends the close command before disposing.
	 */
	public boolean handleEvent(Event e) {
		GroupChat.propertySupport.firePropertyChange(
				"GLOBAL_AWT_EVENT", null, e);
		// space or return pressed: submits shortly after opening are ignored
		if (e.id == Event.KEY_PRESS
				&& ((e.key == ' ') || ((e.key == '\n')))) {
			enterPressed = true;
		}
		else if (e.id == Event.LOST_FOCUS) {
			if (components != null) {
				for (int i = 0; i < components.size(); i++) {
					if (components.elementAt(i) instanceof TextPanel) {
						((TextPanel) components.elementAt(i)).windowDeactivated();
					}
				}
			}
		}
		else if (e.id == Event.WINDOW_DESTROY) {
			if (closeCommand != null) {
				putToChat(closeCommand);
			}
			dispose();
			return true;
		}
		return super.handleEvent(e);
	}

	/**
	 * Skips closing when Enter or space was pressed within 2000 ms of opening.
	 */
	private final void closeUnlessJustOpened() {
		try {
			if (!enterPressed || (System.currentTimeMillis() - openedTime) > 2000L) {
				dispose();
			}
		} catch (FlexibleFrame$IOException ignored) {
		}
	}

	/**
	 * Reports FRAMESTRING_CLOSED only for persistent keyed frames, and only when no other open
	 * frame of the same chat shares the key. The frame is removed first so it does not match
	 * itself.
	 */
	public void unregister() {
		openFrames.removeElement(this);
		String fk = getFrameKey();
		if (fk != null && persistent) {
			// is any other frame with the same frame key open?
			boolean hasEquallyKeyedFrame = false;
			synchronized (openFrames) {
				for (int i = 0; i < openFrames.size(); i++) {
					ChatFormFrame frame = (ChatFormFrame) openFrames
							.elementAt(i);
					if (frame != null) {
						if ((chat == frame.chat)
								&& fk.equals(frame.getFrameKey())) {
							hasEquallyKeyedFrame = true;
							break;
						}
					}
				}
			}
			if (!hasEquallyKeyedFrame) {
				chat.put((Protocol) chat.protocol.newProtocol_2(
						"FRAMESTRING_CLOSED")
						.setString("OPENED_FS_ID", fk));
			}
		}
		GroupChat.propertySupport.firePropertyChange(
				"FRAME_CLOSED", this, null);
	}

	public String getFrameKey() {
		return frameKey;
	}

	// frees memory. so component has become unusable.
	public void dispose() {
		closing = true;
		unregister();
		try {
			GroupChat.releaseMem(this);
			removeAll();
			components = null;
			values = null;
			nameMap = null;
			reverseNameMap = null;
			actionMap = null;
			keyValueMode = false;
			checkboxGroups = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.dispose();
	}

	private final void copyStyle(Component orig, Component dup) {
		try {
			dup.setBackground(orig.getBackground());
			dup.setForeground(orig.getForeground());
			dup.setFont(orig.getFont());
			dup.setCursor(orig.getCursor());
		} catch (FlexibleFrame$IOException ignored) {
		}
	}

	/**
	 * Only text fields, labels and choices can be cloned: fields start empty, choices copy their
	 * items but not the selection, and any other type throws. The clone gets the same listeners
	 * the builder gives that type.
	 */
	private final Component cloneComponent(Component orig) {
		if (orig instanceof TextField) {
			TextField origField = (TextField) orig;
			TextField fieldClone = new TextField("", origField.getColumns());
			fieldClone.setEditable(origField.isEditable());
			if (origField.echoCharIsSet()) {
				fieldClone.setEchoChar(origField.getEchoChar());
			}
			copyStyle(origField, fieldClone);
			return fieldClone;
		} else if (orig instanceof TransLabel) {
			TransLabel origLabel = (TransLabel) orig;
			TransLabel labelClone = new TransLabel(origLabel.getText());
			labelClone.addAttribute(origLabel.getAttribute());
			labelClone.addMouseListener(this);
			copyStyle(origLabel, labelClone);
			return labelClone;
		} else if (orig instanceof Choice) {
			Choice origChoice = (Choice) orig;
			Choice choiceClone = origChoice instanceof NarrowChoice
				? new NarrowChoice()
				: new Choice();
			for (int i = 0; i < origChoice.countItems(); i++) {
				choiceClone.add(origChoice.getItem(i));
			}
			choiceClone.addItemListener(this);
			copyStyle(origChoice, choiceClone);
			return choiceClone;
		} else {
			throw new RuntimeException("Can not clone this: " + orig);
		}
	}

	public Component findComponent(String name) {
		try {
			return (Component) lookupComponent(name);
		} catch (FlexibleFrame$IOException x) {
			return null;
		}
	}

	public String getNameOf(Component component) {
		try {
			return (String) reverseNameMap.get(component);
		} catch (FlexibleFrame$IOException x) {
			return null;
		}
	}

	/**
	 * Returns the previous mapping; reverseNameMap is not updated.
	 */
	public Object registerComponent(String name, Component component) {
		try {
			return nameMap.put(name, component);
		} catch (FlexibleFrame$IOException x) {
			return null;
		}
	}

	/**
	 * A name ending in "-*last" returns the last of base, base-1, base-2 ... found before the
	 * first gap. With "row" and "row-1" present but not "row-2", "row-*last" returns "row-1". If
	 * the base name itself is missing the result stays null.
	 */
	private final Object lookupComponent(String name) {
		try {
			if (nameMap == null) {
				return null;
			}
			Object result = nameMap.get(name);
			if (result == null && name.endsWith("-*last")) {
				int id = 0;
				while (true) {
					String t = name.substring(0, name.length() - 6);
					if (id > 0) {
						t = t + '-' + id;
					}
					Object newer = nameMap.get(t);
					if (newer == null) {
						break;
					} else {
						result = newer;
					}
					id++;
				}
			}
			return result;
		} catch (FlexibleFrame$IOException x) {
			return null;
		}
	}

	/**
	 * Commands have the form id:op[:value]. An empty id means a function call such as ":fct:args";
	 * unknown ids and commands without a colon are ignored. Example: "f0:set:hello" sets f0 to
	 * "hello".
	 */
	public void handleCommand(String cmd) {
		int sep = cmd.indexOf(':');
		if (sep >= 0) {
			String id = cmd.substring(0, sep);
			String rest = cmd.substring(sep + 1);
			if (id.length() == 0) {
				handleFunctionCall(rest);
			} else {
				Object comp = lookupComponent(id);
				if (comp != null) {
					applyCommand(comp, rest);
				}
			}
		}
	}

	/**
	 * Only the "fct" plugin is handled; its arguments go to chat.visitMe.
	 */
	private final void handleFunctionCall(String param) {
		int separator = param.indexOf(':');
		if (separator >= 0) {
			String args = param.substring(separator + 1);
			String plugIn = param.substring(0, separator);
			if ("fct".equals(plugIn) && chat != null) {
				chat.visitMe(null, this, null,
						args, false);
			}
		}
	}

	/**
	 * Splits at the first colon, so the value may itself contain colons; without a colon the value
	 * is null.
	 */
	public void applyCommand(Object target, String cmd) {
		int val = cmd.indexOf(':');
		String value = null;
		if (val >= 0) {
			value = cmd.substring(val + 1);
			cmd = cmd.substring(0, val);
		}
		applyValue(target, cmd, value);
	}

	/**
	 * Labels, text areas and buttons take the value whatever the op. Text fields, text panels,
	 * choices and containers check the op. Any exception, including a failed cast or parse, is
	 * swallowed.
	 */
	public void applyValue(Object target, String op, String value) {
		try {
			if (target instanceof Label) {
				((Label) target).setText(value);
			} else if (target instanceof TextField) {
				if (op.equals("set")) {
					((TextField) target).setText(value);
				}
			} else if (target instanceof TextArea) {
				((TextArea) target).setText(value);
			} else if (target instanceof TextPanel) {
				if (op.equals("set")) {
					((TextPanel) target).clear();
					((TextPanel) target).print(value, true, false);
				} else if (op.equals("append")) {
					TextPanel breakout = (TextPanel) target;
					breakout.setBottomFollowingEnabled(true);
					breakout.print(value, true, false);
				}
			} else if (target instanceof Button) {
				((Button) target).setLabel(value);
			}  else if (target instanceof GraphicalButton) {
				((GraphicalButton) target).setLabel(value);
			} else if (target instanceof Choice) {
				Choice c = (Choice) target;
				if (op.equals("set")) {
					StringTokenizer st = new StringTokenizer(value, "\n");
					c.removeAll();
					while (st.hasMoreTokens()) {
						c.add(st.nextToken());
					}
					runActions(c);
				} else if (op.equals("select")) {
					// "sItem" selects by text; any other leading character is followed by an
					// index, so "i2" selects index 2.
					if (value.startsWith("s")) {
						c.select(value.substring(1));
					} else {
						c.select(Integer.parseInt(value.substring(1)));
					}
				} else if (op.equals("copyTo")) {
					Object target2 = lookupComponent(value);
					if (target2 instanceof TextField) {
						((TextField) target2).setText(c.getSelectedItem());
					}
				}
			} else if (target instanceof Container) {
				Container cont = (Container) target;
				// Value is "where:target". A clone is added only while the container has fewer
				// than where children, and it is named target-count: with 3 children, "5:row" adds
				// "row-3". The clone reuses the original's attribute string, so it submits the
				// same way.
				if (op.equals("addclonedcomponent")) {
					// [stelle]:[target]
					StringTokenizer st = new StringTokenizer(value, ":");
					int where = Integer.parseInt(st.nextToken());
					if (cont.countComponents() < where) {
						String targetName = st.nextToken();
						String newName = targetName + "-"
								+ cont.countComponents();
						Component origin = (Component) lookupComponent(targetName);
						Component clone = cloneComponent(origin);
						String cloneValue = (String) values.elementAt(components.indexOf(origin));
						cont.add("", clone);
						addComponent(clone, cloneValue);
						nameMap.put(newName, clone);
						reverseNameMap.put(clone, newName);
						if (!innerSizeSet) {
							pack();
						}
						AppUtil.validateComponent(this);
					}
				} else if (op.equals("switchcard")) {
					((CardLayout) cont.getLayout()).show(cont, value);
				} else if (op.equals("switchcardpart")) {
					String[] args = StringUtil.splitChar(value, ':');
					int gelenKey = Integer.parseInt(args[0].trim());
					String card = args[1].trim();
					NamedCardLayout manager = (NamedCardLayout)cont.getLayout();
					String current = manager.getCurrentCard();
					String[] parts = StringUtil.splitChar(current, '|');
					parts[gelenKey] = card;
					manager.show(cont, StringUtil.joinWith(parts, '|'));
				}
			}
		} catch (Exception e) {
		}
	}

	// Schliesst alle ChatFormFrame mit dem Menutitel.
	public static void disposeByTitle(String title) {
		synchronized (openFrames) {
			for (int i = 0; i < openFrames.size(); i++) {
				if (title.equals(((ChatFormFrame) openFrames.elementAt(i))
						.getTitle())) {
					((ChatFormFrame) openFrames.elementAt(i)).dispose();
					i--;
				}
			}
		}
	}

	/**
	 * Each frame whose title matches runs the command.
	 */
	public static void updateByTitle(String title, int tabNr, String what) {
		synchronized (openFrames) {
			for (int i = 0; i < openFrames.size(); i++) {
				ChatFormFrame f = (ChatFormFrame) openFrames.elementAt(i);
				if (title.equals(f.getTitle())) {
					f.handleCommand(what);
				}
			}
		}
	}

	private boolean scrollable = false;
	/**
	 * Cleared by the 'N' header tag; a frame that is not persistent sends no FRAMESTRING_CLOSED
	 * report.
	 */
	private boolean persistent = true;
	private String source;
	private boolean innerSizeSet;
	private Panel[] pages;
	private long openedTime;
	/**
	 * Set by a space or Enter key press; together with openedTime it blocks submits and closes for
	 * 2000 ms.
	 */
	private boolean enterPressed;
	private String startupFormId;
	private boolean chatMode;
	private String groupName;
	private String chatName;
	private boolean needsPaintInit = true;

	/**
	 * On the first paint only, focuses the 'o' startup component or else the last text panel in
	 * the form. On macOS, a scrollable form is shrunk by 2 pixels and restored 500 ms later on a
	 * daemon thread.
	 */
	public void paint(Graphics g) {
		if (needsPaintInit) {
			needsPaintInit = false;
			Component first = null;
			if (startupFormId != null) {
				first = (Component) lookupComponent(startupFormId);
			}
			if (first == null && components != null) {
				for (int i = 0; i < components.size(); i++) {
					if (components.elementAt(i) instanceof TextPanel) {
						first = (TextPanel) components.elementAt(i);
					}
				}
			}
			if (first != null) {
				AppUtil.requestFocusOnce(first);
			}
			if (AppUtil.isMacOs && scrollable) {
				Thread thread = new Thread() {
					public void run() {
						Dimension dim = getSize();
						setSize(dim.width - 2, dim.height - 2);
						try { sleep(500); } catch (Exception ignored) {}
						setSize(dim);
					}
				};
				thread.setDaemon(true);
				thread.start();
			}
		}
		super.paint(g);
	}

	/**
	 * Tab in a text area moves focus instead of inserting a tab, and Ctrl+A in a text field
	 * selects all.
	 */
	public void keyPressed(KeyEvent e) {
		markKeyTriggered(e);
		Component r = e.getComponent();
		if (r instanceof TextArea) {
			if (e.getKeyCode() == KeyEvent.VK_TAB) {
				r.nextFocus();
				e.consume();
			}
		} else if (e.getKeyCode() == KeyEvent.VK_A && e.isControlDown()) {
			if (r instanceof TextField) {
				((TextField) r).selectAll();
				e.consume();
			}
		}
	}

	public void keyReleased(KeyEvent e) {
		try {
			markKeyTriggered(e);
		} catch (FlexibleFrame$IOException ignored) {
		}
	}

	/**
	 * Scripts are split on NUL. Buttons run every token as a command. Checkboxes read
	 * state/command pairs and run commands whose state equals "1" or "0" for the current state.
	 * Choices read item/command pairs, where "\1" matches any selection.
	 */
	private final void runActions(Object userEventSource) {
		try {
			String prun = (String) actionMap.get(userEventSource);
			if (prun != null && prun.length() > 0) {
				StringTokenizer st = new StringTokenizer(prun, "\0");
				if (userEventSource instanceof Button
						|| userEventSource instanceof GraphicalButton) {
					while (st.hasMoreTokens()) {
						handleCommand(st.nextToken());
					}
				} else if (userEventSource instanceof Checkbox) {
					Checkbox checkbox = (Checkbox) userEventSource;
					while (st.hasMoreTokens()) {
						String state = st.nextToken();
						String action = st.nextToken();
						if (state.equals(checkbox.getState() ? "1" : "0")) {
							handleCommand(action);
						}
					}
				} else if (userEventSource instanceof Choice) {
					Choice choice = (Choice) userEventSource;
					String selected = choice.getSelectedItem();
					while (st.hasMoreTokens()) {
						String state = st.nextToken();
						String action = st.nextToken();
						if (state.equals(selected)
								|| state.equals("\1")) {
							handleCommand(action);
						}
					}
				}
			}
		} catch (FlexibleFrame$IOException ignored) {
		}
	}

	public void runActionsFor(Object userEventSource) {
		try {
			runActions(userEventSource);
		} catch (FlexibleFrame$IOException ignored) {
		}
	}

	/**
	 * Reached from checkboxes and choices that had 'S' or 'a' options attach this listener.
	 */
	public void itemStateChanged(ItemEvent e) {
		try {
			runActions(e.getItemSelectable());
		} catch (FlexibleFrame$IOException ignored) {
		}
	}

	public void keyTyped(KeyEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Single presses on labels go through action() with the label as the event target.
	 */
	public void mousePressed(MouseEvent e) {
		if (e.getClickCount() == 1) {
			this.action(new Event(e.getSource(), 0, null), e.getSource());
		}
	}

	/**
	 * In interactive mode the form is shown only while the window is active; otherwise the Blank
	 * card covers it.
	 */
	public void windowActivated(WindowEvent e) {
		if (interactive) {
			showCardPage(true);
		}
	}

	public void windowDeactivated(WindowEvent e) {
		if (interactive) {
			showCardPage(false);
		}
	}

	private final void showCardPage(boolean main) {
		try {
			if (main) {
				((CardLayout) getLayout()).show(this, "Main");
			} else {
				((CardLayout) getLayout()).show(this, "Blank");
			}
		} catch (FlexibleFrame$IOException ignored) {
		}
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Once a second, compares the input with the last seen text. '#' is turned into a newline and
	 * the caret is kept, the text panel is re-rendered, and the preview shows the text with
	 * newlines as '#', carriage returns removed and the ellipsis character expanded to three dots.
	 * The loop ends within a second after dispose sets closing.
	 */
	public void run() {
		try {
			String prevIm = inputArea.getText();
			while (!closing) {
				Thread.sleep(1000);
				String neuIm = inputArea.getText();
				if (!neuIm.equals(prevIm)) {
					if (neuIm.indexOf('#') >= 0) {
						neuIm = neuIm.replace('#', '\n');
						int cp = inputArea.getCaretPosition();
						inputArea.setText(neuIm);
						inputArea.setCaretPosition(cp);
					}
					refreshPreview(chat.convertEscapeCharacterToStandard(neuIm));
					prevIm = neuIm;
					neuIm = TextPanel
							.replace(TextPanel.replace(neuIm
									.replace('\n', '#'), "\r", ""),
									"\u2026", "...");
					previewArea.setText(neuIm);
				}
			}
		} catch (Exception eee) {
			eee.printStackTrace();
		}

	}

	/**
	 * Saves and restores the scroll delta so reprinting does not jump the view.
	 */
	private final void refreshPreview(String newH) {
		try {
			int delta = editorPanel.inhalt.getDelta();
			editorPanel.clear();
			editorPanel.print(newH, true, false);
			editorPanel.inhalt.setDelta(delta);
		} catch (FlexibleFrame$IOException x) {
		}
	}

	/**
	 * The next takeOrCreate call picks this frame up.
	 */
	public static void setPending(ChatFormFrame instance) {
		reusableFrame = instance;
	}

	/**
	 * Targets the first visible page only.
	 */
	public void addInstantWhois(Component[] origins) {
		try {
			for (int i = 0; i < pages.length; i++) {
				if (pages[i].isVisible()) {
					InstantWhoisHelper.addComponents(pages[i], origins, 0);
					break;
				}
			}
		} catch (FlexibleFrame$IOException x) {
		}
	}

	public void addInstantWhois(Component comp,
			InstantWhoisComponentWrapperFactory instance) {
		try {
			addInstantWhois(new Component[] { comp });
		} catch (FlexibleFrame$IOException x) {
		}
	}

	public void removeInstantWhois(Component[] comp) {
		try {
			for (int i = 0; i < pages.length; i++) {
				InstantWhoisHelper.removeComponents(pages[i], comp);
			}
		} catch (FlexibleFrame$IOException x) {
		}
	}

	public Rectangle getInstantWhoisParentSize() {
		for (int i = 0; i < pages.length; i++) {
			if (pages[i].isVisible()) {
				return new Rectangle(pages[i].getSize());
			}
		}
		return new Rectangle(getSize());
	}

	public Container getInstantWhoisTargetComponent() {
		try {
			for (int i = 0; i < pages.length; i++) {
				if (pages[i].isVisible()) {
					return pages[i];
				}
			}
			return this;
		} catch (FlexibleFrame$IOException x) {
			return null;
		}
	}

	public PrivateFrameParent getPrivateFrameParentForInstantWhois() {
		return null;
	}

	/**
	 * For each STRING_MAP entry, reprints the named text panel in every open frame when it belongs
	 * to gc, keeping its scroll delta and pausing repaints meanwhile. If none was updated, gc is
	 * told the overview closed. Failures, such as a name that is not a text panel, are logged.
	 */
	public static void updateFromProtocol(Protocol p, GroupChat gc) {
		try {
			Vector messageOverviews = p.get_2("STRING_MAP").getArray(
					"STRING_MAP_ENTRY");
			boolean refocus = p.getBoolean("FOCUS");
			boolean anyOverviewUpdated = false;
			for (int ffi = 0; ffi < openFrames.size(); ffi++) {
				ChatFormFrame workframe = (ChatFormFrame) openFrames
						.elementAt(ffi);
				if (workframe != null) {
					for (int i = 0; i < messageOverviews.size(); i++) {
						Protocol entry = (Protocol) messageOverviews
								.elementAt(i);
						String nameOfCP = entry.getString("STRING_KEY");
						String overviewCode = entry.getString("STRING_VALUE");
						TextPanel chunk = (TextPanel) workframe
								.lookupComponent(nameOfCP);
						if (chunk != null) {
							if (chunk.getGroupChatInstance() == gc) {
								anyOverviewUpdated = true;
								chunk.disableRepaint();
								int delta = chunk.inhalt.getDelta();
								chunk.clear();
								chunk.print(overviewCode, true, false);
								chunk.inhalt.setDelta(delta);
								chunk.enableRepaint();
								if (refocus) {
									AppUtil.showFrame(workframe);
								}
							}
						}
					}
				}
			}
			if (!anyOverviewUpdated) {
				gc.put("post\0post\0messageOverviewClosed");
			}
		} catch (Exception ex) {
			gc.log("upd/m?", ex, "");
		}
	}

	/**
	 * Frames already open with the given key for gc are rebuilt in place from FS_STRING, keeping
	 * their scroll positions. Otherwise a new frame is opened when openIfUnused is set, or
	 * FRAMESTRING_NOT_FOUND is sent back.
	 */
	public static void openFromProtocol(Protocol p, GroupChat gc,
			boolean openIfUnused) {
		try {
			boolean refocus = p.getBoolean("FOCUS");
			String key = p.getString("OPENED_FS_ID");
			String data = p.getString("FS_STRING");
			List<ChatFormFrame> pending = findFramesById(key, gc);
			if (pending.isEmpty() == false) {
				for (ChatFormFrame frame: pending) {
					Map<String, Integer> deltas = new HashMap<String, Integer>();
					// Deltas are saved before the reset, because resetForReuse removes the text
					// panels.
					saveOrRestoreDeltas(deltas, "ff", frame, false);
					frame.reused = true;
					resetForReuse(frame); //this also removes one old window listener if there is any.
					frame.initFromData(data, gc);
					if (refocus) {
						AppUtil.showFrame(frame);
					}
					AppUtil.validateComponent(frame);
					if (!deltas.isEmpty()) {
						saveOrRestoreDeltas(deltas, "ff", frame, true);
					}
					GroupChat.fireFrameCreated(frame);
				}
			} else {
				if (openIfUnused) {
					ChatFormFrame newFrame = new ChatFormFrame(gc, "");
					resetForReuse(newFrame);
					newFrame.initFromData(data, gc);
					gc.moveToUniquePosition(newFrame, true);
				} else {
					gc.put((Protocol) gc.protocol.newProtocol_2(
							"FRAMESTRING_NOT_FOUND")
							.setString("OPENED_FS_ID", key));
				}
			}
		} catch (FlexibleFrame$IOException x) {
		}
	}

	/**
	 * Matches by identity with the frame's chat; a null key gives an empty list.
	 */
	public static List<ChatFormFrame> findFramesById(String key, Server server) {
		List<ChatFormFrame> pending = new ArrayList<ChatFormFrame>();
		if (key == null) {
			return pending;
		}
		synchronized (openFrames) {
			for (int i = 0; i < openFrames.size(); i++) {
				ChatFormFrame f = (ChatFormFrame) openFrames
						.elementAt(i);
				if (f != null) {
					if (server == f.chat && key.equals(f.getFrameKey())) {
						pending.add(f);
					}
				}
			}
		}
		return pending;
	}

	/**
	 * The whole key must match the pattern, and frames without a key are skipped.
	 */
	public static List<ChatFormFrame> findFramesByPattern(String regexp, Server server) {
		List<ChatFormFrame> pending = new ArrayList<ChatFormFrame>();
		synchronized (openFrames) {
			Pattern p = Pattern.compile(regexp);
			for (int i = 0; i < openFrames.size(); i++) {
				ChatFormFrame f = (ChatFormFrame) openFrames.elementAt(i);
				if (f != null && server == f.chat) {
					String key = f.getFrameKey();
					if (key != null && p.matcher(key).matches()) {
						pending.add(f);
					}
				}
			}
		}
		return pending;
	}

	/**
	 * Keys are built from simple class names, for example
	 * "ff.ChatFormFrame.Panel.Panel.TextPanel". Sibling panels of the same class share a key, so
	 * the last one saved wins. Only positive deltas are saved, and restoring uses the delayed
	 * setter.
	 */
	private static void saveOrRestoreDeltas(Map<String, Integer> map,
			String pathFromRoot, Component c, boolean restore) {
		String pathHere = pathFromRoot + "." + c.getClass().getSimpleName();
		if (c instanceof TextPanel) {
			if (restore) {
				Integer delta = map.get(pathHere);
				if (delta != null) {
					((TextPanel) c).inhalt.setDeltaDelayed(delta);
				}
			} else {
				int delta = ((TextPanel) c).inhalt.getDelta();
				if (delta > 0) {
					map.put(pathHere, Integer.valueOf(delta));
				}
			}
		} else if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (Component child: children) {
				saveOrRestoreDeltas(map, pathHere, child, restore);
			}
		}
	}

	/**
	 * Drops disposed frames, found by their null nameMap. The first frame with a component named
	 * "/m ?:..." whose text panel belongs to botIm is marked pending before "/m ?" is sent, so the
	 * reply's takeOrCreate reuses that frame.
	 */
	public static void refreshFromFrame(GroupFrame gf, GroupChat botIm) {
		String keyStart = "/m ?:";
		outer: for (int ffi = 0; ffi < openFrames.size(); ffi++) {
			ChatFormFrame f = (ChatFormFrame) openFrames.elementAt(ffi);
			if (f != null) {
				Hashtable nameMap = f.nameMap;
				if (nameMap == null) {
					openFrames.removeElementAt(ffi);
					ffi--;
				} else {
					for (Enumeration e = nameMap.keys(); e.hasMoreElements();) {
						String key = (String) e.nextElement();
						if (key.startsWith(keyStart)
								&& ((TextPanel) nameMap.get(key))
										.getGroupChatInstance() == botIm) {
							ChatFormFrame.setPending(f);
							gf.sendMsg("/m ?", false, true);
							break outer;
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the clicked state on the first text panel named COMPONENT_ID that belongs to parentim,
	 * then stops.
	 */
	public static void setClickedImage(Protocol p, GroupChat parentim) {
		String imNr = p.getString("COMPONENT_ID");
		int state = p.getInt("IMAGE_ID");
		synchronized (openFrames) {
			for (int ffi = 0; ffi < openFrames.size(); ffi++) {
				ChatFormFrame f = (ChatFormFrame) openFrames.elementAt(ffi);
				if (f != null && f.nameMap != null) {
					Hashtable nameMap = f.nameMap;
					for (Enumeration e = nameMap.keys(); e.hasMoreElements();) {
						String key = (String) e.nextElement();
						if (key.equals(imNr)
								&& (nameMap.get(key) instanceof TextPanel)) {
							if (((TextPanel) nameMap.get(key))
									.getGroupChatInstance() == parentim) {
								((TextPanel) nameMap.get(key)).inhalt
										.setClickedState(new Integer(state), false);
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sends each distinct frame key of gc's frames once, and sends nothing when there are none.
	 */
	public static void sendOpenedList(GroupChat gc) {
		boolean contains = false;
		Protocol toSend = gc.protocol.newProtocol_2(
				"FRAMESTRING_INITIALIZE_OPENED");
		synchronized (openFrames) {
			Set<String> pendingIds = new HashSet<String>();
			for (int i = 0; i < openFrames.size(); i++) {
				ChatFormFrame frame = (ChatFormFrame) openFrames
						.elementAt(i);
				if (frame != null) {
					if (gc == frame.chat) {
						String frameKey = frame.getFrameKey();
						if (frameKey != null) {
							if (pendingIds.add(frameKey)) {
								toSend.addToArray("OPENED_FS_ID", frameKey);
								contains = true;
							}
						}
					}
				}
			}
		}
		if (contains) {
			gc.put(toSend);
		}
	}

	/**
	 * Returns the live vector, which is null after dispose.
	 */
	public Vector getComponentList() {
		return components;
	}
}
