/*
 * Unchecked exception type that adds nothing to RuntimeException's members.
 */
package base.extension.tmpl4stage;

public class Document$Exception extends RuntimeException {

	}
