package unnamed;

/**
 * English Text Translations
 *
 */
public class EnglishStrings {
	
	/**
	 * Same layout and rules as GermanStrings, registered under the prefix "EnglishStrings.". This
	 * table only holds the numeric ids and the videochat keys. With EnglishStrings as the context,
	 * every global.*, messenger.*, quests.* and stapp.* key returns "missing textkey! [key]". Ids
	 * 23 and 111 appear only here, and id 22 is in neither table, so getById(22) always gives the
	 * missing-key text. Ids 137 to 141 hold the English text of the registration dialog.
	 * Id 141 holds markup with a
	 * command link, a button and its width and height; it is passed on unchanged and is meant to
	 * be read by the renderer rather than the reader. Row order does not matter unless a key
	 * repeats, because a HashMap holds the entries; in that case the later row wins.
	 */
	public static String[][] translations = {
			
			// static translations.
			{"3", "Nickname: "},
			{"5", "Channel: "},
			{"27", "-SENT-"},
			{"49", "Scrollspeed: "},
			{"71", ",  Nick: "},
			{"72", "Channel: "},
			{"0", "English"},
			{"1", "Enter"},
			{"2", "Connecting ..."},
			{"4", "Password: "},
			{"6", "Connecting to server - please wait ..."},
			{"7", "you"},
			{"8", " (private to "},
			{"9", "you"},
			{"10", " (private"},
			{"11", " arrives."},
			{"12", " arrives here from channel \""},
			{"13", "\"."},
			{"14", " left us."},
			{"15", " changes to channel \""},
			{"16", "The connection has been interrupted. Please reload."},
			{"17", "NICK has entered the channel."},
			{"18", "You have opened this channel in another window."},
			{"19", "Private Talk with "},
			{"20", "NICK has send a private message to you."},
			{"21", " (to "},
			{"23", "Preferred"},
			{"24", " to "},
			{"25", "ZIP Code: "},
			{"26", "This command can only be used in a 'Private Talk'-frame."},
			{"48", "Please wait ..."},
			{"50", "Only private messages are shown."},
			{"51", "All messages are shown."},
			{"52", "Only important messages are shown."},
			{"53", "Election: "},
			{"54", "-- Click here --"},
			{"55", "Candidates:"},
			{"56", "Submit votes"},
			{"57", "Positive"},
			{"58", "Negative"},
			{"59", "Choose nicks from list and# places votes with °R°_-_°r° and °G°_+_°r°#(_"},
			{"60", "_ neg. and _"},
			{"61", "_ pos. votes)"},
			{"62", "Click \"select all\" and enter CTRL-C to copy text into the clipboard."+
					"Then place the cursor where you want to insert the text and hit CTRL-V to paste it."},
			{"63", "No connection to server. (Firewall)"},
			{"64", "Server is under maintenance.\nRetry in "},
			{"66", "Reconnect"},
			{"67", "Could not load data."},
			{"68", " Categories: "},
			{"69", "This message is too long."},
			{"70", " seconds"},
			{"142", " second"},
			{"73", "Help"},
			{"74", " Report Member "},
			{"75", "Entering "},
			{"76", "Public messages"},
			{"77", "Sound"},
			{"78", "<Please type text here.>"},
			{"79", "The _\"f°B°or°R°ma°Y°tt°W°ed\"_°r°  text will be displayed here."},
			{"80", "<Copy the final text from here.>"},
			{"81", "Paste"},
			{"82", "billiards - Active player: "},
			{"83", "Your cue sticks"},
			{"84", "Critical!"},
			{"85", "Change cue stick"},
			{"86", "Pool table"},
			{"87", "click here"},
			{"88", " * (new message)"},
			{"89", "Power:"},
			{"90", "Handling:"},
			{"91", "Precision:"},
			{"92", "Workmanship:"},
			{"93", "Condition:"},
			{"99", "°B20°Usage:°r°#"+
					"Please enter the first characters of the nickname you want to vote for into the search field. Then select the nickname from the list and distribute your votes with °R°_-°r°_ and °G°_+°r°_."+
					"#In the end, click _Submit vote_."},
			{"100", "... nickname not found."},
			{"101", "... please use the search field"},
			{"102", " entries"},
			{"103", "°A°no nickname selected"},
			{"104", "°20B°Your votes:°r°#"},
			{"105", "#_Positive votes_ (still left: "},
			{"106", "_Negative votes_ (still left: "},
			{"107", "--- Categories ---"},
			{"108", "Please wait - loading pool table..."},
			{"109", "Please wait..."},
			{"110", " (public)°°"},
			{"111", "Betafeedback"},
			{"112", "private to "},
			{"113", "<html>Your message to "},
			{"114", "Open dialog in popup"},
			{"115", "No search results."},
			{"116", "Search"},
			{"117", "Remember Me"},
			{"118", "Reenter"},
			{"119", "Reconnect to server."},
			{"120", "Connection establishment"},
			{"121", "Connecting to cardserver."},
			{"122", "Connection to carserver failed."},
			{"123", "$COUNT characters left"},
			{"124", "$COUNT characters too much"},
			{"125", "$NICK - settings"},
			{"126", "  Save  "},
			{"127", "  Cancel  "},
			{"128", "Edit"},
			{"129", "You haven't saved all your information. Do you want to save it before closing the window?"},
			{"130", "Save Your Data"},
			{"131", "Friends"},
			{"132", "Profile of "},
			{"133", "Font Size"},
			{"134", "Font Color"},
			{"135", "Insert Link"},
			{"136", "URL or Nickname"},
			{"137", "Complete registration"},
			{"138", "°19°Your registration is almost complete!"},
			{"139", "##To which address should we send the verification email?##"},
			{"140", "##We have sent an email to _"},
			{"141", "_ containing a _verification link_.##Open the email now and click the link, then you can start chatting right away.##_°BB>_rResend email|/optinverify new<°°°# # #°>center<°°15>{button}  OK  ||call|_c|width|97|heigth|30<°"},
			
			// videochat
			{ "videochat.error.startwebcam", "Failed to start video." },
			{ "videochat.error.connect", "Failed to connect to the video server." },
			{ "videochat.ui.startvideo", "Start video" },
			
	};
}
