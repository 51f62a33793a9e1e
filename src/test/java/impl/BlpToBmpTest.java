/*
 * Converts hand-built BLP files to BMP through the program's window, using Program.decode, and
 * checks bytes of the written BMP. DXT1, DXT3, JPEG and paletted BLP0/BLP1 pictures are covered.
 * Pixels are addressed from the top, but BMP rows run bottom-up.
 */
package impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlpToBmpTest {

	@TempDir
	Path dir;

	/** Two DXT1 colour blocks: red > blue (four colours), blue < red (three and black). */
	static final byte[] DXT1 = {0x00, (byte) 0xf8, 0x1f, 0x00, 0x00, 0x55, (byte) 0xaa, (byte) 0xff,
			0x1f, 0x00, 0x00, (byte) 0xf8, 0x00, 0x55, (byte) 0xaa, (byte) 0xff};

	/** The pixel (B, G, R) of a BMP, row y counted from the top. */
	static int[] pixel(byte[] bmp, int width, int height, int bytes, int x, int y) {
		// 54 bytes of headers precede the pixels, and rows are read unpadded. That matches these
		// pictures: rows hold 24, 16 or 64 bytes, all multiples of 4. Example: width 8, height 4,
		// 3 bytes, pixel (3, 1) starts at 54 + (2 * 8 + 3) * 3 = 111.
		int pos = 54 + ((height - 1 - y) * width + x) * bytes;
		int[] p = new int[bytes];
		for (int i = 0; i < bytes; i++) {
			p[i] = bmp[pos + i] & 0xff;
		}
		return p;
	}

	@Test
	void blp2Dxt1ToBmp() throws Exception {
		// Flag 2 with dxt 0 selects DXT1. An 8x4 picture is two 4x4 blocks side by side, which are
		// the two 8-byte blocks of DXT1.
		byte[] bmp = Program.decode(dir.resolve("a.blp"), Program.blp2(8, 4, 2, 0, new byte[0], DXT1),
				"bmp", false);
		// Byte 28 holds the BMP bit count: 24, with no alpha channel.
		assertEquals(24, bmp[28]);
		// rows of the first block: red, blue, 2/3 red + 1/3 blue, 1/3 red + 2/3 blue
		assertArrayEquals(new int[] {0, 0, 255}, pixel(bmp, 8, 4, 3, 0, 0));
		assertArrayEquals(new int[] {255, 0, 0}, pixel(bmp, 8, 4, 3, 3, 1));
		// Index 2 gives red (2 * 255 + 0) / 3 = 170 and blue (2 * 0 + 255) / 3 = 85, stored as B,
		// G, R.
		assertArrayEquals(new int[] {85, 0, 170}, pixel(bmp, 8, 4, 3, 1, 2));
		assertArrayEquals(new int[] {170, 0, 85}, pixel(bmp, 8, 4, 3, 2, 3));
		// second block: blue, red, their mean, black
		assertArrayEquals(new int[] {255, 0, 0}, pixel(bmp, 8, 4, 3, 4, 0));
		assertArrayEquals(new int[] {0, 0, 255}, pixel(bmp, 8, 4, 3, 7, 1));
		// Here colour0 0x001f is below colour1 0xf800. So index 2 is the integer mean (255 + 0) /
		// 2 = 127, and index 3 is black.
		assertArrayEquals(new int[] {127, 0, 127}, pixel(bmp, 8, 4, 3, 5, 2));
		assertArrayEquals(new int[] {0, 0, 0}, pixel(bmp, 8, 4, 3, 6, 3));
	}

	@Test
	void blp2Dxt3ToBmp() throws Exception {
		byte[] data = new byte[16];
		// Byte i packs the 4-bit alphas of pixel 2i (low nibble) and pixel 2i + 1 (high nibble),
		// e.g. byte 3 is 6 | 7 << 4 = 0x76.
		for (int i = 0; i < 8; i++) {
			data[i] = (byte) ((2 * i) | (2 * i + 1) << 4); // alpha of pixel n is n * 17
		}
		System.arraycopy(DXT1, 0, data, 8, 8);
		byte[] bmp = Program.decode(dir.resolve("a.blp"), Program.blp2(4, 4, 2, 8, new byte[0], data),
				"bmp", false);
		assertEquals(32, bmp[28]);
		assertArrayEquals(new int[] {0, 0, 255, 0}, pixel(bmp, 4, 4, 4, 0, 0));
		// Pixel (3, 1) is pixel 7 of the block: row 1 is blue, with alpha nibble 7.
		assertArrayEquals(new int[] {255, 0, 0, 7 * 17}, pixel(bmp, 4, 4, 4, 3, 1));
		assertArrayEquals(new int[] {170, 0, 85, 15 * 17}, pixel(bmp, 4, 4, 4, 3, 3));
	}

	@Test
	void blp1AndBlp2JpegToBmp() throws Exception {
		// 16x16, B, G, R, A: the upper half one colour, the lower half another
		WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 16, 16, 4, null);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				raster.setPixel(x, y, y < 8 ? new int[] {200, 100, 40, 255} : new int[] {30, 220, 120, 128});
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// JPEG is lossy, so the checks below use assertClose rather than exact values.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(jpeg)) {
			writer.setOutput(out);
			writer.write(new IIOImage(raster, null, null));
		}
		byte[] bytes = jpeg.toByteArray();
		// The first 200 JPEG bytes become the BLP's shared JPEG header, written after the size
		// field at 156 - shift. The rest becomes the first mipmap.
		int headerSize = 200;
		for (String magic : new String[] {"BLP1", "BLP2"}) {
			// BLP2 has no picture type and subtype: the fields after height come 8 bytes earlier
			int shift = magic.equals("BLP2") ? 8 : 0;
			byte[] blp = new byte[160 - shift + bytes.length];
			System.arraycopy(magic.getBytes(), 0, blp, 0, 4);
			if (shift == 0) {
				Program.putLe(blp, 8, 8);
				Program.putLe(blp, 20, 4);
				Program.putLe(blp, 24, 1);
			}
			Program.putLe(blp, 12, 16);
			Program.putLe(blp, 16, 16);
			// Header and mipmap lie back to back, so the mipmap offset is 160 - shift + 200. The
			// size at 92 - shift counts only the remaining bytes.
			Program.putLe(blp, 28 - shift, 160 - shift + headerSize);
			Program.putLe(blp, 92 - shift, bytes.length - headerSize);
			Program.putLe(blp, 156 - shift, headerSize);
			System.arraycopy(bytes, 0, blp, 160 - shift, bytes.length);

			byte[] bmp = Program.decode(dir.resolve("a.blp"), blp, "bmp", false);
			assertEquals(32, bmp[28], magic);
			assertClose(new int[] {200, 100, 40, 255}, pixel(bmp, 16, 16, 4, 3, 2));
			assertClose(new int[] {30, 220, 120, 128}, pixel(bmp, 16, 16, 4, 12, 13));
		}
	}

	/** Checks an 8-bit BMP of the 4x2 indices 0, 1, 2, 3 / 10, 20, 30, 40 and palette i * 3. */
	static void assertPaletted(byte[] bmp) {
		assertEquals(8, bmp[28]);
		for (int i = 0; i < 1024; i++) {
			assertEquals((byte) (i * 3), bmp[54 + i]);
		}
		// Pixels start at 54 + 1024 = 1078. Rows are stored bottom-up, so the second row's indices
		// come first.
		assertArrayEquals(new byte[] {10, 20, 30, 40, 0, 1, 2, 3}, Arrays.copyOfRange(bmp, 1078, 1086));
	}

	static final byte[] PALETTE = new byte[1024];
	static {
		for (int i = 0; i < 1024; i++) {
			PALETTE[i] = (byte) (i * 3);
		}
	}

	@Test
	void blp1PalettedToBmp() throws Exception {
		byte[] blp = Program.blp1("BLP1", 4, 2, PALETTE, new byte[] {0, 1, 2, 3, 10, 20, 30, 40});
		assertPaletted(Program.decode(dir.resolve("a.blp"), blp, "bmp", true));
	}

	@Test
	void blp0ToBmp() throws Exception {
		// For BLP0 the BLP itself holds no indices. The test expects them to be read from a.b01
		// beside a.blp.
		Files.write(dir.resolve("a.b01"), new byte[] {0, 1, 2, 3, 10, 20, 30, 40});
		byte[] blp = Program.blp1("BLP0", 4, 2, PALETTE, new byte[0]);
		assertPaletted(Program.decode(dir.resolve("a.blp"), blp, "bmp", true));
	}

	static void assertClose(int[] expected, int[] actual) {
		for (int i = 0; i < expected.length; i++) {
			// Allows 8 per channel of JPEG loss, and prints the whole decoded pixel on failure.
			assertTrue(Math.abs(expected[i] - actual[i]) <= 8, Arrays.toString(actual));
		}
	}
}
