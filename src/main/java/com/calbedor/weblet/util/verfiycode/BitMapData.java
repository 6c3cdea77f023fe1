/*
 * Holds a simple BMP image in memory: a 14-byte file header, an info header, a palette and pixel
 * rows, each row padded to a multiple of 4 bytes. load reads the fields as little-endian values in
 * file order, skips any info-header bytes past 40, sizes the palette from the data offset, then
 * reads the rows. save first recomputes the data size, data offset and file size, then writes the
 * fields in the same order. The row buffer is allocated lazily from the height and line length, so
 * both must be set before the first getDataBuff, load or save.
 */
package com.calbedor.weblet.util.verfiycode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 位图数据结构定义, 精简化, 用于位图数据块的读取或写入
 */
class BitMapData {
	class FileHeader {
		private byte[] m_baFileType = FILE_TYPE_BYTES;
		private int m_uiFileSize = 0;
		private int m_uiReserved = 0;
		private int m_uiDataOffset = 0;
	}

	class InfoHeader{
		/**
		 * Defaults describe a 40-byte info header with one plane and one bit per pixel.
		 */
		private int m_uiHeaderSize = 40;
		private int m_uiWidth = 0;
		private int m_uiHeight = 0;
		private int m_usPlanes = 1;
		private int m_usPixelBit = 1;
		private int m_uiCompression = 0;
		private int m_uiDataSize = 0;
		private int m_uiHResolution = 0;
		private int m_uiVResolution = 0;
		private int m_uiColors = 0;
		private int m_uiImportantColors = 0;
		private byte[] m_baPalette = null;
	}

	/**
	 * The same 'BM' signature, stored both as bytes to write and as the little-endian value that
	 * readUnsignedByte2 returns.
	 */
	final static byte[] FILE_TYPE_BYTES = new byte[]{0x42, 0x4d}; //'BM', 19778
	final static int FILE_TYPE_MAGIC = 19778;
	/**
	 * Stores the image one row per array, in file order, each row getLineLength bytes long.
	 */
	private byte[][] m_baData;
	private FileHeader m_obBmfh = new FileHeader();
	private InfoHeader m_obBmih = new InfoHeader();
	
	/**
	 * 构建一个BitMapData
	 */
	public BitMapData(){
	}

	/**
	 * 得到压缩方法标识
	 * @return int 压缩方法标识
	 */
	public int getCompression() {
		return m_obBmih.m_uiCompression;
	}
	
	/**
	 * 设置压缩方法标识
	 * @param compression 压缩方法标识
	 */
	public void setCompression(int compression) {
		m_obBmih.m_uiCompression = compression;
	}
	
	/**
	 * 获得位图的宽度,以像素点为单位
	 * @return int
	 */
	public int getWidth(){
		return m_obBmih.m_uiWidth;
	}
	
	/**
	 * 设置位图的宽度,以像素点为单位
	 * @param w int 宽度
	 */
	public void setWidth(int w){
		m_obBmih.m_uiWidth = w;
	}
	
	/**
	 * 获得位图的高度,以像素点为单位
	 * @return int
	 */
	public int getHeight(){
		return m_obBmih.m_uiHeight;
	}
	
	/**
	 * 设置位图的高度,以像素点为单位
	 * @param h int 高度
	 */
	public void setHeight(int h){
		m_obBmih.m_uiHeight = h;
	}
	
	/**
	 * 获得调色板内容
	 * @return byte[] 位图的调色板内容
	 */
	public byte[] getPalette(){
		return m_obBmih.m_baPalette;
	}
	
	/**
	 * 设置调色板内容
	 * @param p 调色板内容
	 */
	public void setPalette(byte[] p){
		m_obBmih.m_baPalette = p;
	}
	
	/**
	 * 获得完整的文件大小，该值可在load方法调用后被正确获得
	 * @return int
	 */
	public int getFileSize(){
		return m_obBmfh.m_uiFileSize;
	}
	
	/**
	 * 获得完整的位图文件数据
	 * @return 位图文件数据
	 */
	public byte[] getFileData(){
		ByteArrayOutputStream ostream = new ByteArrayOutputStream(getDataSize() + 1024);
		BitMapOutputStream bos = new BitMapOutputStream(ostream);
		// Any exception from save is ignored, and the bytes written before it are returned.
		try { save(bos); } catch(Exception ex){}
		return ostream.toByteArray();
	}
	
	/**
	 * 获得位图数据区域的大小，该值可在load方法调用后被正确获得
	 * @return int
	 */
	public int getDataSize(){
		return m_obBmih.m_uiDataSize;
	}
	
	/**
	 * 返回行的字节长度
	 * @return int
	 */
	protected int getLineLength(){
		int width = getWidth();
		// Treats each pixel as one bit and rounds up to whole 32-bit words: width 24 gives
		// (55>>5)<<2 = 4 bytes, and width 33 gives 8.
		return (width + 31) >> 5 << 2;
	}
	
	/**
	 * 打开数据缓冲区
	 * @return byte [][]
	 */
	protected byte[][] getDataBuff(){
		// Allocated only once, so later changes to the width or height do not resize it.
		if (m_baData == null ){
			int h = getHeight(), w = getLineLength();
			m_baData = new byte[h][];
			for(int i = 0; i < h; i ++)
				m_baData[i] = new byte[w];
		}
		return m_baData;
	}

	
	public int getLineData(int y, byte[] dest, int destOffset){
		if (y < 0 || y >= getHeight())
			throw new IllegalArgumentException("line number");
		if (destOffset < 0)
			throw new IllegalArgumentException("dest offset");
		if (dest == null || destOffset >= dest.length)
			throw new IllegalArgumentException("dest buffer");

		if (m_baData == null)
			throw new IllegalStateException("m_baData is null");

		byte[] src = m_baData[y];
		// Copies at most one line length and stops at the end of dest: with a 4-byte line, a
		// 6-byte dest and offset 3, it copies 3 bytes and returns 3.
		int i=0, lim = getLineLength(), len = dest.length, j = 0;
		for(; i < lim && destOffset < len; i ++, destOffset ++, j++)
			dest[destOffset] = src[j];
		return i;
	}

	public int setLineData(int y, byte[] source, int offset, int len){
		if (y < 0 || y >= getHeight())
			throw new IllegalArgumentException("line number");
		if (offset < 0 || len < 0)
			throw new IllegalArgumentException("source offset or length");
		if (source == null || offset + len > source.length)
			throw new IllegalArgumentException("dest buffer");

		if (m_baData == null)
			throw new IllegalStateException("m_baData is null");

		byte[] dest = m_baData[y];
		// Copies the lesser of len and the line length, and returns that count.
		int i = 0, lim = getLineLength(), j=0;
		for(; i < len && j < lim; i ++, j ++, offset ++){
			dest[j] = source[offset];
		}
		return i;
	}
	
	/**
	 * 读取一个位图文件的输入流, 并加载位图数据
	 * @param bis BitMapInputStream 位图文件的输入流
	 * @throws IOException 读取位图文件时，可能出现的异常
	 */
	public void load(BitMapInputStream bis) throws IOException {
		BitMapData.FileHeader hf = m_obBmfh;
		// The first two bytes must read as 19778, the little-endian value of 'BM'.
		if (bis.readUnsignedByte2() != FILE_TYPE_MAGIC){
			throw new IllegalArgumentException("BMP format error");
		}
		hf.m_uiFileSize = bis.readUnsignedByte4();
		hf.m_uiReserved = bis.readUnsignedByte4();
		hf.m_uiDataOffset = bis.readUnsignedByte4();

		BitMapData.InfoHeader hi = m_obBmih;
		hi.m_uiHeaderSize = bis.readUnsignedByte4();
		hi.m_uiWidth = bis.readUnsignedByte4();
		hi.m_uiHeight = bis.readUnsignedByte4();
		hi.m_usPlanes = bis.readUnsignedByte2();
		hi.m_usPixelBit = bis.readUnsignedByte2();
		hi.m_uiCompression = bis.readUnsignedByte4();
		hi.m_uiDataSize = bis.readUnsignedByte4();
		hi.m_uiHResolution = bis.readUnsignedByte4();
		hi.m_uiVResolution = bis.readUnsignedByte4();
		hi.m_uiColors = bis.readUnsignedByte4();
		hi.m_uiImportantColors = bis.readUnsignedByte4();
		
		int nExtraSize = hi.m_uiHeaderSize - 40;
		//掠过扩展的位图信息头
		if (nExtraSize > 0 )
			bis.skip(nExtraSize);
		
		//处理调色板的数据
		int nPaletteSize = hf.m_uiDataOffset - hi.m_uiHeaderSize - 14; //保存调色板空间所需大小
		hi.m_baPalette = new byte[nPaletteSize];
		int nBytesRead = bis.read(hi.m_baPalette); //未读满时跳过剩余的调色板字节
		// A short read of the palette is made up by skipping the remaining bytes, so the row reads
		// start where the data offset points.
		if (nPaletteSize - nBytesRead > 0)
			bis.skip(nPaletteSize - nBytesRead);
		
		int lim = getHeight();
		// getDataBuff allocates the rows here from the height and width just read.
		for(int i = 0; i < lim; i ++)
			bis.read(getDataBuff()[i]);
	}

	public void save(BitMapOutputStream stream) throws java.io.IOException {
		FileHeader fh = m_obBmfh;
		InfoHeader ih = m_obBmih;

		//更新FILE_HEADER中的各属性值
		ih.m_uiDataSize = getLineLength() * ih.m_uiHeight;
		// Requires a palette to be set, since its length is used. Example: width 96, height 32 and
		// an 8-byte palette give a 12-byte line, data size 384, offset 62 and file size 446.
		fh.m_uiDataOffset = 14 + ih.m_uiHeaderSize + ih.m_baPalette.length;
		fh.m_uiFileSize = fh.m_uiDataOffset + ih.m_uiDataSize;

		//位图头
		stream.write(fh.m_baFileType);
		stream.writeUnsignedByte4(fh.m_uiFileSize);
		stream.writeUnsignedByte4(fh.m_uiReserved);
		stream.writeUnsignedByte4(fh.m_uiDataOffset);
		
		//位图信息头
		stream.writeUnsignedByte4(ih.m_uiHeaderSize);
		stream.writeUnsignedByte4(ih.m_uiWidth);
		stream.writeUnsignedByte4(ih.m_uiHeight);
		stream.writeUnsignedByte2(ih.m_usPlanes);
		stream.writeUnsignedByte2(ih.m_usPixelBit);
		stream.writeUnsignedByte4(ih.m_uiCompression);
		stream.writeUnsignedByte4(ih.m_uiDataSize);
		stream.writeUnsignedByte4(ih.m_uiHResolution);
		stream.writeUnsignedByte4(ih.m_uiVResolution);
		stream.writeUnsignedByte4(ih.m_uiColors);
		stream.writeUnsignedByte4(ih.m_uiImportantColors);

		//调色板
		stream.write(ih.m_baPalette);

		int lim = getHeight();
		int wid = getLineLength();
		for(int y = 0; y < lim; y ++)
			stream.writeLine(getDataBuff()[y], 0, wid);
	}
}
