/*
 * Collects name/value statistics in a shared static queue and sends them as one batch through the
 * current GroupChat. addStat appends under the queue lock and arms a delayed StatsFlushTask on the
 * chat's timeoutQueue. The task also holds that lock: it sends the whole queue and clears it on
 * success, or re-arms itself after another interval. The reportScheduled flag keeps addStat from
 * arming more than one pending task at a time.
 */
package unnamed;

import base.GroupChat;
import base.extension.StatisticReports$ArrayOutOfBoundsException;
import base.module.Protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppStatsReporter {

	private static final List statsQueue = new ArrayList();
	private static GroupChat chat = null;
	/**
	 * Delay before each send attempt: 20 seconds, i.e. 20000 ms.
	 */
	private static long flushIntervalMillis = TimeUnit.SECONDS.toMillis(20L);

	private static class StatsFlushTask implements Runnable {
		public void run() {
			synchronized (AppStatsReporter.statsQueue) {
				// The conditions are checked in order, so send only runs once the chat is
				// connected with a positive confirmed count; a false result from send leaves the
				// queue intact for the retry.
				if ((AppStatsReporter.chat != null)
						&& (AppStatsReporter.chat.isConnected())
						&& (AppStatsReporter.chat.getConfirmedCount() > 0)
						&& (AppStatsReporter.send(AppStatsReporter.statsQueue))) {
					// Clearing the queue and resetting the flag happen together under the lock, so
					// the next addStat arms a fresh task.
					AppStatsReporter.statsQueue.clear();
					AppStatsReporter.reportScheduled = false;
				} else
					AppStatsReporter.chat.timeoutQueue
							.add(new RunnableTimeout(AppStatsReporter
									.getFlushIntervalMillis(), new StatsFlushTask()));
			}
		}
	}

	private static class StatEntry {
		public final String key;
		public final String value;

		public StatEntry(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public static boolean reportScheduled = false;

	public static void setChat(GroupChat chat) {
		AppStatsReporter.chat = chat;
	}

	/**
	 * The first stat added while a chat is set schedules a flush; after a flush the next stat
	 * schedules one again.
	 */
	public static void addStat(String name, String value) {
		synchronized (statsQueue) {
			if ((!AppStatsReporter.reportScheduled)
					&& (AppStatsReporter.getChat() != null)) {
				AppStatsReporter.reportScheduled = true;
				AppStatsReporter.getChat().timeoutQueue.add(new RunnableTimeout(
						AppStatsReporter.getFlushIntervalMillis(), new StatsFlushTask()));
			}
			AppStatsReporter.getStatsQueue().add(new StatEntry(name, value));
		}
	}

	/**
	 * Builds an APPSTATS message holding a STRING_MAP with one STRING_MAP_ENTRY per stat, in queue
	 * order, and returns the chat's put result. An empty queue returns false without building
	 * anything, which makes the flush task retry.
	 */
	private static boolean sendBatch(List<StatEntry> queue) {
		try {
			if (!queue.isEmpty()) {
				Protocol protocol = AppStatsReporter.getChat().protocol.newProtocol_2("APPSTATS");
				Protocol map = protocol.newProtocol_2("STRING_MAP");
				protocol.set("STRING_MAP", map);
				for (StatEntry entry : queue) {
					Protocol mapEntry = map.newProtocol_2("STRING_MAP_ENTRY");
					mapEntry.setString("STRING_KEY", entry.key);
					mapEntry.setString("STRING_VALUE", entry.value);
					map.addToArray("STRING_MAP_ENTRY", mapEntry);
				}
				return AppStatsReporter.getChat().put(protocol);
			}
			return false;
		} catch (StatisticReports$ArrayOutOfBoundsException e) {
			return false;
		}
	}

	public static List getStatsQueue() {
		return statsQueue;
	}

	public static GroupChat getChat() {
		return chat;
	}

	public static boolean send(List value) {
		return sendBatch(value);
	}

	public static long getFlushIntervalMillis() {
		return flushIntervalMillis;
	}
}
