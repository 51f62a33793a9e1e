package impl;

import inter.Image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes BMP files with a 40-byte info header; all multi-byte fields are little-endian.
 */
public class Bitmap implements Image
{
	private String path; // bmp file path
	private byte[] data; // buffer
	private int pos; // position in data
	int bits, rleType, width, height;
	boolean rle; // rle?
	int[] palette, indexlist;
	
	public Bitmap(String path)
	{
		// Replaces the last four characters with ".bmp", so "a.blp" becomes "a.bmp"; a path under
		// four characters throws.
		this.path = path.substring(0, path.length() - 4).concat(".bmp");
	}
	
	// read a int from data
	private int readInt()
	{
		// Little-endian: bytes 36 04 00 00 give 0x0436 = 1078, the pixel offset after header and
		// palette.
		int result = 0;
		for (int i = 0; i < 4; i++)
			result += (this.data[this.pos++] & 0xFF) << (8 * i);
		
		return result;
	}
	
	// read a short from data
	private int readShort()
	{
		int result = 0;
		for (int i = 0; i < 2; i++)
			result += (this.data[this.pos++] & 0xFF) << (8 * i);
		
		return result;
	}
	
	// read a byte from data
	private int readByte()
	{
		byte b = this.data[this.pos++];
		return (b < 0) ? b + 256 : b;
	}
	
	// write a int to data
	private void writeInt(int i)
	{
		this.data[this.pos++] = (byte)(i & 0xFF);
		this.data[this.pos++] = (byte)((i >> 8) & 0xFF);
		this.data[this.pos++] = (byte)((i >> 16) & 0xFF);
		this.data[this.pos++] = (byte)((i >> 24) & 0xFF);
	}
	
	// write a byte to data
	private void writeByte(int i)
	{
		this.data[this.pos++] = (byte)(i & 0xFF);
	}
	
	// write a short to data
	private void writeShort(int i)
	{
		this.data[this.pos++] = (byte)(i & 0xFF);
		this.data[this.pos++] = (byte)((i >> 8) & 0xFF);
	}
	
	// write an Array to data
	private void writeBytes(int[] toWrite)
	{
		for (int i : toWrite)
			writeByte(i);
	}
	
	/* BMP Header
	 * 
	 * Position	Description
	 * 0		B
	 * 1		M
	 * 2-5		size of BMP in byte
	 * 6-9		application specific
	 * 10-13	file offset to rasterdata
	 * 14-17	bitmap header size
	 * 18-21	width
	 * 22-25	height
	 * 26-27	number of color planes, always 1
	 * 28-29	bits per pixel [1, 4, 8, 16, 24, 32]
	 * 30-33	rle compression [0, 1, 2, 3] uncompressed, rle8, rle4, bit fields
	 * 34-37	size of raw bitmap data in byte
	 * 38-41	horizontal printer resolution in pixel/m
	 * 42-45	vertical printer resolution in pixel/m
	 * 46-49	number of used colors
	 * 50-53	number of important colors
	 */
	public void write(int bits) throws Exception
	{
		// For a 4x4 image at 8 bits: 16 pixel bytes + 2 + 54 header + 1024 palette = 1096, with
		// pixels at offset 1078.
		this.pos = 0;

		int bmpSize = 0;
		int offset = 54;
		
		if(bits == 8)
		{
			bmpSize = ((this.width * this.height) * bits / 8) + 2 + 54 + 1024;
			offset = 54 + 1024;
		}
		else
			bmpSize = ((this.width * this.height) * bits / 8) + 2 + 54;
		
		this.data = new byte[bmpSize];
		
		writeByte('B');
		writeByte('M');
		writeInt(bmpSize);
		writeInt(0);
		writeInt(offset);
		writeInt(40);
		writeInt(this.width);
		writeInt(this.height);
		writeShort(1);
		writeShort(bits);
		if(this.rle)
			writeInt(this.rleType);
		else
			writeInt(0);
		// The raw data size counts the two trailing bytes written last.
		writeInt(((this.width * this.height) * bits / 8) + 2);
		// 2845 pixels per metre is about 72 dpi.
		writeInt(2845);
		writeInt(2845);
		writeInt(0);
		writeInt(0);
		
		if(bits == 8)
		{
			// palette must hold exactly 1024 values and indexlist width*height*bits/8; more
			// overflows data, fewer leaves zero bytes.
			writeBytes(this.palette);
			writeBytes(this.indexlist);
		}
		else
			writeBytes(this.indexlist);
		
		writeShort(0);	
	
		FileOutputStream fos = new FileOutputStream(this.path);
		fos.write(this.data);
		fos.close();
	}
	
	public void read() throws Exception
	{
		this.pos = 0;
		
		// read the whole file into data
		try
		{
			File file = new File(this.path);
			this.data = new byte[(int) file.length()];
			FileInputStream fis = new FileInputStream(this.path);
			fis.read(this.data);
			fis.close();
		}
		catch (IOException io)
		{
			throw new ConvertException(this.path + " file not found!");
		}
	
		// We have a bmp-file? read bmp header and find out all important
		// data
		if (this.data.length >= 2 && readByte() == 'B' && readByte() == 'M')
		{
			if(this.data.length < 54)
				throw new ConvertException("Corrupt BMP file header (header size)");
			
			// Fields 2-13 are skipped; pixel data is always taken right after the header or
			// palette.
			this.pos = 14;
			
			if(readInt() != 40)
				throw new ConvertException("Corrupt BMP file header (header size)");
	
			this.width = readInt();
			this.height = readInt();
			
			if(readShort() != 1)
				throw new ConvertException("Corrupt BMP file header (bit planes)");
			
			this.bits = readShort();
			this.rleType = readInt();
			if (this.rleType != 0)
				this.rle = true;
			else
				this.rle = false;
			
			this.pos = 54; // now read color palette
			
			// Long arithmetic avoids int overflow; depths below 8 bits count as one byte per pixel
			// for the limit.
			long pixels = (long) this.width * this.height;
			if(this.width <= 0 || this.height <= 0 || pixels * Math.max(this.bits, 8) / 8 > Integer.MAX_VALUE)
				throw new ConvertException("Corrupt BMP file header (image size)");
			
			if(this.bits == 8)
			{
				// Uncompressed data needs one byte per pixel; RLE input longer than width*height
				// would not fit in indexlist before decoding.
				if(this.data.length < 54 + 1024
						|| (!this.rle && this.data.length < 54 + 1024 + pixels)
						|| (this.rle && this.data.length - (54 + 1024) > pixels))
					throw new ConvertException("Corrupt BMP file (data size)");
				
				this.palette = new int[1024];
				this.indexlist = new int[(this.width * this.height)];
				
				for (int i = 0; i < 1024; i++) // 54 + 1024
					this.palette[i] = readByte();
				
				if(!this.rle) // bmp has no rle compression? read normal bmp data
				{
					for (int i = 0; i < (this.width * this.height); i++) // BMP Data
						this.indexlist[i] = readByte();
				}
				else // else bmp has rle compression? read and decode run length encoding data
				{				
					// Copies every byte to end of file, then RLE.decode expands it to pixels.
					for (int i = (54 + 1024); i < data.length; i++) // BMP Data
						this.indexlist[i - (54 + 1024)] = readByte();
					
					RLE rle = new RLE(this.width, this.height, this.indexlist);
					this.indexlist = rle.decode();
				}
			}
			else
			{
				this.palette = null;
				// Other depths have no palette; rows are read as one block without row padding.
				if(54 + pixels * this.bits / 8 > this.data.length)
					throw new ConvertException("Corrupt BMP file (data size)");
				
				this.indexlist = new int[this.width * this.height * this.bits / 8];
				
				for(int i = 0; i < (this.width * this.height * this.bits / 8); i++)
					this.indexlist[i] = readByte();
			}
		}
		else
			throw new ConvertException(this.path + " is not a bmp - file!");
	}
}
