/*
 * Checked exception carrying a caller-supplied message about a task that is already registered.
 */
package pluto.schedule;

public class AlreadyRegistTaskException extends Exception {
	public AlreadyRegistTaskException(String msg) {
		super(msg);
	}
}
