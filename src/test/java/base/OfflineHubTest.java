/*
 * Runs a GroupChat client with no server against a JavaFX web page, so the scripts the client
 * sends run in a real script engine. openPage starts the FX platform, creates an engine whose
 * KVChat object builds a string from its arguments, and gives the client a bridge that evaluates
 * code on the FX thread and records each result in results. The tests feed the client an encoded
 * message, queue a page call and run a chat command, then check the recorded results, the client's
 * fields or the open frames.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

import netscape.javascript.JSObject;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import base.module.BaseProtocol;
import unnamed.KCodeDesignerFrame;

/**
 * The hub without a server, in a page: a JavaFX web engine whose KVChat script answers with what
 * it was given.
 */
public class OfflineHubTest {

	private static WebEngine page;
	private static GroupChat gc;
	private static final List<String> results = new CopyOnWriteArrayList<String>();

	/**
	 * Runs the call on the FX thread and waits at most 10 seconds: a timeout throws
	 * TimeoutException, and an exception inside the call comes back wrapped in ExecutionException.
	 */
	private static <T> T onPage(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	/**
	 * What the page gives; a page object is read on the FX thread, as the browser's plug-in
	 * lets the applet read it from any thread.
	 */
	private static Object readOnPage(Callable<Object> read) {
		final Object o;
		try {
			o = onPage(read);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Values that are not script objects are returned as they are. A script object is wrapped
		// so that every later getMember or getSlot also runs on the FX thread, and the wrapper
		// refuses writes, calls and eval.
		if (!(o instanceof JSObject)) return o;
		return new JSObject() {
			public Object getMember(final String name) {
				return readOnPage(new Callable<Object>() {
					public Object call() {
						return ((JSObject) o).getMember(name);
					}
				});
			}

			public Object getSlot(final int index) {
				return readOnPage(new Callable<Object>() {
					public Object call() {
						return ((JSObject) o).getSlot(index);
					}
				});
			}

			public Object call(String methodName, Object... args) {
				throw new UnsupportedOperationException();
			}

			public Object eval(String s) {
				throw new UnsupportedOperationException();
			}

			public void setMember(String name, Object value) {
				throw new UnsupportedOperationException();
			}

			public void removeMember(String name) {
				throw new UnsupportedOperationException();
			}

			public void setSlot(int index, Object value) {
				throw new UnsupportedOperationException();
			}
		};
	}

	@BeforeClass
	public static void openPage() throws Exception {
		// The web engine needs a display; without one every test in the class is skipped.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		try {
			// Platform.startup throws IllegalStateException when the FX runtime is already running
			// in this JVM; that case is ignored so the class can run after other FX code.
			Platform.startup(new Runnable() {
				public void run() {
				}
			});
		} catch (IllegalStateException alreadyStarted) {
		}
		page = onPage(new Callable<WebEngine>() {
			public WebEngine call() {
				WebEngine engine = new WebEngine();
				// The function returns channel/count/first nick/first video state, which lets a
				// test read back the arguments the client passed.
				engine.executeScript("var KVChat = { setVideoPublisherList: function(channel, list) {"
						+ " return channel + '/' + list.length + '/' + list[0].nick + '/' + list[0].videoState; } };");
				return engine;
			}
		});
		gc = new GroupChat("localhost", 1) {
			@Override
			public JSCallSupport getJSSupport() {
				return new JSCallSupport() {
					public String executeJS(String code) {
						try {
							// Each result is recorded as text, a null result as "null"; a failing
							// evaluation returns null and records nothing.
							String result = String.valueOf(eval(code));
							results.add(result);
							return result;
						} catch (Exception e) {
							return null;
						}
					}

					public String callFunction(String functionName, Object[] params) {
						return null;
					}

					public Object eval(final String code) {
						return readOnPage(new Callable<Object>() {
							public Object call() {
								return page.executeScript(code);
							}
						});
					}
				};
			}
		};
		gc.initIntern();
	}

	@AfterClass
	public static void close() {
		if (gc != null) gc.destroyIntern();
	}

	@Test
	public void aPublisherListReachesThePageAsAScriptThatRuns() throws Exception {
		BaseProtocol list = gc.protocol.newProtocol("VIDEO_PUBLISHER_LIST").setString("CHANNEL_NAME", "Garden");
		list.addToArray("VIDEO_PUBLISHER_INFO", list.newProtocol_2("VIDEO_PUBLISHER_INFO").setString("NICK", "Anna")
				.setLong("UID", 7).setFloat("AUDIO_VOLUME", 0.5f).setConst("VIDEO_STATE", "ON"));
		gc.treatNewDecode(gc.protocol.encodeInString(list), 0);
		// The expected text means the page received one publisher whose video state arrived as
		// "on".
		assertTrue(String.valueOf(results), results.contains("Garden/1/Anna/on"));
	}

	/** A page script's call queued on window.ChatApplet reaches the hub's bridge call of that name. */
	@Test
	public void aPageCallReachesItsBridgeCall() throws Exception {
		onPage(new Callable<Object>() {
			public Object call() {
				return page.executeScript("ChatApplet.call('setSuggestedChannelIntern', 'Pond')");
			}
		});
		// The page call reaches the client without the test waiting on it, so the field is polled
		// for up to about 5 seconds.
		for (int i = 0; i < 50 && !"Pond".equals(gc.group.getText()); i++) Thread.sleep(100);
		assertEquals("Pond", gc.group.getText());
	}

	@Test
	public void theDesignerCommandOpensTheDesigner() throws Exception {
		assertTrue(gc.executeChatFunction("/designer", null, null, false, false, false));
		boolean open = false;
		// Every visible designer frame is disposed, so none stays open for later tests.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof KCodeDesignerFrame && f.isVisible()) {
				open = true;
				f.dispose();
			}
		}
		assertTrue(open);
	}
}
