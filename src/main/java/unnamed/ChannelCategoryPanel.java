/*
 * Text panel that fetches the channel category list as JSON from the chat host and renders it as a
 * row of image tabs with hover and pulldown actions. loadCategories gets a token from
 * buildAuthToken, requests the list with it, clears the panel, and prints one markup block per
 * category. It then selects the group whose server id matches the applet ID. The constructor sets
 * up a white, unpadded, non-scrolling, non-draggable panel.
 */
package unnamed;

import base.ChanCategoryPanelException;
import base.GroupChat;
import base.TextPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ChannelCategoryPanel extends TextPanel
{
	private static final long serialVersionUID = -1586859491858664166L;
	private GroupChat chat;
	/**
	 * Path segment placed between host:port and the URL-encoded nick in the category request.
	 */
	private static String categoryUrlPath;
	
	static
	{try{
		categoryUrlPath = "/rest/channel_category/list/";
	}catch(ChanCategoryPanelException c1)
	{}
	}
	public ChannelCategoryPanel(GroupChat chat, Frame parent)
	{
		super(chat, 1000, 10000, true, false, false);
		this.chat = chat;
		setBackground(Color.white);
		setBackgroundColor(Color.white);
		applyPadding(0, 0, 0, 0);
		disallowScrollbar();
		setDragging(false);
		setOverlappingTarget(new ContainerWhoisTarget(chat));
	}

	private final void applyPadding(int left, int top, int right, int bottom)
	{try{
		setPaddingBottom(0);
		setPaddingLeft(0);
		setPaddingRight(0);
		setPaddingTop(0);
	}catch(ChanCategoryPanelException c)
	{
		return;
	}
	}
	
	public void loadCategories()
	{
		List<String> query = new ArrayList<>();
		String token = buildAuthToken();
		// A null or empty token leaves the query empty, so no '?' is appended to the URL.
		if (!TextUtils.isNullOrEmpty(token))
			query.add("token=" + token);
		StringBuilder sb = new StringBuilder();
		if (query.size() > 0)
		{
			sb.append("?");
			sb.append(query.get(0));
		}
		// Starts at 1 because the first parameter already follows the '?'; later ones are joined
		// with '&'.
		for (int i = 1; i < query.size(); ++i)
		{
			sb.append("&");
			sb.append(query.get(i));
		}
		String nick = chat.getNick();
		// A null nick becomes empty so that URLEncoder.encode gets a string, and the path then
		// ends right after the category segment.
		if (nick == null)
			nick = "";
		JSONObject result = null;
		try
		{
			result = chat.getJSon("http://" + chat.getHost() + ":"
					+ chat.port + categoryUrlPath
					+ URLEncoder.encode(nick, "UTF-8") + sb);
		}
		catch (UnsupportedEncodingException e)
		{
		}
		// A failed request or an encoding error leaves result null and returns before the old
		// contents are cleared.
		if (result == null)
			return;
		super.inhalt.clear(false);
		StringBuilder printfull = new StringBuilder();
		// Defaults to the first category when none matches the applet ID or the categories array
		// is missing.
		int selectedid = 1;
		JSONArray jsonArray = (JSONArray) result.get("categories");
		if (jsonArray != null)
		{
			int fontSize = 13;
			Font font = AppletUtils.findFont(getFontName(), false, false,
					fontSize);
			for (int i = 0; i < jsonArray.size(); ++i)
			{
				JSONObject cat = (JSONObject) jsonArray.get(i);
				String catName = cat.get("name").toString();
				// The image name is the lowercased name with spaces removed, using German locale
				// rules; for example, 'Sport Talk' gives 'sporttalk'.
				String imgname = catName.toLowerCase(Locale.GERMANY)
						.replace(" ", "");
				try
				{
					imgname = URLEncoder.encode(imgname, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
				}
				int id = Integer.parseInt(cat.get("id").toString());
				// Display-group IDs are 1-based list positions, distinct from the server's
				// category id sent with /changecategory.
				int cid = i + 1;
				if (id == chat.getAppletID())
				{
					selectedid = cid;
				}
				// Horizontal offset of 32 pixels per index; for example, the third category (i =
				// 2) gets 64.
				int offset = i << 5;
				String imgpar = "?...mx_" + offset + ".img";
				
				printfull.append("°>{definetext|" + cid + "}<°");
				
				printfull.append("°>center<°");
				printfull.append("°").append(fontSize)
						.append(">{bgimagebox}.noImages.bgColor_W.bgBorderColor_K.mw_-1.mh_-1<° ").append(catName);
				printfull.append("°>{definetext|" + cid + "}<°");
				
				// Tab width is the name's pixel width in the 13-point font plus 20, and xOffset is
				// half of that minus 15; for example, width 100 gives 35.
				int elementLength = TextUtils.stringWidth(catName, font) + 20;
				int xOffset = elementLength / 2 - 15;
				String closestring = "{{onExit=/closepulldown id_" + cid + "}}";
				// For the first tab this offset falls back to 32 instead of 0; with xOffset 35, i
				// = 0 gives mx 67 and i = 2 gives 99.
				String onEnter2 = "{{onEnter=/openpulldown id_" + cid + ".w_"
						+ elementLength + ".h_" + 20 + ".mx_"
						+ (((offset == 0) ? 32 : offset) + xOffset)
						+ ".my_-30.location_";
				// This variant always uses 32 plus xOffset, whatever the tab's position.
				String onEnter = "{{onEnter=/openpulldown id_" + cid + ".w_"
						+ elementLength + ".h_" + 20 + ".mx_" + (32 + xOffset)
						+ ".my_-30.location_";
				
				// Two alternative blocks follow, one under displayGroup cid and one under
				// displayGroup !cid. The first uses the _selected image with a /void action. The
				// second uses the normal and hover images, with a click that shows the group and
				// sends /changecategory with the server id.
				printfull.append("°>{displayGroup}" + cid + "<°");
				
				printfull.append("°>stapp/ch_").append(imgname).append("_selected...nopush.png").append(imgpar).append("<°");
				printfull.append("°>|/void").append(onEnter).append(3210).append("}}" + closestring).append("<°");
				
				printfull.append("°>{displayGroup}!" + cid + "<°");
				
				printfull.append("°>stapp/ch_").append(imgname).append(".png").append(imgpar);
				printfull.append("|stapp/ch_").append(imgname).append("_hover.png").append(imgpar).append("<°");
				printfull.append("°>--<°");
				printfull.append("°>_h|/doubleaction /tp-showgrp " + cid + "\\|/changecategory " + id).append(onEnter2).append(3210).append("}}" + closestring)
						.append("<°");
				printfull.append("°>{displayGroupEnd}<°");
				
			}
		}
		// Chooses the group of the category matching the applet ID, after all blocks have been
		// printed.
		printfull.append("°>{setdisplaygroup}" + selectedid + "<°");
		
		print(printfull.toString());
	}

	// uses the hashed channel query cookie if present, else the crypted password
	private final String buildAuthToken()
	{
		try
		{
			String hash = chat.getAppSession().getCookieForUser("channelQueryHash",
					String.class);
			// The token is the URL-encoded SHA-1 of the fixed prefix plus the cookie value, with
			// its 20 bytes turned into chars via latin1.
			if (!TextUtils.isNullOrEmpty(hash))
			{
				MessageDigest digest = MessageDigest.getInstance("SHA-1");
				digest.update(("channelQuerry" + hash).getBytes("utf8"));
				return URLEncoder.encode(new String(digest.digest(), "latin1"),
						"UTF-8");
			}
		}
		catch (Exception e)
		{
		}
		// Any failure in the hash path, including a missing SHA-1 algorithm, falls through to the
		// password path.
		try
		{
			String pwd = chat.getCryptedPassword(chat.getNick());
			// No crypted password yields an empty token, which loadCategories treats the same as
			// no token.
			return pwd != null ? URLEncoder.encode(pwd, "UTF-8") : "";
		}
		catch (UnsupportedEncodingException e)
		{
			// Null likewise makes loadCategories send no token.
			return null;
		}
	}
}
