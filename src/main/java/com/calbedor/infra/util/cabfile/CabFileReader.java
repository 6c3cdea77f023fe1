/*
 * Parses a cabinet (CAB) archive through a read-only RandomAccessFile, decoding little-endian
 * integers, NUL-terminated strings and the header, folder, file and data records in the order they
 * appear. readCFHeader checks the "MSCF" signature and stores the parsed header. readCFFolder and
 * fillCFData need that header for its flags and reserve sizes, or the second constructor can
 * supply it. Callers position the shared stream with seek or skip before each record read, and
 * close releases the file.
 */
package com.calbedor.infra.util.cabfile;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class CabFileReader implements CabConstants 
{
	RandomAccessFile m_oAccess;
	/**
	 * Set by readCFHeader or the second constructor; folder and data reads take their flags and
	 * reserve sizes from it and throw IOException while it is null.
	 */
	CFHeader m_oHeader ;
	byte[] m_oBuffer;
	private static final int MAX_SZ_LENGTH = 4096;
	
	CabFileReader(File fOpenFile) throws FileNotFoundException
	{
		m_oAccess = new RandomAccessFile(fOpenFile,"r");
	}
	
	CabFileReader(File fOpenFile, CFHeader oHeader) throws FileNotFoundException
	{
		m_oAccess = new RandomAccessFile(fOpenFile,"r");
		this.m_oHeader = oHeader;
	}
	
	void skip(int nByteIndex) throws IOException
	{
		m_oAccess.skipBytes(nByteIndex);
	}
	
	void seek(long lPosition) throws IOException
	{
		m_oAccess.seek(lPosition);
	}
	
	private final void assertHeader() throws IOException
	{
		if(m_oHeader == null) throw new IOException("m_oHeader missing");
	}
	
	private final void assertSignature() throws IOException
	{
		int ch1 = m_oAccess.read();
		int ch2 = m_oAccess.read();
		int ch3 = m_oAccess.read();
		int ch4 = m_oAccess.read();
		// The OR is negative when any read returned -1, since -1 has its sign bit set, so end of
		// file is caught before the letters are compared.
		if ((ch1 | ch2 | ch3 | ch4) < 0)
		{
		    throw new EOFException();
		}

		//签名必须为"MSCF"
		if(ch1 != 'M' || ch2 != 'S' ||ch3 != 'C' ||ch4 != 'F')
		{
			throw new IOException("signature not match");
		}
	}
	
	long readU4() throws IOException
	{
		int ch1 = m_oAccess.read();
		int ch2 = m_oAccess.read();
		int ch3 = m_oAccess.read();
		int ch4 = m_oAccess.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0)
		{
		    throw new EOFException();
		}
		
		// Little-endian: the first byte read is the lowest, so 0x10 0x00 0x00 0x00 yields 16.
		return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0));
	}
	
	int readU2() throws IOException
	{
		int ch1 = m_oAccess.read();
		int ch2 = m_oAccess.read();
		if ((ch1 | ch2) < 0)
		{
		    throw new EOFException();
		}

		return ((ch2 << 8) + (ch1 << 0));
	}
	
	final int readU1() throws IOException
	{
		int ch = m_oAccess.read();
		if (ch < 0)
		{
			throw new EOFException();
		}
		return ch;
	}

	private final byte[] getBuffer()
	{
		if(m_oBuffer == null) m_oBuffer = new byte[MAX_SZ_LENGTH];
		return m_oBuffer;
	}
		
	byte[] readSZ() throws IOException
	{
		int nRead = 0;
		int nIndex = 0;
		byte[] oBuffer = getBuffer();
		// The terminating NUL is consumed but not stored; a run of 4096 non-NUL bytes stops the
		// loop without reaching a NUL and is rejected below.
		while(nIndex < MAX_SZ_LENGTH && (nRead = readU1()) != '\0')
		{
			oBuffer[nIndex++] = (byte)nRead;
		}
		
		if(nIndex == MAX_SZ_LENGTH)
		{
			throw new IOException("SZ string too long: " + nIndex);
		}
		else
		{
			// Copies only the filled prefix, so "ab" then NUL returns two bytes; the shared buffer
			// is overwritten by the next call.
			byte[] oString = new byte[nIndex];
			for(int i=0; i<nIndex; i++)
				oString[i] = oBuffer[i];
			return oString;
		}
	}
	
	CFHeader readCFHeader() throws IOException
	{
		assertSignature();
		CFHeader oCFHeader = new CFHeader();
		
		skip(4);						//固定4个字节的保留字节
		oCFHeader.cbCabinet = readU4();	//cab文件的大小
		skip(4);						//固定4个字节的保留字节
		oCFHeader.coffFiles = readU4();	//具体文件的数据块起始偏移量
		skip(4);						//固定4个字节的保留字节
		oCFHeader.versionMinor = readU1();
		oCFHeader.versionMajor = readU1();
		oCFHeader.cFolders = readU2();
		oCFHeader.cFiles = readU2();
		oCFHeader.flags = readU2();
		oCFHeader.setID = readU2();
		oCFHeader.iCabinet = readU2();

		//这几个字段的存在与否由flags字段的第3位来决定
		if((oCFHeader.flags & 0x04) != 0)
		{
			oCFHeader.cbCFHeader = readU2();
			oCFHeader.cbCFFolder = readU1();
			oCFHeader.cbCFData = readU1();
			//abReserved在上面4个字段有定义的情况下存在
			oCFHeader.abReserve = new byte[oCFHeader.cbCFHeader];
			this.read(oCFHeader.abReserve,0,oCFHeader.cbCFHeader);
		}

		//这几个字段的存在与否由flags字段的第1位来决定
		if((oCFHeader.flags & 0x01) != 0)
		{
			oCFHeader.szCabinetPrev = readSZ();
			oCFHeader.szDiskPrev = readSZ();
		}

		//这几个字段的存在与否由flags字段的第2位来决定
		if((oCFHeader.flags & 0x02) != 0)
		{
			oCFHeader.szCabinetNext = readSZ();
			oCFHeader.szDiskNext = readSZ();
		}

		m_oHeader = oCFHeader;
		return m_oHeader;
	}

	CFFolder readCFFolder() throws IOException
	{
		assertHeader();
		CFFolder oCFFolder = new CFFolder();

		oCFFolder.coffCabStart = readU4();
		oCFFolder.cCFData = readU2();
		oCFFolder.typeCompress = readU2();
		// Reserve bytes follow the fixed fields only when flag 0x04 is set and the folder reserve
		// size is nonzero; not consuming them would misalign the next record.
		if((m_oHeader.flags & 0x04) != 0 && m_oHeader.cbCFFolder > 0)
		{
			if(oCFFolder.abReserve == null || oCFFolder.abReserve.length != m_oHeader.cbCFFolder)
				oCFFolder.abReserve = new byte[m_oHeader.cbCFFolder];
			this.read(oCFFolder.abReserve, 0, m_oHeader.cbCFFolder);
		}

		return oCFFolder;
	}
	
	CFFile readCFFile() throws IOException
	{
		CFFile oCFFile = new CFFile();
			
		oCFFile.cbFile = readU4();
		oCFFile.uoffFolderStart = readU4();
		oCFFile.iFolder = readU2();
		oCFFile.date = readU2();
		oCFFile.time = readU2();
		oCFFile.attribs = readU2();
		oCFFile.szName = readSZ();
		return oCFFile;
	}
	
	/**
	 * Fills the caller's object so it can be reused per block; oCFData.ab must already hold at
	 * least cbData bytes, or the read throws an index error.
	 */
	CFData fillCFData(CFData oCFData) throws IOException
	{
		assertHeader();
		
		oCFData.csum = readU4();
		oCFData.cbData = readU2();
		oCFData.cbUncomp = readU2();
		if((m_oHeader.flags & 0x04) != 0 && m_oHeader.cbCFData > 0)
		{
			if(oCFData.abReserve == null || oCFData.abReserve.length != m_oHeader.cbCFData)
				oCFData.abReserve = new byte[m_oHeader.cbCFData];
			this.read(oCFData.abReserve, 0, m_oHeader.cbCFData);
		}
		this.read(oCFData.ab,0,oCFData.cbData);
			
		return oCFData;
	}

	private void read(byte[] b, int nOffset, int nLength) throws IOException
	{
		int n = 0;
		// RandomAccessFile.read may return fewer bytes than asked, so this loops until nLength
		// bytes are in b; -1 before then becomes EOFException.
		while(nLength > 0)
		{
			 n = m_oAccess.read(b,nOffset,nLength);
			 if(n == -1) throw new EOFException();
			 else
			 {
				 nOffset += n;
				 nLength -= n;
			 }
		}
	}
	
	void close()
	{
		if(m_oAccess != null)
		{
			try{m_oAccess.close();}catch(Exception ex){}
		}
	}
}
