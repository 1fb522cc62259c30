package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Text lookup for German/English texts, registered per resource class.
 *
 */
public class TextLookup {
	
	/**
	 * Separates the class name from the text key inside map keys.
	 */
	public static final String keySeparator = ".";
	
	/**
	 * Keys are "SimpleName.textKey", so two resource classes with the same simple name in
	 * different packages overwrite each other's texts.
	 */
	private static Map<String, String> textMap;
	
	/**
	 * Stays null until setContext runs; until then every get, getById and getFormatted call
	 * returns the missing-key text.
	 */
	private static Class<?> contextClass;
	
	/**
	 * creates the map holding all registered texts.
	 */
	static
	{
		// Shared by every registered class and never cleared, so registering again overwrites
		// entries but never removes them.
		textMap = new HashMap<String, String>(100);
	}
	
	/**
	 * registers a translations map under the given class.
	 */
	public static void register( Class<?> resourceClass, String[][] translationData )
	{
		// A row of length 1 stores nothing, and an empty row throws ArrayIndexOutOfBoundsException
		// at record[0].
		for( String[] record : translationData ) {
			
			String translationKey = record[ 0 ];
			
			// every further value is stored under the same key; the last one wins.
			for( int valueIndex = 1; valueIndex < record.length; valueIndex++ ) {
				
				textMap.put( resourceClass.getSimpleName() + keySeparator + translationKey, record[ valueIndex ] );
			}
		}
	}

	/**
	 * Sets the class in which to lookup text keys.
	 */
	public static void setContext( Class<?> classContext ) {
		contextClass = classContext;
	}

	/**
	 *  Looks up the text inside the context class.
	 */
	public static String get( String key )
	{
		return getFormatted( key, null );
	}
	
	/**
	 * Looks up the text for a numeric id inside the context class.
	 */
	public static String getById( int id )
	{
		return getFormatted( String.valueOf( id ), null );
	}

	/**
	 * Looks up the text inside the context class and applies the given replacements.
	 */
	public static String getFormatted( String key, Object[][] textReplacements )
	{
		return lookup( contextClass, key, textReplacements );
	}
	
	/**
	 * Looks up the language translation using a textReplacement Array with the texts to replace.
	 */
	public static String lookup( Class<?> resourceClass, String textKey, Object[][] textReplacements ) {
		
		// The textMap check can never fail, since the static block sets it; a null class gives the
		// missing-key text instead of an exception.
		if( textMap != null && resourceClass != null ) {
			
			String text = textMap.get( resourceClass.getSimpleName() + keySeparator + textKey );
			
			if( text != null) {
				if(textReplacements != null ) {
					
					for( Object[] textReplacement : textReplacements ) {
						// Replacements run in array order on the text as already changed, so an
						// earlier value that holds a later key is replaced again. For example, $n
						// then $nick on "$nick" first gives "<value>ick". Each pair must have two
						// non-null entries, or toString throws.
						text = text.replace( textReplacement[ 0 ].toString(), textReplacement[ 1].toString() );
					}	
				}
				return text;
			}
		}
		// Returned in place of an exception, so a bad key shows up as visible text rather than a
		// failure.
		return "missing textkey! [" + textKey + "]";
	}
}
