/*
 * Unchecked exception type that adds nothing to RuntimeException's members.
 */
package base.extension.tmpl4stage.animation;

public class OffsetAxis$ArrayOutOfBoundsException extends RuntimeException {

	}
