/*
 * JNI bindings to the native "mad" library, which is loaded once at class initialization; every
 * other call takes the int handle that init returned.
 */
package com.syvobex.express.component.codec;

public class MP3DecoderEx {

	static {
		System.loadLibrary("mad");
	}

	public native static int init(int bufSize);

	public native static int unInit(int handler);

	public native static byte[] decode(int handler, byte[] in, int in_size, boolean more);

	public native static long getProgress(int handler);

}
