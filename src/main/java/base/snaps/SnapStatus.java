package base.snaps;

/**
 * Whether photos from a sender are allowed: not decided yet, allowed or blocked.
 */
public enum SnapStatus {
	NEW, YES, NO
}
