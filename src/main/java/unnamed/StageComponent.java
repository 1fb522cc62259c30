package unnamed;

import javax.swing.JComponent;

/**
 * Shows the content of a ContentStage that lies under it (there is none, see ContentStage).
 */
public class StageComponent extends JComponent {
	public StageComponent(ContentStage stage) {
	}
}
