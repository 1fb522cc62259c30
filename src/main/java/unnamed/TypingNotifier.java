package unnamed;

import base.CommonTextField;
import base.IGroupChat;
import base.extension.typingnotification.TypingNotificator$ArrayOutOfBoundsException;
import base.module.Protocol;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class TypingNotifier implements KeyListener {
	private static final int MIN_MESSAGE_LENGTH = 10;

	private final IGroupChat chat;
	private final Collection<String> nicknames;
	private long lastSentTime = System.currentTimeMillis();

	private String lastText = null;

	public TypingNotifier(IGroupChat chat, String nickname) {
		this(chat, Arrays.asList(nickname));
	}

	public TypingNotifier(IGroupChat chat, Collection<String> nicknames) {
		this.chat = chat;
		this.nicknames = nicknames;
	}

	/**
		Sends a TYPING_NOTIFICATION packet to the specified recipients.
	*/
	private final void sendTypingNotification() {
		try {
			if (nicknames.size() < 1) return;

			Protocol request = chat.getProtocolTranscoder().newProtocol_2("TYPING_NOTIFICATION");

			for (String nickname : nicknames) {
				request.addToArray("NICKNAME", nickname);
			}
			chat.put(request);
		} catch(TypingNotificator$ArrayOutOfBoundsException ex) {
		}
	}

	@Override
	public void keyTyped(KeyEvent event) {
		if(isTextChanged(event)) {
			long time = System.currentTimeMillis();
			// at most one notification every 3 seconds
			if(lastSentTime < time - TimeUnit.SECONDS.toMillis(3)) {
				lastSentTime = time;
				sendTypingNotification();
			}
		}
	}

	/**
		Compares the length of the current text with the length of the previously typed text
		@param e the {@link KeyEvent}, used to check if the {@link CommonTextField} has already typed text
		@return true if the length of the text is now different, or false if the text has at most 10 characters, has the same length or starts with a slash
	*/
	private final boolean isTextChanged(KeyEvent e) {
		if(e.getComponent() instanceof CommonTextField) {
			CommonTextField commonTextField = (CommonTextField) e.getComponent();

			// lastText is only updated when this returns false. So once the text is longer than 10
			// characters and does not start with "/", every later length change keeps comparing
			// against that older snapshot.
			if(commonTextField.getText().length() > MIN_MESSAGE_LENGTH && lastText != null
					&& (lastText.length() != commonTextField.getText().length() && !commonTextField.getText().startsWith("/"))) {
				return true;
			}
			lastText = commonTextField.getText();
		}
		return false;
	}

	@Override
	public void keyPressed(final KeyEvent keyEvent) {
	}

	@Override
	public void keyReleased(final KeyEvent keyEvent) {
	}
}
