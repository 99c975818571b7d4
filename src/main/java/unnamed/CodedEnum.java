package unnamed;

/**
 * An enum with a stable integer code, used in place of its ordinal.
 */
public interface CodedEnum {

	/**
	 * Store or send this code rather than ordinal(), which shifts when constants are reordered.
	 */
	int getValue();
}
