/*
 * Folder record, where getCompressType keeps only the low four bits of typeCompress.
 */
package com.calbedor.infra.util.cabfile;

class CFFolder implements CabConstants
{
  long coffCabStart;   
  int cCFData;         
  int typeCompress;    
  byte[] abReserve;

  int getCompressType(){
	  return 0xF & typeCompress;
  }
}
