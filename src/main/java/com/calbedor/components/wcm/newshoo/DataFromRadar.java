/*
 * Receives data for import on the server side. importData2 writes an attachment to a
 * server-assigned temp file and triggers the batch-unzip page. importData writes an XML string,
 * with a GBK declaration, to a server-given path and calls the same page. getChannelXML returns
 * the <SITES> block of the channel-tree page, and getMajorVersion reports 2. A server-given path
 * is written only if isInTempFolder places it under the local ST folder, and readAll turns each
 * response stream into a string.
 */
package com.calbedor.components.wcm.newshoo;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.activation.DataHandler;

/**
 * 服务器端Web service接口。
 */
public class DataFromRadar {
	/**
	 * Returns the path between <FULL_PATH> tags, or null on an I/O error, a missing tag or a path
	 * outside the temp folder.
	 */
	public String getTempFileName(String currPageSite, String strFullFileExt) {
		String strContent = null;

		URL url = null;
		InputStream in = null;
		try {
			url = new URL(currPageSite
					+ "/wcm/doc/soap/getTempFileName.jsp?fileExt="
					+ strFullFileExt);
			in = url.openStream();

			strContent = readAll(in);
			int nStartPos = strContent.indexOf("<FULL_PATH>");
			int nEndPos = strContent.indexOf("</FULL_PATH>", nStartPos);
			if (nStartPos < 0 || nEndPos < 0) {
				return null;
			}
			strContent = strContent.substring(nStartPos
					+ "<FULL_PATH>".length(), nEndPos);
			if (!isInTempFolder(strContent)) {
				return null;
			}
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
			strContent = null;
		}
		return strContent;
	}

	/**
	 * zipFullName is passed as the extension for the temp name. No .zip suffix is checked, but an
	 * existing file is still refused.
	 */
	public String importData2(DataHandler inBytes,
			String Server, String zipFullName) {
		String strFullFileName = null;
		String exCode = null;

		strFullFileName = getTempFileName(Server, zipFullName);
		if (strFullFileName == null || new File(strFullFileName).exists()) {
			System.err.println(I18NMessage.get(DataFromRadar.class, "DataFromRadar.label1", "[DataFromRadar:importData2]没有生成临时文件名!(请确认/wcm/soap/getTempFileName.jsp存在并且能够正常访问)"));
			return "false";
		}
		FileOutputStream out = null;
		try {
			System.out.println("strFileName:" + strFullFileName);
			out = new FileOutputStream(strFullFileName);
			// Streams the attachment straight into the file.
			inBytes.writeTo(out);
		} catch (IOException ex1) {
			System.err.println(I18NMessage.get(DataFromRadar.class, "DataFromRadar.label2", "[DataFromRadar:importData2]临时文件名写入不失败!(请确认《")+strFullFileName+I18NMessage.get(DataFromRadar.class, "DataFromRadar.label3", "》路径存在并且能够正常访问)"));
			ex1.printStackTrace(System.err);
			exCode = "false";
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception ex) {
			}
		}
		if (exCode != null) {
			return exCode;
		}

		try {
			// If the request throws, exCode stays null and null is returned.
			exCode = CMy3WLib
					.getURLContent(Server
							+ "/wcm/doc/batch_unzip.jsp?source=radar&filename="
							+ strFullFileName);

			if (exCode.indexOf("[success]") != -1) {// 成功
				exCode = "true";
			} else {// 不成功
				exCode = "false";
			}

		} catch (Exception ex) {
			System.err.println(I18NMessage.get(DataFromRadar.class, "DataFromRadar.label4", "[DataFromRadar:importData2]临时文件名[")+strFullFileName+I18NMessage.get(DataFromRadar.class, "DataFromRadar.label5", "]批量装载失败!"));
			ex.printStackTrace(System.out);
		}
		return exCode;
	}

	/**
	 * Returns "true" or "false" after the unzip request. It returns "" if any step throws or the
	 * path lies outside the temp folder.
	 */
	public String importData(String Server, String xmlStr) {
		String strResult = "";

		String strFullFileName = "";
		BufferedInputStream in = null;
		try {
			URL url = new URL(Server + "/wcm/doc/soap/getfilename.jsp");
			in = new BufferedInputStream(url.openStream());

			String strContent = readAll(in);
			int nStartPos = strContent.indexOf("<TEMP_PATH>");
			int nEndPos = strContent.indexOf("</TEMP_PATH>", nStartPos);
			// Tags are not checked here; a missing </TEMP_PATH> makes substring throw, and the
			// method returns "".
			strFullFileName = strContent.substring(nStartPos
					+ "<TEMP_PATH>".length(), nEndPos);
			try {
				in.close();
			} catch (Exception e) {
			}

			if (isInTempFolder(strFullFileName)) {
				String strXml = "<?xml version='1.0'" + " encoding='GBK'?>"
						+ xmlStr;

				// Creates the parent folder before writing.
				CMyFile.makeDir(CMyFile.extractFilePath(strFullFileName), true);
				CMyFile.writeFile(strFullFileName, strXml);

				// 开始请求newsHoo
				url = new URL(Server + "/wcm/doc/batch_unzip.jsp?source="
						+ "radar" + "&filename=" + strFullFileName);
				in = new BufferedInputStream(url.openStream());

				// The reply is trimmed and any text containing "[success]" maps to "true".
				strResult = readAll(in).trim();
				if (strResult.indexOf("[success]") != -1) {// 成功
					strResult = "true";
				} else {// 不成功
					strResult = "false";
				}
				try {
					in.close();
				} catch (Exception e) {
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}

		return strResult;
	}

	/**
	 * 功能说明: 返回接口主版本号
	 * 
	 * @return int
	 */
	public int getMajorVersion() {
		return 2;
	}

	/**
	 * 功能说明: 获取频道
	 */
	public String getChannelXML(String Server) {
		// Returns "" if the fetch throws, or whatever it holds at the point of the exception.
		String sXMLData = "";

		try {
			String url = Server + "/wcm/doc/soap/getchnltree.jsp";
			sXMLData = CMy3WLib.getURLContent(url);

			int nStartPos = sXMLData.indexOf("<SITES>");
			int nEndPos = sXMLData.indexOf("</SITES>", nStartPos + 1);

			// The end index adds the closing tag's length, so for "x<SITES>a</SITES>" the result
			// is "<SITES>a</SITES>", both tags included.
			sXMLData = sXMLData.substring(nStartPos, nEndPos + "</SITES>"
					.length());
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}

		return sXMLData;
	}

	/**
	 * 服务器给出的文件是否在临时文件（ST）的本地目录之下：数据只写入该目录
	 */
	private static boolean isInTempFolder(String sFullFileName) throws IOException {
		// The IOException from canonicalizing propagates to the caller: getTempFileName catches it
		// and returns null, and importData falls into its catch-all and returns "".
		String sTempPath = FilesMan.getFilesMan().getPathConfigValue("ST", FilesMan.PATH_LOCAL);
		return sTempPath != null && new File(sFullFileName).getCanonicalPath()
				.startsWith(new File(sTempPath).getCanonicalPath() + File.separator);
	}

	/**
	 * Reads 1024-byte chunks until -1 and decodes them with the platform default charset. It
	 * leaves the stream open for the caller.
	 */
	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int nReadCounts;
		while ((nReadCounts = in.read(buff, 0, buff.length)) != -1) {
			bos.write(buff, 0, nReadCounts);
		}
		return new String(bos.toByteArray());
	}
}
