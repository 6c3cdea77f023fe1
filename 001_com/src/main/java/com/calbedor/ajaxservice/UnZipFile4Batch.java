/*
 * Extracts a zip archive into a target directory, optionally keeping only entries whose extensions
 * are in a filter set, and records where each entry was written. Call setFilters before doUnZipAnd
 * to restrict extensions. doUnZipAnd streams each non-directory entry to disk, skips entries that
 * would resolve outside the target directory, fills the name index, and then deletes the zip. The
 * two index getters read that index, so before extraction they return null or an empty map.
 */
package com.calbedor.ajaxservice;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.PinyinHelper;
import com.calbedor.infra.util.jazzlib.ZipEntry;
import com.calbedor.infra.util.jazzlib.ZipInputStream;
import com.calbedor.infra.util.store.FileService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

class UnZipFile4Batch extends CMyUnZipFile{
	/**
	 * Maps each entry's target path (destDir plus entry name) to the path actually written after
	 * PinyinHelper conversion; it is rebuilt on every doUnZipAnd call.
	 */
	private Hashtable m_hAllFileNameIndex = null;
	private List m_filters = null ;
	/**
	 * Set only by setFilters with a non-empty array; while it is false, include is never called,
	 * so m_filters may stay null.
	 */
	private boolean m_zFiltered = false ;
	
	public UnZipFile4Batch(String _sZipFile, String _sUnZipPath){
		super(_sZipFile, _sUnZipPath);
	}
	
	private boolean include( String fn){
		String ext = CMyFile.extractFileExt(fn) ;
		// Matching ignores case because both the filters and the extracted extension are
		// lower-cased.
		return ( m_filters.indexOf(ext.toLowerCase())!=-1 ) ;
	}
	
	public void setFilters( String []exts){
		// A null or empty array leaves the current filter state unchanged.
		if (exts == null || exts.length == 0)
			return ;
		m_filters = new ArrayList(exts.length) ;
		for (int i=0,len=exts.length; i<len; i++)
			m_filters.add(exts[i].toLowerCase()) ;
		m_zFiltered = true ;
	}
	
	/**
	 * <pre>
	 * <b>功能：</b>解压缩文件并返回文件名的哈希索引。
	 * <b>说明：</b>
	 * 重载该方法，使得在解压指定zip压缩文件的时候可以根据指定的文件后缀名确定需要解压出的文件。
	 * </pre>
	 * @throws CMyException
	 */
	public void doUnZipAnd() throws CMyException{
		String fn = this.getZipFile() ;
		if ( !CMyFile.fileExists(fn) )
			throw new CMyException(55,I18NMessage.get(PhotoServiceProvider.class,"PhotoServiceProvider.label18","没有找到指定的压缩文件[") + fn + "]") ;
		
		String destDir = this.getUnZipPath () ;
		if( !CMyFile.fileExists(destDir) )
			CMyFile.makeDir(destDir,true) ;
		InputStream fis = null ;
		BufferedInputStream bis = null ;
		ZipInputStream zis = null ;
		try{
			boolean zFileSeperatorSalsh = ('/'!=File.pathSeparatorChar) ;
			
			byte[] buff = new byte[1024] ;
			int chunk = 0 ;
			OutputStream fos = null ;
			String sWritedFn = null;
			// Entry names are decoded as GBK unless an encoding has been set.
			String sFnEncoding = getFileNameEncoding () ;
			if(CMyString.isEmpty(sFnEncoding))
			{
				//如果未指定编码方式，则默认采用国标GBK
				sFnEncoding = "GBK";
			}
			// 哈希索引表，用于记录解压的zipEntry名和实际写入到文件系统中的文件全路径名之间的对应关系。供外部调用者格式化数据时会用到该对应关系。
			m_hAllFileNameIndex = new Hashtable(10,1.0f) ;
			fis = new FileService(fn).getInputStream() ;
			bis = new BufferedInputStream(fis) ;
			zis = new ZipInputStream(bis) ;
			ZipEntry entry = zis.getNextEntry(sFnEncoding) ;
		
			while( entry != null ){
				if ( !entry.isDirectory() ){//非目录项，是一个二进制文件或文本文件，如果是目录实体则不需要处理。
					fn = entry.getName () ;
					if( zFileSeperatorSalsh )
						fn = fn.replace('/', File.separatorChar) ;
					// Joined without adding a separator: destDir "/data/up/" and entry "a/b.jpg"
					// give "/data/up/a/b.jpg".
					fn = destDir + fn ;
					
					// Entries that resolve outside destDir, such as "../x.jpg", are skipped rather
					// than written.
					if(!isInsideDir(destDir, fn)){
						//条目路径不在解压目录之内，跳过该条目
						entry = zis.getNextEntry(sFnEncoding) ;
						continue ;
					}
					
					if(m_zFiltered && !include(fn)){
						//不符合后缀名约束，跳过该条目 (m_zFiltered 检查是否因客户端设置有后缀名约束)
						entry = zis.getNextEntry(sFnEncoding) ;
						continue ;
					}
					
					// The written name may differ from fn after conversion; both are stored in the
					// index once the entry is written.
					sWritedFn = PinyinHelper.convert(fn) ;
					String sPath = CMyFile.extractFilePath(sWritedFn) ;
					if( !CMyFile.pathExists(sPath) )
						CMyFile.makeDir(sPath, true);
	
					try{
						fos = new FileService(sWritedFn).getOutputStream() ;
						while( (chunk=zis.read(buff,0,buff.length))!=-1 )
							fos.write(buff,0,chunk);
					}finally {
						if ( fos != null ){
							try { fos.flush(); }catch (Exception e){}
							try { fos.close(); }catch (Exception e){}
						}
					}
					m_hAllFileNameIndex.put(fn, sWritedFn) ;
				}
				
				//获得下一个压缩文件条目
				entry = zis.getNextEntry(sFnEncoding) ;
			}//~while 
		}catch(Exception ex){
			// Any failure, including an I/O error partway through an entry, is rethrown as code
			// 200 naming the zip and the target directory; files already written stay in place.
			throw new CMyException(200, I18NMessage.get(PhotoServiceProvider.class,"PhotoServiceProvider.label19","解压文件【") + this.getZipFile() + I18NMessage.get(PhotoServiceProvider.class,"PhotoServiceProvider.label20","】到目录【") + this.getUnZipPath () + I18NMessage.get(PhotoServiceProvider.class,"PhotoServiceProvider.label21","】失败！"), ex);
		}finally {
			if (fis != null)
				try { fis.close(); } catch (Exception e) { }
			if (bis != null)
				try { bis.close(); } catch (Exception e) { }
			if (zis != null)
				try { zis.close(); } catch (Exception e) { }
			//解压完成后删除压缩文件
			try { 
				// The zip is deleted whether or not extraction succeeded, and errors during
				// deletion are ignored.
				CMyFile.deleteFile(this.getZipFile()) ;
			}catch (Exception e) { }
		}
	}
	
	private static boolean isInsideDir(String _sBaseDir, String _sFile) throws IOException{
		// Both paths are made canonical so ".." segments resolve before the comparison; an empty
		// base stands for the current directory.
		String sBase = new File(_sBaseDir.length() == 0 ? "." : _sBaseDir).getCanonicalPath() ;
		String sFile = new File(_sFile).getCanonicalPath() ;
		// The trailing separator stops a sibling such as "/data/up2/x" from matching the base
		// "/data/up".
		if (!sBase.endsWith(File.separator))
			sBase = sBase + File.separator ;
		return sFile.startsWith(sBase) ;
	}
	
	public Hashtable getAllFileNameIndex(){
		return this.m_hAllFileNameIndex;
	}
	
	public SortedMap getSortedFileNameIndex(){
		//将批量上传所有文件的哈希表按文件名从大到小进行排序。
		SortedMap map = new TreeMap(new Comparator(){
			public int compare(Object o1, Object o2) {
				String fn1 = String.valueOf(o1);
				String fn2 = String.valueOf(o2);
				// The comparison is reversed, so keys sort in descending string order and
				// ".../b.jpg" comes before ".../a.jpg".
				return fn2.compareTo(fn1);//从大到小排序
			}
		});
		
		if(m_hAllFileNameIndex !=null && !m_hAllFileNameIndex.isEmpty()){
			Iterator itrKeys = m_hAllFileNameIndex.keySet ().iterator ();
			Object fn = null ;
			while (itrKeys.hasNext ())
			{
				fn = itrKeys.next () ;
				map.put(fn,m_hAllFileNameIndex.get(fn)) ;
			}
		}
		return map;
	}
}
