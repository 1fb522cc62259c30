package base.whois2;

import ani.Stage;

import unnamed.MainWindow;

/**
 * A profile (whois) window whose content is a stage.
 */
public class Whois2Frame extends MainWindow {
	private static final long serialVersionUID = 1L;

	private final Stage stage;

	public Whois2Frame(String title, Stage stage) {
		super(title);
		this.stage = stage;
		// The stage is added once, here; the field is final, so it never changes.
		add(stage);
	}

	public Stage getStage() {
		return stage;
	}
}
