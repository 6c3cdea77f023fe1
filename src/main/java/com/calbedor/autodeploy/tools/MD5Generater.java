/*
 * Command-line entry that takes the web application path and an optional output path, and
 * normalises both slash kinds in the application path to the platform separator. It hands both
 * paths to MediaFilesMD5Digest, runs digest() and reports the output path.
 */
package com.calbedor.autodeploy.tools;

import com.calbedor.infra.util.CMyString;
import com.calbedor.tools.MediaFilesMD5Digest;

import java.io.File;

/**
 * 获取媒体文件的MD5加密信息并存入文件
 *
 */
public class MD5Generater
{

	public static void main(String[] args)
	{
		String sAppPath = "D:\\TRS\\TRSWCMV65_07221\\Tomcat\\webapps\\wcm";

		if(args.length > 0)
		{
			sAppPath = args[0];
			sAppPath = CMyString.replaceStr(sAppPath, "/", File.separator);
			sAppPath = CMyString.replaceStr(sAppPath, "\\", File.separator);
		}
		
		// Without a second argument the output goes to wcm.properties inside the application
		// directory.
		String sMD5FilePath = CMyString.setStrEndWith(sAppPath, File.separatorChar) + "wcm.properties";
		if(args.length > 1)
		{
			sMD5FilePath = args[1];
		}
		
		try
		{	
			MediaFilesMD5Digest digest = new MediaFilesMD5Digest(sAppPath, sMD5FilePath);
			digest.digest();
			
			System.out.println("generate media files MD5 datas finished!");
			System.out.println("The MD5 file is [" +sMD5FilePath +"]");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
