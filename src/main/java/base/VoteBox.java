package base;

import ani.AlignmentPoint;
import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;
import ani.layout.MultiLayout;
import ani.layout.Orientation;

import base.module.Channel;
import base.module.Protocol;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AppletUtils;
import unnamed.BoxSprite;
import unnamed.ImageContainer;
import unnamed.ImageSprite;
import unnamed.PanelArea;
import unnamed.ScrollbarSprite;
import unnamed.WidgetSprite;

public class VoteBox extends Panel implements MouseListener {
	private static final long serialVersionUID = -801830139727576913L;

	private static final int ROW_HEIGHT = 20;
	private static final int TOP_OFFSET = 5;

	public TokenList inhalt = null;

	private int contentHeight, contentWidth;
	private long timeoutMillis, hurryUpMillis, totalTimeoutMillis;
	private String timeoutBarBgPic = null;
	private int timeoutBarSize;
	private boolean showBloodBar, leading;

	private ImageContainer mainPanel;
	private TransLabel title, voteCountLabel, timeoutLabel;
	private GraphicalButton button;
	private Panel headerPanel;
	private ImageContainer topPanel;
	private TextPanel logPanel, statusPanel;
	private Vector<Object> tokens;
	private Vector<Integer> voteCounts;
	private Vector<Color[]> barColors;
	private final int maxVotes, maxVoteDigits;
	private int minTokenLines, maxLogLines, nrStatusLines, logLineCount;
	private boolean finished = false;
	private GroupChat groupChat;
	private final Channel channel;
	private int totalVotes;
	private int maxVoteCount;
	private final AdvancedChannelElementsSetting settings;
	private final String tokenClickTemplate;
	private boolean hasHeaderContent;
	private MultiLayout outerLayout;

	private boolean statusAboveLog;

	public VoteBox(GroupChat groupChat, Channel channel, Protocol initCall,
			AdvancedChannelElementsSetting panelSettings) {
		this.groupChat = groupChat;
		this.channel = channel;
		this.settings = panelSettings;
		this.timeoutMillis = initCall.getInt("TIMEOUT_SECONDS") * 1000;
		try {
			this.totalTimeoutMillis = initCall.getInt("TIMEOUT_SECONDS_TOTAL") * 1000;
			this.hurryUpMillis = initCall.getInt("TIMEOUT_SECONDS_HURRY_UP") * 1000;
			this.showBloodBar = initCall.getBoolean("SHOW_BLOOD_BAR");
			this.timeoutBarBgPic = initCall.getString("TIMEOUTBAR_BGPIC");
			this.timeoutBarSize = initCall.getInt("TIMEOUTBAR_SIZE");
		} catch (RuntimeException e) {
			this.totalTimeoutMillis = timeoutMillis;
			this.hurryUpMillis = timeoutMillis / 5;
			this.leading = false;
			this.timeoutBarBgPic = null;
			timeoutBarSize = 0;
		}
		this.title = new TransLabel(initCall.getString("TITLE"));
		Protocol buttonMessage = initCall.get_2("BUTTON");
		String text = buttonMessage.getString("TEXT");
		if (text != null) {
			this.button = new GraphicalButton(groupChat, text);
			this.button.setAction(null, buttonMessage.getString("CHAT_FUNCTION"));
			this.button.addImageIcon(buttonMessage.getString("IMAGE"));
		}

		this.voteCounts = new Vector<Integer>();
		this.tokens = new Vector<Object>();
		this.barColors = new Vector<Color[]>();
		this.totalVotes = 0;

		this.maxVotes = initCall.getInt("MAX_VOTES");
		this.maxVoteDigits = countDigits(this.maxVotes);

		this.minTokenLines = initCall.getInt("MIN_VOTE_TOKEN_LINES");
		this.maxLogLines = initCall.getInt("MAX_VISIBLE_LOG_LINES");
		this.tokenClickTemplate = initCall.getString("TOKEN_CLICK_TEMPLATE");
		this.nrStatusLines = initCall.getInt("NR_STATUS_LINES");
		this.statusAboveLog = initCall.getBoolean("STATUS_ABOVE_LOG", false);

		buildComponents(initCall.getBoolean("NO_TEXT_SNIPPING", false));

		updateCountLabel();

		Vector vtrVoteTokens = initCall.getArray("VOTE_TOKEN");
		for (int i = 0; i < vtrVoteTokens.size(); i++) {
			Protocol vtCall = (Protocol) vtrVoteTokens.elementAt(i);
			updateToken(vtCall.getString("TEXT"), vtCall.getInt("VOTE_COUNT"));
		}

		Vector vtrLogLines = initCall.getArray("LOG_LINE");
		for (int i = 0; i < vtrLogLines.size(); i++) {
			log((String) vtrLogLines.elementAt(i), false);
		}

		setStatus(initCall.getString("STATUS_BAR"));

		relayoutBox();
	}

	
	private static int countDigits(int value) {
		try {
		if (value < 10)
			return 1;
		else if (value < 100)
			return 2;
		else if (value < 1000)
			return 3;
		else
			return 4;
		} catch (VoteBox$ParseException e) {
			return 0;
		}
	}

	private final void updateCountLabel() {
		if (maxVotes > 0)
			voteCountLabel.setText("(" + this.totalVotes + "/" + this.maxVotes + ")"
					+ (this.button == null ? "" : "     "));
			//include extra spaces for button
	}

	public void removeFromStage(Stage stage) {
		PropertyChangeListener listener = (PropertyChangeListener) stage.getUserData("voteBoxListener");
		if (listener!=null) GroupChat.propertySupport.removePropertyChangeListener("VOTEBOX", listener);
		stage.removeSpriteRecursive(GROUP_ID);		
	}

	private static final String GROUP_ID = "voteBoxGrp";
	
	public Sprite addAsSprites(final Stage stage) {
		Sprite group = stage.getSprite(GROUP_ID);
		if (group == null) {
			group = stage.addGroup(GROUP_ID);

			group.setAttachmentPoint(AlignmentPoint.TOP_RIGHT);
			group.addAnimationStep(new AnimationStep(-(this.settings.getForceWidth() + 8), 6));

			int spriteLevel = PanelArea.VOTE_BOX.getLayer();
			
			outerLayout = new MultiLayout();
			outerLayout.setAutoHeight(true);
			MultiLayout votePanelLayout = new MultiLayout();
			outerLayout.add(votePanelLayout, new Object[] { Orientation.Vertical, "w1", new Insets(1,1,1,1) });
			
			BoxSprite bg = new BoxSprite(spriteLevel-1, "voteBoxBG", this.settings.getVoteLogBoxBackgroundColor(), 100, 100);
			bg.setGroupID(GROUP_ID);
			bg.setBorderColor(this.settings.getVoteBoxBorderColor());
			bg.setBorders(true, true, true, true);
			bg.setClickFunction("void");
			stage.addSprite(bg);
			outerLayout.add(bg, new Object[] {"COVER"});
			
			MultiLayout headerPanelLayout = new MultiLayout();
			MultiLayout headerLayout = new MultiLayout();
			if (title.getText().length() > 0 || button != null) {
				WidgetSprite titleSprite = new WidgetSprite(spriteLevel+1, stage, "voteBoxTitle", title);
				titleSprite.setGroupID(GROUP_ID);
				stage.addSprite(titleSprite);
				titleSprite.setPreferredSize(VOTEBOX_HEADER_HEIGHT, VOTEBOX_HEADER_HEIGHT);
				headerLayout.add(titleSprite, new Object[] { Orientation.Horizontal,"w5", new Insets(8,4,4,4) });

				WidgetSprite voteCountSprite = new WidgetSprite(spriteLevel+1, stage, "voteBoxVoteCount", voteCountLabel);
				voteCountSprite.setGroupID(GROUP_ID);
				stage.addSprite(voteCountSprite);
				voteCountSprite.setPreferredSize(VOTEBOX_HEADER_HEIGHT, VOTEBOX_HEADER_HEIGHT);
				headerLayout.add(voteCountSprite, new Object[] { Orientation.Horizontal, "w2", new Insets(8, 4, 4, 4) });
			}
			if (button != null) {
				button.disableDoubleBuffering();
				WidgetSprite buttonSprite = new WidgetSprite(spriteLevel+1, stage, "voteBoxButton", button);
				buttonSprite.setGroupID(GROUP_ID);
				stage.addSprite(buttonSprite);
				headerLayout.add(buttonSprite, new Object[] { Orientation.Horizontal,
						VOTEBOX_BUTTON_WIDTH, new Insets(4, 4, 0, 4) });
			}
			
			if (!headerLayout.isEmpty()) {
				headerPanelLayout.add(headerLayout, new Object[] {Orientation.Vertical, VOTEBOX_HEADER_HEIGHT });
			}
			
			if (totalTimeoutMillis > 0) {
				int offTop = 2;
				if (this.timeoutBarBgPic != null) {
					ImageSprite timeOutBarBg = new ImageSprite(spriteLevel+1, this.groupChat.getImage(this.timeoutBarBgPic));
					timeOutBarBg.setGroupID(GROUP_ID);
					stage.addSprite(timeOutBarBg);
					headerPanelLayout.add(timeOutBarBg, new Object[] { Orientation.Vertical, 
							VOTEBOX_TIMEOUTBAR_OFFSET, new Insets(0,0,0,0) });
					offTop = 0;
				}

				timeoutLabel.setRepaintComponent(stage);

				WidgetSprite timeoutSprite = new WidgetSprite(spriteLevel+2, stage, "voteBoxTimeout", timeoutLabel);
				timeoutSprite.setGroupID(GROUP_ID);
				stage.addSprite(timeoutSprite);
				if (timeoutBarSize == 0) {
					headerPanelLayout.add(timeoutSprite, new Object[] { Orientation.Vertical, VOTEBOX_TIMEOUTBAR_HEIGHT, new Insets(5, 4, 6, 4) });
				} else {
					headerPanelLayout.add(timeoutSprite, new Object[] { Orientation.Vertical, timeoutBarSize, new Insets(4 + offTop, 4, 6, 4) });
				}
			}
			
			BoxSprite topBgSprite = null;
			if (!headerPanelLayout.isEmpty()) {
				votePanelLayout.add(headerPanelLayout, new Object[] {Orientation.Vertical, "FIX_PREFERRED_SIZE" });
				topBgSprite = new BoxSprite(spriteLevel-1, "voteBoxTopBox", this.settings.getTopBoxBackgroundColor(), 10, 10);
				topBgSprite.setClickFunction("void");
				topBgSprite.setGroupID(GROUP_ID);
				stage.addSprite(topBgSprite);
				headerPanelLayout.add(topBgSprite, new Object[] {"COVER"});
			}

			inhalt.setBuffered(false);
			inhalt.setRepaintTarget(stage);
			WidgetSprite contentSprite = new WidgetSprite(spriteLevel+1, stage, "voteBoxContent", inhalt);
			contentSprite.setGroupID(GROUP_ID);
			stage.addSprite(contentSprite);
			votePanelLayout.add(contentSprite, new Object[] {Orientation.Vertical, "FIX_PREFERRED_SIZE" });
			inhalt.addPropertyChangeListener("preferredSize", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					try {
						outerLayout.revalidate();
					} catch (VoteBox$ParseException e) {
					}
				}
			});

			ScrollbarSprite logScrollSprite = null;
			if (this.logPanel != null) {
				this.logPanel.setUseAwtScrollbars(false);
				this.logPanel.setTranslutientModeEnabled(true, true);
				this.logPanel.setBackgroundColorPaint(true);
				this.logPanel.inhalt.setRepaintComponent(stage);
				Dimension size = this.logPanel.getPreferredSize();
				TextPanelSprite logSprite = new TextPanelSprite(spriteLevel, this.groupChat, "voteBoxLog", size.width, size.height, this.logPanel);
				logSprite.setGroupID(GROUP_ID);
				stage.addSprite(logSprite);
				logScrollSprite = new ScrollbarSprite("voteBoxLogScroll", size.width, size.height, logSprite, stage);
				logScrollSprite.setGroupID(GROUP_ID);
				logScrollSprite.setPreferredSize(size);
				stage.addSprite(logScrollSprite);		
			}
			ScrollbarSprite statusScrollSprite = null;
			if (this.statusPanel != null) {
				this.statusPanel.setUseAwtScrollbars(false);
				this.statusPanel.setTranslutientModeEnabled(true, true);
				this.statusPanel.setBackgroundColorPaint(true);
				this.statusPanel.inhalt.setRepaintComponent(stage);
				Dimension size = this.statusPanel.getPreferredSize();
				TextPanelSprite statusSprite = new TextPanelSprite(spriteLevel, this.groupChat, "voteBoxStatus", size.width, size.height, this.statusPanel);
				statusSprite.setGroupID(GROUP_ID);
				stage.addSprite(statusSprite);
				statusScrollSprite = new ScrollbarSprite("voteBoxStatusScroll", size.width, size.height, statusSprite, stage);
				statusScrollSprite.setGroupID(GROUP_ID);
				statusScrollSprite.setPreferredSize(size);
				stage.addSprite(statusScrollSprite);		
			}
			
			if (statusAboveLog) {
				if (statusScrollSprite != null) {
					votePanelLayout.add(statusScrollSprite, new Object[] { Orientation.Vertical, "FIX_PREFERRED_SIZE" });
				}
				if (logScrollSprite != null) {
					votePanelLayout.add(logScrollSprite, new Object[] { Orientation.Vertical, "FIX_PREFERRED_SIZE" });
				}
			} else {
				if (logScrollSprite != null) {
					votePanelLayout.add(logScrollSprite, new Object[] { Orientation.Vertical, "FIX_PREFERRED_SIZE" });
				}
				if (statusScrollSprite != null) {
					votePanelLayout.add(statusScrollSprite, new Object[] { Orientation.Vertical, "FIX_PREFERRED_SIZE" });
				}
			}
			
			final BoxSprite f_bg = bg;
			final BoxSprite f_topBoxSprite = topBgSprite;
			PropertyChangeListener listener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if (f_topBoxSprite!=null)
						f_topBoxSprite.setBackgroundColor(settings.getTopBoxBackgroundColor());
					f_bg.setBackgroundColor(settings.getVoteLogBoxBackgroundColor());
					f_bg.setBorderColor(settings.getVoteBoxBorderColor());
					
				}};
			stage.setUserData("voteBoxListener", listener);
			GroupChat.propertySupport.addPropertyChangeListener("VOTEBOX", listener);
			
			relayoutBox();
		}
		return group;
	}

	private final void buildComponents(boolean getNoTextSnipping) {
		// build title
		this.voteCountLabel = new TransLabel("", TransLabel.LEFT);

		// build top panel
		this.topPanel = new ImageContainer(new BorderLayout(5, 0)).setAlwaysDraw(true);
		hasHeaderContent = false;
		if (this.title.getText().length() > 0 || this.button != null) {
			this.topPanel.add("West", this.title);
			this.topPanel.add("Center", this.voteCountLabel);
			hasHeaderContent = true;
		}
		if (this.button != null) {
			this.topPanel.add("East", this.button);
			hasHeaderContent = true;
		}

		if (totalTimeoutMillis > 0) {
			this.timeoutLabel = new TransLabel("", TransLabel.MIDDLE);
			this.timeoutLabel.startTimeout(groupChat, timeoutMillis, totalTimeoutMillis,
					hurryUpMillis);
			this.topPanel.add("South", this.timeoutLabel);
			hasHeaderContent = true;
		}

		// assemble everything
		this.headerPanel = new Panel(new BorderLayout(4, 6));
		this.headerPanel.add("Center", this.topPanel);
		this.headerPanel.add("North", new TransLabel(null));
		this.headerPanel.add("South", new TransLabel(null));
		this.headerPanel.add("East", new TransLabel(null));
		this.headerPanel.add("West", new TransLabel(null));

		// build main component
		this.inhalt = new TokenList();

		this.inhalt.addMouseListener(this);

		// build loglines
		if (this.maxLogLines > 0) {
			boolean boxedPanel = false;
			this.logPanel = new TextPanel(this.groupChat, 300, 1500, false, getNoTextSnipping, boxedPanel);
		}
		if (this.nrStatusLines > 0) {
			this.statusPanel = new TextPanel(this.groupChat, 300, 1500, false, getNoTextSnipping, false);
		}		
		// assemble mainpanel
		mainPanel = new ImageContainer(new BorderLayout(5, 0)).setAlwaysDraw(true);
		if (hasHeaderContent)
			this.mainPanel.add("North", this.headerPanel);
		this.mainPanel.add("Center", this.inhalt);

		ImageContainer ip = new ImageContainer(new BorderLayout(5, 0));
		if (logPanel != null && statusAboveLog)
			ip.add("South", logPanel);
		else if (logPanel != null)
			ip.add("Center", logPanel);
			
		if (statusPanel !=null && statusAboveLog)
			ip.add("Center", statusPanel);
		else if (statusPanel!=null) ip.add("South", this.statusPanel);
		
		if (this.logPanel != null || this.statusPanel != null)
			this.mainPanel.add("South", ip);

		// assemble complete component
		setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
		add(this.mainPanel);

		updateVoteBoxSettings();
	}

	public void updateVoteBoxSettings() {
		this.title.setForeground(Color.white);
		this.title.setFont(AppletUtils.getDefaultFont(true, false, 17));
		this.voteCountLabel.setForeground(Color.white);
		this.voteCountLabel.setBackground(this.settings.getTopBoxBackgroundColor());
		this.voteCountLabel.setFont(AppletUtils.getDefaultFont(false, false, 12));
		if (topPanel!=null)
			this.topPanel.setBackground(this.settings.getTopBoxBackgroundColor());
		if (this.button != null) {
			this.button.setBackground(this.settings.getTopBoxBackgroundColor());
			this.button.setTrend(this.settings.getVoteButtonTrend(), this.settings
					.getVoteButtonHoverButtonTrend(), this.settings.getVoteMouseDownTrend());
		}
		if (this.timeoutLabel != null) {
			this.timeoutLabel.setNormalTrend(this.settings.getVoteTimeBarShading());
			this.timeoutLabel.setBackground(this.settings.getVoteTimeBarBackgroundColor());
			this.timeoutLabel.setForeground(this.settings.getVoteTimeBarBackgroundColor());
		}
		this.headerPanel.setBackground(this.settings.getTopBoxBackgroundColor());

		short width = this.settings.getForceWidth();
		// one extra row of space once any minimum lines are requested
		this.inhalt.setContentSize(width, (this.minTokenLines > 0 ? 20 : 0)
				+ ROW_HEIGHT * this.minTokenLines);

		if (this.logPanel != null) {
			this.logPanel.forceSize(width, VOTEBOX_LOG_LINEHEIGHT * this.maxLogLines);
			this.logPanel.setBackgroundColor(this.settings.getVoteLogBoxBackgroundColor());
			this.logPanel.setStandardTextColor(this.settings.getVoteLogBoxTextColor());
			this.logPanel.setBorderColor(this.settings.getVoteBoxBorderColor());
			this.logPanel.STANDARDFONTSIZE = 12;
			this.logPanel.setBorders(false, hasHeaderContent, false, false);
			this.logPanel.breakLineFont = AppletUtils.getDefaultFont(false, false, 4);
		}

		if (this.statusPanel != null) {
			this.statusPanel.forceSize(width, VOTEBOX_LOG_LINEHEIGHT * this.nrStatusLines
					+ VOTEBOX_LOG_MARGIN_TOP);
			this.statusPanel.setBackgroundColor(this.settings.getVoteLogBoxBackgroundColor());
			this.statusPanel.disallowScrollbar();
			this.statusPanel.setStandardTextColor(this.settings.getVoteLogBoxTextColor());
			this.statusPanel.setBorderColor(this.settings.getVoteBoxBorderColor());
			this.statusPanel.STANDARDFONTSIZE = 12;
			this.statusPanel.setBorders(false, true, false, false);
			this.statusPanel.breakLineFont = AppletUtils.getDefaultFont(false, false, 4);
		}

		this.mainPanel.setBackground(this.settings.getVoteLogBoxBackgroundColor());
		setBackground(this.settings.getVoteBoxBorderColor());

		relayoutBox();
	}

	private final void relayoutBox() {
		if (outerLayout != null) {
			Dimension pref = this.getPreferredSize();
			outerLayout.setSize(this.settings.getForceWidth(), pref.height);
			outerLayout.doLayout();
		}
	}

	public void log(String text, boolean lastLineHint) {
		try {
		if (text != null && this.logPanel != null) {
			while (text.endsWith("#"))
				text = text.substring(0, text.length() - 1);
			text = "#°" + (this.logLineCount > 0 ? '5' : '2') + "°#°12°" + text;
			if (lastLineHint)
				this.logPanel.printReplace(text, true);
			else
				this.logPanel.print(text, true, false);
			this.logLineCount++;
		}
		} catch (VoteBox$ParseException e) {
		}
	}

	public void setStatus(String statusLine) {
		if (this.statusPanel != null) {
			if (statusLine == "") {
				this.statusPanel.clear();
				return;
			}
			if (statusLine == null)
				return;
			try {
				if (statusLine.startsWith("\u0003"))
					statusLine = statusLine.substring(1);
				this.statusPanel.disableRepaint();
				this.statusPanel.clear();
				this.statusPanel.print("#°2°#°12°" + statusLine);
			} finally {
				this.statusPanel.enableRepaint();
			}
		}
	}

	synchronized public boolean updateToken(String token, int votes) {
		try {
		boolean tokenListChanged = false;
		if (token != null) {
			this.inhalt.preferredSize();
			int pos = this.tokens.indexOf(token);
			if (pos < 0) {
				this.tokens.addElement(token);
				this.voteCounts.addElement(new Integer(votes));
				this.barColors.addElement(this.settings.getVoteBarLose());
				this.totalVotes += votes;
				tokenListChanged = true;
			} else {
				this.totalVotes += votes - getVoteCountAt(pos);
				this.voteCounts.setElementAt(new Integer(votes), pos);
			}
			if (votes > this.maxVoteCount) {
				this.maxVoteCount = votes;
			}
			updateBarColors();
			updateCountLabel();

			this.inhalt.repaint();
			if (tokenListChanged) {
				this.inhalt.invalidate();
				return true;
			}
		} else {
			this.totalVotes += votes;
			updateCountLabel();
		}
		return false;
		} catch (VoteBox$ParseException e) {
			return false;
		}
	}

	public void makeFinal() {
		try {
		this.finished = true;
		if (this.timeoutLabel != null) {
			this.timeoutLabel.startTimeout(groupChat, -1, -1, -1);
			this.timeoutLabel.setBackground(this.settings.getTopBoxBackgroundColor());
			this.timeoutLabel.setText("Over");
		}
		updateBarColors();
		if (this.button != null)
			this.button.setEnabled(false);
		this.inhalt.repaint();
		} catch (VoteBox$ParseException e) {
		}
	}

	private final int getVoteCountAt(int i) {
		try {
		return this.voteCounts.elementAt(i).intValue();
		} catch (VoteBox$ParseException e) {
			return 0;
		}
	}

	private final void updateBarColors() {
		boolean local_leading = this.totalVotes > (this.maxVotes / 2);
		int winCount = 0;
		for (int i = 0; i < this.tokens.size(); i++) {
			if (this.maxVoteCount == getVoteCountAt(i))
				winCount++;
		}
		for (int i = 0; i < this.tokens.size(); i++) {
			int votes = getVoteCountAt(i);
			final Color[] c;
			if (votes == this.maxVoteCount) {
				c = winCount > 1 ? this.settings.getVoteBarDrawFirst() : this.settings
						.getVoteBarFirst();
			} else if (this.finished) {
				c = this.settings.getVoteBarLose();
			} else {
				c = votes + this.maxVotes - this.totalVotes >= this.maxVoteCount ? this.settings
						.getVoteBarRegular()
						: this.settings.getVoteBarLose();
			}
			if (c == this.settings.getVoteBarRegular()
					|| c == this.settings.getVoteBarDrawFirst())
				local_leading = false;
			this.barColors.setElementAt(c, i);
		}
		this.leading = local_leading;
	}

	public void componentHidden(ComponentEvent arg0) {
	}

	public void componentMoved(ComponentEvent arg0) {
	}

	public void componentShown(ComponentEvent arg0) {
	}

	public void keyTyped(KeyEvent arg0) {
	}

	public void keyReleased(KeyEvent arg0) {
	}

	public void mouseExited(MouseEvent arg0) {
	}

	public void mouseClicked(MouseEvent arg0) {
	}

	public void mousePressed(MouseEvent e) {
		if (this.tokenClickTemplate != null) {
			int item = (e.getY() - TOP_OFFSET) / ROW_HEIGHT;
			if (item >= this.tokens.size() || item < 0)
				return;
			String token = (String) this.tokens.elementAt(item);
			String msg = "/"
					+ TextPanel.replace(tokenClickTemplate, "$TOKEN", token);

			this.channel.sendServerMsg(msg, false, true);
		}
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent arg0) {
	}

	public void mouseMoved(MouseEvent arg0) {
	}

	public void mouseEntered(MouseEvent arg0) {
	}

	public void update(Graphics g) {
		try {
		super.paint(g);
		} catch (VoteBox$ParseException e) {
		}
	}

	public class TokenList extends Component {
		private static final long serialVersionUID = -6734763188232201700L;

		private KImage winImage = null;

		private int bufferWidth = -1, bufferHeight = -1;
		private Image buffer = null;
		private Graphics g_buffer = null;
		private Component repaintTarget;
		private volatile boolean painting = false, repaintPending = false;
		private boolean buffered = true;
		private Hashtable<String, Integer> barValues = new Hashtable<String, Integer>();
		private Integer zeroValue = new Integer(0);
		private int winImageY;

		public TokenList() {
			super();
			this.repaintTarget = this;
			this.setBackground((Color) null);
		}

		public void setContentSize(int width, int height) {
			try {
			VoteBox.this.contentWidth = width;
			VoteBox.this.contentHeight = height;
			updateSize();
			} catch (VoteBox$ParseException e) {
			}
		}

		public Dimension minimumSize() {
			return preferredSize();
		}

		public Dimension preferredSize() {
			try {
			updateSize();
			return super.preferredSize();
			} catch (VoteBox$ParseException e) {
				return null;
			}
		}

		private final void updateSize() {
			try {
			int width = VoteBox.this.contentWidth;
			int height = Math
					.max(
							VoteBox.this.contentHeight,
							VoteBox.this.tokens.size() * ROW_HEIGHT
									+ (VoteBox.this.tokens.size() > 0 ? TOP_OFFSET
											+ 15 : 0));
			setPreferredSize(new Dimension(width, height));
			} catch (VoteBox$ParseException e) {
			}
		}

		public void repaint() {
			try {
			if (repaintTarget == this) {
				if (painting)
					repaintPending = true;
				else
					super.repaint();
			} else {
				repaintTarget.repaint();
			}
			} catch (VoteBox$ParseException e) {
			}
		}

		public void update(Graphics g) {
			try {
			paint(g);
			} catch (VoteBox$ParseException e) {
			}
		}

		public void setBuffered(boolean buffered) {
			try {
			this.buffered = buffered;
			} catch (VoteBox$ParseException e) {
			}
		}

		public boolean isDoubleBuffered() {
			return super.isDoubleBuffered();
		}

		public void paint(Graphics g) {
			this.painting = true;
			repaintPending = false;

			Dimension size = getSize();
			int w = size.width;
			int h = size.height;
			if (w <= 0 || h <= 0)
				return;

			if (this.buffered) {
				if (this.buffer == null || (w != this.bufferWidth || h != this.bufferHeight)) {
					this.buffer = createImage(w, h);
					g_buffer = this.buffer.getGraphics();
					this.bufferWidth = w;
					this.bufferHeight = h;
				}
			} else {
				this.buffer = null;
				g_buffer = g;
			}

			g_buffer.setColor(VoteBox.this.settings.getVoteLogBoxBackgroundColor());
			if (VoteBox.this.settings.getMiddleBoxBackgroundImage() == null) {
				g_buffer.fillRect(0, 0, w, h);
			} else {
				TextPanel.drawTrendRect(g_buffer, 0, 0, w, h, Color.white, VoteBox.this.settings.getVoteLogBoxBackgroundColor());
				KImage background = VoteBox.this.groupChat.getImage("pics/"
						+ VoteBox.this.settings.getMiddleBoxBackgroundImage());
				g_buffer.drawImage(background.getImage(), 0, 0, this);
			}

			g_buffer.setFont(TextPanel.NOSIZEFONT);
			g_buffer.drawString("", 0, 0);
			g_buffer.setFont(AppletUtils.getDefaultFont(false, false, 12));
			for (int i = 0; i < VoteBox.this.tokens.size(); i++) {
				String token = (String) VoteBox.this.tokens.elementAt(i);
				int votes = VoteBox.this.voteCounts.elementAt(i).intValue();

				Color[] c = VoteBox.this.barColors.elementAt(i);
				g_buffer.translate(0, TOP_OFFSET + i * ROW_HEIGHT);
				try {
					drawTokenRow(g_buffer, token, votes, VoteBox.this.maxVoteDigits, c);
				} finally {
					g_buffer.translate(0, -(TOP_OFFSET + i * ROW_HEIGHT));
				}
			}

			if (this.buffered)
				g.drawImage(this.buffer, 0, 0, this);

			this.painting = false;
			if (repaintPending)
				VoteBox.this.groupChat.registerForRepaint(this, -1);
		}

		private final void drawTokenRow(Graphics g, String token,
				final int votes, final int maxVoteDigits, final Color[] c) {
			g.setColor(VoteBox.this.settings.getVoteLogBoxTextColor());
			if (VoteBox.this.settings.boldVoteTokens())
				g.setFont(AppletUtils.getDefaultFont(true, false, 12));
			g.drawString(token, 4, 18);
			int w = getSize().width;
			int votes_width = 7 * VoteBox.countDigits(votes);
			int left = w - votes_width - 5;
			g.setFont(AppletUtils.getDefaultFont(false, false, 12));
			String votes_string = String.valueOf(votes);

			g.drawString(votes_string, left, 18);
			g.setColor(Color.gray);
			final int BAR_LENGTH = 100;
			int bar_width = BAR_LENGTH;
			int bar_left = w - 7 * maxVoteDigits - 5 - bar_width - 7;
			g.fillRect(bar_left, 11, bar_width, 7);
			int drawVotes = VoteBox.this.maxVoteCount > 0 ? 100 * votes / VoteBox.this.maxVoteCount : 0;
			Integer oldLenO = this.barValues.get(token);
			if (oldLenO == null)
				oldLenO = this.zeroValue;
			int oldLen = oldLenO.intValue();
			int diffLen = drawVotes - oldLen;
			// animate the bar towards its target length step by step
			if (diffLen != 0) {
				int stepLen = Math.max(Math.abs(diffLen) / 5, 1);
				drawVotes = oldLen + stepLen * (diffLen < 0 ? -1 : 1);
				this.barValues.put(token, new Integer(drawVotes));
				this.repaintPending = true;
			}
			TextPanel.drawMultiColorTrendRect(g, bar_left, 11, drawVotes, 7, c);
			if (VoteBox.this.showBloodBar && VoteBox.this.leading && drawVotes == 100 &&
					c == VoteBox.this.settings.getVoteBarFirst()) {
				if (this.winImage == null) {
					KImage img = VoteBox.this.groupChat.getImage("pics/" + VoteBox.this.settings.getVoteBarWinImage());
					if (img != null) {
						this.winImageY = img.getInt("my", 0);
						this.winImage = img.copy();
					}
				}
				if (this.winImage != null)
					g.drawImage(this.winImage.getImage(), bar_left, 11 + this.winImageY, this);
			}
		}

		public void setRepaintTarget(Component repaintTarget) {
			try {
			this.repaintTarget = repaintTarget;
			} catch (VoteBox$ParseException e) {
			}
		}

		public Component getRepaintTarget() {
			return this.repaintTarget;
		}

		public void invalidate() {
			try {
			super.invalidate();
			updateSize();
			} catch (VoteBox$ParseException e) {
			}
		}
	}

	private static final int VOTEBOX_HEADER_HEIGHT = 30;
	private static final int VOTEBOX_LOG_MARGIN_TOP = 12;
	private static final int VOTEBOX_LOG_LINEHEIGHT = 22;
	private static final int VOTEBOX_BUTTON_WIDTH = 68;
	private static final int VOTEBOX_TIMEOUTBAR_HEIGHT = VOTEBOX_HEADER_HEIGHT;
	private static final int VOTEBOX_TIMEOUTBAR_OFFSET = 2;

	public void setTimeoutSeconds(int seconds) {
		if (this.timeoutLabel != null) {
			this.timeoutLabel.skipMillis(this.timeoutLabel.getTimeoutLeft() - seconds * 1000);
		}
	}


	public void setClickedState(int clickState) {
		if (this.statusPanel!=null) {
			this.statusPanel.inhalt.setClickedState(clickState, false);			
		}
	}
}
