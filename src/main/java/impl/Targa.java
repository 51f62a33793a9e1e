package impl;

import inter.Image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Encode and decode TARGA - images.
 */

public class Targa implements Image {

	private String path;

	private byte[] data;

	private int pos;

	int palette[];
	int indexlist[];
	int width, height;
	boolean rle;
	int bits;

	/**
	 * Constructs an TARGA - Image with the given Path.
	 * 
	 * @param path
	 *            the Path to read or write the TARGA- Image
	 */
	public Targa(String path) {
		// The last four characters are replaced by ".tga", whatever extension the path had.
		this.path = path.substring(0, path.length() - 4).concat(".tga");
	}

	/**
	 * Reads the next two bytes from the TARGA data array.
	 * 
	 * @return the next two bytes
	 */
	private int readShort() {
		int result = 0;
		for (int i = 0; i < 2; i++) {
			// Little-endian: bytes 0x20, 0x01 give 288.
			result += ((data[pos++] & 0xff) << (8 * i));
		}
		return result;
	}

	/**
	 * Reads the next byte from the TARGA data array. Removes signed extra
	 * values.
	 * 
	 * @return the next byte
	 */
	private int readByte() {
		byte b = data[pos++];
		// Maps a signed byte to 0..255.
		return b < 0 ? b + 256 : b;
	}

	/**
	 * Writes the given Int as an unsigned byte to the Data array.
	 * 
	 * @param i
	 *            integer to write
	 */
	private void writeByte(int i) {
		data[pos++] = (byte) (i & 0xff);
	}

	/**
	 * Writes the given Int as an unsigned short to the Data array.
	 * 
	 * @param i
	 *            integer to write
	 */
	private void writeShort(int i) {
		data[pos++] = (byte) (i & 0xff);
		data[pos++] = (byte) ((i >> 8) & 0xff);
	}

	/**
	 * Writes the given array as unsigned bytes to the data array.
	 * 
	 * @param toWrite
	 *            to write unsigned bytes
	 */
	private void writeBytes(int[] toWrite) {
		for (int i : toWrite) {
			writeByte(i);
		}
	}

	/**
	 * Writes the TARGA image as an file.
	 * 
	 * @throws Exception
	 *             on an not correct read data array
	 */
	@Override
	public void write(int bits) throws Exception {
		pos = 0;
		// 18 header bytes plus 4 bytes per pixel. Every branch below writes 32-bit pixels. A depth
		// other than 8, 24 or 32 leaves the whole buffer zero.
		data = new byte[18 + width * height * 4];

		if (bits == 8) {
			writeByte(0);
			writeByte(0);
			writeByte(2);// unsigned
			writeShort(0);// Color Map Specification
			writeShort(0);
			writeByte(0);
			writeShort(0);// image specification
			writeShort(0);
			writeShort(width);
			writeShort(height);
			// 32 bits per pixel, because paletted input is expanded through the palette into
			// 4-byte pixels.
			writeByte(32);
			writeByte(0);// 000a aabb: a - alpha depth, b - alpha position

			int bitmap[] = new int[width * height * 4];
			for (int i = 0; i < width * height; i++) {
				// Each index selects 4 palette bytes. Index 3 reads palette[12..15].
				bitmap[i * 4] = palette[indexlist[i] * 4];
				bitmap[i * 4 + 1] = palette[indexlist[i] * 4 + 1];
				bitmap[i * 4 + 2] = palette[indexlist[i] * 4 + 2];
				bitmap[i * 4 + 3] = palette[indexlist[i] * 4 + 3];
			}
			writeBytes(bitmap);
		}

		if (bits == 24 || bits == 32) {
			writeByte(0);
			writeByte(0);
			writeByte(2);// unsigned
			writeShort(0);// Color Map Specification
			writeShort(0);
			writeByte(0);
			writeShort(0);// image specification
			writeShort(0);
			writeShort(width);
			writeShort(height);
			// 32 bits per pixel, because 24-bit input is widened below into 4-byte pixels.
			writeByte(32);

			writeByte(0);// 000a aabb: a - alpha depth, b - alpha position

			int bytes = bits / 8;
			if (bytes == 4) {
				writeBytes(indexlist);
			}
			if (bytes == 3) {
				int bitmap[] = new int[width * height * 4];
				for (int i = 0; i < width * height; i++) {
					bitmap[i * 4] = indexlist[i * 3];
					bitmap[i * 4 + 1] = indexlist[i * 3 + 1];
					bitmap[i * 4 + 2] = indexlist[i * 3 + 2];
					// The added fourth byte of each pixel is 0.
					bitmap[i * 4 + 3] = 0;
				}
				writeBytes(bitmap);
			}
		}

		FileOutputStream fos = new FileOutputStream(path);
		fos.write(data);
		fos.close();
	}

	/**
	 * Reads the TARGA image. Can read uncompressed and RLE compressed TARGA -
	 * images.
	 * 
	 * @throws Exception
	 * 
	 *             if something is wrong.
	 */
	@Override
	public void read() throws Exception {
		pos = 0;
		try {
			File file = new File(path);
			data = new byte[(int) file.length()];
			FileInputStream fis = new FileInputStream(path);
			fis.read(data);
			fis.close();
		} catch (IOException io) {
			throw new ConvertException(path + " file not found!");
		}
		// Must be 0, since no id field is skipped before the palette and pixels.
		if (readByte() != 0) {
			throw new ConvertException("Image identsize should be 0!");
		}

		boolean isPaletted = false;
		// ColorMap type
		if (readByte() == 1) {
			isPaletted = true;
		} else {
			isPaletted = false;
		}

		// Image types 9 to 11 are RLE compressed.
		int imageType = readByte();
		if (imageType >= 9 && imageType <= 11) {
			rle = true;
		} else {
			rle = false;
		}

		readShort(); // first palette index
		readShort(); // palette length
		readByte(); // palette entry size
		readShort(); // x-origin
		readShort(); // y-origin

		width = readShort();
		height = readShort();
		bits = readByte();
		readByte(); // image descriptor aabb always a=0 - RGBA

		// Read palette if present
		if (isPaletted) {
			// The palette follows the 18-byte header: 1024 bytes. Pixel reading continues from
			// where the palette ends. Without a palette, pixels start at byte 18.
			palette = new int[1024];
			for (int i = 0; i < 1024; i++) {
				palette[i] = readByte();
			}
		}

		// Read index list
		int bytes = bits / 8;
		indexlist = new int[width * height * bytes];
		for (int i = 0; i < indexlist.length;) {
			// RLE packet: low 7 bits + 1 pixels; high bit set repeats the next pixel.
			int packet = rle ? readByte() : 0;
			for (int n = 0; n <= (packet & 0x7f); n++) {
				if (n > 0 && packet >= 0x80) {
					pos -= bytes;
				}
				for (int b = 0; b < bytes; b++) {
					indexlist[i++] = readByte();
				}
			}
		}
	}
}
