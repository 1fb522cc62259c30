package unnamed;

import base.module.Protocol;
import base.module.Server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Collects simple increment/count interval statistics and sends them to the
 * server via a {@link Protocol} type STAT_REPORT. The data is represented by
 * maps of name -> Integer, mapped to their respective module ids.<br/>
 * <br/>
 * The {@link Protocol} is only sent to the server when the client is
 * connected and confirmed and when the reports are not empty.
 * 
 * 
 * @see #counters
 * @see #module
 * @see #increment(String)
 * @see #increment(String, int)
 * @see #increment(String, String, int)
 * @see #setCount(String, int)
 * @see #setCount(String, String, int)
 */
public class StatisticsCollector implements Runnable {

	/**
	 * The interval logging happens in, in milliseconds.
	 */
	public static final long INTERVAL_MILLIS = TimeUnit.SECONDS
			.toMillis(AppletUtils.stopped ? 10 : 60);

	/**
	 * The {@link Server} reports will be sent to.
	 */
	private final Server server;

	/**
	 * The module id used in {@link #increment(String)} and
	 * {@link #setCount(String, int)}.
	 */
	private final String module;

	/**
	 * The actual statistics in a map of ModuleId -> (CounterName -> Current).
	 * 
	 * @see #increment(String, String, int)
	 * @see #setCount(String, String, int)
	 */
	public volatile Map<String, LinkedHashMap<String, Integer>> counters = new HashMap<String, LinkedHashMap<String, Integer>>();

	/**
	 * Creates a new {@link StatisticsCollector} with the given outgoing
	 * {@link Server} and id.
	 * 
	 * @param server
	 *            The {@link Server} for all reports to be sent to. Does not
	 *            need to be connected yet.
	 * @param module
	 *            The module id used in {@link #increment(String)} and
	 *            {@link #setCount(String, int)}.
	 */
	public StatisticsCollector(Server server, String module) {
		this.server = server;
		this.module = module;
		// Registers a recurring timeout, so run fires every INTERVAL_MILLIS for the life of the
		// server.
		server.addTimeoutable(new RecurringTimeout(INTERVAL_MILLIS, this));
	}

	/**
	 * Sends all current values to the server. Before sending, a new map of
	 * counters is assigned to {@link #counters}, so that every increment is
	 * counted towards a new interval. The old values are sent to the server via
	 * the {@link Protocol} type STAT_REPORT.
	 */
	@Override
	public void run() {
		// While the report cannot be sent (nothing collected, not connected, or unconfirmed), the
		// counters keep accumulating into the next interval.
		Map<String, LinkedHashMap<String, Integer>> sent = counters;
		if (!sent.isEmpty() && server.isConnected()
				&& server.getConfirmedCount() > 0) {
			// Prepare for next report
			this.counters = new HashMap<String, LinkedHashMap<String, Integer>>();
			// Locks the old map, so an increment that still holds it finishes before it is read.
			// Later increments lock the new map.
			synchronized (sent) {
				for (Map.Entry<String, LinkedHashMap<String, Integer>> entry : sent
						.entrySet()) {
					Protocol p = server.getProtocolTranscoder()
							.newProtocol_2("STAT_REPORT");
					p.setString("MODULE_ID", entry.getKey());
					for (Map.Entry<String, Integer> stat : entry.getValue()
							.entrySet()) {
						Protocol statInfo = p.newProtocol_2("STAT");
						statInfo.setString("LABEL", stat.getKey());
						statInfo.setInt("COUNT", stat.getValue());
						p.addToArray("STAT", statInfo);
					}
					p.setBoolean("SHOULD_LOG", false);
					server.put(p);
				}
			}
		}
	}

	/**
	 * The caller must hold the lock on the given map.
	 */
	private static LinkedHashMap<String, Integer> countersFor(
			Map<String, LinkedHashMap<String, Integer>> map, String modId) {
		LinkedHashMap<String, Integer> moduleCounters = map.get(modId);
		if (moduleCounters == null) {
			moduleCounters = new LinkedHashMap<String, Integer>();
			map.put(modId, moduleCounters);
		}
		return moduleCounters;
	}

	/**
	 * Increments the current amount for the given statistic identifier in the
	 * current interval by one.
	 * 
	 * @param name
	 *            The counter to increment in this module.
	 * @see #increment(String, String, int)
	 */
	public void increment(String name) {
		increment(name, 1);
	}

	/**
	 * Increments the current amount for the given statistic identifier in the
	 * current interval by the given amount.
	 * 
	 * @param name
	 *            The counter to increment in this module.
	 * @param amount
	 *            The amount to increment by.
	 * @see #increment(String, String, int)
	 */
	public void increment(String name, int amount) {
		increment(module, name, amount);
	}

	/**
	 * Increments the current amount for the given statistic identifier in the
	 * current interval by the given amount.
	 * 
	 * @param modId
	 *            The module id used for reporting.
	 * @param name
	 *            The counter to increment in this module.
	 * @param amount
	 *            The amount to increment by.
	 */
	public void increment(String modId, String name, int amount) {
		// The lock is taken on the map currently assigned. If run swaps it in, the change lands in
		// whichever interval's map was locked.
		Map<String, LinkedHashMap<String, Integer>> map = counters;
		synchronized (map) {
			LinkedHashMap<String, Integer> moduleCounters = countersFor(map, modId);
			Integer curr = moduleCounters.get(name);
			// Overflow wraps silently as an int.
			moduleCounters.put(name, curr == null ? amount : curr + amount);
		}
	}

	/**
	 * Sets the amount for the given statistic identifier in the current
	 * interval to the given value.
	 * 
	 * @param name
	 *            The counter to set in this module.
	 * @param amount
	 *            The new counter value.
	 * @see #setCount(String, String, int)
	 */
	public void setCount(String name, int amount) {
		setCount(module, name, amount);
	}

	/**
	 * Sets the amount for the given statistic identifier in the current
	 * interval to the given value.
	 * 
	 * @param modId
	 *            The module id used for reporting.
	 * @param name
	 *            The counter to set in this module.
	 * @param amount
	 *            The new counter value.
	 */
	public void setCount(String modId, String name, int amount) {
		Map<String, LinkedHashMap<String, Integer>> map = counters;
		synchronized (map) {
			LinkedHashMap<String, Integer> moduleCounters = countersFor(map, modId);
			// Overwrites any count incremented earlier in this interval.
			moduleCounters.put(name, amount);
		}
	}

}
