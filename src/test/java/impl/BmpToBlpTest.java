package impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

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
		int[] bgra = DXT.decodeDXT2(8, 8, firstMipmap(blp, 64));
		for (int i = 0; i < 64; i++) {
			int[] c = colour(i % 8, i / 8);
			for (int j = 0; j < 3; j++) {
				assertNear(c[2 - j], bgra[i * 4 + j], 8);
			}
			assertEquals(c[3] >> 4, bgra[i * 4 + 3] / 17);
		}
	}
}
