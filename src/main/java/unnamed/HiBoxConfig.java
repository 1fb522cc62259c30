/*
 * Holds the Hi box's layout markup and pixel sizes with built-in defaults, and overwrites one
 * field at a time when an applet config value arrives. Each apply method checks the incoming byte
 * key against named protocol constants through AppletConfig.matchesConstant, using
 * APPLET_INT_CONFIG_KEY for numbers and APPLET_STRING_CONFIG_KEY for text, and sets the first
 * field whose constant matches. A key that matches nothing changes no field.
 */
package unnamed;

import base.module.Protocol;

import java.awt.Color;

/**
 * Settings of the Hi box, changeable through applet config keys.
 */
public class HiBoxConfig
{
	/**
	 * Default markup for the box head; the hiBoxBasicContent string key replaces it whole, never
	 * in part.
	 */
	public String basicContent= "°>layout/hibox_headline...mx_-3.my_13.mw_0.h_0.clipw_268.gif<°°>{table|min4|min264}<>{tc}<12°_\"\"Hi\"\" °>hi-whois-smiley_empfaenger_"+
		"loop...mx_-2.my_2.h_0.gif<° Jemand möchte mit dir chatten_°+0232° °>layout/xbutton_pale...my_3.png|layout/xbutton_pale-hover...my_2.png<>|/hicmd "+
		"close<+0000°#°8° #°>{endtable}<3°# #";
	/**
	 * Replaced by the key spelled hiBoxLineSeperatorText, which differs from this field's
	 * spelling.
	 */
	public String lineSeparatorText = "°>{table|min3|min264}<>{tc}<>layout/hbar_blue_50...my_1.h_3.clipw_256.png<>{endtable}<°";
	public String lineEndText = "°2° #";
	public String backgroundImageId = "hibox.ending_0";
	public int boxWidth = 270;
	public int basicHeight = 41;
	public int lineHeight = 51;
	public int lineSepHeight = 4;
	public int distanceTop = 10;
	public int distanceBottom = 10;
	public int distanceRight = 25;
	/**
	 * Neither apply method sets color, so it stays black here.
	 */
	public Color color = Color.black;
	
	/** Handle the config change using the configKey mapping to determine the field affected. */
	public void applyIntConfig(Protocol protocol, byte configKey, int value) {
		// The else-if chain stops at the first match. If two constant names map to the same byte,
		// only the earlier field changes. Values are stored without range checks, so zero or
		// negative sizes are kept as given.
		if( AppletConfig.matchesConstant( configKey, protocol, "APPLET_INT_CONFIG_KEY", "hiBoxWidth") )
			boxWidth = value;
		else if( AppletConfig.matchesConstant( configKey, protocol, "APPLET_INT_CONFIG_KEY", "hiBoxBasicHeight") )
			basicHeight = value;
		else if( AppletConfig.matchesConstant( configKey, protocol, "APPLET_INT_CONFIG_KEY", "hiBoxLineHeight") )
			lineHeight = value;
		else if( AppletConfig.matchesConstant( configKey, protocol, "APPLET_INT_CONFIG_KEY", "hiBoxLineSepHeight") )
			lineSepHeight = value;
		else if( AppletConfig.matchesConstant( configKey, protocol, "APPLET_INT_CONFIG_KEY", "hiBoxDistanceTop") )
			distanceTop = value;
		else if( AppletConfig.matchesConstant( configKey, protocol, "APPLET_INT_CONFIG_KEY", "hiBoxDistanceBottom") )
			distanceBottom = value;
		else if( AppletConfig.matchesConstant( configKey, protocol, "APPLET_INT_CONFIG_KEY", "hiBoxDistanceRight") )
			distanceRight = value;
	}
	
	/** Handle the config change using the configKey mapping to determine the field affected. */
	public void applyStringConfig( Protocol protocol, byte configKey, String value ) {
		// The value is stored as given, including null, and replaces the default.
		if( AppletConfig.matchesConstant( configKey, protocol, "APPLET_STRING_CONFIG_KEY", "hiBoxBasicContent") )
			basicContent = value;
		else if( AppletConfig.matchesConstant( configKey, protocol, "APPLET_STRING_CONFIG_KEY", "hiBoxLineEndText") )
			lineEndText = value;
		else if( AppletConfig.matchesConstant( configKey, protocol, "APPLET_STRING_CONFIG_KEY", "hiBoxLineSeperatorText") )
			lineSeparatorText = value;
		else if( AppletConfig.matchesConstant( configKey, protocol, "APPLET_STRING_CONFIG_KEY", "hiBoxBackgroundImageID" ) )
			backgroundImageId = value;
	}
}
