/*
 * Runs Localizer2 over a source tree, then merges the collected variables into the standard locale
 * file. Paths are normalized the same way Localizer2 does, so the .tmp and .properties names built
 * here match the files it reads and writes. An existing <lang>.properties is copied to .bak before
 * PropertiesVARProcessor gets the temp and standard files.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.PropertiesVARProcessor;
import com.calbedor.infra.util.store.FileService;

import java.io.File;

public class Localizer2Builder {
	public static void main(String[] args) throws Exception {
		if(args.length < 5){
			System.err.println("至少需要传入五个参数，请参考main方法的javadoc说明");
			return;
		}
		String sRootPath = CMyString.setStrEndWith(args[0].replace('/', File.separatorChar).replace('\\', File.separatorChar), File.separatorChar);;
		String sTargetPath = CMyString.setStrEndWith(args[1].replace('/', File.separatorChar).replace('\\', File.separatorChar), File.separatorChar);;
		String sChineseLocaleFilePath = CMyString.setStrEndWith(args[2].replace('/', File.separatorChar).replace('\\', File.separatorChar), File.separatorChar);;
		String sLang =args[3];
		String sTmpLocaleFile = sChineseLocaleFilePath + sLang + ".properties.tmp";
		String sStandardLocaleFile = sChineseLocaleFilePath + sLang + ".properties";
		
		Localizer2 oLocalizer = new Localizer2(sRootPath,sTargetPath,sChineseLocaleFilePath,sLang);
		// Always true after the length check above.
		if(args.length >= 5){
			oLocalizer.setRecordLocaleProps("true".equalsIgnoreCase(args[4]));
		}
		if(args.length >= 6){
			oLocalizer.setToTransPaths(args[5].split(","));
			System.out.println("将分析指定目录"+args[5]+"下的页面文件");
		}
		try {
			oLocalizer.localize();
		} catch (CMyException e) {
			e.printStackTrace();
		}

		// 备份原始标准变量文件到.bak
		if(new FileService(sStandardLocaleFile).exists()){
			CMyFile.copyFile(sStandardLocaleFile,sStandardLocaleFile+".bak");
		}

		// 合并变量文件
		PropertiesVARProcessor oVARProcessor = new PropertiesVARProcessor(
				sChineseLocaleFilePath,				
				sChineseLocaleFilePath,
				sChineseLocaleFilePath,
				sChineseLocaleFilePath
					);
		oVARProcessor.process(sTmpLocaleFile, sStandardLocaleFile);

	}
}
