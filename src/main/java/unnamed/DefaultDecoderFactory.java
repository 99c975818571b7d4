/*
 * Decoder factory that returns a new Mp3Decoder on each call and passes the recommended buffer
 * length to its constructor when one is given.
 */
package unnamed;

import com.syvobex.express.component.codec.AudioDecoder;
import com.syvobex.express.component.codec.Mp3Decoder;

public class DefaultDecoderFactory extends DecoderFactory {

	public DefaultDecoderFactory() {
		
	}

	@Override
	public AudioDecoder newDecoder() {
		return new Mp3Decoder();
	}
	
	@Override
	public AudioDecoder newDecoder(int recommendBufferLen) {
		return new Mp3Decoder(recommendBufferLen);
	}
}
