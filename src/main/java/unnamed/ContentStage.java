package unnamed;

/**
 * A stage that takes the input while a StageComponent over it shows its content. LoadingScreen
 * asks for one; no stage here is one.
 */
public interface ContentStage {
	/**
	 * Called with the component that shows this stage's content over it.
	 */
	void setStageComponent(StageComponent stageComponent);
}
