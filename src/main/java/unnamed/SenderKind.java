/*
 * Maps sender kinds to integer codes 1 and 2; fromValue reverses this, returning null for other
 * codes.
 */
package unnamed;

public enum SenderKind implements CodedEnum {

	LEGIT(1), ALIEN(2);

	private final int value;

	private SenderKind(int v) {
		this.value = v;
	}

	@Override
	public int getValue() {
		return this.value;
	}

	public static SenderKind fromValue(int value) {

		switch (value) {
		case 1:
			return LEGIT;
		case 2:
			return ALIEN;
		default:
			return null;
		}
	}
}
