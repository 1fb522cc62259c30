/*
 * Watches a chat's event stream for the first protocol confirmation, protocol change or
 * channel-code token. On a protocol token it may start a login on localChat from the UI fields; on
 * a channel-code token it records whether the remember-password box is checked. The constructor
 * registers one AutoLoginObserver under three keys, and that observer removes itself after any
 * token, so it acts once. The autoLogin flag is only read when a protocol token arrives, so
 * setAutoLogin must be called before then.
 */
package unnamed;

import base.GroupChat;
import base.event.IEventObserver;
import base.event.IEventToken;
import base.extension.AutologinSupport$ArrayOutOfBoundsException;
import base.module.Protocol;

import java.awt.Checkbox;
import java.awt.Container;
import java.awt.TextField;

import javax.swing.JComboBox;

public class AutoLoginHandler {
	private final IEventObserver observer;
	private boolean autoLogin;
	/**
	 * The third key matches ChannelCodeToken, whose getToken returns Token.FIRST.
	 */
	private static final Object[] PROTOCOL_KEYS = {
		"CHANGE_PROTOCOL", "PROTOCOL_CONFIRMED", Token.FIRST
	};
	
	private final class AutoLoginObserver implements IEventObserver {
		private final JComboBox<String> combo;
		private final Checkbox passwordCheck;
		private final TextField referrerPasswd;
		private final GroupChat chat;
		private final TextField referrerUid;
		private final String TRANSLATE_TIMEOUT_HASH;
		private final String loginName;
		private final GroupChat localChat;
		private AutoLoginObserver(String loginName,GroupChat localChat,TextField referrerUid,TextField referrerPasswd,String timeoutHash,GroupChat chat,JComboBox<String> combo,Checkbox passwordCheck) {
			this.loginName = loginName;
			this.localChat = localChat;
			this.referrerUid = referrerUid;
			this.referrerPasswd = referrerPasswd;
			this.TRANSLATE_TIMEOUT_HASH = timeoutHash;
			this.chat = chat;
			this.combo = combo;
			this.passwordCheck = passwordCheck;
		}
		public boolean treat(IEventToken token) {
			if (token instanceof Protocol) {
				Protocol protocolToken = (Protocol) token;
				if ((protocolToken.isType("PROTOCOL_CONFIRMED"))
						|| (protocolToken.isType("CHANGE_PROTOCOL"))) {
					applyAutoLogin();
				}
			} else if ((token instanceof ChannelCodeToken)) {
				AppStatsReporter.addStat("$CUSTOM", "$APPREMEMBERPASSWD,"
						+ (this.passwordCheck.getState() ? "1" : "0"));
			}
			// Runs for every token, handled or not, so the observer is gone after its first call
			// whatever the token was.
			this.chat.eventObservers.removeObserver(AutoLoginHandler.getProtocolKeys(),
					AutoLoginHandler.getObserver(AutoLoginHandler.this));
			return false;
		}
		private void applyAutoLogin() {
			// With a name and a hash, login happens when the combo is empty or already shows that
			// name, filling an empty combo and user id first. With a name but no hash, login needs
			// the combo to match and a user id to be set; otherwise an empty combo gets the name
			// and login needs a user id. Without a name, login needs the autoLogin flag, stored
			// credentials on chat and a non-empty password.
			String protocol = this.loginName != null ? TextUtils.decodeUnderscores(this.loginName) : null;
			String selProtocol = (String) this.combo.getSelectedItem();
			if (!TextUtils.isNullOrEmpty(protocol)) {
				if (!TextUtils.isNullOrEmpty(this.TRANSLATE_TIMEOUT_HASH)) {
					if ((protocol.equalsIgnoreCase(selProtocol))
							|| (TextUtils.isNullOrEmpty(selProtocol))) {
						if (TextUtils.isNullOrEmpty(selProtocol)) {
							selProtocol = protocol;
							this.combo.setSelectedItem(protocol);
						}
						if (TextUtils.isNullOrEmpty(this.referrerUid.getText())) {
							// The hash is read as a base-36 number and written in decimal, e.g.
							// "10" becomes "36"; a string that is not valid base 36 throws
							// NumberFormatException here.
							this.referrerUid.setText(String.valueOf(Integer
									.parseInt(this.TRANSLATE_TIMEOUT_HASH, 36)));
						}
						this.localChat.handleLoginRequest(selProtocol,
								this.referrerUid.getText(),
								this.referrerPasswd.getText(), false);
					}
				} else if ((protocol.equalsIgnoreCase(selProtocol))
						&& (!TextUtils.isNullOrEmpty(this.referrerUid.getText()))) {
					this.localChat.handleLoginRequest(selProtocol, this.referrerUid
							.getText(), this.referrerPasswd.getText(), false);
				} else if (TextUtils.isNullOrEmpty(selProtocol)) {
					selProtocol = protocol;
					this.combo.setSelectedItem(protocol);
					if (!TextUtils.isNullOrEmpty(this.referrerUid.getText())) {
						this.localChat.handleLoginRequest(selProtocol,
								this.referrerUid.getText(),
								this.referrerPasswd.getText(), false);
					}
				}
			} else if ((AutoLoginHandler.isAutoLogin(AutoLoginHandler.this) == true)
					&& (this.chat.hasLoginCredentials())
					&& (!TextUtils.isNullOrEmpty(this.referrerPasswd.getText()))) {
				// selProtocol is whatever the combo currently shows and may be null.
				this.localChat.handleLoginRequest(selProtocol,
						this.referrerUid.getText(),
						this.referrerPasswd.getText(), false);
			}
		}
	}

	public AutoLoginHandler(GroupChat chat, Container container,
			JComboBox<String> combo, TextField referrerUid,
			Checkbox passwordCheck, TextField referrerPassword,
			GroupChat localChat, String referrerName, String timeoutHash) {
		////chat channel event observer
		this.observer = new AutoLoginObserver(referrerName, localChat, referrerUid,
				referrerPassword, timeoutHash, chat, combo, passwordCheck);

		// treat later passes this same observer instance to removeObserver.
		chat.eventObservers.registerObserver(PROTOCOL_KEYS,
				this.observer);
	}

	public void setAutoLogin(boolean autoLogin) {
		try {
			this.autoLogin = autoLogin;
		} catch (AutologinSupport$ArrayOutOfBoundsException e) {
		}
	}

	public static Object[] getProtocolKeys() {
		return PROTOCOL_KEYS;
	}

	public static IEventObserver getObserver(AutoLoginHandler impl) {
		return impl.observer;
	}

	public static boolean isAutoLogin(AutoLoginHandler impl) {
		return impl.autoLogin;
	}
}
