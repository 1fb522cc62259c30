/*
 * Shows a picture or a timed "snap" sent by another user in a frame built around a Stage. Three
 * sprites sit on the stage, laid out by a MultiLayout: the photo, an info panel and a countdown. A
 * photo loads straight from its URL. A snap needs two separate asynchronous inputs: the encrypted
 * bytes, delivered through putBytes or putInt, and a password, delivered as a SNAP_PASSWORD
 * protocol to treat. decodeImage runs when the second of them arrives. Once a snap is decoded,
 * pressing the mouse reveals it and starts the timer on the first press. Releasing the button or
 * leaving the stage covers it again. When the timer ends, the snap is disabled and the frame
 * disposed.
 */
package unnamed;

import ani.AlignmentPoint;
import ani.Stage;
import ani.TextPanelSprite;
import ani.layout.MultiLayout;

import base.GroupChat;
import base.KImage;
import base.event.IEventObserver;
import base.event.IEventToken;
import base.module.Protocol;
import base.snaps.SnapInfo;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

import javax.swing.WindowConstants;

/**
 * Diese Klasse wird dafür verwendet, ein Bild oder Snap anzuzeigen.
 */
public final class SnapFrame extends GroupChatFrame implements
		ActionListener, LoadListener, IEventObserver, KeyListener, WindowListener,
		WindowFocusListener, MouseListener {
	private static final long serialVersionUID = 6031359164640342513L;

	/**
	 * Receives the stage's component events and repositions each sprite by the constraints given
	 * with layout.add.
	 */
	private final MultiLayout layout = new MultiLayout();

	private final ImageSprite photoSprite;

	private final TextPanelSprite countdownSprite;

	private final TextPanelSprite infoSprite;

	private final SnapInfo snapInfo;

	private final Stage stage;

	/**
	 * Holds the downloaded encrypted bytes until the password arrives as well. decodeImage clears
	 * it afterwards.
	 */
	private byte[] imageData;

	private String password;

	/**
	 * Non-null only after a successful decode. It keeps decodeImage from running twice, and
	 * startCountdown does nothing until it is set.
	 */
	private KImage image;

	/**
	 * A single shared key object, so registration and removal of the observer use the same key.
	 */
	private static final Object[] snapPasswordKey = new Object[] { "SNAP_PASSWORD" };

	private final GroupChat chat;

	public SnapFrame(SnapInfo snapInfo, GroupChat groupChat) {
		super("ImageFrame");
		this.snapInfo = snapInfo;
		chat = groupChat;
		setTitle((snapInfo.isSnap() ? "Augenblick von " : "Bild von ")
				+ snapInfo.getSender());

		// The stage has a fixed 2000 by 2000 area with scaling disabled; MultiLayout does the
		// placing on resize.
		stage = new Stage(groupChat, 0, 0, 2000, 2000);
		stage.setParent(this);
		stage.setName(getName());
		stage.setScalingEnabled(false);
		stage.addActionListener(this);
		getContentPane().add(stage);
		stage.setOpaque(true);
		stage.setBackground(Color.BLACK);
		stage.addKeyListener(this);
		addWindowListener(this);
		addWindowFocusListener(this);
		stage.addMouseListener(this);
		stage.addComponentListener(layout);

		countdownSprite = new TextPanelSprite(160, groupChat, "countdown", 100,
				100, false, 20, 100, true, false);
		countdownSprite.setVisible(false);
		stage.addSprite(countdownSprite);
		layout.add(countdownSprite, new Object[] { AlignmentPoint.TOP });

		infoSprite = new TextPanelSprite(160, groupChat, "info", 200, 150,
				false, 20, 100, true, false);
		infoSprite.setVisible(false);
		infoSprite
				.getPanel()
				.print(
						"##°>CENTER<>snaps/icon_snap_light.png<W°#Klicke und halte die Maustaste gedrück,"
								+ "#um diesen Augenblick anzuzeigen."
								+ "#Du kannst ihn für "
								+ snapInfo.getSnapMillis() / 1000
								+ " Sekunden anschauen.");
		stage.addSprite(infoSprite);
		layout.add(infoSprite, new Object[] { "COVER_WIDTH",
				AlignmentPoint.LEFT });

		photoSprite = new ImageSprite(100, "img", groupChat
				.getImageFromCacheOrInitAsyncLoading(
						"pics/gui/attachment_photo.png", stage));
		photoSprite.setKeepAspectRatio(true);
		stage.addSprite(photoSprite);
		layout.add(photoSprite, new Object[] { "COVER" });

		// Only snaps go through the encrypted fetch and password request. A photo's image variable
		// stays null, so the mouse handlers do nothing for it.
		if (snapInfo.isFoto()) {
			photoSprite.setImage(groupChat.getImageFromCacheOrInitAsyncLoading(
					snapInfo.getUrl() + "&...jpg", stage));
			photoSprite.setScaleToFit(true);
		} else if (snapInfo.isSnap()) {
			photoSprite
					.setImage(groupChat.getImageFromCacheOrInitAsyncLoading(
							"pics/layout/load_indicator_large.gif", stage));
			photoSprite.setScaleToFit(false);
			// When snapsEnabled is false, the snap stays on the loading indicator.
			if (groupChat.snapsEnabled) {
				EncryptedImageLoader.fetchData(snapInfo.getUrl(), this,
						groupChat);
				// The observer is registered before the request is put, so the password reply can
				// be received.
				groupChat.getEventObservers().registerObserver(
						SnapFrame.snapPasswordKey, this);
				Protocol reqPwd = groupChat.protocol
						.newProtocol_2("REQUEST_SNAP_PASSWORD2");
				reqPwd.setString("TEXT", snapInfo.getParams());
				groupChat.put(reqPwd);
			}
		}

		// Closing is left to windowClosing, which chooses between hiding and disposing.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setResizable(true);
		GroupChat.setInnerSize(this, 600, 600);
		GroupChat.setInnerMinSize(this, 250, 250);
		FramePlacer.bringToFront(this);
		FramePlacer.placeFrame(this);
		setVisible(true);
	}

	@Override
	public void dispose() {
		super.dispose();
		// snapInfo is told on every dispose, whether it comes from closing, from the timer or from
		// elsewhere.
		snapInfo.popupClosed();
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
	}

	@Override
	public void putInt(String hash, int error) {
		// A failed load shows the rejected-image placeholder.
		showError("loadError: " + error + " -> " + hash);
	}

	private final void showError(String error) {
		System.out.println("SNAP ERROR: " + error);
		countdownSprite.setVisible(false);
		infoSprite.setVisible(false);
		photoSprite.setVisible(true);
		photoSprite.setImage(chat.getImageFromCacheOrInitAsyncLoading(
				"pics/gui/attachment_photo_rejected.png", stage));
		photoSprite.setScaleToFit(false);
		stage.repaint();
	}

	@Override
	public void putBytes(String url, byte[] data, String error) {
		// Callbacks for any URL other than this snap's are ignored.
		if (snapInfo.getUrl().equals(url)) {
			if (AppletUtils.stopped) {
				// While AppletUtils.stopped is set, payloads over 200 bytes are written to
				// snapDump.dat in the working directory. An existing file is never overwritten, so
				// only the first dump is kept.
				if (data.length > 200) {
					File f = new File("snapDump.dat");
					if (!f.isFile())
						try {
							FileOutputStream out = new FileOutputStream(f);
							out.write(data);
							out.close();
							System.out
									.println("DEBUG snapDump: "
											+ f.getAbsolutePath());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
				}
			}
			// A payload of 5 bytes or fewer, or one starting with "ERROR", is shown as error text
			// instead. For example, "ERROR: expired" goes to showError.
			if (data.length > 5 && !"ERROR".equals(new String(data, 0, 5))) {
				imageData = data;
				decodeImage();
			} else
				try {
					showError(new String(data, "UTF8"));
				} catch (UnsupportedEncodingException ex) {
				}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see base.event.IEventObserver#treat(base.event.IEventToken)
	 */
	@Override
	public boolean treat(IEventToken evt) {
		if (evt instanceof Protocol) {
			Protocol p = (Protocol) evt;
			// Only a SNAP_PASSWORD whose LONG_ID equals this snap's foto id is taken; every other
			// token returns false.
			if (p.isType("SNAP_PASSWORD")
					&& p.getLong("LONG_ID") == snapInfo.getFotoId()) {
				password = p.getString("TEXT");
				decodeImage();
				return true;
			}
		}
		return false;
	}

	private final void decodeImage() {
		// Decoding needs both the bytes and the password, and either may arrive first. Both are
		// cleared after a single attempt, so a failed decode is not retried.
		if (imageData != null && password != null && image == null) {
			Image img = EncryptedImageLoader.decryptImage(imageData,
					password);
			if (img != null) {
				image = new KImage(img, "snap" + snapInfo.getFotoId());
				showSnap();
			} else
				showError("error decoding image");
			imageData = null;
			password = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyTyped(KeyEvent evt) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyPressed(KeyEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyReleased(KeyEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowOpened(WindowEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		// A snap whose showing is not over is only hidden, keeping the frame. Anything else is
		// disposed, which later fires windowClosed.
		if (snapInfo.isSnap() && !snapInfo.isSnapShowOver())
			setVisible(false);
		else
			dispose();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowClosed(WindowEvent e) {
		// Stops receiving password protocols once the window is closed.
		chat.getEventObservers().removeObserver(snapPasswordKey, this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowIconified(WindowEvent e) {
		onFocusChanged(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowActivated(WindowEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowDeactivated(WindowEvent e) {
		onFocusChanged(false);
	}

	private final void onFocusChanged(boolean gotFocus) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.WindowFocusListener#windowGainedFocus(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowGainedFocus(WindowEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.WindowFocusListener#windowLostFocus(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowLostFocus(WindowEvent e) {
		onFocusChanged(false);
	}

	private final void startCountdown() {
		if (image != null) {
			// The timer is started only if the show never began. Later presses just reveal the
			// image again.
			if (snapInfo.isSnapShowOver()) {
				showDisabled();
				return;
			}
			photoSprite.setImage(image);
			photoSprite.setScaleToFit(true);
			photoSprite.setVisible(true);
			if (snapInfo.isSnap()) {
				infoSprite.setVisible(false);
				if (!snapInfo.isSnapShowStarted()) {
					// The duration is read before startShowSnap changes the snap's state.
					final long showMillis = snapInfo.getSnapMillis();
					snapInfo.startShowSnap();
					countdownSprite
							.getPanel()
							.print(
									"##°>CENTER<>snaps/icon_snap_timer...countdown_"
											+ showMillis
											+ "~W~arc~7~11~22~21.aa.alwayscopy.png<°#_°15W>{textborder}<>{countdown}time="
											+ showMillis
											+ "<>{textborder}<°_");
					countdownSprite.addAnimationStep(new CountdownStep(
							(int) showMillis));
					// Example: a 10000 ms snap is disabled at 10 s, and the frame is disposed 1.5
					// s later, at 11.5 s.
					AppletUtils.runAfterDelay(showMillis, new Runnable() {
						@Override
						public void run() {
							showDisabled();
							snapInfo.stopShowSnap();
						}
					});
					AppletUtils.runAfterDelay(showMillis + 1500,
							new Runnable() {
								@Override
								public void run() {
									dispose();
								}
							});
				}
			}
			stage.repaint();
		}
	}

	/**
	 * Covers the decoded snap again: countdown and info are shown, the photo hidden. Because
	 * release and exit both call this, the image is visible only while the button is held.
	 */
	private final void showSnap() {
		if (image != null && snapInfo.isSnap()) {
			if (snapInfo.isSnapShowOver()) {
				showDisabled();
				return;
			}
			countdownSprite.setVisible(true);
			infoSprite.setVisible(true);
			photoSprite.setVisible(false);
			stage.repaint();
		}
	}

	private final void showDisabled() {
		if (snapInfo.isSnap()) {
			// Marks the snap as no longer viewable before showing the disabled image.
			snapInfo.setCanView(false);
			countdownSprite.setVisible(false);
			infoSprite.setVisible(false);
			photoSprite.setImage(chat.getImageFromCacheOrInitAsyncLoading(
					"pics/gui/snap_disabled.png", stage));
			photoSprite.setScaleToFit(false);
			photoSprite.setVisible(true);
			stage.repaint();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		startCountdown();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		showSnap();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseExited(MouseEvent e) {
		showSnap();
	}

}
