/*
 * Runs Localizer2 with the same arguments as Localizer2.main, except that at least five are
 * required, then builds the final properties file from the temporary one. An existing
 * <lang>.properties is first copied to a .bak file. PropertiesVARProcessor then reads
 * <lang>.properties.tmp and writes <lang>.properties, with the locale directory given for all four
 * of its constructor paths.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.PropertiesVARProcessor;

import java.io.File;

/**
 * 调用{@link Localizer2}本地化页面，并由记录下的临时属性文件生成国际化属性文件，
 * 原有的属性文件先备份为<i>.bak</i>文件。
 */
public class Localizer2Builder {
    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("至少需要传入五个参数，请参考main方法的javadoc说明");
            return;
        }
        String sRootPath = CMyString.setStrEndWith(args[0].replace('/', File.separatorChar).replace('\\', File.separatorChar), File.separatorChar);
        String sTargetPath = CMyString.setStrEndWith(args[1].replace('/', File.separatorChar).replace('\\', File.separatorChar), File.separatorChar);
        String sLocaleFilePath = CMyString.setStrEndWith(args[2].replace('/', File.separatorChar).replace('\\', File.separatorChar), File.separatorChar);
        String sLang = args[3];
        String sTranTmpFilePath = sLocaleFilePath + sLang+".properties.tmp";
	String sTranFilePath = sLocaleFilePath + sLang+".properties";
        Localizer2 oLocalizer = new Localizer2(sRootPath, sTargetPath, sLocaleFilePath, sLang);
        if (args.length >= 5) {
            oLocalizer.setRecordLocaleProps("true".equalsIgnoreCase(args[4]));
        }

        //第六个参数：需要处理的目录
        if (args.length >= 6) {
            oLocalizer.setToTransPaths(args[5].split(","));
            System.out.println("将分析指定目录" + args[5] + "下的页面文件");
        }

        // localize prints its own errors, so the steps below run even after a failed walk.
        try {
            oLocalizer.localize();
        } catch (CMyException ex) {
            ex.printStackTrace();
        }

        if (new File(sTranFilePath).exists()) {
            CMyFile.copyFile(sTranFilePath,sTranFilePath+".bak");
        }

	PropertiesVARProcessor pp=new PropertiesVARProcessor(sLocaleFilePath,sLocaleFilePath,sLocaleFilePath,sLocaleFilePath);
	// This step runs whether or not record mode was switched on.
	pp.process(sTranTmpFilePath,sTranFilePath);
    }
}
