/*
 * Merges JSP LocaleServer.getString keys and default texts into a translated properties file. It
 * first collects them into a temporary file next to the target, then copies the target to a .bak
 * file. Next it merges the temporary file into the target with PropertiesVARProcessor, and finally
 * deletes the temporary file.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.PropertiesVARProcessor;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * <p>
 * 文件名称： LocaleServerBuilder.java
 * </p>
 * <p>
 * 功能说明：国际化编译的工具类
 * </p>
 * <p>
 * 使用说明： 有两个参数
 * 参数一：需要处理的目录。
 * 参数二：已经翻译好的标准LocaleServer资源文件
 * </p>
 */
public class LocaleServerBuilder {
	/**
	 * The Constant logger.
	 */
	private static Logger logger = Logger.getLogger(LocaleServerBuilder.class);
	
	/**
	 * <p>
	 * 功能描述：主方法入口
	 * </p>
	 * 先收集目录下JSP中的LocaleServer资源，再合并到指定的资源文件中（原文件备份为.bak）
	 * @param args
	 *            the arguments
	 * @throws Exception
	 *             the exception
	 */
	public static void main(String[] args) throws Exception {
		if(args.length<2) {
			StringBuffer sb = new StringBuffer(200);
			sb.append("指定的参数不符合要求，需要两个参数\n");
			sb.append("第一个参数指定需要处理的目录：\n");
			sb.append("如：\n");
			sb.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/app/");
			sb.append("\n第二个参数指定已经翻译好的标准LocaleServer资源文件：\n");
			sb.append("如：\n");
			sb.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/locale/presentation_en.properties\n");
			logger.error(sb);
			return;
		}	
		// Separators are normalised to the platform's and a trailing separator is ensured before
		// the directory is passed to the collector.
		String dir = CMyString.setStrEndWith(args[0].replace('/', File.separatorChar).replace('\\', File.separatorChar), File.separatorChar);
		
		String fileDes = args[1].replace('/', File.separatorChar).replace('\\', File.separatorChar);
		String filePath = CMyFile.extractFilePath(fileDes);	
		// The millisecond timestamp gives the temporary file a name unlikely to match an existing
		// file in the target's directory.
		String target = "jsp-locale-" + System.currentTimeMillis() + ".properties";
		
		LocaleServerCollector.main(new String[] { dir, filePath + target });
		// The copy is taken before the merge runs, so the .bak file holds the target's prior
		// content.
		CMyFile.copyFile(fileDes, fileDes + ".bak");
		
		PropertiesVARProcessor processor = new PropertiesVARProcessor(filePath,
				filePath, filePath, filePath);
		processor.process(filePath + target, fileDes);
		CMyFile.deleteFile(filePath + target);
	}
}
