package unnamed;

/**
 * The Class PlayerException.
 */
public class PlayerException extends RuntimeException {

	/** The Constant serialVersionUID. */
	private final static long serialVersionUID = -1093351844821814332L;

	/**
	 * Unchecked runtime exception for player errors; callers need not declare it.
	 */
	public PlayerException() {
		super();
	}

	public PlayerException(String message) {
		super(message);
	}
}
