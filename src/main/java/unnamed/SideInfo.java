package unnamed;

/**
 * Layer III side information sizes, indexed by the raw 2-bit header fields Mp3Parser reads.
 */
public class SideInfo {

	/**
	 * Length in bytes of the Layer III side information that follows the frame header (and CRC):
	 * MPEG1 17 bytes mono, 32 otherwise; MPEG2 and MPEG2.5 9 bytes mono, 17 otherwise.
	 *
	 * @param vid raw version field, 3 is MPEG1
	 * @param chm raw channel mode field, 3 is mono
	 */
	public static int getSideInfoLength(int vid, int chm) {
		boolean mono = (chm == 3);
		// Any version value other than MPEG1, including the reserved one, gets the MPEG2 sizes.
		if (vid == Mp3Parser.MPEG1_VERSION) {
			return mono ? 17 : 32;
		}
		return mono ? 9 : 17;
	}
}
