/*
 * Command run against a ChatFormFrame with a command string. The nested ScriptCommands registers
 * the three built-in commands with ClassRegistry by name and creates instances from a name.
 */
package unnamed;

import base.FlexibleFrameScriptlet$ParseException;

public interface ScriptCommand {

	void execute(ChatFormFrame containerFrame, String cmd);

	public static class ScriptCommands {

		public static ScriptCommand create(String command) {
			try {
				// Returns null when creation throws the caught exception.
				return (ScriptCommand) ClassRegistry.createInstance(command);
			} catch (FlexibleFrameScriptlet$ParseException e) {

				return null;
			}
		}

		public static void registerDefaults() {
			try {
				ClassRegistry.register("smwcreate", new SmwCreateCommand());
				ClassRegistry.register("sparabo", new OptionsController());
				ClassRegistry.register("givePresent", new PresentDialogCommand());
			} catch (FlexibleFrameScriptlet$ParseException e) {

			}
		}
	}
}
