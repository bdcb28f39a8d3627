package pluto.schedule;

/**
 * Checked exception with a fixed "task has no ID" message.
 */
public class NoIDTaskRegistException extends Exception {
	public NoIDTaskRegistException() {
		super("task has no ID");
	}
}
