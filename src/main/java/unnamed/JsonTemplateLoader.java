/*
 * Fetches a JSON array for a panel in the background and puts rendered text in place of a
 * placeholder tag in the panel's raw printed text. The url argument is split into a data URL, an
 * item template and an error template. Each object is rendered through the item template, or
 * through the error template when it has an error key or rendering fails. With no item template,
 * the object is printed as escaped JSON instead. Templates name defined texts in the panel, which
 * are then filled with the object's values, and the joined text replaces the tag before the panel
 * is reprinted after a short delay.
 */
package unnamed;

import base.AsyncJsonLoaderException;
import base.JsonCallback;
import base.TextPanel;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JsonTemplateLoader
{
	private String tag;
	private TextPanel panel;
	private String dataUrl;
	private String itemTemplate;
	private String errorTemplate;
	
	public JsonTemplateLoader(final String tagName, String url, final TextPanel panel)
	{
		this.tag = tagName;
		this.panel = panel;
		// splits at every '|' that is not escaped by a backslash
		String[] urlSplit = url.split("(?<!\\\\)(?:\\\\\\\\)*\\|");
		// For example, 'data|itemKey|errKey' gives three parts, a pipe preceded by one backslash
		// stays inside its part, and missing parts leave the templates null.
		dataUrl = urlSplit[0];
		if (urlSplit.length > 1)
			itemTemplate = urlSplit[1];
		if (urlSplit.length > 2)
			errorTemplate = urlSplit[2];
		
		panel.getJsonDataAsync(dataUrl, new JsonCallback()
		{
			@Override
			public void processResult(String rawString, JSONArray array)
			{
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < array.size(); ++i)
				{
					Object object = array.get(i);
					if (object instanceof JSONObject)
					{
						JSONObject jsonObject = (JSONObject) object;
						try
						{
							if (jsonObject.get("error") != null)
							{
								System.err.println("Error loading jsonData from url: " + rawString + " -> " + jsonObject.get("error"));
								// With no error template, appendTemplateText adds nothing, so the
								// object is dropped from the output.
								appendTemplateText(sb, jsonObject, errorTemplate);
							}
							else
							{
								if (itemTemplate != null)
									appendTemplateText(sb, jsonObject, itemTemplate);
								else
									sb.append(TextUtils
											.escapeWikiMarkup(jsonObject.toString()));
							}
						}
						catch (Exception e)
						{
							System.err.println("Error loading jsonData from url: " + rawString);
							e.printStackTrace();
							// A rendering failure becomes a new error object carrying the
							// exception message, which is fed to the error template.
							JSONObject errorObject = new JSONObject();
							errorObject.put("error", e.getMessage());
							appendTemplateText(sb, errorObject, errorTemplate);
						}
					}
					else
					{
						System.err.println("Not a JSONObject: " + object);
					}
				}
				// Runs even when nothing was rendered, in which case the tag is replaced with an
				// empty string.
				replaceJsonTag(sb.toString());
			}
		});
	}

	private final void appendTemplateText(StringBuilder sb, JSONObject jsonObject, String template)
	{
		if (template == null)
			return;
		// Filling happens in two stages: the template is filled first to give a key (for example,
		// 'row_$type' with type 'a' gives 'row_a'), then the defined text under that key is filled
		// with the same object.
		String templateKey = fillTemplate(template, jsonObject);
		String printedText = panel.getDefinedText(templateKey);
		if (printedText == null)
			sb.append("Error: missing templateKey: " + templateKey);
		else
			sb.append(fillTemplate(printedText, jsonObject));
	}

	private final void replaceJsonTag(final String replace)
	{
		// Locking the panel keeps the read-modify-write of rawPrintedText from interleaving with
		// other loaders that lock the same panel.
		synchronized (panel)
		{
			String rawText = panel.rawPrintedText;
			if (rawText != null)
			{
				String rawText1 = rawText;
				String rawText2 = rawText.replace("°>" + tag + "<°", replace);
				// Equal text means the tag was absent, for example already replaced or never
				// printed, and nothing is reprinted then.
				if (rawText1.equals(rawText2))
					System.err.println(
							"Replacing json-Tag failed: " + tag + " -> " + replace);
				else
				{
					panel.rawPrintedText = rawText2;
					// The timeout name is per panel, so cancelling it first merges replacements
					// arriving within 200 ms into a single reprint.
					String timeoutName = "AsyncJsonTP"
							+ System.identityHashCode(panel);
					AppletUtils.cancelTimeout(timeoutName);
					AppletUtils.runAfterDelayNamed(200L, timeoutName, new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								panel.setKeepJsonCacheOnce();
								// Reads rawPrintedText when the delay ends, so it includes every
								// replacement made before then.
								panel.printReplace(panel.rawPrintedText, false);
							}
							catch (AsyncJsonLoaderException e)
							{
							}
						}
					});
				}
			}
		}
	}

	// replaces every $key of the json object in the template by its escaped value
	private final String fillTemplate(String template, JSONObject jsonObject)
	{
		if (template == null)
			return template;
		StringBuilder sb = new StringBuilder();
		Set<Object> keySet = jsonObject.keySet();
		for (Object object : keySet)
		{
			// Builds an alternation of quoted keys, each followed by a word boundary so that key
			// id does not match inside $idx; for example, keys id and name give
			// \$(\Qid\E\b|\Qname\E\b).
			if (sb.length() > 0)
				sb.append("|");
			sb.append(Pattern.quote(((String) object)) + "\\b");
		}
		// An object with no keys leaves the template unchanged.
		if (sb.length() == 0)
			return template;
		sb.insert(0, "\\$(");
		sb.append(")");
		Pattern p = Pattern.compile(sb.toString());
		Matcher m = p.matcher(template);
		StringBuffer buf = new StringBuffer();
		while (m.find())
		{
			Object object = jsonObject.get(m.group(1));
			// Numbers go through AppletUtils.formatNumber with arguments 0 and 2 before being
			// escaped.
			if (object instanceof Number)
				object = AppletUtils.formatNumber((Number) object, 0, 2);
			// quoteReplacement keeps any $ and backslashes in values from being read as group
			// references.
			m.appendReplacement(buf,
					Matcher.quoteReplacement(
							TextUtils.escapeWikiMarkup(String.valueOf(object))));
		}
		m.appendTail(buf);
		return buf.toString();
	}
}
