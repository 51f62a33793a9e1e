package impl;

public class ImageReader {
	int width;
	int height;
	int[] indexlist;
	int palette[];
	int bits;
	String type;
	String path;
	boolean rle;

	public ImageReader(String path) {
		this.path = path;
		if (path.endsWith("bmp")) {// Bitmap
			type = "Bitmap";

			Bitmap bmp = new Bitmap(path);
			try {
				bmp.read();
			} catch (Exception e) {
				return; // the error was shown, no picture was read
			}

			this.width = bmp.width;
			this.height = bmp.height;
			this.rle = bmp.rle;

			int[] indexlist = bmp.indexlist;
			int size = indexlist.length;
			// Values per pixel, used as the row stride factor below.
			int mult = size / (width * height);

			this.indexlist = new int[size];
			// rewrite lines from bottom to top
			for (int i = 0; i < size; i += width * mult) {
				for (int j = 0; j < width * mult; j++) {
					this.indexlist[i + j] = indexlist[size - (width * mult) - i + j];
				}
			}
			// The palette is kept only for one value per pixel. Otherwise it stays null and
			// EncodeBLP substitutes zeros.
			if (this.indexlist.length == (width * height)) {
				this.palette = bmp.palette;
			}
			this.bits = bmp.bits;

		} // End Bitmap

		if (path.endsWith("tga")) { // TargA
			type = "TargA";

			Targa tga = new Targa(path);
			try {
				tga.read();
			} catch (Exception e) {
				return; // the error was shown, no picture was read
			}

			this.width = tga.width;
			this.height = tga.height;
			int[] indexlist = tga.indexlist;
			int size = indexlist.length;
			int mult = size / (width * height);

			this.indexlist = new int[size];
			// rewrite lines from bottom to top
			for (int i = 0; i < size; i += width * mult) {
				for (int j = 0; j < width * mult; j++) {
					this.indexlist[i + j] = indexlist[size - (width * mult) - i + j];
				}
			}

			// A palette comes with one index, or index+alpha, per pixel.
			if (mult <= 2) {
				this.palette = tga.palette;
			}

			this.bits = tga.bits;
		} // End TargA
	}
}
