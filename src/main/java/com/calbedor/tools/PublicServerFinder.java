/*
 * Walks a fixed app directory and prints each jsp that calls LocaleServer.getString but references
 * neither public_server.jsp nor public_processor.jsp and lacks a page import of LocaleServer, then
 * prints how many were found.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CharsetDetector;

import java.io.File;

/*
 * 查找出未引用 public_server.jsp的页面
 * */
public class PublicServerFinder {

	public static void main(String[] args) throws CMyException {
		File f = new File("D:/workspace3/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/app");
		analyze(f);
		System.out.println("files num is :"+count);		
	}
	
	/**
	 * Shared by the whole recursion and never reset, so repeated calls to analyze keep adding to
	 * it.
	 */
	static int count = 0;
	private static void analyze(File path) throws CMyException{
		String sPath = path.getAbsolutePath();
		if (path.isDirectory()){		
			// A directory whose absolute path contains "39" is skipped with everything beneath it.
			if (sPath.indexOf("39")!=-1) return;
			File[] files=path.listFiles();
			for(int i=0;i<files.length;i++)
				analyze(files[i]);	
		} else{
			if (!sPath.endsWith(".jsp")) return;		
			// The encoding is detected per file before reading.
			String str = CMyFile.readFile(sPath, CharsetDetector.detect(sPath));		
			if (str.indexOf("public_server.jsp")<0 && str.indexOf("LocaleServer.getString")!=-1) {
				if (str.indexOf("page import=\"com.calbedor.presentation.locale.LocaleServer\"")<0) {
					if (str.indexOf("public_processor.jsp")<0) {
						System.out.println(sPath);
						count++;
					}
				}
			}
			
		}
		
	}
	
}
