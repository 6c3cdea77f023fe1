/*
 * Converts office documents to HTML through an OpenOffice service reached over a socket with the
 * JODConverter library. convert(String, String) writes the output to a temp file through
 * convert(File, File), then collects the images referenced by that HTML with getExtFile. It passes
 * the HTML text and the image map to HTMLContent for saving and parsing, and deletes the temp file
 * in every case.
 */
package com.calbedor.infra.util;

import com.artofsolving.jodconverter.DocumentConverter;
import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.converter.OpenOfficeDocumentConverter;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.html.HtmlElement;

import java.io.File;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenOfficeConverter
{
	/* OpenOffice默认的主机名，IP地址 */
	private static String OpenOffice_Host = "127.0.0.1";
	
	/* OpenOffice默认的端口号 */
	private static int OpenOffic_Port = 8100;
	
	public void convert(File inputFile, File outputFile) throws Exception
	{
		// Host and port come from system config and fall back to the local defaults; a non-numeric
		// port makes parseInt throw.
		String sHost = ConfigServer.getServer().getSysConfigValue(
				"OCR_OPENOFFICE_HOST", OpenOffice_Host);
		String sPort = ConfigServer.getServer().getSysConfigValue(
				"OCR_OPENOFFICE_PORT", String.valueOf(OpenOffic_Port));

		OpenOfficeConnection openOfficeConnection = new SocketOpenOfficeConnection(sHost, Integer.parseInt(sPort));
		// connect() runs before the try, so a failed connection leaves nothing to disconnect; once
		// connected, disconnect happens even when conversion fails.
		openOfficeConnection.connect();
		try
		{
			DocumentConverter converter = new OpenOfficeDocumentConverter(openOfficeConnection);
			converter.convert(inputFile, outputFile);
		}
		finally
		{
			openOfficeConnection.disconnect();
		}
	}
	
	/**
	 * 将文件转换为另外的格式
	 * @param sPath 源文件的绝对路径名称
	 * @param sFormat 目标格式
	 * @return 转换后的HTML内容
	 * @throws Exception
	 */
	public String convert(String sPath, String sFormat) throws Exception
	{

		File outputFile = null;
		String sHTML = null;
		try
		{
			// These checks throw inside the try, so the catch below wraps them in a WCMException.
			if(sFormat == null)
			{
				throw new Exception("需要转化的目标格式不能为空！");
			}
			
			File inputFile = new File(sPath); 
			if(!inputFile.exists())
				throw new Exception("需要转化的文件没有找到！");
			
		    // The temp file's extension is the target format, e.g. .html, and the converter takes
		    // the output type from it.
		    outputFile = File.createTempFile("document", "."+ sFormat);
			convert(inputFile, outputFile);
			String sBackPath = outputFile.getAbsolutePath();
			//输出图片文件的映射表
			Map mapMapping = getExtFile(sBackPath);
			String sHtmlCon = CMyFile.readFile(sBackPath,CharsetDetector.detect(sBackPath));

			// The HTML text goes to HTMLContent together with the image map, and the saved result
			// is then parsed with a null argument.
			sHTML = HTMLContent.saveHTMLContentFromOut(sHtmlCon, (HashMap) mapMapping);
			sHTML = new HTMLContent(sHTML).parseHTMLContent(null);
		}
		catch(UnsupportedClassVersionError badFormat)
		{
			throw new WCMException("您的JDK版本过低，使用OpenOffice服务需要升级JDK版本到1.5及以上版本！",badFormat);
		}
		catch(Exception exp)  
		{
			// A ConnectException is replaced by one asking to check that OpenOffice is installed
			// and running, without the original as cause; other exceptions are wrapped with the
			// path and format.
			if(exp instanceof ConnectException){
				throw new ConnectException("连接OpenOffice服务器失败，请检查OpenOffice是否已安装或者是否已经启动该服务！");
			}
			throw new WCMException("在转化文件["+sPath+"]到格式["+sFormat+"]过程中出现错误！",exp);
		}
		finally
		{
			try
			{
				// Only the main temp output file is deleted here.
				if(outputFile != null)
				{
					outputFile.delete();
				}
			}
			catch(Exception exp)
			{
				throw new WCMException("从OpenOffice中创建文档，删除临时文件出现错误！",exp);
			}			
		}
		return sHTML;
	}
	
	/**
	 * 根据路径抽取出需要的外链文件路径
	 * @param sExternPath
	 * @return Map 图片的映射表
	 * @throws CMyException
	 */
	private Map getExtFile(String sExternPath) throws CMyException{
		Map mapExternFile = new HashMap();
		String sContent = CMyFile.readFile(sExternPath);
		String sFilePath = CMyFile.extractFilePath(sExternPath);
		sFilePath = CMyString.setStrEndWith(sFilePath, File.separatorChar);
		
	    //将该内容解析成HTML元素
	    HtmlElement hd = new HtmlElement();
	    hd.fromString(sContent);
	    
	    List vFiles = hd.getElementsByName("img");
	    for(int i=0;i<vFiles.size();i++)
	    {
	    	HtmlElement hn = (HtmlElement)vFiles.get(i);
	    	String sHref = hn.getAttributeValue("src");
	    	// A src containing ../ is reduced to its last segment, e.g. ../x/img1.gif becomes
	    	// img1.gif, so it resolves in the HTML file's own directory. The map key is that name
	    	// in lower case and the value is its path there.
	    	if(sHref != null && sHref.indexOf("../") != -1){
	    		String[] sSplitHrefs = sHref.split("/");
	    		sHref = sSplitHrefs[sSplitHrefs.length-1];
	    	}

	    	String sFile = sFilePath + sHref;
	    	mapExternFile.put(sHref.toLowerCase(), sFile);
	    }
		return mapExternFile;
	}
	
	public String convert2Html(String sPath) throws Exception
	{
		// Uses html as the target format.
		return convert(sPath,"html");
	}
	
	/**
	 * 测试OCR功能
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception
	{
		OpenOfficeConverter ocr = new OpenOfficeConverter();
		System.out.println(ocr.convert2Html("D:\\test.doc"));
	}
}
