/*
 * Plain record of a cabinet header's fields, whose cFolders and cFiles counts size CabFile's
 * folder and file arrays.
 */
package com.calbedor.infra.util.cabfile;

class CFHeader
{
  long cbCabinet;
  long coffFiles;
  int versionMinor;
  int versionMajor;
  int cFolders;
  int cFiles;
  int flags;
  int setID;
  int iCabinet;    
  int cbCFHeader;
  int cbCFFolder;
  int cbCFData;
  byte[] abReserve;
  byte[] szCabinetPrev; 
  byte[] szDiskPrev; 
  byte[] szCabinetNext; 
  byte[] szDiskNext;
}
