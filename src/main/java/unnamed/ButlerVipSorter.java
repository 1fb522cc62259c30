/*
 * Orders hyper-list entries for display: when the first entry has words and the group calls them
 * its butler, that entry stays first, then come VIP entries, then all others, each group in input
 * order. initialize wraps the given list read-only and builds the view. notifyChange rebuilds from
 * that same wrapper, which shows later changes to the original list. getView returns the last
 * built unmodifiable view.
 */
package unnamed;

import base.GroupChat;
import base.hyperlist.HyperListEntry;
import base.hyperlist.Sorter;
import base.hyperlist.VipNickListSorter$ParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ButlerVipSorter implements Sorter
{
	private List<HyperListEntry> entries;
	private List view;
	private GroupChat group;

	public ButlerVipSorter(GroupChat group)
	{
		this.group = group;
	}

	@Override
	public void initialize (List<HyperListEntry> entries)
	{
		try
		{
			this.entries = Collections.unmodifiableList(entries);
			this.rebuildView();
		}
		catch (VipNickListSorter$ParseException ex)
		{
		}
	}

	@Override
	public List<HyperListEntry> getView ()
	{
		return this.view;
	}

	@Override
	public void notifyChange ()
	{
		this.rebuildView();
	}

	private final void rebuildView ()
	{
		List<HyperListEntry> view = new ArrayList<HyperListEntry>();

		List<HyperListEntry> vips = new ArrayList<HyperListEntry>();
		List<HyperListEntry> rest = new ArrayList<HyperListEntry>();

		// Guards the get(0) calls below, so an empty input gives an empty view.
		if (this.entries.size() == 0)
		{
			this.view = Collections.unmodifiableList(view);
			return;
		}

		int i = 0;
		// Only the first entry is checked, so a butler at index 3 is sorted like any other entry.
		boolean hasButler = this.entries.get(0).words != null && this.group.isButler(this.entries.get(0).words);
		if (hasButler)
		{
			view.add(this.entries.get(0));
		}

		for (i = hasButler ? 1 : 0; i < this.entries.size(); i++)
		{
			HyperListEntry e = this.entries.get(i);
			if (e.isVip) vips.add(e);
			else rest.add(e);
		}
		view.addAll(vips);
		view.addAll(rest);

		this.view = Collections.unmodifiableList(view);
	}

}
