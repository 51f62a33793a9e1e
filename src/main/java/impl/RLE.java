package impl;

/**
 * Decode RLE - streams.
 */

public class RLE {

	/**
	 * The RLE - image width in pixels.
	 */
	private int width;

	/**
	 * The RLE - image height in pixels.
	 */
	private int height;

	/**
	 * The RLE - image list to encode/decode.
	 */
	private int[] list;

	/**
	 * Constructs an RLE from the given Values.
	 * 
	 * @param width
	 *            width in pixels
	 * @param height
	 *            height in pixels
	 * @param list
	 *            RLE - indexed array
	 */
	public RLE(int width, int height, int[] list) {
		this.width = width;
		this.height = height;
		this.list = list;
	}

	/**
	 * Encoding is not implemented.
	 * 
	 * @return always null
	 */
	public int[] encode() {
		return null;
	}

	/**
	 * Decodes the given RLE data stream and returns expanded indices.
	 * 
	 * @return expanded RLE indices
	 * @throws ConvertException
	 *             if marker (01) is missing
	 */
	public int[] decode() throws ConvertException {
		// One output index per pixel. Writing past width*height throws and ends decoding.
		int[] out = new int[width * height];
		int first = 0;
		int second = 0;
		int index = 0;
		try {
			for (int i = 0; true; i += 2) {
				first = list[i];
				second = list[i + 1];

				// An encoded pair repeats value "second" "first" times.
				if (first > 0x0) { // RLE block
					for (int j = first; j > 0; j--) {
						out[index++] = second;
					}
				} else {
					// Escape codes: 0 ends a line and moves the output to the next row, 1 ends the
					// data, and 2 is a delta whose two offset bytes move the output on by that many
					// pixels and rows.
					switch (second) {
					case 0:
						index += (width - index % width) % width;
						break;
					case 1:
						return out;
					case 2:
						int xOff = list[i + 2];
						int yOff = list[i + 3];
						index += xOff + yOff * width;
						i += 2;
						break;
					default:
						// Read raw data
						boolean paddingByte = (second % 2 != 0); // RLE chunk is word-aligned
						// A literal run of n values follows the pair. Odd n adds a pad byte, so
						// the next pair starts on an even offset. For n=3, i advances 3+1, then 2
						// from the loop: 6 bytes.
						int tmp = second;
						for (int j = i + 2; second-- > 0; j++) {
							out[index++] = list[j];
						}
						i += tmp;
						if (paddingByte) {
							i++;
						}
					}
				}
			}
		} catch (Exception e) {
			throw new ConvertException("Missing marker (01) !");
		}
	}
}
