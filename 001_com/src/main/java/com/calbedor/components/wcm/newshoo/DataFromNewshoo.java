/*
 * Receives a Base64-encoded zip, writes the decoded bytes to a temporary file whose path the
 * server supplies, then asks the server to batch-unzip and load that file. getTempFileName fetches
 * the path from a JSP page and keeps it only if isInTempFolder places it under the locally
 * configured ST directory, and importData writes nothing until it has such a path. Outcomes come
 * back as the strings "true" or "false" rather than as exceptions. main and testNewsHoo form a
 * timing harness that sends a local zip to importData through an Apache SOAP RPC router.
 */
package com.calbedor.components.wcm.newshoo;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.store.FileService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

import org.apache.soap.Fault;
import org.apache.soap.encoding.soapenc.Base64;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

public class DataFromNewshoo {
	/**********************************************************
	 *从radar端调用：生成导入数据的临时存放路径--这里是从URL上获得
	 *参数：Server       服务地址
	 *      fileExt      文件扩展名
	 */
	public String getTempFileName(String Server, String fileExt)
	{
		String strContent = null;
		try{
			strContent = CMy3WLib.getURLContent(Server + "/wcm/soap/getTempFileName.jsp?fileExt=" + fileExt);	
		}
		catch (Exception e){
			e.printStackTrace(System.err);
		}
		if (strContent == null) return null;
		// The path is the text between the FULL_PATH tags. Searching for the end tag from the
		// start position keeps an earlier closing tag from being used.
		int lStartPos = strContent.indexOf("<FULL_PATH>");
		int lEndPos = strContent.indexOf("</FULL_PATH>", lStartPos);
		if (lStartPos < 0 || lEndPos < 0) return null;
		// 11 is the length of "<FULL_PATH>", so for "<FULL_PATH>/st/a.zip</FULL_PATH>" the
		// substring starts at index 11 and yields "/st/a.zip".
		String strFileName = strContent.substring(lStartPos + 11, lEndPos);
		// A path outside the temp folder is reported as null, the same as an unreachable page, so
		// callers need only one check.
		return isInTempFolder(strFileName) ? strFileName : null;
	}

	/**
	 * 服务器给出的文件是否在临时文件（ST）的本地目录之下：数据只写入该目录
	 */
	private static boolean isInTempFolder(String strFileName)
	{
		String sTempPath = FilesMan.getFilesMan().getPathConfigValue("ST", FilesMan.PATH_LOCAL);
		try{
			// Canonical paths resolve ".." and links before comparing. The appended separator
			// keeps siblings out: with ST at "/data/st", the path "/data/st2/a.zip" fails the test
			// because it does not start with "/data/st/".
			return sTempPath != null && new File(strFileName).getCanonicalPath()
					.startsWith(new File(sTempPath).getCanonicalPath() + File.separator);
		}
		catch (IOException ex){
			// A path that cannot be canonicalised counts as outside the folder.
			return false;
		}
	}


	/*******************************************************
	 *从radar端调： 所有栏目（含子栏目）文档导入到面向Newshoo的基础表
	 *参数：inBytes        zip格式的下载结果，Base64编码
	 *      Server         服务地址，如：http://10.103.4.70:8080
	 */
	public String importData(String inBytes, String Server)
	{
		String strError = null;
		String strFileName = getTempFileName(Server, "zip");	//wcm服务上的临时导数据文件名
		
		if (strFileName == null){
			System.err.println(I18NMessage.get(DataFromNewshoo.class, "DataFromNewshoo.label1", "[DataFromNewshoo:importDataFromNewshoo]没有生成临时文件名!(请确认/wcm/soap/getTempFileName.jsp存在并且能够正常访问)")); 
			strError = "false";
			return strError;
		}

		//输出到指定的临时文件名，此文件名所在的目录一定是事先建好的
		OutputStream fos = null;
		try{
			// The whole Base64 string is decoded in memory and written in one call. The stream is
			// closed in the finally block whether or not the write succeeds.
			fos = new FileService(strFileName).getOutputStream();
			//写到指定的临时文件名中
			fos.write(Base64.decode(inBytes));
		}
		catch (IOException ex){
			System.err.println(I18NMessage.get(DataFromNewshoo.class, "DataFromNewshoo.label2", "[DataFromNewshoo:importDataFromNewshoo]临时文件名写入不失败!(请确认《") + strFileName + I18NMessage.get(DataFromNewshoo.class, "DataFromNewshoo.label3", "》路径存在并且能够正常访问)"));
			ex.printStackTrace(System.err);
			strError = "false";
		}
		finally{
			try{
				if (fos != null) fos.close();
			}
			catch (Exception ex){}		
		}

		// Stops here so the server is never asked to load a file that failed to write.
		if (strError != null) return strError;

		//装入该文档
		try{
			strError = CMy3WLib.getURLContent(Server + "/wcm/doc/batch_unzip.jsp?source=radar&filename=" + strFileName);
			// A reply containing "[success]" maps to "true" and anything else to "false". If the
			// request throws, or returns null so that indexOf throws, the catch leaves strError
			// null, so callers can also receive null.
			strError = ((strError.indexOf("[success]") != -1) ? "true" : "false");
		}
		catch (Exception ex){
			System.err.println(I18NMessage.get(DataFromNewshoo.class, "DataFromNewshoo.label4", "[DataFromNewshoo:importData]临时文件名[")  + strFileName + I18NMessage.get(DataFromNewshoo.class, "DataFromNewshoo.label5", "]批量装载失败!"));
			ex.printStackTrace(System.out);
		}

		return strError;
	}

	/*******************************************************
	 * 循环调用testNewsHoo，输出每次的耗时
	 *@param  args  The command line arguments
	 */
	public static void main( String[] args )
	{
		long lStart = 0, lEnd = 0;
		// In the first pass lStart is 0, so the printed value is the raw current time in
		// milliseconds. Later passes print the gap between iteration starts: the test duration
		// plus the 1000 ms sleep.
		for(int i = 0;i<100;i++){
			lStart = lEnd;
			lEnd = System.currentTimeMillis();
			System.out.println(lEnd - lStart);

			DebugTimer currTimer = new DebugTimer();
			currTimer.start();
			testNewsHoo();
			currTimer.stop();

			System.out.println(currTimer.getTime());
			try{
				Thread.sleep(1000);
			}
			catch(Exception ex){}
		}
	}

	/**
	 * 通过soap调用importData进行测试
	 */
	public static void testNewsHoo(){
		try{
			System.out.println(I18NMessage.get(DataFromNewshoo.class, "DataFromNewshoo.label6", "调试DataFromNewsHoo接口！"));
			URL url = new URL("http://192.168.12.9:8080/soap/servlet/rpcrouter");
			Call call = new Call();
			call.setTargetObjectURI("urn:DataFromNewsHoo");
			call.setMethodName("importData");
			call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
	
			Vector params = new Vector();
			// A single read fills a fixed 500000-byte buffer, and only the bytes that read returns
			// are encoded. If the read fails, nFileLen stays 0 and an empty payload is sent.
			String inFileName = "c:\\document.zip";
			int nFileLen = 0;
			byte[] inBytes = new byte[500000];
			BufferedInputStream bis = null;
			try{
				bis = new BufferedInputStream(new FileService(inFileName).getInputStream());
				nFileLen = bis.read(inBytes);
				bis.close();
			}
			catch (IOException ioe){
				System.err.println("Problem reading file 1");
			}
			finally{
				if(bis != null)
					bis.close();
			}
			String strData = Base64.encode(inBytes,0,nFileLen);	//收集结果Zip

			params.addElement(new Parameter("inBytes", String.class, strData, null));
			params.addElement(new Parameter("Server", String.class, "http://192.168.12.9:8080", null));
			call.setParams(params);
			// The call is invoked with an empty SOAP action.
			Response resp = call.invoke(url, "");
			// A fault prints its code and string. Otherwise the printed value is importData's
			// return string.
			if (resp.generatedFault()){
				Fault fault = resp.getFault();
				System.out.println("the call failed: ");
				System.out.println("  Fault Code   = " + fault.getFaultCode());
				System.out.println("  Fault String = " + fault.getFaultString());
			}
			else{
				Parameter result = resp.getReturnValue();
				System.out.println(result.getValue().toString());
				System.out.println("Done");
			}
		}
		catch (Exception ex){
			ex.printStackTrace(System.out);
		}
	}

}
