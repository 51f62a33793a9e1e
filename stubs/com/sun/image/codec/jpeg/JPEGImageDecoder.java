package com.sun.image.codec.jpeg;

import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the old JDK-internal JPEG decoder, which no registry serves: hands the stream on
 * to javax.imageio's JPEG reader.
 */
public class JPEGImageDecoder {

	private InputStream in;

	JPEGImageDecoder(InputStream in) {
		this.in = in;
	}

	/**
	 * Decodes the JPEG image into a raster without colour conversion, so a four-channel JPEG
	 * keeps its four bands as stored.
	 * 
	 * @return the raster of the image
	 * @throws IOException
	 *             if the data is no readable JPEG
	 */
	public Raster decodeAsRaster() throws IOException {
		ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
		try (ImageInputStream stream = ImageIO.createImageInputStream(in)) {
			reader.setInput(stream);
			return reader.readRaster(0, null);
		} finally {
			reader.dispose();
			in.close();
		}
	}
}
