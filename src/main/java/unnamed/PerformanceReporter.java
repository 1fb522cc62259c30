/*
 * Collects the outcomes of latency tests and forwards per-name tallies to the server through the
 * group chat. Tests are held only when the client config value activateLatencyMeasurements is
 * "true". register then schedules one delayed send at a time, and that task calls sendToServer and
 * clears its slot so a later register schedules the next one. checkEvent passes each incoming
 * event to every held test; a final result removes its test and adds to one of three counters,
 * which sendToServer swaps out and packs into a PERFORMANCE_REPORT protocol.
 */
package unnamed;

import base.GroupChat;
import base.module.Protocol;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import performancelogging.PerflogManager;
import performancelogging.PerflogManagerImpl$ParseException;
import performancelogging.PerformanceEvent;
import performancelogging.PerformanceTest;
import performancelogging.PerformanceTestResult;

public class PerformanceReporter implements PerflogManager {

	/**
	 * Default of 300000 ms (five minutes) between sends, passed as the fallback when the
	 * constructor reads latencyMeasurementsSendTimeout from the client config.
	 */
	private long sendTimeoutMillis = 1000 * 60 * 5;
	/**
	 * Insertion-ordered tests still waiting for a final result; the set is also the lock that
	 * guards sendTask.
	 */
	private final Set<PerformanceTest> tests;
	private final GroupChat groupChat;
	/**
	 * Per-test-name counts of final results, split into success, slow and unexpected; each send
	 * replaces them with fresh maps, so every report covers only the time since the previous send.
	 */
	private Map<String, Integer> successCounts = new HashMap<String, Integer>();
	private Map<String, Integer> slowCounts = new HashMap<String, Integer>();
	private Map<String, Integer> unexpectedCounts = new HashMap<String, Integer>();
	/**
	 * Pending delayed send, or null when none is scheduled; read and written only while holding
	 * the tests lock.
	 */
	private RunnableTimeout sendTask = null;

	public PerformanceReporter(GroupChat groupChat) {
		tests = new LinkedHashSet<PerformanceTest>();
		this.groupChat = groupChat;
		this.sendTimeoutMillis = this.groupChat.getClientConfig().getLongConfig(
				"latencyMeasurementsSendTimeout", sendTimeoutMillis);
	}

	/**
	 * Registriert einen Test. Die Messungen werden über die Client-Konfiguration
	 * aktiviert.
	 */
	@Override
	public void register(PerformanceTest test) {
		// If the value is absent or anything other than "true", the test is dropped and no send is
		// scheduled.
		if ("true".equals(this.groupChat.getClientConfig().getStringConfig(
				"activateLatencyMeasurements"))) {
			synchronized(this.tests) {
				tests.add(test);
				// Only one send is scheduled at a time; tests registered before it fires are just
				// added to the set.
				if (this.sendTask == null) {
					this.sendTask = new RunnableTimeout(sendTimeoutMillis, new Runnable() {
						@Override
						public void run() {
							// Sends first, then clears the slot under the lock so that the next
							// register schedules a new send.
							sendToServer();
							synchronized(tests) {
								sendTask = null;
							}
						}
					});
					this.groupChat.addTimeoutable(this.sendTask);
				}
			}
		}
	}

	/**
	 * Gesammelten Daten nach server senden
	 */
	@Override
	public void sendToServer() {
		// Each map is taken and replaced before it is read, so results recorded after the swap go
		// into the next interval's maps.
		Map<String, Integer> successCounts = this.successCounts;
		this.successCounts = new HashMap<String, Integer>();
		Map<String, Integer> unexpectedCounts = this.unexpectedCounts;
		this.unexpectedCounts = new HashMap<String, Integer>();
		Map<String, Integer> slowCounts = this.slowCounts;
		this.slowCounts = new HashMap<String, Integer>();
		// While AppletUtils.stopped is set, the three tallies are also printed to standard output,
		// one key:count line per entry.
		if (AppletUtils.stopped) {
			System.out.println("PerformanceLog last 5 Minutes:");
			System.out.println("----------------SuccesFull-------------------");
			for (Map.Entry<String, Integer> e : successCounts.entrySet()) {
				System.out.println(e.getKey() + ":" + e.getValue());
			}
			System.out.println("----------------ToSlow-------------------");
			for (Map.Entry<String, Integer> e : slowCounts.entrySet()) {
				System.out.println(e.getKey() + ":" + e.getValue());
			}
			System.out.println("----------------Unexpected Result-------------------");
			for (Map.Entry<String, Integer> e : unexpectedCounts.entrySet()) {
				System.out.println(e.getKey() + ":" + e.getValue());
			}
		}
		// If no category recorded anything, no report is sent at all.
		if (successCounts.size() == 0 && unexpectedCounts.size() == 0 && slowCounts.size() == 0) {
			return;
		}
		// Builds one PERFORMANCE_REPORT holding three child protocols, each filled by addReport
		// and stored under its own name; groupChat.put then hands on the finished report.
		Protocol info = this.groupChat.getProtocolTranscoder().newProtocol_2("PERFORMANCE_REPORT");
		Protocol successfulReport = info.newProtocol_2("SUCCESSFUL_REPORT");
		addReport(successfulReport, successCounts);
		info.set("SUCCESSFUL_REPORT", successfulReport);
		Protocol toSlowReport = info.newProtocol_2("TO_SLOW_REPORT");
		addReport(toSlowReport, slowCounts);
		info.set("TO_SLOW_REPORT", toSlowReport);
		Protocol unexpectedReport = info.newProtocol_2("UNEXPECTED_RESULT_REPORT");
		addReport(unexpectedReport, unexpectedCounts);
		info.set("UNEXPECTED_RESULT_REPORT", unexpectedReport);
		this.groupChat.put(info);
	}

	/**
	 * Appends one KEY_VALUE child per map entry to the array of that name, with the count written
	 * as decimal text; e.g. {PrivateMessageLatency=3} gives KEY PrivateMessageLatency and VALUE
	 * "3".
	 */
	private final void addReport(Protocol p, Map<String, Integer> counts) {
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			Protocol hashInfo = p.newProtocol_2("KEY_VALUE");
			hashInfo.setString("KEY", e.getKey());
			hashInfo.setString("VALUE", e.getValue() + "");
			p.addToArray("KEY_VALUE", hashInfo);
		}
	}

	@Override
	public void unRegister(PerformanceTest test) {
		synchronized(this.tests) {
			tests.remove(test);
		}
	}

	/**
	 * Success takes precedence over unexpected, and a result that is neither counts as slow. The
	 * first result for a name stores 1 and each further one adds 1, so two successes of
	 * PrivateMessageLatency leave 2.
	 */
	private final synchronized void recordResult(PerformanceTestResult result) {
		try {
			Map<String, Integer> count = null;
			if (result.isSuccess) {
				count = this.successCounts;
			} else if (result.isUnexpected) {
				count = this.unexpectedCounts;
			} else {
				count = this.slowCounts;
			}
			Integer current = count.get(result.name);
			if (current == null) {
				count.put(result.name, 1);
			} else {
				count.put(result.name, current + 1);
			}
		} catch (PerflogManagerImpl$ParseException e) {
		}
	}

	/**
	 * Runs every held test against the event under the tests lock. A test whose removal timeout is
	 * up is dropped without being checked. A final result removes its test before it is counted,
	 * while a null or non-final result keeps the test waiting.
	 */
	@Override
	public void checkEvent(PerformanceEvent event) {
		synchronized(this.tests) {
			if (tests.size() > 0) {
				Iterator<PerformanceTest> it = tests.iterator();
				while (it.hasNext()) {
					PerformanceTest test = it.next();
					if (test.isRemoveTimeoutUp()) {
						it.remove();
					} else {
						try {
							PerformanceTestResult result = test.checkEvent(event);
							if (result != null) {
								if (result.isFinalResult) {
									it.remove();
									recordResult(result);
								}
							}
						} catch (Exception e) {
							// An exception from one test is printed and skipped so the remaining
							// tests still see the event; the failing test stays in the set.
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
