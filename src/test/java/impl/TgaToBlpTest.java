/*
 * Checks that ImageReader reads TGA pictures into top-down values and that they are turned into
 * BLP1 files. pixel gives every test picture the same values, and topDown lays them out as the
 * reader is expected to return them. tga writes those values bottom-up into the temporary
 * directory, either plain or run-length packed. The two reader tests run between Program.start and
 * Program.stop.
 */
package impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TgaToBlpTest {

	@TempDir
	Path dir;

	static final int WIDTH = 8;
	static final int HEIGHT = 4;

	/** The values of pixel x, y (from the top): an index, or B, G, R(, A); runs of three. */
	static int[] pixel(int bits, int x, int y) {
		// Each row holds the value 3y three times, 3y + 1 three times and 3y + 2 twice. For
		// example, pixel(24, 4, 1) has k = 4 and gives 80, 175, 28, and 32 bits add an alpha of
		// 104.
		int k = x / 3 + 3 * y;
		return bits == 8 ? new int[] {k} : Arrays.copyOf(new int[] {20 * k, 255 - 20 * k, 7 * k, 100 + k}, bits / 8);
	}

	/** The values of a picture, rows top-down, as ImageReader hands them on. */
	static int[] topDown(int bits) {
		int bytes = bits / 8;
		int[] values = new int[WIDTH * HEIGHT * bytes];
		for (int i = 0; i < WIDTH * HEIGHT; i++) {
			System.arraycopy(pixel(bits, i % WIDTH, i / WIDTH), 0, values, i * bytes, bytes);
		}
		return values;
	}

	/** Writes a standard TGA of image type 1, 2, 9 or 10: rows bottom-up, RLE packets for 9, 10. */
	Path tga(String name, int type, int bits) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = new byte[18];
		// Only 8-bit pictures get a colour map: type 1 here, a length of 256 from byte 6 and
		// 32-bit entries from byte 7.
		header[1] = (byte) (bits == 8 ? 1 : 0);
		header[2] = (byte) type;
		header[6] = (byte) (bits == 8 ? 1 : 0);
		header[7] = (byte) (bits == 8 ? 32 : 0);
		header[12] = WIDTH;
		header[14] = HEIGHT;
		header[16] = (byte) bits;
		// This sets eight alpha bits for 32-bit pictures; bit 5 stays clear, so rows are stored
		// bottom-up.
		header[17] = (byte) (bits == 32 ? 8 : 0);
		out.write(header);
		if (bits == 8) {
			for (int i = 0; i < 1024; i++) {
				// The map has 256 entries of four bytes each; the fourth byte of an entry is 0 and
				// the others are (i * 7) & 0xff, so byte 5 is 35.
				out.write(i % 4 == 3 ? 0 : (i * 7) & 0xff);
			}
		}
		int[][] pixels = new int[WIDTH * HEIGHT][];
		for (int i = 0; i < pixels.length; i++) {
			// File row 0 is the picture's bottom row, so i = 0 takes y = 3.
			pixels[i] = pixel(bits, i % WIDTH, HEIGHT - 1 - i / WIDTH);
		}
		for (int i = 0; i < pixels.length;) {
			int count = 1;
			if (type < 9) {
				write(out, pixels[i]);
			} else if (i + 1 < pixels.length && Arrays.equals(pixels[i], pixels[i + 1])) {
				while (i + count < pixels.length && Arrays.equals(pixels[i], pixels[i + count])) {
					count++;
				}
				// A run packet has its high bit set and count - 1 in the low bits, followed by the
				// value once; three equal pixels give 0x82.
				out.write(0x80 | (count - 1));
				write(out, pixels[i]);
			} else {
				// A raw packet grows while neighbours differ and ends at the first pixel that
				// equals the one after it.
				while (i + count < pixels.length && !Arrays.equals(pixels[i + count - 1], pixels[i + count])) {
					count++;
				}
				out.write(count - 1);
				for (int j = i; j < i + count; j++) {
					write(out, pixels[j]);
				}
			}
			i += count;
		}
		Path path = dir.resolve(name + ".tga");
		Files.write(path, out.toByteArray());
		return path;
	}

	static void write(ByteArrayOutputStream out, int[] values) {
		for (int v : values) {
			out.write(v);
		}
	}

	@Test
	void tgaToBlp1Paletted() throws Exception {
		byte[] blp = Program.encode(tga("a", 1, 8), "TargA", "5 Indexlist");
		assertEquals("BLP1", new String(blp, 0, 4));
		assertEquals(5, Program.le(blp, 20));
		// Byte 5 of the TGA colour map, 7 * 5 = 35, is expected at offset 161 of the BLP.
		assertEquals(7 * 5, blp[156 + 5] & 0xff);
		int[] indices = new int[WIDTH * HEIGHT];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = blp[1180 + i] & 0xff;
		}
		assertArrayEquals(topDown(8), indices);
	}

	@Test
	void indexAndAlphaTgaToBlp1() throws Exception {
		// 4x4, colour-mapped, 16 bits: index i and alpha 100 + i for pixel i, rows bottom-up
		byte[] tga = new byte[18 + 1024 + 32];
		tga[1] = 1;
		tga[2] = 1;
		tga[12] = 4;
		tga[14] = 4;
		tga[16] = 16;
		for (int i = 0; i < 1024; i++) {
			// Here all four bytes of each entry are (byte) (i * 7), with no zeroed fourth byte.
			tga[18 + i] = (byte) (i * 7);
		}
		for (int i = 0; i < 16; i++) {
			// Each pixel takes two bytes after the 18-byte header and the 1024-byte map: the index
			// first, then the alpha.
			tga[1042 + i * 2] = (byte) i;
			tga[1043 + i * 2] = (byte) (100 + i);
		}
		Path path = dir.resolve("a.tga");
		Files.write(path, tga);
		Program.start();
		ImageReader reader = new ImageReader(path.toString());
		for (int option : new int[] {3, 5}) {
			Program.get(() -> new EncodeBLP(reader, 1, option, 1));
			byte[] blp = Files.readAllBytes(dir.resolve("a.blp"));
			// Option 5 is expected to store only the 16 indices, while option 3 adds 16 alpha
			// bytes and an 8 at byte 8.
			assertEquals(1180 + (option == 5 ? 16 : 32), blp.length);
			assertEquals(option == 5 ? 0 : 8, blp[8]);
			assertEquals(7 * 5, blp[156 + 5] & 0xff);
			for (int i = 0; i < 16; i++) {
				// Top-down pixel i lies in file row 3 - i / 4; for example, i = 1 is stored pixel
				// 13, with alpha 113.
				int pixel = (3 - i / 4) * 4 + i % 4;
				assertEquals(pixel, blp[1180 + i]);
				if (option == 3) {
					assertEquals(100 + pixel, blp[1196 + i]);
				}
			}
		}
		Program.stop();
	}

	@Test
	void readerReadsColourMappedTrueColourAndRle() throws Exception {
		// running, the program shows a read error from this thread as an exception, not a box
		Program.start();
		for (int bits : new int[] {8, 24, 32}) {
			int type = bits == 8 ? 1 : 2;
			ImageReader plain = new ImageReader(tga("plain" + bits, type, bits).toString());
			ImageReader rle = new ImageReader(tga("rle" + bits, type + 8, bits).toString());
			assertEquals(bits, plain.bits);
			assertArrayEquals(topDown(bits), plain.indexlist, "type " + type + ", " + bits + " bits");
			assertArrayEquals(topDown(bits), rle.indexlist, "type " + (type + 8) + ", " + bits + " bits");
			if (bits == 8) {
				// Map byte 6 was written as 6 * 7 = 42.
				assertEquals(7 * 6, plain.palette[6]);
				assertArrayEquals(plain.palette, rle.palette);
			}
		}
		Program.stop();
	}
}
