/*
 * Intercepts copy, cut and paste keystrokes across the application and carries them out through
 * the JNLP ClipboardService, and offers file open and save through either a Swing file chooser or
 * the JNLP file services. install registers one KeyEventDispatcher with the keyboard focus
 * manager. For each key event the dispatcher maps the keys to an action, resolves the focused text
 * component, and moves text between its selection and the clipboard service, which is looked up
 * lazily and kept in a static field. A handled event returns true, so the component itself never
 * sees it. File dialogs use the Swing chooser when AppletUtils.stopped is set and the JNLP
 * services otherwise, returning results as FileSelection wrappers.
 */
package unnamed;

import ani.Sprite;
import ani.Stage;

import base.GroupChat;
import base.JNLPApiSupport$Exception;

import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.TextComponent;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.jnlp.ClipboardService;
import javax.jnlp.FileContents;
import javax.jnlp.FileOpenService;
import javax.jnlp.FileSaveService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/** allows to listen on copy and paste events */
public class ClipboardActions {
	
	/**
	 * Action codes returned by actionFor. Only codes above ACTION_NONE are dispatched, and any
	 * code other than copy or cut is treated as paste.
	 */
	private static final int ACTION_NONE = 0;
	private static final int ACTION_COPY = 1;
	private static final int ACTION_PASTE = 2;
	private static final int ACTION_CUT = 3;
	
	/**
	 * Chat used for error logging; install also checks it to tell whether the dispatcher is
	 * already installed.
	 */
	private static GroupChat chat = null;
	
	/**
	 * Clipboard service, looked up on the first dispatched action and reused afterwards.
	 */
	private static ClipboardService cnp = null;
	
	/**
	 * JNLP file services, cached after the first successful lookup; a failed lookup leaves them
	 * null, so the next availability check tries again.
	 */
	private static FileOpenService fileOpenService = null;
	private static FileSaveService fileSaveService = null;
	
	/**
	 * Runs before the focused component gets the key event; returning true consumes the event,
	 * while false lets normal processing continue.
	 */
	private static final KeyEventDispatcher keyDispatcher = new KeyEventDispatcher() {
		@Override
		public final boolean dispatchKeyEvent(KeyEvent e) {
			//called before the component
			int ac;
			// Only a recognized shortcut is routed. An AWT TextComponent is handled only on macOS,
			// a TextFieldHost always, and a JTextComponent only when it has a document. Any other
			// focus owner falls through to return false.
			if (e != null && (ac = actionFor(e)) > 0) {
				final Component cmp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				if (AppletUtils.isMacOs && cmp instanceof TextComponent) return dispatchAction(ac, cmp);
				else if (cmp instanceof unnamed.TextFieldHost) return dispatchAction(ac, cmp);
				else if (cmp instanceof JTextComponent && ((JTextComponent)cmp).getDocument() != null){
					JTextComponent target = (JTextComponent)cmp;
					//text components often get compound, get the more specific one here if applicable
					if ((Object) target instanceof Stage) {
						Sprite activeChild = ((Stage) (Object) target).getFocusedSprite();
						if (activeChild instanceof unnamed.WidgetSprite) {
							Component activeWidget = ((unnamed.WidgetSprite)activeChild).getWidget();
							if (activeWidget instanceof JScrollPane) activeWidget = ((JScrollPane)activeWidget).getViewport().getView();
							if (activeWidget instanceof JTextComponent && activeWidget != null) target = (JTextComponent)activeWidget;
						}
					}
					return dispatchAction(ac, target);
				}
			} else if (e.getID() == KeyEvent.KEY_PRESSED &&
					((e.getModifiers() == KeyEvent.META_MASK) && e.getKeyCode() == KeyEvent.VK_W)) {
				//META + W closes the frame
				Component component = e.getComponent();
				
				// Meta+W with no other modifier climbs the parent chain to the nearest JFrame or
				// the top-most ancestor, then hides and disposes it if it is a Frame. The event is
				// still not consumed.
				while(!(component instanceof JFrame) && component.getParent() != null) {
					component = component.getParent();
				}
				if (component instanceof Frame) {
					((Frame)component).setVisible(false);
					((Frame)component).dispose();
				}
			}
			return false;
		}
		// Resolves the clipboard service on first use, then routes by component type; a
		// TextFieldHost recurses on its inner text field. Each checked failure is logged when a
		// chat is installed and returns false, so the keystroke goes on to the component.
		private final boolean dispatchAction(int ac, Component co) {
			try {
				if (getClipboardService() == null) {
					setClipboardService( (ClipboardService) ServiceManager.lookup("javax.jnlp.ClipboardService") ); 
				}
				if (co instanceof TextFieldHost) {
					return dispatchAction(ac, ((TextFieldHost) co).textField);
				}
				else if (co instanceof JTextComponent) {
					return dispatchJTextComponent(ac, (JTextComponent) co);
				}
				else if (co instanceof TextComponent) {
					return dispatchTextComponent(ac, (TextComponent)co);
				}
				else {
					return false;
				}
			} catch (BadLocationException e) {
				if (getChat() != null) getChat().log("Index error on text extrcation from document", e, ""); return false;
			} catch (UnavailableServiceException e) {
				if (getChat() != null) getChat().log("No copy service or denied", e, ""); return false;
			} catch (UnsupportedFlavorException e) {
				if (getChat() != null) getChat().log("Flavour not supported", e, ""); return false;
			} catch (IOException e) {
				if (getChat() != null) getChat().log("Exception getting clipboard content", e, ""); return false;
			}
		}
		// AWT variant: the component must be editable and enabled, even for copy. Copy and cut
		// need a non-empty selection; paste needs clipboard content in the string flavor and
		// replaces the selection with it.
		private final boolean dispatchTextComponent(final int ac, final java.awt.TextComponent target) throws BadLocationException,
				UnsupportedFlavorException, IOException {
			if (!target.isEditable() || !target.isEnabled()) return false;
			else {
				if (ac == ACTION_COPY || ac == ACTION_CUT) {
					if (target.getSelectedText() != null && target.getSelectedText().length() > 0) {
						getClipboardService().setContents(new StringSelection(target.getSelectedText()));
						if (ac == ACTION_CUT) {
							replaceSelection(target, "");
						}
						activateComponent(target); return true;
					}
					else return false;
				}
				else {
					Transferable trans = getClipboardService().getContents();
					if (trans != null && trans.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.stringFlavor)) {
						String myText = (String) trans.getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor);
						replaceSelection(target, myText);
						activateComponent(target);
						return true;
					}
					else return false;
				}
			}
		}
		// Swing variant with the same rules, except that any non-null selected text, even an empty
		// one, is copied.
		private final boolean dispatchJTextComponent(final int ac, final JTextComponent target) throws BadLocationException,
				UnsupportedFlavorException, IOException {try {
			if (!target.isEditable() || !target.isEnabled()) return false;
			else {
				if (ac == ACTION_COPY || ac == ACTION_CUT) {
					if (target.getSelectedText() != null) {
						getClipboardService().setContents(new StringSelection(target.getSelectedText()));
						if (ac == ACTION_CUT) {
							replaceSelection(target, "");
						}
						activateComponent(target); return true;
					}
					else return false;
				}
				else {
					Transferable trans = getClipboardService().getContents();
					if (trans != null && trans.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.stringFlavor)) {
						String myText = (String) trans.getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor);
						replaceSelection(target, myText);
						activateComponent(target);
						return true;
					}
					else return false;
				}
			}
		} catch (JNLPApiSupport$Exception e) {return false;}}
		// Modifiers must match exactly, so Ctrl+Shift+C yields no action. Ctrl or the menu
		// shortcut key with C or Insert copies, with V pastes and with X cuts; Shift alone with
		// Insert pastes and with Delete cuts. Only KEY_PRESSED events count.
		private final int actionFor(KeyEvent e) {try { 
		   
			if (e.getID() == KeyEvent.KEY_PRESSED) {
				if (e.getModifiers() == KeyEvent.CTRL_MASK || e.getModifiers() == AppletUtils.getToolkit().getMenuShortcutKeyMask()) {//CTRL or the platform's menu shortcut key
					if (e.getKeyCode() == java.awt.event.KeyEvent.VK_C || e.getKeyCode() == java.awt.event.KeyEvent.VK_INSERT) return ACTION_COPY;
					else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_V) return ACTION_PASTE;
					else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_X) return ACTION_CUT;
				}
				else if (e.getModifiers() == KeyEvent.SHIFT_MASK) {
					if (e.getKeyCode() == java.awt.event.KeyEvent.VK_INSERT) return ACTION_PASTE;
					else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_DELETE) return ACTION_CUT;
				}
			}
			return ACTION_NONE;
		} catch (JNLPApiSupport$Exception ex) {return ACTION_NONE;}}
		// Rebuilds the whole text as prefix, new text and suffix, then collapses the selection to
		// a caret after the insert. Example: "hello world" with selection 6 to 11 and text "there"
		// gives "hello there" with the caret at 11; cut passes "" and leaves "hello " with the
		// caret at 6.
		private final void replaceSelection(javax.swing.text.JTextComponent target, String myText) throws BadLocationException {try {
			StringBuilder b = new StringBuilder();
			int selS = target.getSelectionStart();
			int selE = target.getSelectionEnd();
			b.append(target.getText(0, selS));
			b.append(myText);
			b.append(target.getText(selE, target.getText().length() - selE));
			target.setText(b.toString());
			target.setSelectionStart(selS + myText.length());
			target.setSelectionEnd(selS + myText.length());
		} catch (JNLPApiSupport$Exception e) {}}
		// Same rebuild for AWT text using substring. The second substring's end bound reduces to
		// the text length, so it takes everything after the selection.
		private final void replaceSelection(java.awt.TextComponent target, String myText) throws BadLocationException {try {
			StringBuilder b = new StringBuilder();
			int selS = target.getSelectionStart();
			int selE = target.getSelectionEnd();
			b.append(target.getText().substring(0, selS));
			b.append(myText);
			b.append(target.getText().substring(selE, selE + target.getText().length() - selE));
			target.setText(b.toString());
			target.setSelectionStart(selS + myText.length());
			target.setSelectionEnd(selS + myText.length());
		} catch (JNLPApiSupport$Exception e) {}}
	};
	
	/**
	 * Synchronized so that concurrent calls cannot register the dispatcher twice. chat is assigned
	 * before registering, so once it holds a non-null value, later calls do nothing. A failure is
	 * only reported on the console and through GroupChat.out.
	 */
	public synchronized static void install(GroupChat parent) {
		if (chat == null) {
			try {
				chat = parent;
				KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
			} catch (Throwable e) {
				System.out.println("Failure initialize JNPL-CNP"); GroupChat.out("Failure initialize JNPL-CNP");
			}
		}
	}
	
	/**
	 * Brings the frame containing c forward when that frame is not the focus owner, then focuses c
	 * inside it; components not rooted in a Frame are left alone.
	 */
	private static void activateWindow(Component c) {
		Component activeWindow = SwingUtilities.getRoot(c);
		if (activeWindow instanceof Frame) {
			Frame frame = (Frame)activeWindow;
			if (!frame.isFocusOwner()) {
				frame.setVisible(true);
				AppletUtils.requestFocusOnce(frame);
				c.requestFocusInWindow();
			}
		}
	}

	/** looks up the JNLP save service on first use; true if it is available */
	public static boolean isSaveServiceAvailable() {
		if (fileSaveService == null) {
			try {
				fileSaveService = (FileSaveService)ServiceManager.lookup("javax.jnlp.FileSaveService");
			} catch (UnavailableServiceException e) {e.printStackTrace();}
		}
		return fileSaveService != null;
	}
	
	/** looks up the JNLP open service on first use; true if it is available */
	public static boolean isOpenServiceAvailable() {
		if (fileOpenService == null) {
			try {
				fileOpenService = (FileOpenService)ServiceManager.lookup("javax.jnlp.FileOpenService");
			} catch (UnavailableServiceException e) {e.printStackTrace();}
		}
		return fileOpenService != null;
	}
	
	/**
	 * Lets the user choose where to save the stream's content.
	 * @param suggestedFilename
	 *            path hint for the save dialog of the JNLP service
	 * @param returnedFilename
	 *            suggested name of the file
	 * @return true if the content was saved
	 */
	@SuppressWarnings("resource")
	public static boolean saveFile(String suggestedFilename, String[] extensions,
			String returnedFilename, InputStream is) {
		// With AppletUtils.stopped set, the Swing chooser is used, seeded with returnedFilename,
		// and the stream is copied to the chosen file; any exception gives false. Otherwise the
		// JNLP save dialog gets the hint, extensions, stream and name, and success means it
		// returned non-null contents.
		if (AppletUtils.stopped) {
			FileHandle f = (FileHandle) showFileDialog(returnedFilename, extensions, JFileChooser.SAVE_DIALOG);
			if (f == null) return false;
			else {
				try {
					AppletUtils.copyStream(is, new FileOutputStream(FileHandle.getFile(f)));  return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		else if (isSaveServiceAvailable()) {
			try {
				return fileSaveService.saveFileDialog(suggestedFilename, extensions, is, returnedFilename) != null;
			} catch (IOException e) {e.printStackTrace();return false;}
		}
		return false;

	} 

	/**
	 * @param filenameHint
	 *            a hint for what name should be initially presented to the user in the open file dialog
	 * @return null if cancelled 
	 */
	public static InputStream openStream(String filenameHint, String[] extensions) {try {
		// Null covers both a cancelled dialog and an IOException while opening the chosen file.
		FileSelection f = openFile(filenameHint, extensions);
		return f == null ? null : f.openStream();
	} catch (IOException e) {return null;}}
	
	/**
	 * Same branching as saveFile: the Swing chooser when AppletUtils.stopped is set, else the JNLP
	 * open dialog, whose result is wrapped in a FileContentsHandle. Returns null on cancel, on
	 * IOException or when no service is available.
	 */
	public static FileSelection openFile(String filenameHint, String[] extensions) {
		if (AppletUtils.stopped) {
			return showFileDialog(filenameHint, extensions, JFileChooser.OPEN_DIALOG);
		}
		else if (isOpenServiceAvailable()) {
			try {
				FileContents contents = fileOpenService.openFileDialog(filenameHint, extensions);
				return contents == null ? null : new FileContentsHandle(contents);
			} catch (IOException e) {e.printStackTrace();return null;}
		}
		return null;
	} 
	
	/**
	 * @param filenameHint
	 *            a hint for what name should be initially presented to the user in the open file dialog
	 * @return A FileHandle allowing access to
	 *            the chosen file. If the user cancelled the file selection then this will be null.
	 */
	private static FileSelection showFileDialog(String filenameHint, final String[] extensions,
			int dialogType) {
		// Starts in the chooser's default directory with the hint preselected; only files are
		// selectable.
		JFileChooser fChooser = new JFileChooser("");
		fChooser.setSelectedFile(new File(filenameHint));
		fChooser.setDialogType(dialogType);
		fChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Names common image types; returning null for other extensions and for icons lets the
		// look and feel's default view supply them.
		fChooser.setFileView(new FileView() {
            @Override
            public String getTypeDescription(File f) {
                // Get the file's extension.
                String extension = AppletUtils.getFileExtension(f);
                String type = null;

                if (extension != null) {
                    if (extension.equals("jpeg") || extension.equals("jpg")) {
                        type = "JPEG Image";
                    } else if (extension.equals("gif")) {
                        type = "GIF Image";
                    } else if (extension.equals("tiff") || extension.equals("tif")) {
                        type = "TIFF Image";
                    } else if (extension.equals("png")) {
                        type = "PNG Image";
                    }
                }
                return type;
            }
            @Override
        		public Icon getIcon(File f) {
				    return null;
		    }
        });
		fChooser.setVisible(true);
		fChooser.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {try {
				return "Bilder (*." + TextUtils.joinObjects(", *.", (Object[]) extensions) + ")";
			} catch (JNLPApiSupport$Exception e) {return null;}}
			@Override
			public boolean accept(File pathname) {try {
				// Directories pass so the user can navigate. File names are lowercased before the
				// suffix test, so extensions only match when given in lower case.
				if (pathname.isDirectory()) return true;
				else {
					String name = pathname.getName().toLowerCase();
					for (String ext : extensions) {
						if (name.endsWith(ext)) return true;
					}
					return false;
				}
			} catch (JNLPApiSupport$Exception e) {return false;}}
		});
		// Stays -1 for any dialog type other than open or save, which yields null just like a
		// cancel.
		int returnValue = -1;
		if (dialogType == JFileChooser.OPEN_DIALOG) returnValue = fChooser.showOpenDialog(null);
		else if (dialogType == JFileChooser.SAVE_DIALOG) returnValue = fChooser.showSaveDialog(null);
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			return new FileHandle(fChooser.getSelectedFile());
		}
		return null;
	}
	public static ClipboardService getClipboardService() {
		return cnp;
	}
	/**
	 * Returns its argument, so a caller can assign and use the service in one expression.
	 */
	public static ClipboardService setClipboardService(ClipboardService clipboardService) {try {
		cnp = clipboardService; return clipboardService;
	} catch (JNLPApiSupport$Exception e) {return null;}}
	/** may be null */
	public static GroupChat getChat() {
		return chat;
	}
	public static void activateComponent(Component comp) {
		activateWindow(comp);
	}
	
	/**
	 * Common view of a chosen file, backed either by a local File from the Swing chooser or by
	 * JNLP FileContents.
	 */
	public static interface FileSelection {
		public String getName() throws IOException;
		public InputStream openStream() throws IOException;
		public boolean isWritable() throws IOException;
		public boolean isReadable() throws IOException;
	}
	private static class FileHandle implements FileSelection {
		private final File file;
		private FileHandle(File file) {
			this.file = file;
		}
		@Override
		public String getName() throws IOException {
			try {
				return file.getName();
			} catch (JNLPApiSupport$Exception e) {return null;}
		}
		@Override
		public InputStream openStream() throws IOException {
			try {
				return new FileInputStream(file);
			} catch (JNLPApiSupport$Exception e) {return null;}
		}
		@Override
		public boolean isWritable() throws IOException {
			try {
				return file.canWrite();
			} catch (JNLPApiSupport$Exception e) {return false;}
		}
		@Override
		public boolean isReadable() throws IOException {
			try {
				return file.canRead();
			} catch (JNLPApiSupport$Exception e) {return false;}
		}
		/**
		 * Static accessor that saveFile uses to reach the underlying File for writing.
		 */
		public static File getFile(FileHandle f) {
			return f.file;
		}
	}
	private static class FileContentsHandle implements FileSelection {
		private final FileContents contents;
		private FileContentsHandle(FileContents contents) {
			this.contents = contents;
		}
		@Override
		public String getName() throws IOException {
			try {
				return contents.getName();
			} catch (JNLPApiSupport$Exception e) {return null;}
		}
		@Override
		public InputStream openStream() throws IOException {
			try {
				return contents.getInputStream();
			} catch (JNLPApiSupport$Exception e) {return null;}
		}
		@Override
		public boolean isWritable() throws IOException {
			try {
				return contents.canWrite();
			} catch (JNLPApiSupport$Exception e) {return false;}
		}
		@Override
		public boolean isReadable() throws IOException {
			try {
				return contents.canRead();
			} catch (JNLPApiSupport$Exception e) {return false;}
		}
	}
}
