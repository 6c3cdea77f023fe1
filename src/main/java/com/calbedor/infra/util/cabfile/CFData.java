/*
 * Holds one compressed data block and its uncompressed output. The block is decoded according to
 * the folder's compression code, and only stored or MSZIP blocks are supported.
 */
package com.calbedor.infra.util.cabfile;

import java.util.zip.Inflater;

class CFData implements CabConstants{
  long csum;		
  int cbData;		
  int cbUncomp;		
  byte[] abReserve; 
  byte[] ab;
  byte[] abUncomp;
  private Inflater m_oInflater;
  
  /**
   * Both buffers are 64 KB, so the block and its output must fit within 65536 bytes.
   */
  CFData(){
	  this.ab = new byte[65536];
	  this.abUncomp = new byte[65536];
  }

  void uncompress(int type) throws java.lang.Exception{
	  switch(type){
	  case tcompTYPE_NONE:
		  uncompress0();
		  break;
	  case tcompTYPE_MSZIP:
		  uncompress1();
		  break;
	  case tcompTYPE_QUANTUM:
		  uncompressBad();
		  break;
	  case tcompTYPE_LZX:
		  uncompressBad();
		  break;
	  case tcompBAD:
	  default:
		  uncompressBad();
	  }	  
  }

  void uncompress0() throws java.lang.Exception{
	  System.arraycopy(ab, 0, abUncomp, 0, this.cbData);
  }

  /**
   * Uses a raw deflate inflater with no zlib header or trailer.
   */
  void uncompress1() throws java.lang.Exception{
	  if (m_oInflater == null){
		  m_oInflater = new Inflater(true);
	  }
	  else{
		  // Bytes produced by the previous block are still at the start of abUncomp, so after
		  // reset they become the dictionary that lets this block refer back to them.
		  int nPrev = m_oInflater.getTotalOut();
		  m_oInflater.reset();
		  m_oInflater.setDictionary(abUncomp, 0, nPrev);
	  }
	  ab[this.cbData] = (byte)0x00;
	  // Input skips the two-byte block prefix: from offset 2 with length cbData-1, it ends at
	  // index cbData, which includes the zero written just above.
	  m_oInflater.setInput(ab, 2, this.cbData - 1);
	  m_oInflater.inflate(abUncomp);
  }

  void uncompressBad(){
	  throw new UnsupportedOperationException("Unsupported compress method");
  }
}
