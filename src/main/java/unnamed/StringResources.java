package unnamed;

/** TextLookup under the name the login window and ChatFormFrame use. */
public class StringResources extends TextLookup {}
