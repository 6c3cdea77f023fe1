/*
 * Packs one template and its appendix files into an in-memory ZIP and returns the bytes. export
 * writes the template text under a folder path built by makeDir from its channel chain, with image
 * references pointed at ./images/. It then adds an images/ folder entry and copies each appendix
 * file found on disk into it. The user given at construction is used only to look up appendixes.
 */
package com.calbedor.template.service.impl;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.template.TempAppendix;
import com.calbedor.components.common.publish.persistent.template.TempAppendixes;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.jazzlib.ZipEntry;
import com.calbedor.infra.util.jazzlib.ZipOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 模板导出
 *
 */
class Exporter {
	/** 图片目录前缀 */
	private final static String IMG_DIR = "images/";
	/** ZIP文件读写缓冲区大小 */
	private final static int BUFFER_LENGTH = 10*1024;
	
	/// 用户
	private User user = null;
	
	/**
	 * 构造器
	 */
	public Exporter(User loginUser) {
		this.user = loginUser;
	}
	
	/**
	 * 打包模板及其附件为ZIP格式的字节流
	 */	
	public byte[] export(Template template) throws Exception {
		ZipOutputStream zos = null ;
		FileOutputStream fos = null ;
		ByteArrayOutputStream baos = null;
		try{
			baos = new ByteArrayOutputStream(BUFFER_LENGTH);
			zos = new ZipOutputStream(baos) ;
			// Entry names are encoded as GBK, not the stream default.
			zos.setEncoding("GBK");
			zos.setMethod(ZipOutputStream.DEFLATED) ;
			
			// 构建内容文件
			String dir = makeDir(template) ;
			String imgpre = "./" + IMG_DIR ;
			// Image references in the text are rewritten to the "./images/" prefix, which matches
			// the images folder added below the content file.
			String content = template.getTextWithImgFilter(imgpre, true, false) ;
			String filename = template.getName() ;
			String ext = template.getOutputFileExt() ;
			// An empty extension leaves the bare name; for example, "index" and "html" give
			// "index.html".
			if (! CMyString.isEmpty(ext)) {
				filename = filename + "." + ext ;
			}
			
			ZipEntry ze = new ZipEntry(dir + filename) ;
			ze.setMethod(ZipOutputStream.DEFLATED) ;
			// The text is encoded in the template's own charset, not GBK, and the entry size is
			// the encoded byte count.
			byte[] data = content.getBytes(template.getCharSet()) ;
			ze.setSize(data.length) ;
			zos.putNextEntry(ze) ;
			zos.write(data) ;
			
			
			// 构建附件文件
			TempAppendixes appendixes = template.getAppendixes(user);
			// No images folder entry is written when there are no appendixes.
			if (appendixes != null && !appendixes.isEmpty()) {
				String imgdir = dir + IMG_DIR ;
				// The name ends with "/", so the entry is a directory with size 0.
				ze = new ZipEntry(imgdir) ;
				ze.setMethod(ZipOutputStream.DEFLATED) ;
				ze.setSize(0) ;
				zos.putNextEntry(ze) ;
				
				FilesMan fileman = FilesMan.getFilesMan() ;
				String localPath = fileman.getTemplateAppendixPath(
						template.getRootType(), template.getRootId(), 0, true) ;
				
				for (int i = 0; i < appendixes.size(); i++) {
					TempAppendix appendix = (TempAppendix)appendixes.getAt(i);
					// Null appendixes and files missing on disk are skipped, so the archive can
					// hold fewer files than the list.
					if (appendix == null) continue ;
					File file = new File(localPath, appendix.getFile()) ;
					if (file.exists() == false) continue ;
					
					ze = new ZipEntry(imgdir + appendix.getFile()) ;
					ze.setMethod(ZipOutputStream.DEFLATED) ;
					ze.setSize(file.length()) ;
					zos.putNextEntry(ze) ;
					
					FileInputStream fins = null ;
					try {
						fins = new FileInputStream(file) ;
						byte[] buff = new byte[BUFFER_LENGTH] ;
						int len = -1 ;
						while((len = fins.read(buff)) != -1) {
							zos.write(buff, 0 ,len) ;
						}						
						zos.flush() ;
					}catch(Exception ex) {
					}finally{
						if (fins != null) {
							try {
								fins.close() ;
							}catch(Exception ex) {
							}
						}
					}
				}
			}
			zos.flush() ;
			// finish writes the ZIP trailer and must run before toByteArray, or the bytes are
			// incomplete.
			zos.finish() ;
			return baos.toByteArray() ;
		}finally{
			if (zos != null) {
				try {
					zos.close() ;
				}catch(Exception ex) {
				}
			}
			if (fos != null) {
				try {
					fos.close() ;
				}catch(Exception ex) {
				}
			}
		}
	}
	/**
	 * 构建子目录
	 */	
	private String makeDir(Template template) throws WCMException {
		// Site-level templates go at the archive root; every other template is placed under its
		// channel path.
		int folderType = template.getFolderType();
		// 该目录类型的模板不放入栏目子目录
		if (folderType == WebSite.OBJ_TYPE)
			return "" ;
		
		ArrayList names = new ArrayList(4);
		Channel channel = Channel.findById(template.getFolderId());
		names.add(channel.getName());
		
		// Names are collected from the nearest channel up to the root, so the reversed loop puts
		// the root first. For example, channel News under Home gives [News, Home], which becomes
		// "Home/News/" with a "/" separator.
		channel = channel.getParent();
		while(channel != null) {
			names.add(channel.getName()) ;
			channel = channel.getParent() ;
		}
		StringBuffer buff = new StringBuffer(128) ;
		for(int i=names.size()-1; i >= 0; i--) {
			buff.append(names.get(i));
			buff.append(File.separator) ;
		}
		names.clear() ;
		return buff.toString() ;
	}
}
