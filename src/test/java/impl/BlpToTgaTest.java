/*
 * Converts hand-built BLP2 DXT1 and BLP1 paletted files to TGA through Program.decode. The DXT1
 * file reuses the blocks of BlpToBmpTest, and the paletted one reuses its palette.
 */
package impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlpToTgaTest {

	@TempDir
	Path dir;

	/** The 4 bytes of pixel x, y (from the top) of an uncompressed bottom-up TGA. */
	static int[] pixel(byte[] tga, int width, int height, int x, int y) {
		// 18 header bytes, then 4 bytes per pixel in bottom-up rows.
		int pos = 18 + ((height - 1 - y) * width + x) * 4;
		return new int[] {tga[pos] & 0xff, tga[pos + 1] & 0xff, tga[pos + 2] & 0xff, tga[pos + 3] & 0xff};
	}

	@Test
	void blp2Dxt1ToTga() throws Exception {
		byte[] blp = Program.blp2(8, 4, 2, 0, new byte[0], BlpToBmpTest.DXT1);
		byte[] tga = Program.decode(dir.resolve("a.blp"), blp, "tga", false);
		// Header plus 8 * 4 pixels of 4 bytes, with nothing after the pixels.
		assertEquals(18 + 8 * 4 * 4, tga.length);
		assertEquals(2, tga[2]);
		assertEquals(8, tga[12]);
		assertEquals(4, tga[14]);
		assertEquals(32, tga[16]);
		assertArrayEquals(new int[] {0, 0, 255, 0}, pixel(tga, 8, 4, 0, 0));
		assertArrayEquals(new int[] {170, 0, 85, 0}, pixel(tga, 8, 4, 2, 3));
		assertArrayEquals(new int[] {255, 0, 0, 0}, pixel(tga, 8, 4, 4, 0));
		// the next conversion shows "to BMP" checked and writes a BMP
		assertEquals(24, Program.decode(dir.resolve("a.blp"), blp, "bmp", false)[28]);
	}

	@Test
	void blp1PalettedToTga() throws Exception {
		byte[] indices = {0, 1, 2, 3, 10, 20, 30, 40};
		byte[] tga = Program.decode(dir.resolve("a.blp"), Program.blp1("BLP1", 4, 2, BlpToBmpTest.PALETTE, indices),
				"tga", true);
		assertEquals(32, tga[16]);
		// Each index becomes its 4-byte palette entry: index 1 gives palette bytes 4 to 7, i.e.
		// 12, 15, 18, 21. Index 40 gives bytes 160 to 163, times 3 and wrapped to a byte.
		assertArrayEquals(new int[] {12, 15, 18, 21}, pixel(tga, 4, 2, 1, 0));
		assertArrayEquals(new int[] {(160 * 3) & 0xff, (161 * 3) & 0xff, (162 * 3) & 0xff, (163 * 3) & 0xff},
				pixel(tga, 4, 2, 3, 1));
	}
}
