/*
 * Holds timing, size and corner settings for instant whois popups, fed one integer entry at a time
 * by applyIntConfig. Each call compares the index against a list of named constants in order and
 * writes the first match. An index matching none changes nothing, and string entries are accepted
 * and ignored.
 */
package unnamed;

import base.module.Protocol;

import java.awt.Dimension;

public class InstantWhoisConfig
{
	public long millisToRequest;
	public long millisToShow;
	public long millisToHide;
	public Dimension size;
	public long nickListMillisToRequest;
	public int cornerRadius;
	public long millisToRequestAlt;
	public long w2MillisToRequest;
	public long updateVisibleRequestMillis;

	/**
	 * Delays start at -1, the popup at 300 by 114 with square corners, and the visible-request
	 * update interval at 30000 ms.
	 */
	public InstantWhoisConfig()
	{
		millisToRequest = -1;
		millisToShow = -1;
		millisToHide = -1;
		size = new Dimension(300, 114);
		cornerRadius = 0;
		nickListMillisToRequest = -1;
		millisToRequestAlt = -1;
		w2MillisToRequest = -1;
		updateVisibleRequestMillis = 30000;
	}

	public void applyIntConfig(Protocol confProt, byte index, int val)
	{
		if (AppletConfig.matchesConstant(index, confProt, "APPLET_INT_CONFIG_KEY", "instantWhoisMillisToRequest"))
		{
			// One key sets both the main and the alternate request delay.
			millisToRequest = val;
			millisToRequestAlt = val;
		}
		else if (AppletConfig.matchesConstant(index, confProt, "APPLET_INT_CONFIG_KEY", "instantWhoisMillisToRequestNickList"))
		{
			nickListMillisToRequest = val;
		}
		else if (AppletConfig.matchesConstant(index, confProt, "APPLET_INT_CONFIG_KEY", "instantWhoisMillisToRequestW2"))
		{
			w2MillisToRequest = val;
		}
		else if (AppletConfig.matchesConstant(index, confProt, "APPLET_INT_CONFIG_KEY", "instantWhoisMillisToShow"))
		{
			millisToShow = val;
		}
		else if (AppletConfig.matchesConstant(index, confProt, "APPLET_INT_CONFIG_KEY", "instantWhoisMillisToHide"))
		{
			millisToHide = val;
		}
		else if (AppletConfig.matchesConstant(index, confProt, "APPLET_INT_CONFIG_KEY", "instantWhoisCornerRadius"))
		{
			cornerRadius = val;
		}
		else if (AppletConfig.matchesConstant(index, confProt, "APPLET_INT_CONFIG_KEY", "instantWhoisMillisToUpdateVisibleRequest"))
		{
			updateVisibleRequestMillis = val;
		}
	}

	public void applyStringConfig(Protocol confProt, byte index, String val)
	{
	}
}
