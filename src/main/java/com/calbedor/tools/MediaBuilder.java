/*
 * Builds the English locale resource files of a web application from its Chinese ones. init sets
 * the application root and the output folders in static fields, and processJavaScript,
 * processProperties and main read those fields, so init must run first. processJavaScript passes
 * each configured JavaScript pair to JavaScriptVARProcessor and then walks the app folder to find
 * each "_cn.js" file. processProperties does the same for the configured properties folders with
 * PropertiesVARProcessor. main chains these steps with Localizer2 and LocaleServerCollector and
 * regenerates the presentation properties before the properties pass.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.JavaScriptVARProcessor;
import com.calbedor.infra.util.PropertiesVARProcessor;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MediaBuilder {
	private static Logger logger = Logger.getLogger(MediaBuilder.class);
	private static String root;
	private static String releaseDir;
	private static String runtimeDir; //用于放置语言对应文件
	private static String baseDir;
	private static String basePath4CNAndEN;
	/**
	 * processJavaScript reads these in order; an entry whose first path ends in ".js" names one
	 * file pair, and any other entry names a pair of folders.
	 */
	private static List jsResources = new ArrayList();
	private static List propertiesResources;

	static {		
		// 一些无规律的资源文件配置信息，需要手工配置
		// {"源文件", "对比文件", "资源文件变量的引用路径（如果是模板文件('${xx.xx}')，则可以省略）"}
		jsResources.add(new String[] {"app\\js\\data\\locale\\","wcm_locales\\en\\app\\js\\data\\locale\\"});
		// The third element is relative to root, which init sets after this block has run.
		jsResources.add(new String[] {"app\\editor\\editor\\lang\\cn.js","app\\editor\\editor\\lang\\en.js",""});
		// Every entry here holds only a source folder and a compare folder, and processProperties
		// always passes baseDir as the fourth argument.
		propertiesResources = new ArrayList();
		propertiesResources.add(new String[] {
			"WEB-INF\\classes\\i18nmessage\\",
			"wcm_locales\\en\\WEB-INF\\classes\\i18nmessage\\", });
		propertiesResources.add(new String[] {
			"WEB-INF\\classes\\locale\\",
			"wcm_locales\\en\\WEB-INF\\classes\\locale\\"});	
		propertiesResources.add(new String[] {
			"WEB-INF\\classes\\wcm6-locale\\",
			"wcm_locales\\en\\WEB-INF\\classes\\wcm6-locale\\"});	
	}
	
	public static void init(String appDir, String releaseDir) {
		//应用根目录
		root = new File(appDir.replace('/', File.separatorChar).replace('\\', File.separatorChar)).getAbsolutePath();
		// Both '/' and '\\' become the system separator and the path is made absolute, then a
		// trailing separator is added so plain concatenation such as root + "app" works; on
		// Windows "E:/ws/WebApp" becomes "E:\\ws\\WebApp\\".
		root = CMyString.setStrEndWith(root, File.separatorChar);

		//英文版语言配置文件的存放根目录
		baseDir = root + "wcm_locales\\en\\";

		// This is the folder that processJavaScript searches for "_cn.js" files.
		basePath4CNAndEN = root + "app";

		//语言配置文件的生成目录（包括英文和独立生成的中文资源文件）
		MediaBuilder.releaseDir = releaseDir;

		//资源文件的替换目录，重新打包时候需要与现有包目录结构一致
		runtimeDir = new File(releaseDir).getParentFile().getAbsolutePath();
	}

	public static void processJavaScript() throws Exception {
		JavaScriptVARProcessor processor = null;
		for (int i = 0, size = jsResources.size(); i < size; ++i) {
			String[] resource = (String[]) jsResources.get(i);
			// A two-element entry gets baseDir as the fourth argument; the editor entry has "" as
			// its third element, so it gets root itself.
			processor = new JavaScriptVARProcessor(
				root + resource[0], root + resource[1], releaseDir,
				resource.length == 3 ? root + resource[2] : baseDir);
			// A path ending in ".js" names one file pair, which is passed again to process; folder
			// entries use the no-argument process.
			if (resource[0].endsWith(".js")) {
				processor.process(root + resource[0], root + resource[1]);
			} else {
				processor.process();
			}
		}
		
		//根据_cn.js语言文件，生成对应的_en.js英文语言文件
		logger.info("开始处理_cn.js与_en.js后缀文件的对比");
		// The filter only serves to walk the tree: a directory recurses through listFiles(this)
		// and answers false, and the outer result array is discarded, so all the work happens
		// inside accept.
		new File(basePath4CNAndEN).listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) {
					f.listFiles(this);
					return false;
				}

				if (!f.getName().endsWith("_cn.js")) {
					return false;
				}

				String source = f.getAbsolutePath();
				// The suffix is swapped in the same folder, so "menu_cn.js" becomes "menu_en.js".
				String target = source.substring(0, source.length()
						- "_cn.js".length())
						+ "_en.js";
				// The Chinese file is both the source and the compare file here, and root is the
				// fourth argument.
				JavaScriptVARProcessor p = new JavaScriptVARProcessor(source, source, releaseDir, root);
				try {
					//生成英文语言文件
					p.process(source, target);
				} catch (Exception e) {
					// A failure on one file is printed, and the walk goes on with the remaining
					// files.
					e.printStackTrace();
				}

				return true;
			}
		});
	}

	public static void processProperties() throws Exception {
		PropertiesVARProcessor processor = null;
		for (int i = 0, size = propertiesResources.size(); i < size; ++i) {
			String[] resource = (String[]) propertiesResources.get(i);
			// The folders are written with '\\': this system's separator in their place, as init
			// does for the root.
			String sSrc = (root + resource[0]).replace('\\', File.separatorChar);
			String sCompare = (root + resource[1]).replace('\\', File.separatorChar);
			processor = new PropertiesVARProcessor(
				sSrc, sCompare,
				releaseDir, baseDir.replace('\\', File.separatorChar));
			// No configured entry ends in ".properties", so each entry goes through the
			// folder-wide process().
			if (resource[0].endsWith(".properties")) {
				processor.process(sSrc, sCompare);
			} else {
				processor.process();
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		// With fewer than two arguments the method only logs the usage text and returns, without
		// touching any file.
		if (args.length < 2) {
			StringBuffer msg = new StringBuffer(200);
			msg.append("指定的参数不符合要求，需要两个参数\n");
			msg.append("第一个参数指定需要处理的工程WebApp目录：\n");
			msg.append("如：\n");
			msg.append("E:/MyWorkspace/TRS.WCM.V6.1.Std/SourceCode/WebApp/");
			msg.append("\n第二个参数指定中英文资源文件比较后，有中文的英文资源文件输出根目录：\n");
			msg.append("如：\n");
			msg.append("E:\\wcm65\\increase\\\n");
			logger.error(msg);
			return;
		}
		
		// This must come first, because every later step reads root, releaseDir or runtimeDir.
		init(args[0],args[1]);
		//要更新的语言类型
		Localizer2.main(new String[]{root,runtimeDir,"en","true"});
		
		//重新生成presentation.properties
		String propDir = root + "WEB-INF/classes/locale/";
		LocaleServerCollector.main(new String[]{root + "app", propDir  + "zh_CN.properties"});
		PropertiesVARProcessor p = new PropertiesVARProcessor(propDir, propDir, releaseDir, root);
		// Turns the collected zh_CN.properties into presentation_zh_CN.properties in the locale
		// folder.
		p.process(propDir + "zh_CN.properties", propDir + "presentation_zh_CN.properties");

		//删除临时文件
		CMyFile.deleteFile(propDir + "zh_CN.properties");
		// The English presentation file starts as a copy of the Chinese one, before
		// processProperties runs over the locale folders.
		CMyFile.copyFile(propDir + "presentation_zh_CN.properties", propDir + "presentation_en.properties");
		
		processProperties();
	}
}
