/*
 * Drives an e-mail opt-in verification dialog for a group chat. The constructor subscribes to
 * START_OPTIN_VERIFY events. treat stores the nick, security token and e-mail from the event's
 * Protocol, then opens a confirmation form or an entry form with an e-mail field. Both forms route
 * their chat commands back to visitMe. There "/optinverify request" sends an OPTIN_VERIFY message
 * built from those stored fields, and "/optinverify new" reopens the entry form on the general
 * executor.
 */
package unnamed;

import base.ChatCommantInterceptor;
import base.GroupChat;
import base.PrivateFrameParent;
import base.TextPanel;
import base.event.IEventObserver;
import base.event.IEventToken;
import base.misc.OptinMailVerify$NullPointerException;
import base.module.Protocol;

import java.awt.Frame;

public class OptinVerifyHandler implements IEventObserver, ChatCommantInterceptor {

    private final GroupChat chat;
    private String securityToken;
    private String nick;
    private String email;
    private static final Object[] EVENT_NAMES = new Object[] { "START_OPTIN_VERIFY" };

    public OptinVerifyHandler(GroupChat chat) {
	this.securityToken = null;
	this.nick = null;
	this.email = null;
	this.chat = chat;
	chat.getEventObservers().registerObserver(EVENT_NAMES, this);
    }

    @Override
    public boolean treat(IEventToken eventToken) {
	boolean treated = false;
	if (eventToken instanceof Protocol) {
	    Protocol protocol = (Protocol) eventToken;
	    nick = protocol.getString("NICK");
	    String sec = protocol.getString("SECURITYTOKEN");
	    // A token of one character or less keeps the previous one, so an event without a usable
	    // token does not erase the token stored earlier.
	    securityToken = (sec != null && sec.length() > 1) ? sec : securityToken;
	    email = protocol.getString("EMAIL");
	    treated = true;
	    if (protocol.getString("ERRORSTR") != null && !protocol.getString("ERRORSTR").isEmpty()) {
		openErrorVerifyWindow(protocol.getString("ERRORSTR"));
	    } else {
		// With no error text, an address of four or more characters opens the confirmation form;
		// anything shorter reopens the entry form, e.g. "a@b" has three characters and gets the
		// entry form.
		if (email != null && email.length() > 3)
		    openVerifyWindow();
		else
		    openErrorVerifyWindow(protocol.getString("ERRORSTR"));
	    }

	}
	return treated;
    }

    @Override
    public boolean visitMe(GroupChat chat, PrivateFrameParent pfp, Frame f, TextPanel topMostPanel, String line, boolean console, boolean iamMod, boolean iamOp, boolean isPrivate) {
	try {
	    if (line.startsWith("/optinverify new")) {
		AppletUtils.runOnGeneralExecutor(new Runnable() {
		    @Override
		    public void run() {
			try {
			    showVerifyWindowFor(OptinVerifyHandler.this, null);
			} catch (OptinMailVerify$NullPointerException e) {
			}
		    }
		});
		return true;
	    }
	    if (line.startsWith("/optinverify request")) {
		// send request "please send mail"
		email = topMostPanel.getTextField(1234).getText();
		Protocol request = this.chat.getProtocolTranscoder().newProtocol("OPTIN_VERIFY");
		request.setString("NICK", nick);
		request.setString("SECURITYTOKEN", securityToken);
		request.setString("EMAIL", email);
		this.chat.put(request);
		return true;
	    }

	    return false;
	} catch (OptinMailVerify$NullPointerException e) {
	    return false;
	}
    }

    private final void openVerifyWindow() {
	try {
	    TextPanel panel = (TextPanel) ChatFormFrame.openFormFrame(TextLookup.getById(137),
		    TextLookup.getById(138),
		    TextLookup.getById(140)
			    + TextUtils.escapeWikiMarkup(email)
			    + TextLookup.getById(141),
		    chat, 465, // Width
		    330, // Height
		    new String[0],
		    null).findComponent("dtpid");
	    panel.setChatCommandIntercept(this);
	} catch (OptinMailVerify$NullPointerException e) {
	}
    }

    private final void openErrorVerifyWindow(String Error) {
	String content = TextLookup.getById(139)
		+ //
		(Error != null && Error.length() > 3 ? ("°R°_" + Error + "_°°##") : "")
		+ //
		"#°>center<°" //
		+ //
		"°20>{textfield}1234||onEnter|_c/optinverify request|width|200|heigth|25" //
		+ //
		"<°°°# # # #_" //
		+ //
		"°15>{button}  OK  ||call|_c/optinverify request|width|97|heigth|30" //
		+ //
		"<°";

	TextPanel panel = (TextPanel) ChatFormFrame.openFormFrame(TextLookup.getById(137),
		TextLookup.getById(138),
		content, chat, 465, // Width
		Error != null ? 370 : 330, // Height
		new String[0],
		null).findComponent("dtpid");
	panel.setChatCommandIntercept(this);
    }

    public static void showVerifyWindowFor(OptinVerifyHandler optinVerifyHandler, String Error) {
	try {
	    optinVerifyHandler.openErrorVerifyWindow(Error);
	} catch (OptinMailVerify$NullPointerException e) {
	}
    }

}
