/*
 * Abstract factory for AudioDecoder instances, optionally sized by a recommended buffer length.
 */
package unnamed;

import com.syvobex.express.component.codec.AudioDecoder;

public abstract class DecoderFactory {
	public abstract AudioDecoder newDecoder();
	public abstract AudioDecoder newDecoder(int recommendBufferLen);
}
