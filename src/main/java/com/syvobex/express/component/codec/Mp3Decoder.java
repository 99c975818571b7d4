/*
 * Wraps the native MP3 bindings behind AudioDecoder and owns one native handle from construction
 * until release. The constructor throws DecoderException when init returns a negative handle.
 */
package com.syvobex.express.component.codec;

public class Mp3Decoder extends AudioDecoder {

	public static final String TAG = "MP3DecoderWrapper";
	/**
	 * -1 means there is no live native handle, and native calls are made only while it is
	 * non-negative.
	 */
	private int decoderHandle = -1;
	public static final int DEFAULT_BUFFER_SIZE = 4096;
	private int bufferSize;

	public Mp3Decoder() {
		this.initDecoder(DEFAULT_BUFFER_SIZE);
	}

	public Mp3Decoder(int recommendBufferLen) {
		this.initDecoder(recommendBufferLen);
	}

	public void release() {
		if (decoderHandle >= 0) {
			MP3DecoderEx.unInit(decoderHandle);
			// Resetting the handle makes a second release do nothing and makes decode return null
			// afterwards.
			decoderHandle = -1;
		}
	}

	public byte[] decode(byte[] in, int in_size, boolean more) {
		if (decoderHandle < 0) {
			return null;
		}
		return MP3DecoderEx.decode(decoderHandle, in, in_size, more);
	}

	private void initDecoder(int recommendBufferLen) {
		this.bufferSize = recommendBufferLen;
		decoderHandle = MP3DecoderEx.init(bufferSize);
		if (decoderHandle < 0) {
			throw new DecoderException("MP3解码器创建失败!");
		}
	}

	public int getRecommandedInputBufferSize() {
		return bufferSize;
	}

	public int getRecommandedOutputBufferSize(int input_buf_size) {
		// Uses a fixed 50x expansion estimate, so the default 4096-byte input gives 204800.
		return input_buf_size * 50;
	}

	public long getDecoderProgress() {
		return decoderHandle < 0 ? 0 : MP3DecoderEx.getProgress(decoderHandle);
	}

}
