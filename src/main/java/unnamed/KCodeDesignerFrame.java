/*
 * Runs a designer window whose polling thread, started in the constructor, keeps an editable input
 * area, an output area and a TextPanel preview in step every 500 ms. An input edit or caret move
 * copies the caret's line to the output with '#' turned into line breaks, and an output edit is
 * written back over that line with breaks turned into '#'. Each change reprints the output in the
 * preview and stores the input in the static cachedText.
 */
package unnamed;

import base.GroupChat;
import base.TextPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class KCodeDesignerFrame extends GroupChatFrame implements Runnable {
	private static final long serialVersionUID = -3867607808552927705L;
	public TextPanel panel;
	private final boolean replaceVariables;
	/**
	 * Matches '$' plus uppercase letters and underscores ending in a letter; in "$FOO_" only
	 * "$FOO" matches.
	 */
	private final Pattern VARIABLE_PATTERN = Pattern.compile("\\$([A-Z_]*[A-Z])");

	private final JTextArea outputArea;
	private final JTextArea inputArea;
	/**
	 * Static, so it is shared by all frames and kept after closing; run restores it into the input
	 * area.
	 */
	private static String cachedText = "";
	private GroupChat chat;
	private static KCodeDesignerFrame instance;
	
	/**
	 * Builds a new frame when none exists or the last one is hidden; otherwise brings the visible
	 * one forward.
	 */
	public static void show(GroupChat chat) {
		if (instance==null||!instance.isVisible()) instance= new KCodeDesignerFrame(chat,false);
		else AppletUtils.showFrame(instance);
	}
	
	
	public KCodeDesignerFrame(GroupChat chat,boolean vars) {
		this.chat = chat;
		setTitle("ChatApp KCode Designer");
		setLayout(new BorderLayout());
		Container inputPanel = new Container(); 
		inputPanel.setLayout(new BorderLayout());
		Component dargestellt = createPanel();
		outputArea = new JTextArea("",10,50);
		outputArea.setLineWrap(true);
		outputArea.setWrapStyleWord(true);
		inputArea = new JTextArea("",10,50);
		inputArea.setEditable(true);
		inputArea.setLineWrap(false);
		inputArea.setWrapStyleWord(false);
		inputPanel.add(BorderLayout.NORTH, new JScrollPane(inputArea,ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS));
		inputPanel.add(BorderLayout.CENTER, new JScrollPane(outputArea,ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS));
		add(BorderLayout.NORTH,inputPanel);
		add(BorderLayout.CENTER,dargestellt);
		pack();
		setVisible(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		FramePlacer.placeFrame(this);
		// The polling loop in run ends once the frame is no longer visible.
		new Thread(this).start();  
		replaceVariables=vars;
	}
	
	public final Component createPanel () {
		panel=new TextPanel(chat,1000,10000,true,true,false);
		panel.setBackgroundColor(Color.WHITE);
		panel.STANDARDFONTSIZE=16;
		panel.setStandardTextColor(Color.black);
		panel.forceSize(800,400);
		return panel;
	}
	
	public final void showText(String text) {
		// The value from panel.inhalt.getDelta() is restored after clear and print so reprinting
		// does not reset it.
		int delta=panel.inhalt.getDelta();
		panel.clear();
		if(replaceVariables) {
			
			// Lines starting with a slash and uppercase letters or underscores are wrapped in
			// fixed codes, with the prefix placed before the captured line break; the second pass,
			// which also accepts digits, only matches lines that still start with a slash.
			text=text.replaceAll("(^|\\n)(\\/[A-Z_]+)","\u00A7\u00B0%00\u00B0$1\u00B020A\u00B0_$2_\u00B0r\u00B0").replaceAll("(^|\\n)(\\/[A-Z_0-9]+)","\u00A7\u00B0%00\u00B0$1\u00B020A\u00B0_$2_\u00B0r\u00B0");
			Matcher result=VARIABLE_PATTERN.matcher(text);
			StringBuffer sb = new StringBuffer();
			while(result.find()) {
				// Underscores are doubled and '$' escaped so appendReplacement inserts the match
				// literally: "$MY_VAR" becomes "$MY__VAR".
				result.appendReplacement(sb,result.group().replaceAll("_","__").replaceAll("\\$","\\\\\\$"));
			}
			result.appendTail(sb);
			text=sb.toString();
		}
		panel.print(text);
		panel.inhalt.setDelta(delta);
	}
	
	public void run() {
		String last_text="";
		String last_area=inputArea.getText();
		int lpos=inputArea.getCaretPosition();
		String gecacht=getCachedText();
		if (gecacht!=null) {
			inputArea.setText(gecacht);
		}
		while (isVisible()) {
			try {
				Thread.sleep(500);
				boolean nachicht=false;
				String text=inputArea.getText();
				// Carriage returns are removed from the input so line positions depend only on
				// '\n'.
				if (!text.equals(text.replaceAll("\r",""))) {
					text=text.replaceAll("\r","");
					inputArea.setText(text);
				}
				if (!text.equals(last_area)) {
					last_text=setOutputText(currentLine(inputArea.getCaretPosition(),text));
					nachicht=true;
					lpos=inputArea.getCaretPosition();
					last_area=text;
					setCachedText(last_area);
				}
				else if(inputArea.getCaretPosition()!=lpos) {
					last_text=setOutputText(currentLine(inputArea.getCaretPosition(),text));
					nachicht=true;
					lpos=inputArea.getCaretPosition();
				}
				else {
					text=outputArea.getText();
					if (!text.equals(last_text)) {
						// The output area was edited: any '#' typed there becomes a break, then
						// the text replaces the input line that held lpos when it was loaded.
						last_text=text=normalizeOutput(text);
						last_area=text=replaceCurrentLine(text,last_area,lpos);
						nachicht=true;
						setCachedText(text);
					}
				}
				if (nachicht) showText(outputArea.getText());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private final String getCachedText() {
		return cachedText;
	}

	private final void setCachedText(String text) {
		cachedText=text;
	}

	/**
	 * With "ab\ncd" and caret 4 this gives "cd" (start 3, end 5); caret 2, just before the break,
	 * gives "ab".
	 */
	private final String currentLine(int cpos, String text) {
		final String rueckgabe;
		if (!text.isEmpty()) {
			rueckgabe=text.substring(lineStartIndex(text, cpos),lineEndIndex(text, cpos));
		}
		else rueckgabe="";
		return rueckgabe;
	}

	private final int lineEndIndex(String text,int cpos) {
		int rueckgabe=text.indexOf('\n',cpos);
		if (rueckgabe==-1) rueckgabe = text.length();
		return rueckgabe;
	}

	private final int lineStartIndex(String text, int cpos) {
		int rueckgabe=Math.min(cpos-1,text.length()-1);
		while(rueckgabe>=0&&text.charAt(rueckgabe)!='\n') rueckgabe--;
		if (rueckgabe>=0) {
			rueckgabe=Math.max(rueckgabe+1,0);
		}
		else rueckgabe=0;
		return rueckgabe;
	}
	
	private final String setOutputText(String text) {
		String diese=text.replace('#','\n');
		final int cpos=outputArea.getCaretPosition();
		outputArea.setText(diese);
		outputArea.setCaretPosition(cpos);
		return diese;
	}
	
	private final String normalizeOutput(String text) {
		if (text.contains("#")) {
			text=setOutputText(text);
		}
		return text;
	}
	
	/**
	 * Example: input "x\nab\ny", lpos 3 and output "p\nq" give "x\np#q\ny"; an empty input is
	 * replaced by the output as is.
	 */
	private final String replaceCurrentLine(String text, String inputText, int lpos) {
		int cpos = inputArea.getCaretPosition();
		String rueckgabe;
		if (!inputText.isEmpty()) {
			final String diese=text.replaceAll("\n", "#").replaceAll("\r", "");
			rueckgabe=inputText.substring(0, lineStartIndex(inputText, lpos))+diese+inputText.substring(lineEndIndex(inputText, lpos));
		}
		else rueckgabe = text;
		inputArea.setText(rueckgabe);
		inputArea.setCaretPosition(cpos);
		return rueckgabe;
	}
}
