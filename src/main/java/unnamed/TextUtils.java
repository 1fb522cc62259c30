package unnamed;

/** StringUtil under the name most callers use. */
public class TextUtils extends StringUtil {}
