/*
 * Base for content managers. It keeps the required OAuth credential and offers two checks that
 * subclasses run before posting: text length and picture file validity. Both checks return true or
 * throw an exception naming the failed rule, and neither ever returns false.
 */
package com.calbedor.scm.sdk.impl;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.scm.sdk.IMicroContentMgr;
import com.calbedor.scm.sdk.model.OAuth;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class AbstractMicroContentMgr implements IMicroContentMgr {
	
	protected OAuth m_oOAuth;
	
	public AbstractMicroContentMgr(OAuth oAuth) {
		if (oAuth == null) {
			throw new NullPointerException("OAuth参数不能为null");
		}
		
		m_oOAuth = oAuth;
	}

	/**
	 * 检查微博内容长度是否合法
	 * @param content 微博内容
	 * @return content 长度合法
	 */
	protected boolean checkContentLength(String content) throws Exception {
		// Empty or null text throws NullPointerException here, while the comment length check
		// throws a plain Exception for the same case.
		if (content == null || content.length() < 1) {
			throw new NullPointerException("发布微博内容为空！");
		}
		
		if (content.length() > 280) {
			throw new Exception("发布微博内容长度超过140个字！");
		}
		
		return true;
	}
	
	/**
	 * 检查图片合法性
	 * @param picPath 图片物理路径
	 * @return 图片合法
	 */
	protected boolean isPicLegal(String picPath) throws Exception {
		/*
		 * 检查图片文件是否存在
		 */
		if(!CMyFile.fileExists(picPath)){
			throw new FileNotFoundException("输入的图片文件物理地址不存在！请检查输入的图片地址是否正确！");
		}
		
		/*
		 * 检查图片文件是否可读
		 */
		File oPicFile = new File(picPath);
		if(!oPicFile.canRead()){
			throw new IOException("输入的图片文件不能读取！请检查输入的图片地址是否正确！");
		}
		
		/*
		 * 检查图片文件格式是否支持
		 */
		String sFileType = CMyFile.extractFileExt(picPath);
		// The extension match ignores case, so both photo.JPEG and photo.png pass.
		if(!(sFileType.equalsIgnoreCase("GIF")
				|| sFileType.equalsIgnoreCase("PNG")
				|| sFileType.equalsIgnoreCase("JPG")
				|| sFileType.equalsIgnoreCase("JPEG"))){
			throw new Exception("图片文件仅支持jpg、gif、png格式！请检查上传图片类型！");
		}
		
		/*
		 * 检查图片文件大小是否支持
		 */
		final long lPicMinSize = 1L;
		final long lPicMaxSize = 2L;
		long lFileSize = oPicFile.length();
		// Integer division truncates, so sizes from 1024 through 3,145,727 bytes pass. For
		// example, 3,000,000 bytes gives 2929 KB and then 2 MB and is accepted, while 1023 bytes
		// gives 0 KB and fails.
		if(!(lFileSize / 1024L >= lPicMinSize && lFileSize / 1024L / 1024L <= lPicMaxSize)){
			throw new Exception("图片文件大小超出范围！图片大小必须在"
					+ String.valueOf(lPicMinSize) + "k ~ "
					+ String.valueOf(lPicMaxSize) + "M之间！");
		}
		
		return true;
	}
}
