/*
 * Imports a Base64-encoded zip sent over a SOAP call. importData first calls getTempFileName,
 * which asks the server's temp-name page for a path. It accepts that path only if isInTempFolder
 * places it under the local ST temp folder. importData then writes the decoded bytes there and
 * calls the server's batch-unzip page, answering with the string "true" or "false". main and
 * testNewsHoo are a debugging harness: they read a local zip, Base64-encode it and call importData
 * remotely through an Apache SOAP Call, 100 times with timing.
 */
package com.calbedor.components.wcm.newshoo;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.DebugTimer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import org.apache.soap.Fault;
import org.apache.soap.encoding.soapenc.Base64;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

/**
 * 服务器端Web service接口。
 */
public class DataFromNewshoo {
	/**
	 * Fetches the temp-name page with the wanted extension and returns the text between
	 * <FULL_PATH> and </FULL_PATH>. It returns null if the fetch fails, a tag is missing or the
	 * path lies outside the temp folder.
	 */
	public String getTempFileName(String currPageSite, String strFullFileExt) {
		String strContent = null;

		try {
			strContent = CMy3WLib.getURLContent(currPageSite
					+ "/wcm/soap/getTempFileName.jsp?fileExt=" + strFullFileExt);
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
		if (strContent == null) {
			return null;
		}
		int nStartPos = strContent.indexOf("<FULL_PATH>");
		// The closing tag is searched from the opening tag's position, so a closing tag earlier in
		// the page is not matched.
		int nEndPos = strContent.indexOf("</FULL_PATH>", nStartPos);
		if (nStartPos < 0 || nEndPos < 0) {
			return null;
		}
		// For "<FULL_PATH>/st/a.zip</FULL_PATH>", nStartPos is 0 and the substring runs from 11 to
		// nEndPos, giving "/st/a.zip".
		String strFileName = strContent.substring(nStartPos
						+ "<FULL_PATH>".length(), nEndPos);
		if (!isInTempFolder(strFileName)) {
			return null;
		}
		return strFileName;
	}

	/**
	 * 服务器给出的文件是否在临时文件（ST）的本地目录之下：数据只写入该目录
	 */
	private static boolean isInTempFolder(String sFullFileName) {
		// The temp root is the local path configured under "ST"; if none is configured, nothing is
		// accepted.
		String sTempPath = FilesMan.getFilesMan().getPathConfigValue("ST", FilesMan.PATH_LOCAL);
		// Canonical paths resolve ".." and links before comparing. The appended separator keeps a
		// sibling folder such as "ST2" from matching "ST", and it also rejects the root itself.
		try {
			return sTempPath != null && new File(sFullFileName).getCanonicalPath()
					.startsWith(new File(sTempPath).getCanonicalPath() + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Returns "true" or "false". It returns null if the unzip request throws, because exCode is
	 * still null then.
	 */
	public String importData(String inBytes, String Server) {
		String strFullFileName = null;
		String exCode = null;

		strFullFileName = getTempFileName(Server, "zip");
		// The name must end in .zip, ignoring case, and must not exist yet, so an existing file is
		// never overwritten.
		if (strFullFileName == null
				|| !strFullFileName.toLowerCase().endsWith(".zip")
				|| new File(strFullFileName).exists()) {
			System.err.println(I18NMessage.get(DataFromNewshoo.class, "DataFromNewshoo.label1", "[DataFromNewshoo:importDataFromNewshoo]没有生成临时文件名!(请确认/wcm/soap/getTempFileName.jsp存在并且能够正常访问)"));
			return "false";
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(strFullFileName);
			// The whole payload is decoded in memory before it is written.
			out.write(Base64.decode(inBytes));
		} catch (IOException ex1) {
			System.err.println(I18NMessage.get(DataFromNewshoo.class, "DataFromNewshoo.label2", "[DataFromNewshoo:importDataFromNewshoo]临时文件名写入不失败!(请确认《")+strFullFileName+I18NMessage.get(DataFromNewshoo.class, "DataFromNewshoo.label3", "》路径存在并且能够正常访问)"));
			ex1.printStackTrace(System.err);
			exCode = "false";
		} finally {
			// A failure to close is ignored; only a failed write is reported.
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception ex) {
			}
		}
		// exCode is set at this point only when the write failed.
		if (exCode != null)	return exCode;
		
		try{
			exCode = CMy3WLib.getURLContent(Server
				+ "/wcm/doc/batch_unzip.jsp?source=radar&filename="
				+ strFullFileName);
			
			// Any reply that contains "[success]" counts as a successful load.
			if(exCode.indexOf("[success]") != -1){//成功
				exCode = "true";
			}else{//不成功
				exCode = "false";
			}
			
		}catch(Exception ex){
			System.err.println(I18NMessage.get(DataFromNewshoo.class, "DataFromNewshoo.label4", "[DataFromNewshoo:importData]临时文件名[")+strFullFileName+I18NMessage.get(DataFromNewshoo.class, "DataFromNewshoo.label5", "]批量装载失败!"));
			ex.printStackTrace(System.out);
		}
		return exCode;
	}
	
	/**
	 * 用于调试
	 * @param args java.lang.String[]
	 */
	public static void main(String[] args) {
		long nTotalCost = 0;
		long nTmpStartTime = 0;
		// Prints the gap since the previous pass (on the first pass this is the raw clock, because
		// nTmpStartTime starts at 0), then the duration of the call, then sleeps one second.
		for (int i = 0; i < 100; i++) {
			long nLastStartTime = nTmpStartTime;
			nTmpStartTime = System.currentTimeMillis();
			System.out.println(nTmpStartTime - nLastStartTime);
			
			DebugTimer svr = new DebugTimer();
			svr.start();
			testNewsHoo();
			svr.stop();
			
			System.out.println(svr.getTime());
			try{
				Thread.sleep(1000);
			} catch(Exception ex){
				
			}
		}
	}

	/**
	 * 用于调试与newshoo的连通性
	 */
	public static void testNewsHoo() {
		// Initialize parameters
		try {
			System.out.println(I18NMessage.get(DataFromNewshoo.class, "DataFromNewshoo.label6", "调试DataFromNewsHoo接口！"));
			
			URL urlConnection = new URL(
					"http://192.168.12.9:8080/soap/servlet/rpcrouter");

			Call call = new Call();
			call.setTargetObjectURI("urn:DataFromNewsHoo");
			call.setMethodName("importData");
			call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

			Vector vctParams = new Vector();

			String strFilePaht = "c:\\document.zip";
			// Only one read is made, so at most FIXED bytes, or fewer if read returns less, are
			// encoded and sent.
			final int FIXED = 500000; // 设置文件缓冲大小
			byte[] buff = new byte[FIXED];
			int nReadCounts = 0;
			BufferedInputStream reader = null;
			try {
				reader = new BufferedInputStream(new FileInputStream(
						strFilePaht));
				nReadCounts = reader.read(buff); // 获得读取的字节数
				reader.close(); // 关闭文件
			} catch (IOException io) {
				System.err.println("Problem reading file 1");
			} finally {
				if (reader != null) {
					reader.close();
				}
			}

			// If opening the file failed, nReadCounts is still 0 and an empty string is sent.
			String inBytes = Base64.encode(buff, 0, nReadCounts);

			vctParams.addElement(new Parameter("inBytes", String.class, inBytes,
					null));
			vctParams.addElement(new Parameter("Server", String.class,
					"http://192.168.12.9:8080", null));

			call.setParams(vctParams);
			// The call is invoked with an empty SOAPAction.
			Response resp = call.invoke(urlConnection, "");

			if (resp.generatedFault()) {
				Fault fault = resp.getFault();
				System.out.println("the call failed: ");
				System.out.println("  Fault Code   = " + fault.getFaultCode());
				System.out.println("  Fault String = " + fault.getFaultString());
			} else {
				Parameter result = resp.getReturnValue();
				// Get the value of the parameter returned from the remote method.
				System.out.println(result.getValue().toString());
				System.out.println("Done");
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
}
