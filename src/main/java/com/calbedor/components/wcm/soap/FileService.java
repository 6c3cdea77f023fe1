/*
 * Asks a server page for a storage path matching the given file extension, reads that page's whole
 * reply into memory, and takes the full path and file name from the reply's FULL_PATH and
 * FILE_NAME tags. It then writes the given bytes to that path and returns only the file name. Any
 * IOException is printed and turned into an empty name.
 */
package com.calbedor.components.wcm.soap;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileService {
	/**
	 * 向服务器获取文件的保存路径，并将文件内容保存至此路径下，返回文件名
	 * 
	 * @param MHT
	 *            文件内容
	 * @param strApplicationPath
	 *            需要保存的附件的Servlet路径
	 * @param strFileExt
	 *            附件的文件名后缀
	 */
	public static String sendFile(byte[] MHT,String strApplicationPath, String strFileExt) throws IOException {
		String strFullFilePath = "";
		String strFileName = "";

		try {
			byte[] arrBuffer = new byte[1024];
			// 根据参数构建湖URL
			URL url = new URL(strApplicationPath+ "/wcm/doc/soap/getnextfile.jsp?fileExt=" + strFileExt);
			// 打开一个URL实例
			InputStream is = url.openStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				int nRead;
				// Reads in 1024-byte chunks until end of stream, so the reply is complete before
				// the tags are searched.
				while ((nRead = is.read(arrBuffer, 0, arrBuffer.length)) != -1) {
					bos.write(arrBuffer, 0, nRead);
				}
			} finally {
				is.close();
			}
			// 取出服务器返回的文件绝对路径及文件名
			String strBuffer = new String(bos.toByteArray());
			int nCurrPos = strBuffer.indexOf("<FULL_PATH>");
			// The offset 11 is the length of both "<FULL_PATH>" and "<FILE_NAME>". For example,
			// with "<FULL_PATH>/x/a.doc</FULL_PATH>" at position 0, the substring runs from 11 up
			// to the closing tag, giving "/x/a.doc".
			strFullFilePath = strBuffer.substring(nCurrPos + 11, strBuffer.indexOf("</FULL_PATH>", nCurrPos));
			nCurrPos = strBuffer.indexOf("<FILE_NAME>");
			strFileName = strBuffer.substring(nCurrPos + 11, strBuffer.indexOf("</FILE_NAME>", nCurrPos));
			FileOutputStream fos = new FileOutputStream(strFullFilePath);
			fos.write(MHT);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace(System.err);
			// Callers detect failure by an empty returned name, since the IOException is not
			// rethrown from inside this block.
			strFileName = "";
		}
		return strFileName;
	}

}
