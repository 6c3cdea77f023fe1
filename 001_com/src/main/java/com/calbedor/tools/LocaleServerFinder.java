/*
 * Recursively walks a fixed directory and prints each .jsp file that calls LocaleServer.getString
 * but contains none of public_server.jsp, public_processor.jsp or the LocaleServer page import. It
 * then prints how many such files it found, counted in the static i.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

public class LocaleServerFinder
{
	public static void main(String[]args)throws CMyException
	{
		String sPath = "D:/workspace3/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/app";
		FileStore oFile = new FileService(sPath);
		analyze(oFile);
		System.out.println("files num is :"+i);
	}
	static int i=0;
	private static void analyze(FileStore oFile) throws CMyException
	{
		String sFileName = oFile.getAbsolutePath();
		if(oFile.isDirectory())
		{
			// A directory whose absolute path contains "39" is skipped along with its whole
			// subtree. The loop below declares its own i, which shadows the static counter.
			if(sFileName.indexOf("39")!=-1)return;
				
			FileStore[]oFiles = oFile.listFiles();
			for(int i=0;i<oFiles.length;i++)
			{
				analyze(oFiles[i]);
			}
			return;
		}
		if(!sFileName.endsWith(".jsp"))return;
		
		String sEncoding = CharsetDetector.detect(sFileName);
		String sContent = CMyFile.readFile(sFileName,sEncoding);
		if(sContent.indexOf("public_server.jsp")<0
				&& sContent.indexOf("LocaleServer.getString") != -1
				&& sContent.indexOf("page import=\"com.calbedor.presentation.locale.LocaleServer\"")<0
				&& sContent.indexOf("public_processor.jsp") < 0)
		{
			System.out.println(sFileName);
			i++;
		}
	}

}
