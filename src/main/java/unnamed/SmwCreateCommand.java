package unnamed;

/**
 * Script "smwcreate" of the Smiley Wars game form. The game is not part of this client, so the
 * script leaves the form as the server built it.
 */
public class SmwCreateCommand implements ScriptCommand {

	/**
	 * The frame is left untouched and cmd is not read.
	 */
	@Override
	public void execute(ChatFormFrame containerFrame, String cmd) {
	}
}
