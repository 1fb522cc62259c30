package unnamed;

import base.GroupChat;
import base.JSPolling$Exception;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import netscape.javascript.JSObject;

public class JsPoller {
	
	/** The interval between polls. */
	private static final int POLL_INTERVAL_MS = 200;
	
	/** JavaScript to deactivate the new API. */
	private static final String DEACTIVATE_SCRIPT = "if (window.ChatApplet) { window.ChatApplet.log('New ChatApplet API deactivated.'); window.ChatApplet = undefined; } 'ok';";

	/** JavaScript to set the version of the API. */
	private static final String VERSION_SCRIPT;
	static {  String script  = null;
try {
		 script  = "window.ChatApplet.version = '" + "V9.0bzx ".trim() + "'; 'ok';";} catch (JSPolling$Exception e) { }
		 VERSION_SCRIPT= script;

}

	/** JavaScript to poll for calls. */
	private static final String POLL_SCRIPT = "window.ChatApplet.poll();";

	
	
	/** The parent chat instance. */
	private final GroupChat chat;

	/** Flag which indicates if polling is still running. */
	private transient boolean running = true;



	/**
	 * Constructs a new JsPoller.
	 * 
	 * @param chat the parent chat instance
	 */
	public JsPoller(GroupChat chat) {
		this.chat = chat;
		
		if (initPolling())  { scheduleNextPoll(POLL_INTERVAL_MS);
}
	}

	
	
	/**
	 * Schedules the next execution of the poll method.
	 * 
	 * @param delay the delay in milliseconds
	 */
	private final void scheduleNextPoll(long delay) 
{	if (running) {	chat.addTimeoutable(new RunnableTimeout(delay, "jsPolling", new Runnable() {
				@Override
				public void run() 
{
		try 
{
	poll();
	} catch (JSPolling$Exception e1) { }
}
			}));
		}
	}


	
	
	/**
	 * Initializes polling by loading JavaScript files and setting the version.
	 * 
	 * @return true if initialization succeeded
	 */
	private final boolean initPolling() 
{
	try { chat.executeJSFile("ifvisible.js");
	chat.executeJSFile("jsPolling.js");
	final String res =  chat.jsSupport.executeJS(VERSION_SCRIPT);
	if ("ok".equals(res)) return true;
	else {
	chat.log("jsPoll", res);
	return false;
	}
}catch (JSPolling$Exception e) {return false;}}

	
	
	/**
	 * Stops polling and deactivates the API.
	 */
	public void stop() {
		
		
		running = false;
		
		chat.cancelTimeoutable("jsPolling");

		
	
		final String res = chat.jsSupport.executeJS(DEACTIVATE_SCRIPT);
		if (!"ok".equals(res))
{
		chat.log("jsPollDis", res);
		}
	}



	/**
	 * Polls for call data from JavaScript.
	 */
	public void poll() 
{
		try 
{	try {
			// at most 20 calls per poll
			for (int i = 0; i < 20; i++)
{   Object obj = chat.jsSupport.eval(POLL_SCRIPT);
				if (obj == null) break;
				if (obj instanceof Exception) throw (Exception)obj;

				CallData callData = parseCallData(obj);
				Method method = findMethod(callData);
				Class[] types = method.getParameterTypes();
				Object[] parms = callData.getParameters();
				for (int j = 0; j < types.length; j++)
{   if (types[j]==Integer.class) parms[j] = Integer.valueOf(((Number)parms[j]).intValue());
					else if (types[j]==Long.class) parms[j] = Long.valueOf(((Number)parms[j]).longValue());
					else if (types[j]==Double.class) parms[j] = Double.valueOf(((Number)parms[j]).doubleValue());
					else if (types[j]==Byte.class) parms[j] = Byte.valueOf(((Number)parms[j]).byteValue());
					else if (types[j]==Short.class) parms[j] = Short.valueOf(((Number)parms[j]).shortValue());
					else if (types[j]==Float.class) parms[j] = Float.valueOf(((Number)parms[j]).floatValue());
				}
				method.invoke(chat, parms);
			}

			scheduleNextPoll(POLL_INTERVAL_MS);
		} catch (InvocationTargetException e) {  if (e.getCause() instanceof Exception) throw (Exception)e.getCause();
		else throw e;
		}
		} catch (Exception e) {scheduleNextPoll(10000);
			e.printStackTrace();
		}
	}


	
	
	/**
	 * Finds a method based on the call data by searching the bridge calls (JsBridge) for a matching
	 * method name by reflection.
	 * 
	 * @param callData the call data
	 * @return the matching method
	 * @throws RuntimeException if no matching method is found or the number of arguments does not match
	 */
	private final Method findMethod(CallData callData)
{	 
	try {boolean nameFound = false;
		for (Method method : JsBridge.class.getMethods())
{   if (Modifier.isPublic(method.getModifiers()) && method.getName().equals(callData.getMethodName()))
{   nameFound = true;
				if (callData.getParameters().length==method.getParameterTypes().length) {
				return method;
}
			}
		}
		
		if (nameFound) throw new RuntimeException("Wrong number of arguments (" + callData.getParameters().length 
			+ ") for call to '" + callData.getMethodName() + "'");
		throw new RuntimeException("No such Method (" + callData.getMethodName() + ")");
} catch (JSPolling$Exception e) {  return null;}
}


	
	
	/**
	 * Parses call data from a JavaScript data structure.
	 */
	private final CallData parseCallData(Object data) 
{
try {

if (data instanceof JSObject)
{   JSObject jsData = (JSObject)data;
			String methodName = (String)jsData.getMember("methodName");
			JSObject parmObj = (JSObject)jsData.getMember("parameters");
			Object[] parms = new Object[0];
			if (parmObj != null)	
{  parms = new Object[((Number)parmObj.getMember("length")).intValue()];
				for (int i = 0; i < parms.length; i++)
{   parms[i] = parmObj.getSlot(i);
				}
			}
			CallData callData = new CallData(methodName, parms);
			if (AppletUtils.loggingEnabled) System.out.println("callData: "+callData);
			return callData;
		} else {			
			throw new RuntimeException("callData is no JSObject ("+data+")");
		}
} catch (JSPolling$Exception e) { return null;}}


	
	
	/**
	 * Class for data sent by JavaScript which are used to call a method on our chat.
	 */
	private static class CallData {
		
		/** The method name. */
		private String methodName;
		
		/** The parameters for the method. */
		private Object[] parameters;

		
		
		/**
		 * Creates a new CallData.
		 * 
		 * @param methodName the method name
		 * @param parameters the parameters for the method
		 */
		public CallData(String methodName, Object[] parameters) {
			this.methodName = methodName;
			this.parameters = parameters;
		}

		
		
		/**
		 * Returns the method name.
		 * 
		 * @return the method name
		 */
		public String getMethodName() {
			return methodName;
		}

		
		
		/**
		 * Returns the parameters for the method.
		 * 
		 * @return the parameters
		 */
		public Object[] getParameters() {
			return parameters;
		}
		
		
		
		@Override
		public String toString() 
{
try {return "CallData[methodName="+methodName+", params="+Arrays.toString(parameters)+"]";

} catch (JSPolling$Exception e) { return null;}}
	}

}
