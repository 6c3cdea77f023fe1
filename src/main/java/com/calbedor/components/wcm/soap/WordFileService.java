/*
 * Stores uploaded file content on the server when its extension is on an allowed list. Base64
 * input flows through sendFileBase64 to receiveFileByBase64, which decodes it, and on to
 * receiveFileByBytes. That method checks the extension, asks a server page for a target path,
 * takes the path out of the reply's FULL_PATH tag, and writes the bytes there. It returns the last
 * path segment as the file name, or "" on a rejected extension or I/O failure. The
 * allowed-extension list is static state shared by all callers and can be replaced with
 * setValidFileExts.
 */
package com.calbedor.components.wcm.soap;

import com.calbedor.infra.I18NMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.soap.encoding.soapenc.Base64;

public class WordFileService {
	/**
	 * Kept with a semicolon at both ends, so each allowed extension can be matched as a whole
	 * token ";EXT;".
	 */
	private static String s_sValidFileExts = null;

	static {
		s_sValidFileExts = ";" + "GIF;JPG;JPEG;BMP;PNG;MHT;DOC;ZIP;";
	}

	private static boolean isValidFileExt(String sExt) {
		if (sExt != null && sExt.trim().length() > 0) {
			// The input is trimmed and upper-cased and then wrapped in semicolons. For example, "
			// jpg " becomes ";JPG;", which is found. "JP" becomes ";JP;", which is not found, so
			// partial names never match.
			return getValidFileExts().indexOf(";" + sExt.trim().toUpperCase() + ";") >= 0;
		} else {
			return false;
		}
	}

	private static String getAbsoluteFileByXMLStr(byte[] arrBuffer) {
		return getAbsoluteFileByXMLStr(new String(arrBuffer));
	}

	/**
	 * Returns "" when the text is empty, when the opening tag is missing, or when no closing tag
	 * follows it.
	 */
	private static String getAbsoluteFileByXMLStr(String sXMLStr) {
		if (sXMLStr == null || sXMLStr.length() <= 0) {
			return "";
		}

		String strFullFilePath = "";
		String strFULL_PATH = "<FULL_PATH>";
		// 取出服务器返回的文件绝对路径
		int nCurrPos = sXMLStr.indexOf(strFULL_PATH);
		if (nCurrPos < 0) {
			return "";
		}
		String strFULL_PATH_END = "</FULL_PATH>";
		int nPosEnd = sXMLStr.indexOf(strFULL_PATH_END, nCurrPos);
		if (nPosEnd < 0) {
			return "";
		}
		// The start skips past the opening tag. For example, "<FULL_PATH>/d/f.doc</FULL_PATH>"
		// gives start 11 and yields "/d/f.doc".
		return sXMLStr.substring(nCurrPos + strFULL_PATH.length(), nPosEnd);
	}

	/**
	 * 接收Base64编码的文件内容，保存到服务器指定的路径下并返回文件名
	 */
	public static String sendFileBase64(String sBase64Str, String sReqPath, String sFileExt) throws IOException {
		return receiveFileByBase64(sBase64Str, sReqPath, sFileExt);
	}

	public static String receiveFileByBase64(String sBase64Str, String sReqPath, String sFileExt) throws IOException {
		return receiveFileByBytes(Base64.decode(sBase64Str), sReqPath, sFileExt);
	}

	public static String receiveFileByBytes(byte[] arrBytes, String strApplicationPath, String strFileExt) throws IOException {
		// An extension that is not allowed returns "" before any request is made to the server.
		if (!isValidFileExt(strFileExt)) {
			System.out.println(I18NMessage.get(WordFileService.class,"WordFileService.label1","导入数据失败！文件名[") + strFileExt
					+ I18NMessage.get(WordFileService.class,"WordFileService.label2","]非法！"));
			return "";
		}

		String strFullFilePath = "";
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			byte[] arrBuffer = new byte[1024];
			// 根据参数构建湖URL
			URL url = new URL(strApplicationPath + "/wcm/doc/soap/getnextfile.jsp?fileExt=" + strFileExt);
			// 打开一个URL实例
			is = url.openStream();
			// 取出服务器返回的文件绝对路径
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int nLen;
			while ((nLen = is.read(arrBuffer, 0, arrBuffer.length)) != -1) {
				baos.write(arrBuffer, 0, nLen);
			}
			strFullFilePath = getAbsoluteFileByXMLStr(baos.toByteArray());
			fos = new FileOutputStream(strFullFilePath);
			fos.write(arrBytes);
		} catch (IOException ioe) {
			System.out.println(I18NMessage.get(WordFileService.class,"WordFileService.label3","获取有效的文件名失败！"));
			ioe.printStackTrace();
			// Resetting the path makes extractFileName below return "", which is how callers learn
			// of the failure.
			strFullFilePath = "";
		} finally {
			// Both streams are closed here whether or not the transfer succeeded. An IOException
			// raised while closing leaves the method through its throws clause.
			if (fos != null) {
				fos.close();
			}
			if (is != null) {
				is.close();
			}
		}
		return extractFileName(strFullFilePath);
	}

	private static String extractFileName(String sPathname) {
		// lastIndexOf returns -1 when there is no separator, so +1 keeps the whole string. On a
		// system using '/', "/d/f.doc" gives "f.doc", and "" gives "".
		return sPathname.substring(sPathname.lastIndexOf(File.separatorChar) + 1);
	}

	public static String getValidFileExts() {
		return s_sValidFileExts;
	}

	/**
	 * Null or blank input leaves the current list unchanged. Other input is trimmed and wrapped in
	 * semicolons; for example, "GIF;PNG" becomes ";GIF;PNG;". Entries must be upper case to match,
	 * because isValidFileExt upper-cases the extension it checks.
	 */
	public static void setValidFileExts(String sFileExts) {
		if (sFileExts == null || sFileExts.trim().length() <= 0) {
			return;
		}
		String sFileExt = sFileExts.trim();
		if (sFileExt.charAt(sFileExt.length() - 1) != ';') {
			sFileExt += ';';
		}
		if (sFileExt.charAt(0) != ';') {
			sFileExt = ';' + sFileExt;
		}
		s_sValidFileExts = sFileExt;
	}
}
