/*
 * Holds the colors, gradient trends, images and width used to draw a vote box, with its vote bars,
 * vote buttons and timeout bar, plus a separate button bar. Each instance starts from built-in
 * values set by field initializers and the constructor. setVoteBoxSetting and setButtonBarSetting
 * then overwrite those values from Protocol sections, deriving hover and pressed trends from each
 * base trend. Drawing code reads the result only through the getters.
 */
package base;

import base.module.Protocol;

import java.awt.Color;

public class AdvancedChannelElementsSetting {

	/**
	 * Each four-element bar array is ordered top-top, top, bottom, bottom-bottom, the same order
	 * newFourColorBarFromProtocol builds from COLOR_TOP_TOP, COLOR_TOP, COLOR_BOT and
	 * COLOR_BOT_BOT.
	 */
	private static final Color [] defaultLoseBarColors;
	private static final Color [] defaultDrawBarColors;
	private static final Color [] defaultRegularBarColors;
	private static final Color [] defaultFirstBarColors;
	private static final Color defaultTextColor;
	private static final Color defaultBackgroundColor;
	private static final Color defaultTopBoxBackgroundColor;
	private static final Color defaultBorderColor;
	private static final String defaultVoteBarWinImage;
	static {
		defaultLoseBarColors        = new Color[] { new Color(24, 100, 0),       Color.white,                new Color(190, 210, 183),     new Color(64, 128, 44)};
		defaultDrawBarColors        = new Color[] { new Color(205, 110, 2),      Color.white,                new Color(255, 183, 3),       new Color(226, 120, 0)};
		defaultRegularBarColors     = new Color[] { new Color(230, 185, 1),      new Color(254, 255, 237),   new Color(233, 207, 0),       new Color(190, 138, 0)};
		defaultFirstBarColors       = new Color[] { new Color(226, 0, 24),       Color.white,                new Color(246, 183, 191),     new Color(230, 44, 65)};
		defaultTextColor            = Color.white;
		defaultBackgroundColor      = Color.black;
		defaultTopBoxBackgroundColor= Color.darkGray;
		defaultBorderColor          = Color.white;
		defaultVoteBarWinImage      = "mafia/bloodbar.gif";
	}

	/**
	 * The sections VOTE_BARS_SETTING, VOTEBOX_BOX_SETTING, VOTEBOX_BUTTON_SETTING and
	 * TIMOUT_BAR_SETTING are read outside any try block. If one of those lookups throws, the
	 * exception leaves this method, and fields assigned before it keep their new values.
	 */
	public void setVoteBoxSetting (final Protocol masterSettingProtocol) {

		// vote bars
		final Protocol voteBarsProto = masterSettingProtocol.get("VOTE_BARS_SETTING");
		voteBarWinImage = voteBarsProto.get("VOTE_BAR_WIN").getString("IMAGE");
		voteBarFirstColors = newFourColorBarFromProtocol(voteBarsProto.get("VOTE_BAR_FIRST"));
		voteBarDrawFirstColors = newFourColorBarFromProtocol(voteBarsProto.get("VOTE_BAR_DRAW_FIRST"));
		voteBarRegularColors = newFourColorBarFromProtocol(voteBarsProto.get("VOTE_BAR_REG"));
		voteBarLoseColors = newFourColorBarFromProtocol(voteBarsProto.get("VOTE_BAR_LOSE"));

		// common color schemes
		final Protocol voteboxColorsProto = masterSettingProtocol.get("VOTEBOX_BOX_SETTING");
		voteLogBoxTextColor = voteboxColorsProto.get("TEXT_COLOR").getColor();
		voteLogBoxBackgroundColor = voteboxColorsProto.get("BACKGROUND_COLOR").getColor();
		topBoxBackgroundColor = voteboxColorsProto.get("TOP_BOX_BACKGROUND_COLOR").getColor();
		topBoxTextColor = voteboxColorsProto.get("TOP_BOX_TEXT_COLOR").getColor();
		// These four lookups succeed or fall back as a group. If any one throws, the catch resets
		// all four, including values already read. For example, a protocol that has
		// MIDDLE_BOX_BACKGROUND_IMAGE but lacks USE_BOLD_VOTE_TOKENS still ends up with the
		// fallback image.
		try {
			middleBoxBackgroundImage = voteboxColorsProto.get("MIDDLE_BOX_BACKGROUND_IMAGE").getString("IMAGE");
			useBoldVoteTokens = voteboxColorsProto.getBoolean("USE_BOLD_VOTE_TOKENS");
			voteTokenClickTemplate = voteboxColorsProto.getString("TOKEN_CLICK_TEMPLATE");
			voteBoxBorderColor = masterSettingProtocol.get("BORDER_COLOR").getColor();
		} catch (Exception e) {
			// These fallbacks differ from resetToDefaults, which uses a null background image,
			// non-bold tokens and the button border color rather than white.
			middleBoxBackgroundImage = "votebox_bg_001.gif";
			useBoldVoteTokens = true;
			voteTokenClickTemplate = null;
			voteBoxBorderColor = Color.white;
		}
		// When the width is missing, the previous value stays. That is 240 from the field
		// initializer unless an earlier call changed it.
		try {
			contentAreaPixelWidth = voteboxColorsProto.getShort("CONTENT_AREA_PIXEL_WIDTH");
		} catch (Exception e) {
			// keep the current width
		}

		// vote buttons
		final Protocol voteButtonsProto = masterSettingProtocol.get("VOTEBOX_BUTTON_SETTING");
		voteButtonTextColor   = voteButtonsProto.get("TEXT_COLOR").getColor();
		voteButtonBorderColor = voteButtonsProto.get("BORDER_COLOR").getColor();
		// The hover and pressed trends are derived from the base button trend with brightness
		// offsets of +20 and -15, so the protocol supplies only one trend.
		voteButtonTrend = GraphicalButton.newTrendFromProtocol(voteButtonsProto);
		voteButtonHoverButtonTrend = GraphicalButton.newChangeTrendBrightness(voteButtonTrend,20);
		voteMouseDownTrend = GraphicalButton.newChangeTrendBrightness(voteButtonTrend,-15);

		// time bars
		final Protocol voteBarTimeoutProto = masterSettingProtocol.get("TIMOUT_BAR_SETTING");
		voteTimeBarBackgroundColor = voteBarTimeoutProto.get("BACKGROUND_COLOR").getColor();
		voteTimeBarShading = GraphicalButton.newTrendFromProtocol(voteBarTimeoutProto.get("TIMEOUT_BAR"));
		
	}

	private String voteBarWinImage;
	private Color[] voteBarFirstColors;
	private Color[] voteBarDrawFirstColors;
	private Color[] voteBarRegularColors;
	private Color[] voteBarLoseColors;
	private Color topBoxTextColor;
	private Color voteLogBoxBackgroundColor;
	private Color voteLogBoxTextColor;
	private Color topBoxBackgroundColor;
	private Color voteButtonTextColor;
	private Color voteButtonBorderColor;
	private Color[] voteButtonTrend;
	private Color[] voteMouseDownTrend;
	private Color[] voteButtonHoverButtonTrend;
	private Color voteTimeBarBackgroundColor;
	private Color[] voteTimeBarShading;
	private String middleBoxBackgroundImage;
	private boolean useBoldVoteTokens;
	private Color voteBoxBorderColor;
	/**
	 * Stays null until TOKEN_CLICK_TEMPLATE is read, and the catch above sets it back to null;
	 * resetToDefaults never touches it.
	 */
	private String voteTokenClickTemplate = null;

	public AdvancedChannelElementsSetting () {
		resetToDefaults();
	}
	
	/**
	 * Called only from the constructor, after all field initializers have run. It does not touch
	 * contentAreaPixelWidth, voteTokenClickTemplate or the button bar trends, which keep their
	 * initializer values.
	 */
	private final void resetToDefaults() {
		voteBarFirstColors = defaultFirstBarColors;
		voteBarDrawFirstColors = defaultDrawBarColors;
		voteBarRegularColors = defaultRegularBarColors;
		voteBarLoseColors = defaultLoseBarColors;
		topBoxTextColor = voteLogBoxTextColor = voteButtonTextColor = defaultTextColor;
		voteLogBoxBackgroundColor = defaultBackgroundColor;
		topBoxBackgroundColor = defaultTopBoxBackgroundColor;
		voteButtonBorderColor = defaultBorderColor;
		voteBarWinImage = defaultVoteBarWinImage;
		voteButtonTrend = GraphicalButton.GRAY_TREND;
		voteButtonHoverButtonTrend = GraphicalButton.LIGHTGRAY_TREND;
		voteMouseDownTrend = GraphicalButton.LIGHTGRAY_REVERSE_TREND;
		voteTimeBarShading = GraphicalButton.LIGHTGRAY_TREND;
		voteTimeBarBackgroundColor = Color.lightGray;
		middleBoxBackgroundImage = null;
		useBoldVoteTokens = false;
		// This must come after voteButtonBorderColor is assigned, because the box border copies
		// the button border default, which is white.
		voteBoxBorderColor = voteButtonBorderColor;
	}
	
	public static AdvancedChannelElementsSetting newDefaultSetting() {
		return new AdvancedChannelElementsSetting();
	}

	/**
	 * The getters return the stored arrays themselves. The defaults are static arrays shared by
	 * every instance, so writing into a returned array changes the colors of every instance still
	 * using those defaults.
	 */
	public Color [] getVoteBarDrawFirst () {
		return voteBarDrawFirstColors;
	}
	
	public Color [] getVoteBarFirst () {
		return voteBarFirstColors;
	}
	
	public Color [] getVoteBarLose () {
		return voteBarLoseColors;
	}
	
	public Color [] getVoteBarRegular () {
		return voteBarRegularColors;
	}

	public String getVoteBarWinImage () {
		return voteBarWinImage;
	}
	
	public Color getVoteLogBoxBackgroundColor () {
		return voteLogBoxBackgroundColor;
	}

	public Color getVoteLogBoxTextColor () {
		return voteLogBoxTextColor;
	}
	
	public Color getTopBoxBackgroundColor () {
		return topBoxBackgroundColor;
	}

	public Color getTopBoxTextColor () {
		return topBoxTextColor;
	}
	
	public Color getVoteButtonBorderColor () {
		return voteButtonBorderColor;
	}
	
	public Color getVoteButtonTextColor () {
		return voteButtonTextColor;
	}
	
	public Color getVoteTimeBarBackgroundColor () {
		return voteTimeBarBackgroundColor;
	}

	/**
	 * Reported by getForceWidth. It stays 240 until a VOTEBOX_BOX_SETTING section with
	 * CONTENT_AREA_PIXEL_WIDTH is applied.
	 */
	private short contentAreaPixelWidth = 240;
	public short getForceWidth () {
		return contentAreaPixelWidth;
	}
	
	/**
	 * Reads the four colors from the FOUR_COLOR_BAR child of p. An exception from any of these
	 * five lookups reaches the caller, and no partial array is returned.
	 */
	public static Color [] newFourColorBarFromProtocol (final Protocol p) {
		final Protocol p1 = p.get("FOUR_COLOR_BAR");
		return new Color [] { 
				p1.get("COLOR_TOP_TOP").getColor(), 
				p1.get("COLOR_TOP").getColor(), 
				p1.get("COLOR_BOT").getColor(), 
				p1.get("COLOR_BOT_BOT").getColor()
		};
	}

	public Color[] getVoteTimeBarShading() { return voteTimeBarShading; }
	public Color[] getVoteButtonTrend() { return voteButtonTrend; }
	public Color[] getVoteButtonHoverButtonTrend() { return voteButtonHoverButtonTrend; }
	public Color[] getVoteMouseDownTrend() { return voteMouseDownTrend; }
	public Color getVoteBoxBorderColor() { return voteBoxBorderColor; }
	public String getMiddleBoxBackgroundImage() { return middleBoxBackgroundImage; }
	public boolean boldVoteTokens() { return useBoldVoteTokens; }
	public String getVoteTokenClickTemplate() { return voteTokenClickTemplate; }
	
	// button bar color schemes
	private Color[] buttonBarBarTrend = GraphicalButton.DARKGRAY_TREND;
	/**
	 * The button bar trends start from the gray GraphicalButton presets and change only through
	 * setButtonBarSetting.
	 */
	private Color[] buttonTrend = GraphicalButton.GRAY_TREND;
	private Color[] hoverButtonTrend = GraphicalButton.LIGHTGRAY_TREND;
	private Color[] mouseDownButtonTrend = GraphicalButton.LIGHTGRAY_REVERSE_TREND;
	private Color[] buttonEnergyTrend = GraphicalButton.GRAY_TREND;
	private Color[] hoverButtonEnergyTrend = GraphicalButton.LIGHTGRAY_TREND;
	private Color[] mouseDownButtonEnergyTrend = GraphicalButton.LIGHTGRAY_REVERSE_TREND;
	/**
	 * Reads BUTTON_TREND, BAR_TREND and ANALOG_TREND directly from the given protocol rather than
	 * from a nested section. The button and energy trends get hover and pressed variants with the
	 * same +20 and -15 offsets as the vote buttons; the bar trend gets none.
	 */
	public void setButtonBarSetting (final Protocol masterSettingProtocol) {
		buttonTrend = GraphicalButton.newTrendFromProtocol(masterSettingProtocol.get("BUTTON_TREND"));
		hoverButtonTrend = GraphicalButton.newChangeTrendBrightness(buttonTrend, 20);
		mouseDownButtonTrend = GraphicalButton.newChangeTrendBrightness(buttonTrend, -15);
		buttonBarBarTrend = GraphicalButton.newTrendFromProtocol(masterSettingProtocol.get("BAR_TREND"));
		buttonEnergyTrend = GraphicalButton.newTrendFromProtocol(masterSettingProtocol.get("ANALOG_TREND"));
		hoverButtonEnergyTrend = GraphicalButton.newChangeTrendBrightness(buttonEnergyTrend, 20);
		mouseDownButtonEnergyTrend  = GraphicalButton.newChangeTrendBrightness(buttonEnergyTrend, -15);
	}
	public Color[] getHoverButtonEnergyTrend() { return hoverButtonEnergyTrend; }
	public Color[] getButtonEnergyTrend() { return buttonEnergyTrend; }
	public Color[] getMouseDownButtonEnergyTrend() { return mouseDownButtonEnergyTrend; }
	public Color[] getButtonBarBarTrend() { return buttonBarBarTrend; }
	public Color[] getButtonTrend() { return buttonTrend; }
	public Color[] getHoverButtonTrend() { return hoverButtonTrend; }
	public Color[] getMouseDownButtonTrend() { return mouseDownButtonTrend; }
	
}
