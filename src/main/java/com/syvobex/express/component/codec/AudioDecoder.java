/*
 * Abstract contract for audio decoders: callers feed encoded chunks to decode, size their buffers
 * from the recommendations, then release.
 */
package com.syvobex.express.component.codec;

public abstract class AudioDecoder {

	public abstract void release();

	public abstract byte[] decode(byte[] in, int in_size, boolean more);

	public abstract int getRecommandedInputBufferSize();

	public abstract int getRecommandedOutputBufferSize(int input_buf_size);

	public abstract long getDecoderProgress();

}
