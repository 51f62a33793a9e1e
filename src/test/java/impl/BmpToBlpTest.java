package impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BmpToBlpTest {

	@TempDir
	Path dir;

	/** R, G, B, A of pixel x, y (from the top) of an 8x8 picture: two colours in each block. */
	static int[] colour(int x, int y) {
		int k = x / 4 + 2 * (y / 4);
		int alpha = 16 * (x + y) + 7;
		return ((x + y) % 2 == 0) ? new int[] {40 * k + 20, 200 - 30 * k, 100, alpha}
				: new int[] {250 - 40 * k, 50, 30 * k, alpha};
	}

	/** Writes an 8x8 BMP of the given depth (24 or 32) with colour(x, y). */
	Path bmp(int bits) throws Exception {
		Bitmap bmp = new Bitmap(dir.resolve("a.bmp").toString());
		bmp.width = 8;
		bmp.height = 8;
		int bytes = bits / 8;
		bmp.indexlist = new int[64 * bytes];
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				int[] c = colour(x, y);
				int pos = ((7 - y) * 8 + x) * bytes;
				bmp.indexlist[pos] = c[2];
				bmp.indexlist[pos + 1] = c[1];
				bmp.indexlist[pos + 2] = c[0];
				if (bytes == 4) {
					bmp.indexlist[pos + 3] = c[3];
				}
			}
		}
		bmp.write(bits);
		return dir.resolve("a.bmp");
	}

	static byte[] firstMipmap(byte[] blp, int size) {
		assertEquals("BLP2", new String(blp, 0, 4));
		assertEquals(8, Program.le(blp, 12));
		assertEquals(1172, Program.le(blp, 20));
		byte[] data = new byte[size];
		System.arraycopy(blp, 1172, data, 0, size);
		return data;
	}

	static void assertNear(int expected, int actual, int loss) {
		assertTrue(Math.abs(expected - actual) <= loss, expected + " decoded as " + actual);
	}

	@Test
	void bmp24ToBlp2Dxt1() throws Exception {
		byte[] blp = Program.encode(bmp(24), "Bitmap", "DXT1");
		assertEquals(2, blp[8]);
		assertEquals(0, blp[9]);
		int[] rgb = DXT.decodeDXT1(8, 8, firstMipmap(blp, 32));
		for (int i = 0; i < 64; i++) {
			for (int c = 0; c < 3; c++) {
				assertNear(colour(i % 8, i / 8)[c], rgb[i * 3 + c], 8);
			}
		}
	}

	@Test
	void bmp32ToBlp2Dxt3() throws Exception {
		byte[] blp = Program.encode(bmp(32), "Bitmap", "DXT3");
		assertEquals(2, blp[8]);
		assertEquals(8, blp[9]);
		int[] bgra = DXT.decodeDXT3(8, 8, firstMipmap(blp, 64));
		for (int i = 0; i < 64; i++) {
			int[] c = colour(i % 8, i / 8);
			for (int j = 0; j < 3; j++) {
				assertNear(c[2 - j], bgra[i * 4 + j], 8);
			}
			assertEquals(c[3] >> 4, bgra[i * 4 + 3] / 17);
		}
	}

	/** Writes an 8x4 8-bit BMP: palette entry i is i * 5, i + 1, i, 0; index x + 8y of the row y. */
	Path bmp8(String name) throws Exception {
		Bitmap bmp = new Bitmap(dir.resolve(name + ".bmp").toString());
		bmp.width = 8;
		bmp.height = 4;
		bmp.palette = new int[1024];
		for (int i = 0; i < 256; i++) {
			bmp.palette[i * 4] = (i * 5) & 0xff;
			bmp.palette[i * 4 + 1] = (i + 1) & 0xff;
			bmp.palette[i * 4 + 2] = i;
		}
		bmp.indexlist = new int[32];
		for (int i = 0; i < 32; i++) {
			bmp.indexlist[i] = i * 3;
		}
		bmp.write(8);
		return dir.resolve(name + ".bmp");
	}

	@Test
	void bmp8ToBlp1AndBack() throws Exception {
		Path source = bmp8("a");
		byte[] original = Files.readAllBytes(source);
		byte[] blp = Program.encode(source, "Bitmap", "5 Indexlist");
		byte[] back = Program.decode(dir.resolve("a.blp"), blp, "bmp", true);
		assertArrayEquals(original, back);
	}

	@Test
	void encoderWritesBlp1WithAndWithoutAlphaListAndBlp2Paletted() throws Exception {
		int[] top = new int[32];
		for (int i = 0; i < 32; i++) {
			top[i] = ((3 - i / 8) * 8 + i % 8) * 3;
		}
		for (String option : new String[] {"3 Indexlist + Alphalist", "4 Indexlist + Alphalist", "5 Indexlist"}) {
			byte[] blp = Program.encode(bmp8("a"), "Bitmap", option);
			int type = option.charAt(0) - '0';
			assertEquals("BLP1", new String(blp, 0, 4));
			assertEquals(type, Program.le(blp, 20));
			assertEquals(1180 + (type == 5 ? 1 : 2) * 32, blp.length, option);
			assertEquals(1180, Program.le(blp, 28));
			assertEquals(5 * 7, blp[156 + 7 * 4] & 0xff);
			for (int i = 0; i < 32; i++) {
				assertEquals(top[i], blp[1180 + i] & 0xff, option);
			}
		}
		byte[] blp2 = Program.encode(bmp8("b"), "Bitmap", "BLP2", "5 Indexlist");
		assertEquals("BLP2", new String(blp2, 0, 4));
		assertEquals(1, blp2[8]);
		assertEquals(8, Program.le(blp2, 12));
		assertEquals(4, Program.le(blp2, 16));
		assertEquals(1172, Program.le(blp2, 20));
		assertEquals(32, Program.le(blp2, 84));
		assertEquals(5 * 7, blp2[148 + 7 * 4] & 0xff);
		assertEquals(1172 + 32, blp2.length);
		for (int i = 0; i < 32; i++) {
			assertEquals(top[i], blp2[1172 + i] & 0xff);
		}
	}

	/** Encodes an 8x4 RLE8 BMP of the given stream as BLP1 option 5, returns its indices. */
	byte[] rle8ToBlp1(int... stream) throws Exception {
		Bitmap bmp = new Bitmap(dir.resolve("a.bmp").toString());
		bmp.width = 8;
		bmp.height = 4;
		bmp.palette = new int[1024];
		bmp.rle = true;
		bmp.rleType = 1;
		bmp.indexlist = stream;
		bmp.write(8);
		Path path = dir.resolve("a.bmp");
		Files.write(path, Arrays.copyOf(Files.readAllBytes(path), 54 + 1024 + stream.length));
		byte[] blp = Program.encode(path, "Bitmap 8x4 8-bit (RLE)", "5 Indexlist");
		return Arrays.copyOfRange(blp, 1180, 1212);
	}

	@Test
	void rle8BmpToBlp1() throws Exception {
		// rows bottom-up: 5 times 5, 3 raw indices and a pad byte, end of line; 8 times 7, end
		// of line; 8 times 9, end of line; 8 raw indices, end of picture
		assertArrayEquals(new byte[] {10, 11, 12, 13, 14, 15, 16, 17, 9, 9, 9, 9, 9, 9, 9, 9, 7, 7, 7,
				7, 7, 7, 7, 7, 5, 5, 5, 5, 5, 1, 2, 3}, rle8ToBlp1(5, 5, 0, 3, 1, 2, 3, 0, 0, 0, 8, 7, 0, 0,
				8, 9, 0, 0, 0, 8, 10, 11, 12, 13, 14, 15, 16, 17, 0, 1));
		// a line ended early: 3 times 5, end of line; 8 times 7, end of line; 2 times 9, a delta
		// of 2 pixels and 1 row, 4 times 8, end of picture
		assertArrayEquals(new byte[] {0, 0, 0, 0, 8, 8, 8, 8, 9, 9, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7,
				7, 7, 5, 5, 5, 0, 0, 0, 0, 0}, rle8ToBlp1(3, 5, 0, 0, 8, 7, 0, 0, 2, 9, 0, 2, 2, 1, 4, 8, 0, 1));
	}
}
