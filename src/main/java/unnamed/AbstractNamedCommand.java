/*
 * Adds a name and a public GroupChat reference, both fixed at construction, to the toggle command
 * base.
 */
package unnamed;

import base.GroupChat;

/**
 * Abstract command.
 */
public abstract class AbstractNamedCommand extends AbstractToggleCommand {

    private final String name;
    public final GroupChat chat;

    public AbstractNamedCommand(GroupChat chat, final String name) {
        this.chat = chat;
        this.name = name;
    }

    /**
     * Returns the command name
     */
    public String getName() {
	return name;
    }

}
