/*
 * Finds MPEG audio frames in a byte buffer and works out stream parameters and playing time from
 * them. parseFrameHeader scans for a sync pattern and accepts a candidate in one of two cases:
 * three frames chain back to back by their computed lengths, or a "VBRI" string sits inside the
 * first frame. It then decodes a header through the lookup tables and gets a frame count from
 * countXingFrames. parsePlayDuration turns the returned AudioParams into a duration. It relies on
 * sampleShift, which parseFrameHeader sets, so it must follow a parseFrameHeader call on the same
 * instance. getFirstFramePos separately skips a leading ID3v2 tag.
 */
package unnamed;

public class Mp3Parser extends AudioParser {
	/**
	 * These are the values of the two-bit version field (header bits 19 and 20), and each table's
	 * first index is this value.
	 */
	public static final int MPEG25_VERSION = 0;
	public static final int RESERVED_VERSION = 1;
	public static final int MPEG2_VERSION = 2;
	public static final int MPEG1_VERSION = 3;

	// 全ての MP3 用のビットレートテーブル
	// BITRATE_TABLE[バージョン ID][レイヤインデックス][ビットレートインデックス]
	public static final int[][][] BITRATE_TABLE = {
			{ new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					new int[] { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 },
					new int[] { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96,
							112, 128, 144, 160, 0 },
					new int[] { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160,
							176, 192, 224, 256, 0 } },
			{ new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } },
			{ new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					new int[] { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 },
					new int[] { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96,
							112, 128, 144, 160, 0 },
					new int[] { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160,
							176, 192, 224, 256, 0 }
			},
			{ new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					new int[] { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 },
					new int[] { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192,
							224, 256, 320, 384, 0 },
					new int[] { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320,
							352, 384, 416, 448, 0 }
			} };

	// サンプルレートテーブル
	public static int[][] SAMPLE_RATE_TABLE = {
			{ 11025, 12000, 8000, 0 },
			{ 0, 0, 0, 0 },
			{ 22050, 24000, 16000, 0 },
			{ 44100, 48000, 32000, 0 }
	};

	// フレームサイズテーブル
	public static int[][] FRAME_SAMPLES_TABLE = {
			{ 0, 72, 144, 12 },
			{ 0, 0, 0, 0 },
			{ 0, 72, 144, 12 },
			{ 0, 144, 144, 12 }
	};

	// サンプルあたりのスロット数?
	public static int[] SLOTS_PER_SAMPLE_TABLE = { 0, 1, 1, 4 };

	// MPEG1 は 0、それ以外は 1（1 フレームあたりのサンプル数が半分になる）
	private int sampleShift = 0;

	/**
	 * The scan starts at offset 0, so any leading tag bytes are passed over by the byte-by-byte
	 * sync search.
	 */
	@Override
	public AudioParams parseAudioData(byte[] audiobytes) {
		if (audiobytes == null)
			return null;

		return parseFrameHeader(audiobytes, 0);
	}

	/**
	 * Returns null when a computed frame would reach the buffer end or no candidate is accepted;
	 * otherwise firstFrameOffset is the offset of the accepted first frame.
	 */
	public AudioParams parseFrameHeader(byte[] buf, int pos) {
		int cpos;
		int sampleRate, frameSamples, bitrate, slots;
		byte vid0, lid0, bri0, srf0, ppb0;
		byte vid1, lid1, bri1, srf1, ppb1;
		byte vid2, lid2, bri2, srf2, ppb2;
		boolean fVbr = false;
		int Size0 = 0, Size1 = 0;
		int buflen = buf.length;

		AudioParams params = new AudioParams();

		// Each pass either breaks on an accepted candidate, returns null, or moves pos on by one
		// byte and retries.
		while (pos + 4 <= buflen) {
			// A sync candidate is 0xFF, then a byte with its top three bits set, then a byte whose
			// bitrate index is not 15 and whose sample-rate index is not 3.
			while (pos + 4 <= buflen
					&& !((buf[pos] & 0xFF) == 0xFF && (buf[pos + 1] & 0xE0) == 0xE0
							&& (buf[pos + 2] & 0xF0) != 0xF0 && (buf[pos + 2] & 0x0C) != 0x0C)) {
				pos += 1;
			}

			if (pos + 4 <= buflen) {

				// The second header byte holds the version (bits 3-4) and the layer (bits 1-2);
				// the third holds the bitrate index, the sample-rate index and the padding bit.
				vid0 = (byte) ((buf[pos + 1] >> 3) & 0x03);
				lid0 = (byte) ((buf[pos + 1] >> 1) & 0x03);
				bri0 = (byte) ((buf[pos + 2] >> 4) & 0x0F);
				srf0 = (byte) ((buf[pos + 2] >> 2) & 0x03);
				ppb0 = (byte) ((buf[pos + 2] >> 1) & 0x01);

				sampleRate = SAMPLE_RATE_TABLE[vid0][srf0];
				frameSamples = FRAME_SAMPLES_TABLE[vid0][lid0];
				bitrate = BITRATE_TABLE[vid0][lid0][bri0];
				slots = SLOTS_PER_SAMPLE_TABLE[lid0];

				// A zero from any table marks a reserved version, layer or index, so the candidate
				// is rejected.
				if (sampleRate != 0 && frameSamples != 0 && bitrate != 0 && slots != 0) {

					// The padding slot is added before the multiply by slots, so for layer field 3
					// it counts as four bytes. Example: MPEG1 layer field 1 at 128 kbps and 44100
					// Hz gives 144*128*1000/44100 = 417 (truncated), 418 with padding, times 1.
					Size0 = (ppb0 == 0x01) ? 1 : 0;
					Size0 += (FRAME_SAMPLES_TABLE[vid0][lid0] * BITRATE_TABLE[vid0][lid0][bri0] * 1000)
							/ SAMPLE_RATE_TABLE[vid0][srf0];
					Size0 *= SLOTS_PER_SAMPLE_TABLE[lid0];

					// A frame reaching the buffer end aborts the whole parse with null rather than
					// trying later offsets.
					if (pos + Size0 < buflen) {

						if (pos + Size0 + 2 < buflen
								&& ((buf[pos + Size0] & 0xFFE0) == 0xFFE0)
								&& ((buf[pos + Size0 + 2] & 0xF0) != 0xF0)
								&& ((buf[pos + Size0 + 2] & 0x0C) != 0x0C)) {

							vid1 = (byte) ((buf[pos + Size0 + 1] >> 3) & 0x03);
							lid1 = (byte) ((buf[pos + Size0 + 1] >> 1) & 0x03);
							bri1 = (byte) ((buf[pos + Size0 + 2] >> 4) & 0x0F);
							srf1 = (byte) ((buf[pos + Size0 + 2] >> 2) & 0x03);
							ppb1 = (byte) ((buf[pos + Size0 + 2] >> 1) & 0x01);

							sampleRate = SAMPLE_RATE_TABLE[vid1][srf1];
							frameSamples = FRAME_SAMPLES_TABLE[vid1][lid1];
							bitrate = BITRATE_TABLE[vid1][lid1][bri1];
							slots = SLOTS_PER_SAMPLE_TABLE[lid1];

							if (sampleRate != 0 && frameSamples != 0 && bitrate != 0
									&& slots != 0) {

								Size1 = (ppb1 == 0x01) ? 1 : 0;
								Size1 += (FRAME_SAMPLES_TABLE[vid1][lid1] * BITRATE_TABLE[vid1][lid1][bri1] * 1000)
										/ SAMPLE_RATE_TABLE[vid1][srf1];
								Size1 *= SLOTS_PER_SAMPLE_TABLE[lid1];

								if (pos + Size0 + Size1 < buflen) {

									if (pos + Size0 + Size1 + 2 < buflen
											&& ((buf[pos + Size0 + Size1] & 0xFFE0) == 0xFFE0)
											&& ((buf[pos + Size0 + Size1 + 2] & 0xF0) != 0xF0)
											&& ((buf[pos + Size0 + Size1 + 2] & 0x0C) != 0x0C)) {

										vid2 = (byte) ((buf[pos + Size0 + Size1 + 1] >> 3) & 0x03);
										lid2 = (byte) ((buf[pos + Size0 + Size1 + 1] >> 1) & 0x03);
										bri2 = (byte) ((buf[pos + Size0 + Size1 + 2] >> 4) & 0x0F);
										srf2 = (byte) ((buf[pos + Size0 + Size1 + 2] >> 2) & 0x03);
										ppb2 = (byte) ((buf[pos + Size0 + Size1 + 2] >> 1) & 0x01);

										sampleRate = SAMPLE_RATE_TABLE[vid2][srf2];
										frameSamples = FRAME_SAMPLES_TABLE[vid2][lid2];
										bitrate = BITRATE_TABLE[vid2][lid2][bri2];
										slots = SLOTS_PER_SAMPLE_TABLE[lid2];

										if (sampleRate != 0 && frameSamples != 0
												&& bitrate != 0 && slots != 0) {

											int Size2 = (ppb2 == 0x01) ? 1 : 0;
											Size2 += (FRAME_SAMPLES_TABLE[vid2][lid2] * BITRATE_TABLE[vid2][lid2][bri2] * 1000)
													/ SAMPLE_RATE_TABLE[vid2][srf2];
											Size2 *= SLOTS_PER_SAMPLE_TABLE[lid2];

											if (pos + Size0 + Size1 + Size2 < buflen) {

												if (pos + Size0 + Size1 + Size2 + 2 < buflen
														&& ((buf[pos + Size0 + Size1
														+ Size2] & 0xFFE0) == 0xFFE0)
														&& ((buf[pos + Size0
																+ Size1
																+ Size2 + 2] & 0xF0) != 0xF0)
														&& ((buf[pos + Size0
																+ Size1
																+ Size2 + 2] & 0x0C) != 0x0C)) {

													// fVbr records whether any of the three frames was
													// padded; it is later used as the padding slot of
													// the reported frame size.
													if (ppb0 == 0x01
															|| ppb1 == 0x01
															|| ppb2 == 0x01)
														fVbr = true;

													break;

												} else {
													pos++;
													continue;
												}

											} else {
												return null;
											}

										} else {
											pos++;
											continue;
										}

									} else {
										pos++;
										continue;
									}

								} else {
									return null;
								}

							} else {
								pos++;
								continue;
							}

						} else {

							// With no second header where expected, the first frame is still
							// accepted if "VBRI" appears from its fourth byte on; the search stops
							// at a zero byte or near the frame end.
							boolean fIsVBR = false;

							for (cpos = pos + 3; cpos + 4 < pos + Size0; cpos += 1) {
								if (buf[cpos] == 'V' && buf[cpos + 1] == 'B'
										&& buf[cpos + 2] == 'R'
										&& buf[cpos + 3] == 'I') {
									fIsVBR = true;
									break;
								}

								if (buf[cpos] == 0)
									break;
							}

							if (!fIsVBR) {
								pos++;
								continue;
							}

							break;
						}

					} else {
						return null;
					}

				} else {
					pos++;
					continue;
				}

			}
		}

		// pos + 4 > buflen means the scan ran out; the second test keeps readIntBE below inside
		// the buffer.
		if (pos + 4 > buflen || pos + Size0 + Size1 + 4 > buflen) {

			params = null;
		} else {
			// header parsing
			int header = readIntBE(buf, (pos + Size0 + Size1));
			int vid = (header >> 19) & 0x03;
			int lid = (header >> 17) & 0x03;
			int bri = (header >> 12) & 0x0F;
			int srf = (header >> 10) & 0x03;
			int chm = (header >> 6) & 0x03;
			// A protection bit of 0 means a 16-bit CRC follows the header, which countXingFrames
			// skips.
			int fcrc = (header >> 16) & 0x01;
			sampleShift = (vid == MPEG1_VERSION) ? 0 : 1;
			// This uses the same formula as Size0, with fVbr as the padding slot; for example, a
			// padded 128 kbps 44100 Hz stream gives (1 + 417) * 1 = 418.
			int frameSize = ((fVbr ? 1 : 0) + (FRAME_SAMPLES_TABLE[vid][lid]
					* BITRATE_TABLE[vid][lid][bri] * 1000)
					/ (SAMPLE_RATE_TABLE[vid][srf]))
					* SLOTS_PER_SAMPLE_TABLE[lid];

			params.setFirstFrameOffset(pos);

			params.setSampleRate(SAMPLE_RATE_TABLE[vid][srf]);
			// Channel mode 3 is single channel, and every other mode reports two channels.
			params.setChannel((chm == 3) ? 1 : 2);
			// This passes the table bitrate in kbps, for example 128.
			params.setBitsPerSample(BITRATE_TABLE[vid][lid][bri]);

			params.setFrameSize(frameSize);
			// The count is 0 unless a Xing or Info tag carries the frames flag, and a 0 makes
			// parsePlayDuration estimate from file size.
			params.setFrameCount(countXingFrames(buf, pos, vid, lid, fcrc, chm));

		}

		return params;
	}

	/**
	 * Returns the frame count stored in a Xing or Info tag that follows the first frame's header,
	 * optional CRC and side information; otherwise returns 0.
	 */
	private int countXingFrames(byte buf[], int firstFramePos, int vid,
			int lid, int fcrc, int chm) {
		long buflen = buf.length;
		int XingTagLen = -1;
		int fXing;

		int cpos = firstFramePos;

		// Only Layer III (raw layer field 1) skips the 4-byte header and looks for a tag after the side info.
		if (cpos + 4 < buflen && lid == 1) {
			cpos += 4;
		} else {
			XingTagLen = 0;
		}

		if (XingTagLen != 0) {
			// The side-information length is keyed by version and channel mode.
			int SideInfoLen = SideInfo.getSideInfoLength(vid, chm);
			if (fcrc == 0)
				cpos += 2;// CRC
			cpos += SideInfoLen;

			if (cpos + 4 < buflen) {
				fXing = -1;

				// Each letter matches in either case, so "XING" or "xInG" also match.
				if (((buf[cpos] == 'X') || (buf[cpos] == 'x'))
						&& ((buf[cpos + 1] == 'i') || (buf[cpos + 1] == 'I'))
						&& ((buf[cpos + 2] == 'n') || (buf[cpos + 2] == 'N'))
						&& ((buf[cpos + 3] == 'g') || (buf[cpos + 3] == 'G'))) {
					// Xing Tag
					fXing = 1;
				} else if (((buf[cpos] == 'I') || (buf[cpos] == 'i'))
						&& ((buf[cpos + 1] == 'n') || (buf[cpos + 1] == 'N'))
						&& ((buf[cpos + 2] == 'f') || (buf[cpos + 2] == 'F'))
						&& ((buf[cpos + 3] == 'o') || (buf[cpos + 3] == 'O'))) {
					// Info Tag
					fXing = 1;
				}

				// A 4-byte big-endian flags word follows the tag name; only its last byte is read,
				// and bit 0 means a 4-byte frame count comes next.
				if (fXing != -1) {
					cpos += 4;
					if (cpos + 8 < buflen) {
						byte flags = buf[cpos + 3];

						if ((flags & 0x01) != 0) {
							cpos += 4;

							return readIntBE(buf, cpos);
						}
						// A tag without the frames flag yields 0, the same as having no tag.
						return 0;

					}
				}
			}
		}

		return 0;
	}

	/**
	 * Reads the count of a VBRI tag that starts exactly at firstFramePos; the 18-byte minimum
	 * covers the big-endian count at offsets 14 to 17, so a tag at 100 is read from 114 to 117.
	 */
	private int countVbriFrames(byte buf[], int firstFramePos) {
		int buflen = buf.length;
		int cpos = firstFramePos;

		if (buflen - cpos >= 18 && (buf[cpos] == 'V' || buf[cpos] == 'v')
				&& (buf[cpos + 1] == 'B' || buf[cpos + 1] == 'b')
				&& (buf[cpos + 2] == 'R' || buf[cpos + 2] == 'r')
				&& (buf[cpos + 3] == 'I' || buf[cpos + 3] == 'i')) {
			int numFramesPos = cpos + 14;

			return readIntBE(buf, numFramesPos);
		}
		
		return 0;
	}

	/**
	 * Assembles four bytes in big-endian order with no bounds check, so callers must keep p + 3
	 * inside the buffer. For example, 00 00 01 2C gives 300, and a first byte of 0x80 or more
	 * gives a negative int.
	 */
	private int readIntBE(byte buf[], int p) {
		int r = buf[p++] & 0xFF;
		r <<= 8;
		r |= buf[p++] & 0xFF;
		r <<= 8;
		r |= buf[p++] & 0xFF;
		r <<= 8;
		r |= buf[p++] & 0xFF;

		return r;
	}

	/**
	 * Returns 0 when there is no ID3v2 prefix and -1 for three bytes or fewer; for an ID3v2 buffer
	 * it returns the first sync-like offset after the tag, or -1.
	 */
	public int getFirstFramePos(byte[] buf) {
		int pos = 0;
		int buflen = buf.length;

		if (buflen <= 3)
			pos = -1;
		else if (buf[0 + pos] == 'I' && buf[1 + pos] == 'D'
				&& buf[2 + pos] == '3') {
			pos = 3 + 7; // ID3v2 ヘッダ長

			// Each size byte contributes 7 bits; for example, 00 00 02 01 gives (2<<7)|1 = 257, so
			// the search starts at 10 + 257 = 267.
			if (buflen > 10) {
				// syncsafe 形式のタグサイズ
				int id3v2_size = ((buf[6] & 0x7F) << 21)
						| ((buf[7] & 0x7F) << 14)
						| ((buf[8] & 0x7F) << 7)
						| (buf[9] & 0x7F);

				pos += id3v2_size;

				while (pos + 4 <= buflen) {
					int h0 = buf[pos + 0];
					int h1 = buf[pos + 1];

					// This test is looser than the one in parseFrameHeader: it needs only 0xFF
					// followed by a byte with its top bit set.
					if (((h0 & 0xFF) == 0xFF) && ((h1 & 0x80) == 0x80)) {
						return pos;
					}

					pos += 1;
				}

				pos = -1;
			} else {
				pos = -1;
			}
		}
		return pos;
	}

	/**
	 * Returns milliseconds, or 0 for null params, a frame size of 0 or less, or a file length of 0
	 * or less.
	 */
	@Override
	public int parsePlayDuration(AudioParams param, long fileLength) {
		int duration = 0;
		if (param != null && param.getFrameSize() > 0 && 0 < fileLength) {
			// This is milliseconds per 1152-sample frame, with the sample rate doubled through
			// sampleShift for non-MPEG1 versions; 44100 Hz MPEG1 gives about 26.12 ms.
			double audioTime = 1152000d / (param.getSampleRate() << sampleShift);
			long frameCount = param.getFrameCount();
			if (frameCount <= 0)
				frameCount = (fileLength - param.getFirstFrameOffset()) / param.getFrameSize(); // CBR 専用
			duration = (int) (frameCount * audioTime);
		}

		return duration;
	}

}
