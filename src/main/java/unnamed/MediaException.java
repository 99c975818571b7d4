/*
 * Unchecked exception type with an optional message; callers need not declare it.
 */
package unnamed;

/**
 * The Class MediaException.
 */
public class MediaException extends RuntimeException {

	public MediaException() {
		super();
	}

	public MediaException(String message) {
		super(message);
	}
}
