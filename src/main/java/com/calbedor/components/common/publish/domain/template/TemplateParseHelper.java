/*
 * Scans a CSS file for parenthesised paths and copies each referenced file from the CSS file's
 * folder to a target path. Each copied file is then registered as an appendix of the template. It
 * returns the appendices created. A null template or an empty CSS path gives an empty list, and a
 * read error ends the scan with what was gathered so far.
 */
package com.calbedor.components.common.publish.domain.template;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.persistent.template.TempAppendix;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class TemplateParseHelper {
	private static Logger logger = Logger.getLogger(TemplateParseHelper.class);
	
	public static ArrayList parseCssAndCopySrcFileAsTempAppedix(String strCssFilePath,String strTargetPath,Template template) {
		ArrayList arrTempAppendixs = new ArrayList(3);
		if(template == null) return arrTempAppendixs;//nothing to do
		if(CMyString.isEmpty(strCssFilePath)) {
			return arrTempAppendixs;
		}
		
		//过程：将原css内容进行分割，取出括号中地址所指的文件，创建成模板附件并复制到目标路径
		// url从css内部抽取
		String sourceDir = CMyFile.extractFilePath(strCssFilePath);
		
		String newCssContent = null;
		try {
			String content = CMyFile.readFile(strCssFilePath);
			int start = 0;
			int index = 0;
			int endIndex = -1;
			String srcPath = null;
			// Each pass consumes the text up to the first ")" after the first "("; the path is taken
			// from the first "(" to that ")", so quotes inside url(...) stay part of the path.
			while ((endIndex = content.indexOf("(")) != -1)
			{
				// An opening parenthesis with no closing one stops the whole scan and returns the
				// appendices already collected.
				index = content.indexOf(")", endIndex);
				if(index == -1) {
					logger.warn("invalid css file,syntax error");
					return arrTempAppendixs;
				}
				srcPath = content.substring(endIndex + 1,index);
				srcPath = srcPath.replace('/',File.separatorChar);
				// The path is joined to the target directory as a plain string, so the target must
				// end with a separator. For example, target /t/ with url(img/a.png) gives
				// /t/img/a.png.
				String strTargetFile = strTargetPath + srcPath;
				// Both the source and the target must resolve inside their base folders, or the
				// entry is skipped. For example, ../x.png fails the check.
				if(!isInsideDir(sourceDir, sourceDir + srcPath) || !isInsideDir(strTargetPath, strTargetFile)) {
					logger.warn("css url [" + srcPath + "] points outside of its folder, ignored");
					content = content.substring(index + 1);
					continue;
				}
				try {
					CMyFile.copyFile(sourceDir+srcPath, strTargetFile);
				} catch(CMyException err) {
					logger.warn("copy css url [" + srcPath + "] fail, ignored", err);
					content = content.substring(index + 1);
					continue;
				}
				// 添加模板附件
				TempAppendix appendix = template.addAppendix(ContextHelper.getLoginUser(), CMyFile.extractFileName(srcPath),false);
				// 收集src
				if(appendix != null)
					arrTempAppendixs.add(appendix);
		
				content = content.substring(index + 1);
			}
		} catch(CMyException err) {
			logger.warn("process css content fail",err);
			
		}
		return arrTempAppendixs;
	}

	private static boolean isInsideDir(String strBaseDir, String strPath) {
		try {
			// Compares canonical paths, so .. segments are resolved first. The added separator
			// keeps /a/bc from matching base /a/b, and an I/O error counts as outside.
			String base = new File(strBaseDir == null ? "" : strBaseDir).getCanonicalPath();
			String path = new File(strPath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		} catch(IOException e) {
			return false;
		}
	}

}
