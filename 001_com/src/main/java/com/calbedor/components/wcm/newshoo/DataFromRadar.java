/*
 * Serves data to the radar side. It reports an API version, fetches the site and channel tree XML
 * from a JSP page, and loads incoming documents by writing them to a server-supplied temporary
 * path and then requesting batch_unzip.jsp on that path. There are two upload forms: importData2
 * streams a DataHandler attachment to a path from getTempFileName, and importData writes an XML
 * fragment, with a declaration prepended, to a path from getfilename.jsp. Each accepts a path only
 * when isInTempFolder places it under the local ST directory. All server replies are read through
 * getURLContent or readAll.
 */
package com.calbedor.components.wcm.newshoo;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.store.FileService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.activation.DataHandler;

/**
 * 从radar端向newshoo提供数据功能 	
 */
public class DataFromRadar {
	/**
	 *获得API的版本号
	 *
	 */
	public int getMajorVersion(){
		return 2;
	}

	/**
	 *获得radar端生成的栏目结构树，以xml表示
	 *
	 */

	public String getChannelXML(String Server){
		String sChnlXML = "";
		try{
			// The response is cut down to the SITES element. nIndex2 is searched after the opening
			// tag, and adding 8, the length of "</SITES>", keeps the closing tag.
			sChnlXML = CMy3WLib.getURLContent(Server + "/wcm/doc/soap/getchnltree.jsp");
			int nIndex1 = sChnlXML.indexOf("<SITES>");
			int nIndex2 = sChnlXML.indexOf("</SITES>",nIndex1+1);
			// If "<SITES>" is missing, nIndex1 is -1 and substring throws, so the catch returns
			// whatever getURLContent produced, unsliced.
			sChnlXML = sChnlXML.substring(nIndex1,nIndex2+8);
		}
		catch (Exception ex){
			ex.printStackTrace(System.out);
		}
		return sChnlXML;
	}


	/********************************************************************
	 *从radar端调用：生成导入数据的临时存放路径--这里是从URL上获得
	 *参数：Server       服务地址
	 *      fileExt      文件扩展名
	 */
	public String getTempFileName(String Server, String fileExt)
	{
		String strFilePathName = null;
		try{
			byte buffer[] = new byte[1024];
			// This page sits under /wcm/doc/soap, and its whole reply is read through readAll
			// before parsing.
			URL url = new URL(Server + "/wcm/doc/soap/getTempFileName.jsp?fileExt=" + fileExt);
			InputStream is = url.openStream();
			String _strFilePathName = readAll(is);
			int lStartPos = _strFilePathName.indexOf("<FULL_PATH>");
			int lEndPos = _strFilePathName.indexOf("</FULL_PATH>", lStartPos);
			// The 11 skips the "<FULL_PATH>" tag. A missing tag leaves the result null.
			if (lStartPos >= 0 && lEndPos >= 0)
				strFilePathName = _strFilePathName.substring(lStartPos + 11, lEndPos);
			// An IOException raised while canonicalising inside isInTempFolder lands in the catch
			// below, which also yields null.
			if (strFilePathName != null && !isInTempFolder(strFilePathName))
				strFilePathName = null;
		}
		catch (IOException ex){
			ex.printStackTrace(System.err);
			strFilePathName = null;
		}		
		return strFilePathName;
	}


	/*******************************************************
	 *从radar端调： 所有栏目（含子栏目）文档导入到面向Newshoo的基础表
	 *参数：dh             zip格式的下载结果
	 *      Server         服务地址，如：http://10.103.4.70:8080
	 *      fileExt        临时文件的扩展名
	 */
	public String importData2(DataHandler dh, String Server, String fileExt)
	{
		String strError = null;
		// Without an accepted path the method returns "false" before anything is written.
		String strFileName = getTempFileName(Server, fileExt);	//wcm服务上的临时导数据文件名
		if (strFileName == null){
			System.err.println(I18NMessage.get(DataFromRadar.class, "DataFromRadar.label1", "[DataFromRadar:importData2]没有生成临时文件名!(请确认/wcm/soap/getTempFileName.jsp存在并且能够正常访问)"));
			strError = "false";
			return strError;
		}

		//输出到指定的临时文件名，此文件名所在的目录一定是事先建好的
		OutputStream fos = null;
		try{
			System.out.println("strFileName:" + strFileName);
			// dh.writeTo copies the attachment's content into the temp file. The finally block
			// closes the stream even if the copy fails.
			fos = new FileService(strFileName).getOutputStream();
			//写到指定的临时文件名中
			dh.writeTo(fos);
		}
		catch (IOException ex){
			System.err.println(I18NMessage.get(DataFromRadar.class, "DataFromRadar.label2", "[DataFromRadar:importData2]临时文件名写入不失败!(请确认《") + strFileName + I18NMessage.get(DataFromRadar.class, "DataFromRadar.label3", "》路径存在并且能够正常访问)"));
			ex.printStackTrace(System.err);
			strError = "false";
		}
		finally{
			try{
				if (fos != null) fos.close();
			}
			catch (Exception ex){}		
		}

		// Avoids asking the server to load a file that failed to write.
		if (strError != null) return strError;

		//装入该文档
		try{
			strError = CMy3WLib.getURLContent(Server + "/wcm/doc/batch_unzip.jsp?source=radar&filename=" + strFileName);
			// Gives "true" only when the reply contains "[success]". If the request throws,
			// strError stays null and null is returned.
			strError = ((strError.indexOf("[success]") != -1) ? "true" : "false");
		}
		catch (Exception ex){
			System.err.println(I18NMessage.get(DataFromRadar.class, "DataFromRadar.label4", "[DataFromRadar:importData2]临时文件名[") + strFileName + I18NMessage.get(DataFromRadar.class, "DataFromRadar.label5", "]批量装载失败!"));
			ex.printStackTrace(System.out);
		}

		return strError;
	}


	/*******************************************************
	 *从radar端调： 所有栏目（含子栏目）文档导入到面向Newshoo的基础表
	 *  参数：Server  rader所在server路径，如"http://10.103.4.70:8080"
	 *        Data    不要xml头结点，以便多个xml合并
	 */
	public String importData(String Server, String Data)
	{
		// The empty string stays the result when the path is rejected or any step throws, which
		// keeps those cases distinct from "true" and "false".
		String strError = "";
		try{
			String strFilePathName = "";
			byte buffer[] = new byte[1024];

			/*获得server端临时存放导入数据的路径的本地全路径*/
			URL url = new URL(Server + "/wcm/doc/soap/getfilename.jsp");
			BufferedInputStream bis = new BufferedInputStream(url.openStream());

			String _strFilePathName = readAll(bis);
			int lStartPos = _strFilePathName.indexOf("<TEMP_PATH>");
			int lEndPos = _strFilePathName.indexOf("</TEMP_PATH>", lStartPos);
			// 11 is the length of "<TEMP_PATH>". A missing tag makes substring throw, so the
			// method returns "".
			strFilePathName = _strFilePathName.substring(lStartPos + 11, lEndPos);
			try{bis.close();}catch(Exception ex){}

			/*将所装Data数据写入指定路径*/
			if(isInTempFolder(strFilePathName)){
				// Data carries no declaration of its own, so exactly one, declaring GBK, is
				// prepended here.
				String sTempData = "<?xml version='1.0' encoding='GBK'?>" + Data;
				// The parent directory of the target path is created before the file is written.
				CMyFile.makeDir(CMyFile.extractFilePath(strFilePathName), true);
				CMyFile.writeFile(strFilePathName,sTempData);
				//装载该路径
				url = new URL(Server + "/wcm/doc/batch_unzip.jsp?source=radar&filename=" + strFilePathName);
				bis = new BufferedInputStream(url.openStream());
				// The reply is trimmed and tested for the "[success]" marker, the same rule the
				// other load paths use.
				strError = readAll(bis).trim();
				strError = (strError.indexOf("[success]") != -1) ? "true" : "false";
				try{bis.close();}catch(Exception ex){}
			}
		}
		catch (Exception ex){
			ex.printStackTrace(System.out);
		}
		return strError;
	}

	/**
	 * 服务器给出的文件是否在临时文件（ST）的本地目录之下：数据只写入该目录
	 */
	private static boolean isInTempFolder(String strFilePathName) throws IOException {
		// Unlike the copy in DataFromNewshoo, a canonicalisation failure here propagates as
		// IOException. getTempFileName catches it and yields null, and importData catches it and
		// yields "".
		String sTempPath = FilesMan.getFilesMan().getPathConfigValue("ST", FilesMan.PATH_LOCAL);
		return sTempPath != null && new File(strFilePathName).getCanonicalPath()
				.startsWith(new File(sTempPath).getCanonicalPath() + File.separator);
	}

	/**
	 * Reads in 1024-byte chunks until read returns -1, then decodes all bytes with the platform
	 * default charset. It leaves the stream open, so closing it is the caller's job.
	 */
	private static String readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte buffer[] = new byte[1024];
		int nRead;
		while ((nRead = is.read(buffer, 0, buffer.length)) != -1)
			bos.write(buffer, 0, nRead);
		return new String(bos.toByteArray());
	}
}
