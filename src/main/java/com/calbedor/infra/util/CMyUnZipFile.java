/*
 * Extracts a zip file into a target directory through CMyUnzip, then walks its entries to build a
 * file-name index and a list of files whose extension matches registered filters. Set the name
 * encoding and call addFileExtFilters before doUnZipAnd, then read getAllFileNameIndex and
 * getFilteredFiles afterwards. Both collections are created lazily, so they stay null when no
 * entry qualifies. A missing zip file raises CMyException code 55, and any failure during
 * extraction or indexing is logged and rethrown with code 200.
 */
package com.calbedor.infra.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.jazzlib.ZipEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class CMyUnZipFile {

	private static Logger m_oLogger = Logger.getLogger(CMyUnZipFile.class) ;
	
	private Hashtable m_hAllFileNameIndex = null ;
	private ArrayList m_listFilteredFiles = null ;
	private ArrayList m_listFileExtFilters = null ;
	private String m_sUnZipPath = null ;
	private String m_sZipFile = null ;
	private String m_sFileNameEncoding = null ;
	
	public CMyUnZipFile(String zFile , String uPath) {
		super() ;

		this.setZipFile(zFile) ;
		this.setUnZipPath(uPath) ;
	}

	public void doUnZipAnd() throws CMyException 
	{
		//检查压缩文件
		if (! CMyFile.fileExists(getZipFile()))
		{
			throw new CMyException(55,I18NMessage.get(CMyUnZipFile.class,"CMyUnZipFile.label1","没有找到指定的压缩文件[")+getZipFile()+"]") ;
		}

		String sDescr = "" ;
		String sResult = "" ;
		//执行
		try 
		{
			CMyUnzip uZip = new CMyUnzip() ;
			uZip.setEncoding(m_sFileNameEncoding) ;
			uZip.setZipFile(getZipFile()) ;
			{
				uZip.unzip(getUnZipPath(),true) ;
			}

			//-- 获得所有的待处理文件的全路径，并建立索引
			Enumeration items = uZip.getItems() ;
			while (items.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry)items.nextElement() ;
				// Directory entries are skipped, so only files reach the index and the filtered
				// list.
				if (entry.isDirectory())
				{
					continue ;
				}
				// The unzip path is concatenated directly, so it must end with a separator; with
				// separator '\' and path "C:\tmp\", entry "a/b.txt" becomes "C:\tmp\a\b.txt".
				String sFilePath = getUnZipPath() + entry.getName().replace('/',File.separatorChar) ;
				String sFileName = CMyFile.extractFileName(sFilePath) ;
				// The key is the bare file name, so two entries with the same name in different
				// folders share one key and the later path replaces the earlier.
				putFileNameIndex(sFileName,sFilePath) ;

				//-- 如果是需要待处理的文件格式，就加保存下来
				if(isFilterFile(sFileName)) 
				{
					addFilteredFile(sFilePath) ;
				}
			}

		} 
		catch(Exception e) 
		{
			m_oLogger.error(I18NMessage.get(CMyUnZipFile.class,"CMyUnZipFile.label2","解压文件【")+ getZipFile() + I18NMessage.get(CMyUnZipFile.class,"CMyUnZipFile.label3","】到目录【") + getUnZipPath() + I18NMessage.get(CMyUnZipFile.class,"CMyUnZipFile.label4","】失败！"), e) ;
			throw new CMyException(200, I18NMessage.get(CMyUnZipFile.class,"CMyUnZipFile.label2","解压文件【")+ getZipFile() + I18NMessage.get(CMyUnZipFile.class,"CMyUnZipFile.label3","】到目录【") + getUnZipPath() + I18NMessage.get(CMyUnZipFile.class,"CMyUnZipFile.label4","】失败！"), e) ;
		}
		
		return ; 
	}
	public String getZipFile() {
		return m_sZipFile;
	}

	public void setZipFile(String zipFile) {
		m_sZipFile = zipFile;
	}

	public Hashtable getAllFileNameIndex()
	{
		return this.m_hAllFileNameIndex ;		
	}

	protected void putFileNameIndex(String fName, String fPath)
	{
		if (fName==null) return ;
		if (this.m_hAllFileNameIndex==null)
		{
			this.m_hAllFileNameIndex = new Hashtable() ;
		}
		// Keys are upper-cased, so callers must upper-case a name before looking it up.
		this.m_hAllFileNameIndex.put(fName.toUpperCase(),fPath) ;
	}
	
	public ArrayList getFileExtFilters()
	{
		return this.m_listFileExtFilters ;
	}

	public void addFileExtFilters(String fExt)
	{
		if (fExt==null) return ;
		if (this.m_listFileExtFilters==null)
		{
			this.m_listFileExtFilters = new ArrayList() ;
		}
		// Extensions are stored upper-cased so that isFilterFile matches them regardless of case.
		this.m_listFileExtFilters.add(fExt.toUpperCase()) ;
	}

	public String getFileNameEncoding() {
		return m_sFileNameEncoding;
	}

	public void setFileNameEncoding(String fileNameEncoding) {
		m_sFileNameEncoding = fileNameEncoding;
	}

	public String getUnZipPath() {
		return m_sUnZipPath;
	}

	public void setUnZipPath(String unZipPath) {
		m_sUnZipPath = unZipPath;
	}

	public ArrayList getFilteredFiles()
	{
		return this.m_listFilteredFiles ;
	}
	
	private boolean addFilteredFile(String fPath)
	{
		if (fPath==null) return false ;
		if (this.m_listFilteredFiles==null)
		{
			this.m_listFilteredFiles = new ArrayList(1) ;
		}
		// The linear indexOf check keeps paths unique; a duplicate still returns true.
		if (this.m_listFilteredFiles.indexOf(fPath)<0)
		{
			return this.m_listFilteredFiles.add(fPath) ;
		}
		return true ;
	}

	private boolean isFilterFile(String fName)
	{
		if (fName==null) return false ;
		// With no filters registered, nothing matches and getFilteredFiles stays null.
		if (this.getFileExtFilters()==null) return false ;
		String ext = CMyFile.extractFileExt(fName) ;
		if (ext==null) return false ;
		return (this.getFileExtFilters().indexOf(ext.toUpperCase())>=0) ;
	}

	public static void main(String[] args) {
	}

}
