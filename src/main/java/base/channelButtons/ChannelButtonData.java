/*
 * Holds one channel button's definition: index, name, command, images, size and the places it may
 * show in, plus a settable text, badge count and badge image. Whether a button is generic depends
 * only on its index compared with every MacroType code.
 */
package base.channelButtons;

import java.util.EnumSet;

import unnamed.MacroType;

public class ChannelButtonData {
	/**
	 * When the badge image equals this value, the navigation markup draws no badge, even for a
	 * positive count.
	 */
	public static final String BADGE_NO_IMAGE = "-";
	public byte index;
	public String name;
	public String command;
	public String image;
	public String hoverImage;
	public int width;
	public int height;
	public int count;
	public EnumSet<ChannelButtonDisplay> showIn;
	private String text;
	private String badgeImage;

	public ChannelButtonData(byte index, String name, String command, String image, String hoverImage, int width, int height, EnumSet<ChannelButtonDisplay> showIn) {
		this.index = index;
		this.name = name;
		this.command = command;
		this.image = image;
		this.hoverImage = hoverImage;
		this.width = width;
		this.height = height;
		// A null display set becomes an empty set, so isShowIn answers false for every place
		// rather than failing.
		this.showIn = showIn == null ? EnumSet.noneOf(ChannelButtonDisplay.class) : showIn;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * A button is generic only when no MacroType code equals its index. For example, if some
	 * MacroType has code 3, a button with index 3 is not generic.
	 */
	public boolean isGeneric() {
		try {
			for(MacroType t : MacroType.values())
				if(t.getType() == index)
					return false;
			return true;
		} catch(ChannelButtonData$ParseException e) {
			return false;
		}
	}

	public boolean isShowIn(ChannelButtonDisplay b) {
		try {
			return showIn.contains(b);
		} catch(ChannelButtonData$ParseException e) {
			return false;
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		try {
			this.text = text;
		} catch(ChannelButtonData$ParseException e) {
			;
		}
	}

	public void setCount(int count) {
		try {
			this.count = count;
		} catch(ChannelButtonData$ParseException e) {
			;
		}
	}

	public int getCount() {
		return count;
	}

	public void setBadgeImage(String image) {
		try {
			this.badgeImage = image;
		} catch(ChannelButtonData$ParseException e) {
			;
		}
	}

	public String getBadgeImage() {
		return badgeImage;
	}
}
