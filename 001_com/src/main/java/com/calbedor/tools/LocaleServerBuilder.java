/*
 * Rebuilds a translated LocaleServer properties file from the keys the pages currently use. main
 * takes the page root and the standard properties file, and has LocaleServerCollector.main write
 * the collected keys to a timestamped temporary file beside the standard file. It then backs up
 * the standard file as .bak and runs PropertiesVARProcessor on the temporary and standard files,
 * passing the standard file's directory for every path argument. Finally it deletes the temporary
 * file.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.PropertiesVARProcessor;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * 收集jsp文件中的LocaleServer资源，<br/>
 * 并结合已经翻译好的标准LocaleServer资源文件进行处理<br/>
 */
public class LocaleServerBuilder
{

	private static Logger logger = Logger.getLogger(LocaleServerBuilder.class);

	public static void main(String[] args) throws Exception
	{
		if(args.length<2)
		{
			StringBuffer sbInfo = new StringBuffer(200);
			sbInfo.append("指定的参数不符合要求，需要两个参数\n");
			sbInfo.append("第一个参数指定需要处理的目录：\n");
			sbInfo.append("如：\n");
			sbInfo.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/app/");
			sbInfo.append("\n第二个参数指定已经翻译好的标准LocaleServer资源文件：\n");
			sbInfo.append("如：\n");
			sbInfo.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/locale/presentation_en.properties\n");
			logger.error(sbInfo);
			return;
		}
		String sRootPath = args[0].replace('/',File.separatorChar).replace('\\',File.separatorChar);
		// Makes the root end with a separator before it is handed to the collector.
		sRootPath = CMyString.setStrEndWith(sRootPath,File.separatorChar);
		
		String sStandardLocaleFile = args[1].replace('/',File.separatorChar).replace('\\',File.separatorChar);
		
		String sLocaleFilePath = CMyFile.extractFilePath(sStandardLocaleFile);
		// The millisecond timestamp gives each run its own temporary file name.
		String sTmpFileName = "jsp-locale-"+System.currentTimeMillis()+".properties";
		String sTmpFileFullName = sLocaleFilePath + sTmpFileName;
		
		//根据jsp文件生成相应的LocaleServer资源文件
		LocaleServerCollector.main(new String[]{sRootPath,sTmpFileFullName});
		
		//翻译现有的LocaleServer资源文件
		CMyFile.copyFile(sStandardLocaleFile,sStandardLocaleFile+".bak");//需要备份原文件
		// Runs only after the backup copy exists, so the earlier content is kept in the .bak file.
		new PropertiesVARProcessor(sLocaleFilePath,sLocaleFilePath,sLocaleFilePath,sLocaleFilePath).process(sTmpFileFullName,sStandardLocaleFile);
		
		//删除临时生成的文件
		CMyFile.deleteFile(sTmpFileFullName);
	}

}
