/*
 * Opens a cabinet and reads its header, folder records and file records at construction, wrapping
 * each file record in a CabEntry. Extraction then walks the entries in order and pulls
 * uncompressed blocks through one shared CFData. It writes each entry's bytes out by carrying
 * leftover block data from one file into the next, so entries are consumed in stored sequence. The
 * reader stays open until close is called.
 */
package com.calbedor.infra.util.cabfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class CabFile implements CabConstants
{
  private File m_oCabFile;
  private CabFileReader m_oCabReader;
  private CFHeader m_oHeader;
  private CFFolder[] m_oFolders;
  private CFFile[] m_oFiles;
  /**
   * Reused for every block so the inflater history and previous output survive between calls.
   */
  private CFData m_oCFData;
  private CabEntry[] m_oEentries;

  public CabFile(File file)
    throws IOException
  {
    try
    {
      init(file);
    }catch(IOException e){
      close();
      throw e;
    }
  }

  public CabFile(String file)
    throws IOException
  {
    this(new File(file));
  }

  private void init(File file)
    throws IOException
  {
    m_oCabFile = file;
    m_oCabReader = new CabFileReader(file);
    m_oHeader = m_oCabReader.readCFHeader();
    m_oFolders = new CFFolder[m_oHeader.cFolders];
    for(int i = 0; i < m_oHeader.cFolders; i++){
      m_oFolders[i] = m_oCabReader.readCFFolder();
    }
    m_oFiles = new CFFile[m_oHeader.cFiles];
    m_oEentries = new CabEntry[m_oHeader.cFiles];
    for(int i = 0; i < m_oHeader.cFiles; i++){
      m_oFiles[i] = m_oCabReader.readCFFile();
      m_oEentries[i] = new CabEntry(m_oFiles[i]);
    }
  }

  public void close(){
    // Only the reader is released. The null check covers a reader whose construction failed.
    if(m_oCabReader != null){
      m_oCabReader.close();
    }
  }

  public Iterator entries(){
    return new Iterator(){
      int i = 0;
      public boolean hasNext(){
        // next does not check bounds, so calling it past the end throws
        // ArrayIndexOutOfBoundsException.
        return i < m_oEentries.length;
      }
      public Object next(){
        return m_oEentries[i++];
      }
      public void remove(){
        throw new UnsupportedOperationException();
      }
    };
  }

  private void ensureDiretory(File dir)
    throws IOException
  {
    // A null directory gives a NullPointerException, and an existing non-directory gives an
    // IOException. A failed mkdirs is detected by rechecking exists().
    if(dir == null){
      throw new NullPointerException("diretory is null");
    }
    if(dir.exists() && !dir.isDirectory()){
      throw new IOException(dir.getPath() + " not diretory");
    }
    if(!dir.exists()){
      dir.mkdirs();
    }
    if(!dir.exists()){
      throw new IOException("create " + dir.getPath() + " fail");
    }
  }

  private File resolveTarget(File dir, String name)
    throws IOException
  {
    File target = new File(dir, name);
    String base = dir.getCanonicalPath();
    // A trailing separator is appended so a sibling such as /outside does not pass a prefix test
    // against /out.
    if(!base.endsWith(File.separator)){
      base = base + File.separator;
    }
    // For example, with dir /out and name ../x the canonical path /x does not start with /out/, so
    // an IOException is thrown.
    if(!target.getCanonicalPath().startsWith(base)){
      throw new IOException(name + " is outside of " + dir.getPath());
    }
    return target;
  }

  private CFData getNextCFData(CFFile file)
    throws IOException
  {
    if(m_oCFData == null){
      m_oCFData = new CFData();
    }

    // The compression type comes from the folder of the file being written, and any decode failure
    // is rethrown as an IOException carrying only its text.
    m_oCabReader.fillCFData(m_oCFData);
    try{
      m_oCFData.uncompress(m_oFolders[file.iFolder].getCompressType());
    }catch(Exception e){
      throw new IOException(e.toString());
    }
    return m_oCFData;
  }

  public int extract(File dir)
    throws IOException
  {
    ensureDiretory(dir);
    byte ab[] = (byte[])null;
    // cbAvail and uoffAvail persist across entries because one block can hold the tail of one file
    // and the head of the next. For example, with a 32768-byte block, a 10000-byte file leaves
    // 22768 bytes at offset 10000 for the following file.
    int cbAvail = 0;
    int uoffAvail = 0;
    int i = 0;

    for(; i < m_oEentries.length; i++){
      CFFile file = m_oFiles[i];
      CabEntry entry = m_oEentries[i];
      int cbMinAvail = 0;
      File targetFile = resolveTarget(dir, entry.getName());
      ensureDiretory(targetFile.getParentFile());
      FileOutputStream fos = new FileOutputStream(targetFile);
      try{
        long cbLeft = entry.getSize();
        for(; cbLeft > 0; cbLeft -= cbMinAvail){
          // A new block is fetched only once the current one is used up.
          if(cbAvail == 0){
            CFData data = getNextCFData(file);
            ab = data.abUncomp;
            cbAvail = data.cbUncomp;
            uoffAvail = 0;
          }

          // The cast is lossless because the result never exceeds cbAvail, which is an int.
          cbMinAvail = (int)Math.min(cbAvail, cbLeft);
          fos.write(ab, uoffAvail, cbMinAvail);
          cbAvail -= cbMinAvail;
          uoffAvail += cbMinAvail;
        }
      }finally{
        if(fos != null){
          fos.close();
        }
      }
      // The timestamp is set after the stream closes, since writing would otherwise update it.
      targetFile.setLastModified(entry.getTime());
    }
    return m_oEentries.length;
  }

  public CabEntry getEntry(String name){
    if(m_oEentries != null){
      // The search runs from the end, so with duplicate names the last matching entry is returned.
      // It returns null when nothing matches.
      for(int i = m_oEentries.length - 1; i >= 0; i--){
        CabEntry entry = m_oEentries[i];
        if(entry.getName().equals(name)){
          return entry;
        }
      }
    }

    return null;
  }

  public InputStream getInputStream(CabEntry entry)
    throws IOException
  {
    // Every call throws, so contents are only reachable through extract.
    throw new UnsupportedOperationException("getInputStream(CabEntry)");
  }

  public String getName()
  {
    // Returns the path as given to the constructor, not a canonical form.
    return m_oCabFile.getPath();
  }

  public int size()
  {
    return m_oEentries != null ? m_oEentries.length : 0;
  }
}
