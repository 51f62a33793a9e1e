package impl;

/**
 * Encode and decode DXT1 (BC1) and DXT3 (BC2) - compressed images. Both work on 4x4 blocks in
 * row-major order; rows run top-down.
 */

public class DXT {

	/**
	 * Decodes DXT1 - blocks, 8 bytes for 16 pixels.
	 * 
	 * @param width
	 *            width in pixels
	 * @param height
	 *            height in pixels
	 * @param data
	 *            width * height / 2 bytes of DXT1 - blocks
	 * @return R, G, B per pixel
	 */
	public static int[] decodeDXT1(int width, int height, byte[] data) {
		int[] out = new int[width * height * 3];
		int block = 0;
		for (int y = 0; y + 4 <= height; y += 4) {
			for (int x = 0; x + 4 <= width; x += 4) {
				decodeColours(data, block, out, width, x, y, 3, 0, 2);
				block += 8;
			}
		}
		return out;
	}

	/**
	 * Decodes DXT3 - blocks, 16 bytes for 16 pixels: 16 4-bit alphas, then a DXT1 - block.
	 * 
	 * @param width
	 *            width in pixels
	 * @param height
	 *            height in pixels
	 * @param data
	 *            width * height bytes of DXT3 - blocks
	 * @return B, G, R, A per pixel
	 */
	public static int[] decodeDXT3(int width, int height, byte[] data) {
		int[] out = new int[width * height * 4];
		int block = 0;
		for (int y = 0; y + 4 <= height; y += 4) {
			for (int x = 0; x + 4 <= width; x += 4) {
				for (int i = 0; i < 16; i++) {
					int alpha = (data[block + i / 2] >> (4 * (i % 2))) & 0xf;
					out[pixel(width, x, y, i, 4) + 3] = alpha * 17;
				}
				decodeColours(data, block + 8, out, width, x, y, 4, 2, 0);
				block += 16;
			}
		}
		return out;
	}

	/**
	 * Encodes DXT1 - blocks.
	 * 
	 * @param width
	 *            width in pixels
	 * @param height
	 *            height in pixels
	 * @param pixels
	 *            R, G, B per pixel
	 * @return width * height / 2 bytes
	 */
	public static byte[] encodeDXT1(int width, int height, int[] pixels) {
		byte[] out = new byte[width * height / 2];
		int block = 0;
		for (int y = 0; y + 4 <= height; y += 4) {
			for (int x = 0; x + 4 <= width; x += 4) {
				encodeColours(pixels, out, block, width, x, y, 3, 0, 2);
				block += 8;
			}
		}
		return out;
	}

	/**
	 * Encodes DXT3 - blocks; each alpha keeps its top 4 bits.
	 * 
	 * @param width
	 *            width in pixels
	 * @param height
	 *            height in pixels
	 * @param pixels
	 *            B, G, R, A per pixel
	 * @return width * height bytes
	 */
	public static byte[] encodeDXT3(int width, int height, int[] pixels) {
		byte[] out = new byte[width * height];
		int block = 0;
		for (int y = 0; y + 4 <= height; y += 4) {
			for (int x = 0; x + 4 <= width; x += 4) {
				for (int i = 0; i < 16; i++) {
					int alpha = pixels[pixel(width, x, y, i, 4) + 3] >> 4;
					out[block + i / 2] |= alpha << (4 * (i % 2));
				}
				encodeColours(pixels, out, block + 8, width, x, y, 4, 2, 0);
				block += 16;
			}
		}
		return out;
	}

	/**
	 * Returns the position of pixel i (0 - 15, row by row) of the block at x, y.
	 */
	private static int pixel(int width, int x, int y, int i, int channels) {
		return ((y + i / 4) * width + x + i % 4) * channels;
	}

	/**
	 * Returns the four colours (R, G, B) of a colour block: colour0 > colour1 gives two
	 * interpolated colours, else their mean and black.
	 */
	private static int[][] colours(int colour0, int colour1) {
		int[][] colours = new int[4][3];
		for (int c = 0; c < 3; c++) {
			int shift = (c == 0) ? 11 : (c == 1) ? 5 : 0;
			int bits = (c == 1) ? 6 : 5;
			int max = (1 << bits) - 1;
			// Scale 5 or 6 bits to 8 bits.
			colours[0][c] = ((colour0 >> shift) & max) * 255 / max;
			colours[1][c] = ((colour1 >> shift) & max) * 255 / max;
			if (colour0 > colour1) {
				colours[2][c] = (2 * colours[0][c] + colours[1][c]) / 3;
				colours[3][c] = (colours[0][c] + 2 * colours[1][c]) / 3;
			} else {
				colours[2][c] = (colours[0][c] + colours[1][c]) / 2;
			}
		}
		return colours;
	}

	/**
	 * Decodes the colour block at pos into out, whose pixels hold channels values with red at
	 * red and blue at blue.
	 */
	private static void decodeColours(byte[] data, int pos, int[] out, int width, int x, int y,
			int channels, int red, int blue) {
		int colour0 = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
		int colour1 = (data[pos + 2] & 0xff) | (data[pos + 3] & 0xff) << 8;
		int[][] colours = colours(colour0, colour1);
		for (int i = 0; i < 16; i++) {
			int index = (data[pos + 4 + i / 4] >> (2 * (i % 4))) & 3;
			int p = pixel(width, x, y, i, channels);
			out[p + red] = colours[index][0];
			out[p + 1] = colours[index][1];
			out[p + blue] = colours[index][2];
		}
	}

	/**
	 * Encodes the block at x, y as a colour block at pos: the two pixels farthest apart are
	 * the end colours, every pixel gets the nearest of the four colours.
	 */
	private static void encodeColours(int[] pixels, byte[] out, int pos, int width, int x, int y,
			int channels, int red, int blue) {
		int[][] block = new int[16][3];
		for (int i = 0; i < 16; i++) {
			int p = pixel(width, x, y, i, channels);
			block[i][0] = pixels[p + red];
			block[i][1] = pixels[p + 1];
			block[i][2] = pixels[p + blue];
		}
		int first = 0;
		int second = 0;
		int max = -1;
		for (int i = 0; i < 16; i++) {
			for (int j = i + 1; j < 16; j++) {
				if (distance(block[i], block[j]) > max) {
					max = distance(block[i], block[j]);
					first = i;
					second = j;
				}
			}
		}
		int colour0 = rgb565(block[first]);
		int colour1 = rgb565(block[second]);
		// colour0 > colour1 selects four colours.
		if (colour0 < colour1) {
			int tmp = colour0;
			colour0 = colour1;
			colour1 = tmp;
		}
		out[pos] = (byte) colour0;
		out[pos + 1] = (byte) (colour0 >> 8);
		out[pos + 2] = (byte) colour1;
		out[pos + 3] = (byte) (colour1 >> 8);
		int[][] colours = colours(colour0, colour1);
		for (int i = 0; i < 16; i++) {
			int index = 0;
			for (int k = 1; k < 4; k++) {
				if (distance(block[i], colours[k]) < distance(block[i], colours[index])) {
					index = k;
				}
			}
			out[pos + 4 + i / 4] |= index << (2 * (i % 4));
		}
	}

	private static int distance(int[] one, int[] two) {
		int r = one[0] - two[0];
		int g = one[1] - two[1];
		int b = one[2] - two[2];
		return r * r + g * g + b * b;
	}

	private static int rgb565(int[] rgb) {
		return (rgb[0] * 31 + 127) / 255 << 11 | (rgb[1] * 63 + 127) / 255 << 5
				| (rgb[2] * 31 + 127) / 255;
	}
}
