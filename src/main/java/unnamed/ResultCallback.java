package unnamed;

/**
 * Result of a popup, dialog or request: key "1" means OK / confirmed / picked; value is what was
 * chosen or entered (may be null).
 */
public interface ResultCallback {
	/**
	 * Callers also use the key for other things: the record pages send "load", and the company
	 * popup passes the entered company code as the key.
	 */
	void execute(String key, Object value);
}
