/*
 * Three-method interface taking code text, or a function name with parameters, and returning
 * String or Object results.
 */
package base;

public interface JSCallSupport
{
	public String executeJS(String code);

	public String callFunction(String functionName, Object[] params);

	public Object eval(String string);
}
