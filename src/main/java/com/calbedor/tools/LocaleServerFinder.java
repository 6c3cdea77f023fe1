package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CharsetDetector;

import java.io.File;

/**
 * <p>
 * 文件名称： LocaleServerFinder.java
 * </p>
 * <p>
 * 功能说明：遍历项目全部jsp文件，如果使用了LocaleServer.getString却未导入LocaleServer类则打印出来
 * </p>
 */
public class LocaleServerFinder {

	/**
	 * <p>
	 * 功能描述：测试主方法入口
	 * </p>
	 * 
	 * @param args
	 *            the arguments
	 * @throws CMyException
	 *             the c my exception
	 */
	public static void main(String[] args) throws CMyException {
		analyze((new File("D:/workspace3/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/app")));
		System.out.println("files num is :" + i);
	}

	/**
	 * Counts the files reported; it is static and never reset, so repeat runs add up.
	 */
	static int i = 0;

	/**
	 * <p>
	 * 功能描述：递归检查指定路径下的jsp文件
	 * </p>
	 * 
	 * @param file
	 *            the file
	 * @throws CMyException
	 *             the c my exception
	 */
	private static void analyze(File file) throws CMyException {
		String fileName = file.getAbsolutePath();
		if (file.isDirectory()) {
			// Any directory whose absolute path holds "39" is skipped whole, ancestors included.
			if (fileName.indexOf("39") != -1) {
				return;
			}
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				analyze(files[i]);
			}
		} else {
			if (!fileName.endsWith(".jsp")) {
				return;
			}
			String charSet = CharsetDetector.detect(fileName);
			String content = CMyFile.readFile(fileName, charSet);
			
			// 包含public_server.jsp的文件跳过
			if (content.indexOf("public_server.jsp") >= 0) {
				return;
			}
			// 使用了LocaleServer.getString但未导入LocaleServer的文件
			if (content.indexOf("LocaleServer.getString") != -1
					&& content.indexOf("page import=\"com.calbedor.presentation.locale.LocaleServer\"") < 0
					&& content.indexOf("public_processor.jsp") < 0 ) {
				System.out.println(fileName);
				i++;
			}
		}
	}
}
