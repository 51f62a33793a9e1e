package impl;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Encode the Image as an Blizzard BLP - File.
 */
public class EncodeBLP {

	/**
	 * Only the last four characters of this path are replaced by store(), so it must end in a
	 * four-character extension such as ".bmp".
	 */
	private String path;

	int width;
	int height;
	int palette[];
	int indexlist[];

	private int compression;

	private int picturetype;

	private int type;

	private int imageType; // 1 paletted, 2 true color

	private boolean hasAlpha;

	private byte[] data;

	private int pos = 0;

	/**
	 * Constructs an EncodeBLP with given Arguments.
	 * <p>
	 * @param ir
	 *            the Image to encode as an BLP
	 * @param compression
	 *            0 for JPEG (not supported), 1 for uncompressed or DXT
	 * @param picturetype
	 *            3, 4 or 5 = paletted, 6 = DXT1, 7 = DXT with alpha
	 * @param type
	 *            the BLP type (1 or 2)
	 */
	public EncodeBLP(ImageReader ir, int compression, int picturetype, int type) {
		this.compression = compression;
		this.picturetype = picturetype;
		this.type = type;

		this.path = ir.path;
		this.width = ir.width;
		this.height = ir.height;
		this.indexlist = ir.indexlist;

		// A palette is taken where the reader has one. Other images get a zeroed 1024-byte
		// table, because every encoder writes 1024 palette bytes.
		if (ir.palette != null) {
			this.palette = ir.palette;
		} else {
			this.palette = new int[1024];
		}
		readImage();
	}

	private void readImage() {
		// Values per pixel: 1 index, 2 index+alpha, 3 RGB, 4 RGBA. For example, 64x64 with 12288
		// values gives 3.
		int mult = indexlist.length / (width * height);
		if (mult == 1) {
			imageType = 1;
			hasAlpha = false;
			// Only the combinations tested below produce a file. Any other mix writes nothing and
			// shows no message.
			if (compression == 1 && picturetype == 5 && (type == 1 || type == 2)) {
				encodeAsUncompressed2();
			}
			if (compression == 1 && (picturetype == 3 || picturetype == 4) && type == 1) {
				encodeAsUncompressed1();
			}
		}
		if (mult == 2) {
			imageType = 1;
			hasAlpha = true;
			if (compression == 0 && (type == 1 || type == 2)) {
				encodeAsCompressed();
			}
			if (compression == 1 && picturetype == 5 && (type == 1 || type == 2)) {
				encodeAsUncompressed2();
			}
			if (compression == 1 && (picturetype == 3 || picturetype == 4) && type == 1) {
				encodeAsUncompressed1();
			}
		}

		if (mult == 3) {
			imageType = 2;
			hasAlpha = false;
			if (compression == 0 && (type == 1 || type == 2)) {
				encodeAsCompressed();
			}
			if (compression == 1 && type == 2 && picturetype == 6) {
				encodeAsDXT();
			}
		}
		if (mult == 4) {
			imageType = 2;
			hasAlpha = true;
			if (compression == 0 && (type == 1 || type == 2)) {
				encodeAsCompressed();
			}
			if (compression == 1 && type == 2 && picturetype == 7) {
				encodeAsDXT();
			}
		}
	}

	/**
	 * Writes an Integer to the BLP data array.
	 * 
	 * @param i
	 *            integer to write
	 */
	private void writeInt(int i) {
		// Little-endian: 1172 (0x494) is written as 0x94, 0x04, 0x00, 0x00.
		data[pos++] = (byte) (i & 0xff);
		data[pos++] = (byte) ((i >> 8) & 0xff);
		data[pos++] = (byte) ((i >> 16) & 0xff);
		data[pos++] = (byte) ((i >> 24) & 0xff);
	}

	/**
	 * Writes an Short to the BLP data array.
	 * 
	 * @param i
	 *            short to write
	 */
	private void writeShort(int i) {
		data[pos++] = (byte) (i & 0xff);
		data[pos++] = (byte) ((i >> 8) & 0xff);
	}

	/**
	 * Writes an Unsigned Byte to the BLP data array.
	 * 
	 * @param i
	 *            byte to write
	 */
	private void writeByte(int i) {
		data[pos++] = (byte) (i & 0xff);
	}

	/**
	 * Stores and writes the BLP on disk.
	 * 
	 * @throws IOException
	 */
	private void store() throws IOException {
		// Cuts the four-character extension and writes the .blp next to the source.
		path = path.substring(0, path.length() - 4);
		FileOutputStream fos = new FileOutputStream(path.concat(".blp"));
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
	}

	/**
	 * Returns an single Mipmap array.
	 * <p>
	 * @param i
	 *            to get the Mipmaps
	 * @return Mipmap array
	 */
	private int[] getMipmap(int i) {
		if (i == 1) {
			return indexlist;
		}
		// Level i keeps every i-th pixel of every i-th row. Width and height are clamped to at
		// least 1. For example, 256x128 with i=4 gives 64x32.
		int w = width / i;
		int h = height / i;
		if (w == 0) {
			w = 1;
		}
		if (h == 0) {
			h = 1;
		}
		int[] mipmap = null;

		if (imageType == 1) {
			if (!hasAlpha) {
				mipmap = new int[w * h];
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						// Source pixel is row y*i, column x*i of the full image.
						mipmap[y * w + x] = indexlist[(y * width * i + x * i)];
					}
				}
				return mipmap;
			} else {
				mipmap = new int[w * h * 2];
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						mipmap[(y * w + x) * 2] = indexlist[(y * width * i + x * i) * 2];
						mipmap[(y * w + x) * 2 + 1] = indexlist[(y * width * i + x * i) * 2 + 1];
					}
				}
				return mipmap;
			}
		} else if (imageType == 2) {
			if (!hasAlpha) {
				mipmap = new int[w * h * 3];
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						mipmap[(y * w + x) * 3] = indexlist[(y * width * i + x * i) * 3];
						mipmap[(y * w + x) * 3 + 1] = indexlist[(y * width * i + x * i) * 3 + 1];
						mipmap[(y * w + x) * 3 + 2] = indexlist[(y * width * i + x * i) * 3 + 2];
					}
				}
				return mipmap;
			} else {
				mipmap = new int[w * h * 4];
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						mipmap[(y * w + x) * 4] = indexlist[(y * width * i + x * i) * 4];
						mipmap[(y * w + x) * 4 + 1] = indexlist[(y * width * i + x * i) * 4 + 1];
						mipmap[(y * w + x) * 4 + 2] = indexlist[(y * width * i + x * i) * 4 + 2];
						mipmap[(y * w + x) * 4 + 3] = indexlist[(y * width * i + x * i) * 4 + 3];
					}
				}
				return mipmap;
			}
		}
		return mipmap;
	}

	/**
	 * Encodes an uncompressed BLP with Alpha.
	 */
	private void encodeAsUncompressed1() {
		int mipmapPos = -1;
		if (type == 0 || type == 1) {
			// The header written below is 4 magic bytes, six ints, 16 offsets, 16 sizes and a
			// 1024-byte palette: 4+24+64+64+1024 = 1180.
			mipmapPos = 1180;
		} else {
			mipmapPos = 1172;
		}

		int w = width;
		int h = height;
		int sizeW = 0;
		// Counts halvings while the side is at least 4. For 64: 32, 16, 8, 4, 2 gives 5 levels (64
		// down to 4).
		while (w >= 4) {
			w = w / 2;
			sizeW++;
		}
		int sizeH = 0;
		while (h >= 4) {
			h = h / 2;
			sizeH++;
		}

		int allmipmaps;
		// The smaller count wins, so no stored level has a side below 4 in the shorter dimension.
		// A side under 4 yields zero levels.
		if (sizeW <= sizeH) {
			allmipmaps = sizeW;
		} else {
			allmipmaps = sizeH;
		}

		w = width;
		h = height;
		int dataSize = mipmapPos;
		for (int i = 0; i < allmipmaps; i++) {
			// For 64x64 the levels sum to 4096+1024+256+64+16 = 5456 pixels, which is 10912 bytes.
			dataSize += w * h * 2; // 8 bit color + 8 bit alpha
			w = w / 2;
			h = h / 2;
		}
		data = new byte[dataSize];

		writeByte(66); // 'B'
		writeByte(76); // 'L'
		writeByte(80); // 'P'
		writeByte(49); // '1'

		writeInt(compression);
		writeInt(hasAlpha ? 8 : 0);
		writeInt(width); // int Blp width (px)
		writeInt(height); // int Blp height (px)
		writeInt(picturetype);
		writeInt(1);

		w = width;
		h = height;
		// All 16 slots are filled. Slots past allmipmaps continue the halving series, and their
		// sizes reach 0 once a side hits 0.
		for (int i = 0; i < 16; i++) { // Beginning of each mipmap
			writeInt(mipmapPos);
			mipmapPos += w * h * 2;
			w = w / 2;
			h = h / 2;
		}
		w = width;
		h = height;
		for (int i = 0; i < 16; i++) { // Size of each mipmap
			writeInt(w * h * 2);
			w = w / 2;
			h = h / 2;
		}
		for (int i = 0; i < 1024; i++) { // Palette 256 * 4byte
			writeByte(palette[i]);
		}
		// i runs 1, 2, 4, ... below 2^allmipmaps, exactly allmipmaps levels, matching dataSize.
		for (int i = 1; i < (1 << allmipmaps); i *= 2) {
			int[] mipmap = getMipmap(i); // i(1)=width etc.
			int step = hasAlpha ? 2 : 1; // index+alpha pairs
			for (int m = 0; m < mipmap.length; m += step) {
				writeByte(mipmap[m]);
			}
			// Each level's index bytes are followed by an equal count of alpha bytes: the pairs'
			// alphas, or zeros from a fresh int array.
			int alphalist[] = new int[mipmap.length / step];
			for (int a = 0; a < alphalist.length && hasAlpha; a++) {
				alphalist[a] = mipmap[a * 2 + 1];
			}
			for (int a : alphalist) {
				writeByte(a);
			}
		}

		try {
			store();
			// The GUI is updated only after the file was written.
			SimpleGUI.succes("Succesfully Encoded!");
			SimpleGUI.convert.setEnabled(false);
			SimpleGUI.refresh();

		} catch (IOException io) {
			new ConvertException("Can't store image!");
		}
	}

	/**
	 * Encodes an uncompressed BLP without Alpha.
	 */
	private void encodeAsUncompressed2() {
		int mipmapPos = -1;
		if (type == 0 || type == 1) {
			mipmapPos = 1180;
		} else {
			mipmapPos = 1172;
		}

		int w = width;
		int h = height;
		int sizeW = 0;
		while (w >= 4) {
			w = w / 2;
			sizeW++;
		}
		int sizeH = 0;
		while (h >= 4) {
			h = h / 2;
			sizeH++;
		}

		int allmipmaps;
		if (sizeW <= sizeH) {
			allmipmaps = sizeW;
		} else {
			allmipmaps = sizeH;
		}

		w = width;
		h = height;
		int dataSize = mipmapPos;
		for (int i = 0; i < allmipmaps; i++) {
			dataSize += w * h; // no alpha
			w = w / 2;
			h = h / 2;
		}
		data = new byte[dataSize];

		writeByte(66); // 'B'
		writeByte(76); // 'L'
		writeByte(80); // 'P'
		writeByte(48 + type); // '1' or '2'

		writeInt(compression);
		if (type == 2) { // palette, as the flags of encodeAsDXT
			writeByte(1);
			writeByte(0);
			writeByte(0);
			writeByte(1);
		} else {
			writeInt(0);
		}
		writeInt(width); // int Blp width (px)
		writeInt(height); // int Blp height (px)
		if (type != 2) { // BLP2 has no picture type and subtype
			writeInt(picturetype);
			writeInt(1);
		}

		w = width;
		h = height;
		for (int i = 0; i < 16; i++) { // Beginning of each mipmap
			writeInt(mipmapPos);
			mipmapPos += w * h;
			w = w / 2;
			h = h / 2;
		}
		w = width;
		h = height;
		for (int i = 0; i < 16; i++) { // Size of each mipmap
			writeInt(w * h);
			w = w / 2;
			h = h / 2;
		}
		for (int i = 0; i < 1024; i++) { // Palette 256 * 4byte
			writeByte(palette[i]);
		}
		// Writes exactly allmipmaps levels of one byte per pixel, filling dataSize: only the
		// index of index+alpha pairs.
		for (int i = 1; i < (1 << allmipmaps); i *= 2) {
			int[] mipmap = getMipmap(i); // i(1)=width etc.
			for (int m = 0; m < mipmap.length; m += hasAlpha ? 2 : 1) {
				writeByte(mipmap[m]);
			}
		}

		try {
			store();
			SimpleGUI.succes("Succesfully Encoded!");
			SimpleGUI.convert.setEnabled(false);
			SimpleGUI.refresh();

		} catch (IOException io) {
			new ConvertException("Can't store image!");
		}
	}

	/**
	 * Encodes an BLP with (Extended) JPEG - Compression.
	 */
	private void encodeAsCompressed() {
		System.err.println("JPEG - compression isn't supported now!");
	}

	/**
	 * Encodes an BLP with DXT - Compression.
	 */
	private void encodeAsDXT() {
		int mipmapPos = 1172;

		int w = width;
		int h = height;
		int sizeW = 0;
		while (w >= 4) {
			w = w / 2;
			sizeW++;
		}
		int sizeH = 0;
		while (h >= 4) {
			h = h / 2;
			sizeH++;
		}

		int allmipmaps;
		if (sizeW <= sizeH) {
			allmipmaps = sizeW;
		} else {
			allmipmaps = sizeH;
		}

		w = width;
		h = height;
		int dataSize = mipmapPos;
		for (int i = 0; i < allmipmaps; i++) {
			if (picturetype == 6) {
				// DXT1 uses half a byte per pixel (8 bytes per 4x4 block). The alpha variant uses
				// one byte (16 per block). For example, 64x64 DXT1 is 2048 bytes.
				dataSize += w * h / 2;
			} else {
				dataSize += w * h;
			}
			w = w / 2;
			h = h / 2;
		}
		data = new byte[dataSize];

		writeByte(66); // 'B'
		writeByte(76); // 'L'
		writeByte(80); // 'P'
		// After the compression int come four single bytes, then width and height with no sixth
		// int. That makes this header 1172 bytes.
		writeByte(50); // '2' DXTN format

		writeInt(compression);
		if (picturetype == 6) { // DXT1
			// writeShort(2) emits bytes 2, 0, so DXT1 gets 2, 0, 0, 1 against 2, 8, 1, 1 below.
			writeShort(2);
			writeByte(0);
			writeByte(1);
		} else {
			writeByte(2);
			writeByte(8);
			writeByte(1);
			writeByte(1);
		}
		writeInt(width); // int Blp width (px)
		writeInt(height); // int Blp height (px)

		w = width;
		h = height;
		for (int i = 0; i < 16; i++) { // Beginning of each mipmap
			writeInt(mipmapPos);
			if (picturetype == 6) {
				mipmapPos += w * h / 2;
			} else {
				mipmapPos += w * h;
			}
			w = w / 2;
			h = h / 2;
		}
		w = width;
		h = height;
		for (int i = 0; i < 16; i++) { // Size of each mipmap
			if (picturetype == 6) {
				writeInt(w * h / 2);
			} else {
				writeInt(w * h);
			}
			w = w / 2;
			h = h / 2;
		}
		for (int i = 0; i < 1024; i++) { // Palette 256 * 4byte
			writeByte(palette[i]);
		}
		// swap first and third channel of each 3-byte pixel
		if (indexlist.length / (width * height) == 3) {
			// Changes the reader's array in place. It must run before getMipmap so every level
			// sees the swapped order. Four-channel data is left unchanged.
			for (int i = 0; i < indexlist.length / 3; i++) {
				int tmp = indexlist[i * 3];
				indexlist[i * 3] = indexlist[i * 3 + 2];
				indexlist[i * 3 + 2] = tmp;
			}
		}
		for (int i = 1; i < (1 << allmipmaps); i *= 2) {
			// The level size handed to the encoder must match the array getMipmap(i) returns.
			w = width / i;
			h = height / i;
			byte[] mipmap = null;

			if (picturetype == 6) {
				mipmap = DXT.encodeDXT1(w, h, getMipmap(i)); // i(1)=width etc.
			} else {
				mipmap = DXT.encodeDXT3(w, h, getMipmap(i));
			}
			for (byte m : mipmap) {
				writeByte(m);
			}
		}

		try {
			store();
			SimpleGUI.succes("Succesfully Encoded!");
			SimpleGUI.convert.setEnabled(false);
			SimpleGUI.refresh();

		} catch (IOException io) {
			new ConvertException("Can't store image!");
		}
	}
}
