package com.sun.image.codec.jpeg;

import java.io.InputStream;

/**
 * Stand-in for the old JDK-internal JPEG codec, which no registry serves: only the member that
 * DecodeBLP calls. The decoding is handed on to javax.imageio (see JPEGImageDecoder).
 */
public class JPEGCodec {

	/**
	 * Returns a decoder that reads one JPEG image from the given stream.
	 * 
	 * @param in
	 *            the JPEG data
	 * @return the decoder
	 */
	public static JPEGImageDecoder createJPEGDecoder(InputStream in) {
		return new JPEGImageDecoder(in);
	}
}
