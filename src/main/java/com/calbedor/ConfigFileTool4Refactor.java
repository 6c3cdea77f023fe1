/*
 * Scans a directory tree for XML files and copies them into a target directory, one folder per
 * package path. listFiles appends each XML file's absolute path to the shared list m_files, and
 * copyTo reads that list, so copyTo must run after listFiles. getFiles clears and refills the list
 * under its lock, while main calls listFiles and copyTo directly on a fresh instance.
 */
package com.calbedor;

import com.calbedor.infra.util.CMyFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConfigFileTool4Refactor {

	private void listFiles(String strRootPath) {
		File oRootPath = new File(strRootPath);

		// 获取根路径下的所有的配置文件
		File[] files = oRootPath.listFiles();
		if (null == files || files.length < 1) {
			return;
		}

		// 递归
		File file = null;
		for (int i = 0; i < files.length; i++) {
			file = files[i];

			if (file.isDirectory()) // 如果为目录
			{
				listFiles(file.getAbsolutePath());
			} else if ("XML".equalsIgnoreCase(CMyFile.extractFileExt(file
					.getAbsolutePath()))) // 如果为XML文件,则为配置文件
			{
				// The extension match ignores case, and paths are only ever appended here, so
				// repeated scans accumulate until the list is cleared.
				m_files.add(file.getAbsolutePath());
			}
		}
	}

	private List m_files = new ArrayList();

	/**
	 * 
	 * 
	 * @param 要查找文件的目标目录
	 * @return 生成的所有文件
	 */
	public String[] getFiles(String strRootPath) {
		synchronized (m_files) {
			// 清理
			m_files.clear();

			// 执行之.
			listFiles(strRootPath);

			// 返回
			return (String[]) m_files.toArray(new String[m_files.size()]);
		}
	}

	/**
	 * Each file goes to target/<package>/<name>, where <package> runs from the first occurrence of
	 * "com" in the path up to the last separator, with separators turned into dots. For example,
	 * with '/' as separator, /src/com/a/b/x.xml goes to target/com.a.b/x.xml. Paths lacking either
	 * part are skipped, and any exception stops the remaining copies.
	 */
	private void copyTo(String strTargetPath) {
		try {
			if (!strTargetPath.endsWith(File.separator)) {
				strTargetPath += File.separator;
			}

			// 遍历所有文件..
			String strFile = null;
			int nStart = -1, nEnd = -1;
			for (int i = 0; i < m_files.size(); i++) {
				strFile = (String) m_files.get(i);
				nStart = strFile.indexOf("com");
				if (nStart == -1)
					continue;

				nEnd = strFile.lastIndexOf(File.separator);
				if (nEnd == -1)
					continue;
				
				// 目录
				String strDir = strFile.substring(nStart, nEnd).replace(
						File.separatorChar, '.');
				
				// 生成有效路径..
				
				CMyFile.copyFile(strFile, (strTargetPath
						+ strDir + File.separator
						+ strFile.substring(nEnd + 1, strFile.length()))
						.replace('/', File.separatorChar));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void main(String[] args) {
		ConfigFileTool4Refactor oTool = new ConfigFileTool4Refactor();

		try {
			String strRootPath = null;
			String strTargetPath = "D:\\MyWorkspace\\TRSWCM52SRC_Std\\src\\java\\trsconfig\\domain\\";

			// 参数构造文件
			if (args.length > 0) {
				strRootPath = args[0];
			}
			if (args.length > 1) {
				strTargetPath = args[1];
			}

			// 未指定源路径时使用当前代码所在位置
			if (strRootPath == null) {
				// With no source argument, the code source location of this class is scanned
				// instead.
				strRootPath = oTool.getClass().getProtectionDomain()
						.getCodeSource().getLocation().getFile();
			}

			// 输出信息...
			System.out.println("Usage help:");
			System.out.println("Two args:1.from ;2.to");
			System.out.println("no args apply,use default:");
			System.out.println("from:" + strRootPath);
			System.out.println("to:" + strTargetPath);

			// 开始处理
			oTool.listFiles(strRootPath);
			oTool.copyTo(strTargetPath);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
