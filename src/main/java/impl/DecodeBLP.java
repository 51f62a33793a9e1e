package impl;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.image.Raster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes a BLP0, BLP1 or BLP2 file entirely inside the constructor and hands the result as Bitmap
 * and Targa to SimpleGUI.BMPOrTGAWindow.
 */
public class DecodeBLP
{
	private String path;
	private byte[] data;
	private int[] mipmapOffset, mipmapSize, palette, indexlist, alphalist;
	private int width, height, compression, picturetype;
	private boolean hasAlpha, isblp0, isblp1, isblp2;
	
	public DecodeBLP(String path) throws ConvertException
	{
		this.path = path;
		
		File blpfile = new File(this.path); // import blpfile
		this.data = new byte[(int)blpfile.length()]; // create a byte array of the file size
		try
		{	
			FileInputStream fileinputstream = new FileInputStream(blpfile);
			fileinputstream.read(this.data);
			fileinputstream.close();
		}
		catch(IOException io)
		{
			throw new ConvertException(this.path + " file not found!");
		}	
		
		// read file header
		if(this.data.length < 4)
			throw new ConvertException(this.path + "is not a blp file!");
		
		// The first four bytes, read as characters, form the signature.
		String sign = "";
		sign += (char)(data[0] & 0xFF);
		sign += (char)(data[1] & 0xFF);
		sign += (char)(data[2] & 0xFF);
		sign += (char)(data[3] & 0xFF);

		// we have blp0 or blp1 file
		if(sign.compareTo("BLP1") == 0 || sign.compareTo("BLP0") == 0)
		{
			if(sign.compareTo("BLP0") == 0)
				isblp0 = true;
			else
				isblp1 = true;
			
			// Header fields are read at fixed offsets up to byte 31.
			requireData(32);
			compression = readInt(4); // read compression at position 4
				
			if(readInt(8) == 8) // read hasAlpha at position 8
				hasAlpha = true;
	
			width = readInt(12); // read width at position 12
			height = readInt(16); // read height at position 16
			// Dimensions are checked before any width*height array is allocated.
			checkDimensions();
			picturetype = readInt(20); // read pictype at position 20
			
			if(readInt(24) != 1) // subtype must be 1
				throw new ConvertException("Unknown picturesubtype : " + readInt(24));
			
			mipmapOffset = new int[16]; // mipmap offsets
			mipmapSize = new int[16]; // mipmap sizes
			
			int offset = readInt(28); // first mipmap offset at position 28
			int w = width;
			int h = height;
	
			// Offsets are computed, not read: each level follows the previous at one byte per
			// pixel. For 64x32 from 1180: 1180, 3228, 3740. Once a side halves to 0, later levels
			// have size 0.
			for(int i = 0; i < 16; i++)
			{
				this.mipmapOffset[i] = offset;
				offset += w * h;
				w /= 2;
				h /= 2;
			}
	
			w = width;
			h = height;
			
			for(int i = 0; i < 16; i++)
			{
				mipmapSize[i] = w * h;
				w /= 2;
				h /= 2;
			}
			
			if(compression != 0)
			{
				if(compression != 1)
					throw new ConvertException("Unknown compression : " + compression);
				
				// Types 3 and 4 carry an alpha list; type 5 has indices only.
				switch(picturetype)
				{
					case 3:
						palette = new int[1024]; // 256 * 4 Byte (RGBA)
						indexlist = new int[width * height]; // indices
						alphalist = new int[width * height]; // alphamap
					break;
					
					case 4:
						palette = new int[1024]; // 256 * 4 Byte (RGBA)
						indexlist = new int[width * height]; // indices
						alphalist = new int[width * height]; // alphamap	
					break;
					
					case 5:
						palette = new int[1024]; // 256 * 4 Byte (RGBA)
						indexlist = new int[width * height]; // indices
					break;
					
					default:
						throw new ConvertException("Unknown picturetype : " + picturetype);
				}
				
				long size = (long) width * height;
				requireData(156L + palette.length);
				if(isblp0)
				{
					String mipmaps = this.path.substring(0, this.path.length() - 4);
					// BLP0 keeps its indices in a sibling .b01 file with the same base name, so
					// that file's size is checked instead of data.
					if(new File(mipmaps.concat(".b01")).length() < size)
						throw new ConvertException(this.path + " is corrupt!");
				}
				else
					requireData(1180L + size);
				
				if(((this.picturetype == 3) || (this.picturetype == 4)) && hasAlpha)
					requireData(1180L + 2 * size);
			
				decodePalette(); // create the palette data
			}
			else
			{
				checkJPEGData();
				decodeJPEG(); // decode the JPEG
			}
		}
		
		if (sign.compareTo("BLP2") == 0) // BLP2 File
		{
			isblp2 = true;
			requireData(24);
			compression = readInt(4); // read compression at position 4
			
			// Byte 8 selects palette (1) or DXT (2); byte 9 equal to 8 selects DXT3, anything else
			// DXT1.
			int flag = readByte(data[8]);
			int dxt = readByte(data[9]);

			width = readInt(12); // read width at position 12
			height = readInt(16); // read height at position 16
			checkDimensions();
			
			mipmapOffset = new int[16]; // mipmap offsets
			mipmapSize = new int[16]; // mipmap sizes
			
			int offset = readInt(20); // first mipmap offset at position 20
			int w = width;
			int h = height;
			
			for(int i = 0; i < 16; i++)
			{
				this.mipmapOffset[i] = offset;
				offset += w * h;
				w /= 2;
				h /= 2;
			}
	
			w = width;
			h = height;
				
			for(int i = 0; i < 16; i++)
			{
				mipmapSize[i] = w * h;
				w /= 2;
				h /= 2;
			}
			
			if(compression == 0)
			{
				checkJPEGData();
				decodeJPEG(); // decode the JPEG
			}
			else
			{
				long size = (long) width * height;
				
				if(compression == 1 && flag == 1)
				{
					// BLP2 pixel data starts at 148 + 1024 = 1172.
					requireData(1172L + size);
					this.palette = new int[1024]; // 256 * 4 Byte (RGBA)
					this.indexlist = new int[width * height]; // indices
					
					decodePalette(); // create the palette data
				}
				
				if(compression == 1 && flag == 2 && dxt == 8)
				{
					requireData(1172L + size);
					decodeDXT3(); // decode the DXT3
				}
				
				if(compression == 1 && flag == 2 && dxt != 8)
				{
					// DXT1 uses half a byte per pixel: an 8-byte block covers 16 pixels.
					requireData(1172L + size / 2);
					decodeDXT1(); // decode the DXT1
				}
			}
			
			if(compression != 0 && (compression != 1 || (flag != 2 && flag != 1)))
				throw new ConvertException("Unknown compression : " + compression);
		}
	
		if(sign.compareTo("BLP0") != 0 && sign.compareTo("BLP1") != 0 && sign.compareTo("BLP2") != 0)
			throw new ConvertException(this.path + "is not a blp file!");
	}
	
	// width and height must be positive and fit the pixel arrays
	private void checkDimensions() throws ConvertException
	{
		// Times 4 because up to four values per pixel are stored; e.g. 30000x20000 gives 2.4e9 and
		// is rejected.
		if(width <= 0 || height <= 0 || (long) width * height * 4 > Integer.MAX_VALUE)
			throw new ConvertException(this.path + " has an invalid image size!");
	}
	
	// data must hold at least end bytes
	private void requireData(long end) throws ConvertException
	{
		if(end > this.data.length)
			throw new ConvertException(this.path + " is corrupt!");
	}
	
	// jpeg header and first mipmap must lie inside data
	private void checkJPEGData() throws ConvertException
	{
		// The shared JPEG header size is stored at 156 (BLP2: 148) and its bytes follow it.
		int at = isblp2 ? 148 : 156;
		requireData(at + 4);
		int headerSize = readInt(at);
		int offset = this.mipmapOffset[0];
		if(headerSize < 0 || offset < 0 || offset > this.data.length)
			throw new ConvertException(this.path + " is corrupt!");
		requireData(at + 4L + headerSize);
	}
	
	// read a 4 byte value from data
	private int readInt(int pos)
	{
		int result = 0;
		
		for (int i = 0; i < 4; i++)
			result += (this.data[pos++] & 0xFF) << (8 * i);
		
		return result;
	}
	
	private int readByte(byte b)
	{
		return (b < 0) ? b + 256 : b;
	}
	
	private void decodePalette()
	{
		// read the palette data
		for(int i = 0; i < palette.length; i++)
		{
			if(isblp0 || isblp1)
				palette[i] = readByte(data[i + 156]); // BLP1 Palette Offset is 156
				
			if(isblp2)
				palette[i] = readByte(data[i + 148]); // BLP2 Palette Offset is 148
		}
				
		int size = width * height;
		
		// BLP0 keeps its image data in a separate .b01 file
		byte[] BLP0File = null;
		if(isblp0)
		{
			try
			{
				String mipmaps = this.path.substring(0, this.path.length() - 4);
				File file = new File(mipmaps.concat(".b01")); // import b01 file
				BLP0File = new byte[(int)file.length()]; // create a byte Array of the b01 file
				FileInputStream fis = new FileInputStream(file);
				fis.read(BLP0File);
				fis.close();
			} catch (IOException ioe) {
				System.out.println("File not found!");
			}
		}
	
		// set the indices
		for(int i = 0; i < size; i += width)
		{
			for(int j = 0; j < width; j++)
			{
				if(isblp0)
					indexlist[i + j] = readByte(BLP0File[size - width - i + j]);
				
				if(isblp1)
					indexlist[i + j] = readByte(data[size - width - i + 1180 + j]); // BLP1 Data 148 + 1024 + 8
				
				if(isblp2)
					indexlist[i + j] = readByte(data[size - width - i + 1172 + j ]); // BLP2 Data 148 + 1024
			}
		}
		
		if(((this.picturetype == 3) || (this.picturetype == 4)) && hasAlpha)
		{
			// set the Alphavalues
			for(int i = 0; i < alphalist.length; i++)
				alphalist[i] = readByte(data[i + 1180 + indexlist.length]);
		}

		// Bitmap and Targa share the same palette and indexlist arrays.
		Bitmap bmp = new Bitmap(this.path);
		bmp.width = this.width;
		bmp.height = this.height;
		bmp.palette = this.palette;
		bmp.indexlist = this.indexlist;
		
		Targa tga = new Targa(this.path);
		tga.width = this.width;
		tga.height = this.height;
		tga.palette = this.palette;
		tga.indexlist = this.indexlist;
		
		SimpleGUI.BMPOrTGAWindow(bmp, tga, 8);
	}
	
	private void decodeJPEG() throws ConvertException
	{
		try
		{
			int at = isblp2 ? 148 : 156; // BLP2 has no picture type and subtype
			int headerSize = readInt(at); // read the dht_rgb_table size
			// The JPEG is rebuilt from the header bytes plus everything from mipmap 0 to end of
			// file; header 624, offset 1000, file 5000 gives 4624 bytes.
			byte[] out = new byte[headerSize + this.data.length - this.mipmapOffset[0]]; // create byte-array of the jpeg
			int pos = 0;
			
			// copy the dht_rgb_table to out[]
			for(int i = 0; i < headerSize; i++)
			{
				out[i] = this.data[i + at + 4];
				pos++;
			}
			
			// copy all rest to out[]
			for(int i = 0; i < this.data.length - this.mipmapOffset[0]; i++)
				out[pos++] = this.data[i + this.mipmapOffset[0]];
				
			// create a file to read it in JPEGCodec
			File file = File.createTempFile("blp", ".jpg");
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(out);
			fos.close();
			
			// decode the JPEG file into a raster
			FileInputStream fis = new FileInputStream(file);
			JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(fis);
			Raster raster = decoder.decodeAsRaster();
			fis.close();
			
			file.delete();
			
			// create new pixel array to read the decoded pixel from jpeg
			indexlist = new int[width * height * raster.getNumBands()];
			int[] bitmap = new int[width * height * raster.getNumBands()];
						
			// create a pixel array of the jpeg
			bitmap = raster.getPixels(0, 0, width, height, bitmap);
			
			int size = width * height * raster.getNumBands();
			
			// decode the pixel
			for(int i = 0; i < size; i += width * raster.getNumBands())
				for(int j = 0; j < width * raster.getNumBands(); j++)
					indexlist[i + j] = bitmap[size - width * raster.getNumBands() - i + j];
			
			Bitmap bmp = new Bitmap(this.path);
			bmp.width = this.width;
			bmp.height = this.height;
			bmp.palette = this.palette;
			bmp.indexlist = this.indexlist;
			
			Targa tga = new Targa(this.path);
			tga.width = this.width;
			tga.height = this.height;
			tga.palette = this.palette;
			tga.indexlist = this.indexlist;
			
			// Bits per pixel follow the band count, e.g. 3 bands give 24.
			SimpleGUI.BMPOrTGAWindow(bmp, tga, 8 * raster.getNumBands());
		}
		catch(IOException io)
		{
			throw new ConvertException(this.path + " is corrupt!");
		}
	}
	
	private void decodeDXT1()
	{		
		byte[] bitmap = new byte[(this.width * this.height) / 2];
		
		for (int i = 0; i < bitmap.length; i++)
			bitmap[i] = data[148 + 1024 + i];
		
		this.indexlist = DXT.decodeDXT1(this.width, this.height, bitmap);
		
		// Rotate the Array :)
		int[] rotate = new int[indexlist.length];
		
		// Assumes three values per pixel and reverses row order.
		for(int y = 0; y < this.height; y++)
			for (int x = 0; x < this.width * 3; x++)
				rotate[(y * width * 3) + x] = indexlist[(this.width * this.height * 3) - (this.width * 3) - (y * this.width * 3) + x];
		
		// Switch Red <-> Blue
		for(int i = 0; i < rotate.length / 3; i++)
		{
			int tmp = rotate[i * 3];
			rotate[i * 3] = rotate[(i * 3) + 2];
			rotate[i * 3 + 2] = tmp;
		}
		
		Bitmap bmp = new Bitmap(this.path);
		bmp.width = this.width;
		bmp.height = this.height;
		bmp.palette = this.palette;
		bmp.indexlist = rotate;
		
		Targa tga = new Targa(this.path);
		tga.width = this.width;
		tga.height = this.height;
		tga.palette = this.palette;
		tga.indexlist = rotate;
	
		SimpleGUI.BMPOrTGAWindow(bmp, tga, 24);
	}
		
	private void decodeDXT3()
	{
		// DXT3 uses one byte per pixel: a 16-byte block covers 16 pixels.
		byte[] bitmap = new byte[this.width * this.height];
		
		for (int i = 0; i < bitmap.length; i++)
			bitmap[i] = data[148 + 1024 + i];
		
		this.indexlist = DXT.decodeDXT3(this.width, this.height, bitmap);
		
		// Rotate the Array :)
		int[] rotate = new int[indexlist.length];
		
		// Assumes four values per pixel and reverses row order.
		for(int y = 0; y < this.height; y++)
			for (int x = 0; x < this.width * 4; x++)
				rotate[(y * width * 4) + x] = indexlist[(this.width * this.height * 4) - (this.width * 4) - (y * this.width * 4) + x];
		
		Bitmap bmp = new Bitmap(this.path);
		bmp.width = this.width;
		bmp.height = this.height;
		bmp.palette = this.palette;
		bmp.indexlist = rotate;
		
		Targa tga = new Targa(this.path);
		tga.width = this.width;
		tga.height = this.height;
		tga.palette = this.palette;
		tga.indexlist = rotate;
	
		SimpleGUI.BMPOrTGAWindow(bmp, tga, 32);
	}
}
