package unnamed;

import base.JSCallSupport;
import base.JSCallSupportImplementation$ParseException;

import java.util.StringTokenizer;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Bridges to page JavaScript through a JSObject. Without one, every call returns a fallback value
 * instead of throwing.
 */
public class JsCallBridge implements JSCallSupport {
	
	/** The JSObject to call functions on. */
	private JSObject jsObject;



	/**
	 * Instantiates a new JsCallBridge.
	 */
	public JsCallBridge() {
		
	}



	/**
	 * Sets the JSObject.
	 * 
	 * @param jsObject the new JSObject
	 */
	public void setJsObject(JSObject jsObject) {
		try 
{this.jsObject = jsObject;
} catch (JSCallSupportImplementation$ParseException e) {}
	}

	
	
	@Override
	public Object eval(String command) {
		
		// Failures come back as the returned Exception object, not thrown; callers must test for
		// it.
		try
{return evaluate(command);

} catch (JSCallSupportImplementation$ParseException e) {return null;}
	}

	
	
	@Override
	public String callFunction(String func, Object[] parameters) {
		
		try
{return callFunctionAsString(func, parameters);

} catch (JSCallSupportImplementation$ParseException e) {return null;}
	}

	
	
	/**
	 * Executes the given JavaScript.
	 * 
	 * @param script the JavaScript code to execute
	 * @return the result of the execution, or an error message if anything fails
	 */
	@Override
	public String executeJS(String script) {
		// Returns "NOJS" without a JSObject and "Error: ..." text on failure; it never throws.
		if (jsObject != null) 
{   try {  return String.valueOf(jsObject.eval(wrapScript(script)));
} catch (Exception e) {  return "Error: " + e.getMessage();}
			} else {return "NOJS";
		}
	}

	
	
	/**
	 * Evaluates a JavaScript code string and returns the result.
	 * 
	 * @param command the JavaScript code to evaluate
	 * @return the result of the evaluation, the exception thrown by the evaluation,
	 *         or a JSException if JavaScript is not available
	 */
	public Object evaluate(String command) 
{	if (this.jsObject != null) 
{   try {return jsObject.eval(wrapScript(command));
} catch (Exception e) {return e;}
		} else {return new JSException("NOJS");
		}
	}

	
	
	/**
	 * Calls a JavaScript function by name with the given parameters and returns the result as a string.
	 * 
	 * @param func the name of the JavaScript function to call
	 * @param parameters the parameters to pass to the function
	 * @return the function result as a string, or null
	 */
	public String callFunctionAsString(String func, Object[] parameters) 
{   final Object result = invokeFunction(func, parameters);
// A null result stays null rather than becoming "null".
return (result == null ? null : result.toString());
	}

	
	
	/**
	 * Invokes a JavaScript function by name with the given parameters.
	 * 
	 * @param func the name of the JavaScript function to call
	 * @param parameters the parameters to pass to the function
	 * @return the function result, or null
	 */
	public Object invokeFunction(String func, Object[] parameters)
{	Object result = null;
		if (jsObject != null)
{	try {
			JSObject obj = jsObject;

			// Dotted names walk members: "a.b.f" calls f on jsObject.a.b. A non-object step yields
			// null.
			if (func.indexOf('.')>-1)
{   StringTokenizer st = new StringTokenizer(func, ".");
				while (st.hasMoreTokens())
{   func = st.nextToken();
					if (st.hasMoreTokens())
{   Object r = obj.getMember(func);
						if (r instanceof JSObject) obj = (JSObject)r;
						else return null;
					}
				}
			}

			Object r = obj.call(func, parameters);
			// Any exception leaves result null.
			if (r != null) result = r;
		} catch (Exception e) {}
		}

		return result;
	}


	
	
	/**
	 * Wraps a JavaScript script so that line breaks do not disturb the execution by
	 * encoding the script and then wrapping it with an eval() call.
	 * 
	 * @param script the raw JavaScript script
	 * @return the wrapped script
	 */
	private final String wrapScript(String script)  
{
// Backslashes first, so the ones added later are not doubled. "\r\n" comes before lone "\n" and
// "\r", so each line ending becomes a single \n.
try {
	// escape backslashes, line endings and quotes so that the script
	// fits into a single-quoted JavaScript string
	final String tempStr = script
			.replace("\\", "\\\\")
			.replace("\r\n", "\\n")
			.replace("\n", "\\n")
			.replace("\r", "\\n")
			.replace("\"", "\\\"")
			.replace("'", "\\'");
	return "eval('"+tempStr+"');";
}catch (JSCallSupportImplementation$ParseException e) { return null;}}
}
