/*
 * Walks a directory tree and reports source lines that still contain Chinese text not covered by
 * any localization convention. analyzeDir filters entries through isAccept and recurses.
 * analyzeFile reads each accepted file twice with its detected charset, once whole and once line
 * by line, and for each line containing a CJK character builds a LocaleInfo that the
 * ILocaleChecker list may accept. Lines that no checker accepts are appended to m_sbResult, which
 * analyze creates before the walk and writes to the output file at the end, logging the elapsed
 * time.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class LocaleAnalyzer {
	private static Logger logger = Logger.getLogger(LocaleAnalyzer.class);
	
	/**
	 * Matches one character in U+4E00..U+9FBB; analyzeFile uses only the first match of each line.
	 */
	private static Pattern chinesePattern = Pattern.compile("([\u4e00-\u9fbb])");

	private String m_sRootPath;
	private String m_sOutputFile;

	/**
	 * Created lazily by getLocaleCheckers and reused for every line of every file.
	 */
	private ILocaleChecker[] m_oLocaleCheckers;

	private StringBuffer m_sbResult;
	
	/**
	 * Compared against a lowercased path, so types must be lowercase to ever match.
	 */
	private String[] m_sFileType = {".jsp",".html",".htm",".js"};

	public LocaleAnalyzer(String sRootPath, String sOutputFile,String sFileType) {
		this.m_sRootPath = new FileService(sRootPath.replace('/',
				File.separatorChar).replace('\\', File.separatorChar))
				.getAbsolutePath();
		this.m_sOutputFile = sOutputFile.replace('/', File.separatorChar)
				.replace('\\', File.separatorChar);
		// A comma-separated list such as ".jsp,.js" replaces the defaults; entries are not
		// trimmed, so " .js" would never match.
		if(!CMyString.isEmpty(sFileType)){
			m_sFileType = sFileType.split(",");
		}
	}

	public static void main(String[] args) throws CMyException {
		// The optional third argument, the file types, is passed as null when absent so the
		// defaults stay.
		if (args.length < 2) {
			StringBuffer sbInfo = new StringBuffer(200);
			sbInfo.append("指定的参数不符合要求，需要两个参数\n");
			sbInfo.append("第一个参数指定需要处理的目录：\n");
			sbInfo.append("		如：\n");
			sbInfo
					.append("E:/MyWorkspace/TRS.WCM.V6.1.Std/SourceCode/WebApp/app");
			sbInfo.append("\n第二个参数指定生成的资源文件全路径：\n");
			sbInfo.append("		如：\n");
			sbInfo.append("E:/localeAnalyzer.txt");
			logger.error(sbInfo);
			return ;
		}

		LocaleAnalyzer oInstance = new LocaleAnalyzer(args[0], args[1],args.length>2?args[2]:null);
		oInstance.analyze();
	}

	public void analyze() throws CMyException {
		DebugTimer timer = new DebugTimer();
		timer.start();
		
		//结果存放
		m_sbResult = new StringBuffer(500);
		
		//分析
		FileStore root = new FileService(m_sRootPath);
		// m_sbResult must already exist here, because analyzeFile appends to it.
		analyzeDir(root);
		
		//输出
		CMyFile.writeFile(m_sOutputFile, m_sbResult.toString());
		
		timer.stop();
		logger.info("此次分析共用时["+timer.getTime()+"]ms");
	}
	
	private void analyzeDir(FileStore oDir){
		// The root itself is tested too, so a root whose name contains for example "lang" yields
		// an empty report.
		if(!isAccept(oDir))
			return;
		if(oDir.isDirectory()){
			FileStore[] files = oDir.listFiles();
			for(int i=0;i<files.length;i++){
				analyzeDir(files[i]);
			}
		}else{
			analyzeFile(oDir);
		}
	}
	
	private boolean isAccept(FileStore oFile){
		// The checks run on the lowercased path from the root's own name onward, so the root's
		// ancestors do not affect them.
		String sFileName = oFile.getAbsolutePath().substring(
				m_sRootPath.length() - new File(m_sRootPath).getName().length()).toLowerCase();
		// 对目录的判断
		if (oFile.isDirectory()) {
			// .svn
			if (sFileName.endsWith(".svn") || sFileName.endsWith("cvs"))
				return false;
			// locale,lang
			if (sFileName.indexOf("locale") >= 0)
				return false;
			// lang
			if (sFileName.indexOf("lang") >= 0)
				return false;
			// easyexample
			if (sFileName.indexOf("easyexample") >= 0)
				return false;
			// metaresource
			if (sFileName.indexOf("metaresource") >= 0)
				return false;
			// video
			if (sFileName.indexOf("video") >= 0)
				return false;
			// 包含39的目录不处理
			if (sFileName.indexOf("39") >= 0)
				return false;
			if(sFileName.endsWith("special") || sFileName.endsWith("stat"))
				return true;
			// Any directory not rejected above is walked.
			return true;
		}
		// 对cn.js,en.js过略
		if (sFileName.endsWith("cn.js") || sFileName.endsWith("en.js"))
			return false;
		// 判断该文件的扩展名
		for(int i=0;i<m_sFileType.length;i++){
			if (sFileName.endsWith(m_sFileType[i]))
				return true;
		}
		// Files whose extension is not in m_sFileType are skipped.
		return false;
	}
	
	private void analyzeFile(FileStore oFile) {
		String sFileName = oFile.getAbsolutePath();
		String encode = CharsetDetector.detect(sFileName);
		
		BufferedReader reader = null;
		int nLength4Data;            //保存当前的文章内容长度,以便获取中文字符串在内容中的实际索引
		int nLength4Enter;
		
		try {
			String sContent = CMyFile.readFile(sFileName, encode);
			nLength4Data = 0;
			int nLineNumber = 0;
			
			nLength4Enter = "\n".length();
			reader = new BufferedReader(new InputStreamReader(oFile
					.getInputStream(),encode));
			String sLine = reader.readLine();
			while (sLine != null) {
				nLineNumber ++;
				Matcher matcher = chinesePattern.matcher(sLine);
				if(matcher.find()){
					//对包含的中文进行规则过滤
					int nIndexInLine = matcher.start();
					LocaleInfo info = new LocaleInfo();
					info.setContent(sContent);
					info.setFileName(sFileName);
					// Offset in the whole file, counting one character per line break: with lines
					// "ab" and "c中", the second line's match gives 3 + 1 = 4.
					info.setIndexInContent(nLength4Data+nIndexInLine);
					info.setIndexInLine(nIndexInLine);
					// Lowercased so checkers can look for markers regardless of case.
					info.setLine(sLine.toLowerCase());
					// The report entry is the file path, then the line number and the original,
					// not lowercased, line.
					if(!accept(info)){
						m_sbResult.append(sFileName).append("\n");
						m_sbResult.append(nLineNumber).append(":");
						m_sbResult.append(sLine).append("\n\n");
					}
				}
				
				// Adds the line plus one newline so the next line's offsets stay aligned with
				// sContent.
				nLength4Data += sLine.length() + nLength4Enter;
				
				sLine = reader.readLine();
				continue;
			}
		} catch (Exception e) {
			// A failing file is printed and skipped, and the walk continues with the next one.
			e.printStackTrace();
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (Exception e1) {
				}
		}
	}
	
	private boolean accept(LocaleInfo oLocaleInfo){
		ILocaleChecker[] checkers = getLocaleCheckers();
		for(int i=0;i<checkers.length;i++){
			// Any single accepting checker marks the line as handled, so the order changes only
			// how many checkers run.
			if(checkers[i].accept(oLocaleInfo)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取所有的国际化检查器集合
	 */
	private ILocaleChecker[] getLocaleCheckers(){
		if(m_oLocaleCheckers == null){
			m_oLocaleCheckers = new ILocaleChecker[]{	new LocaleServerLocaleChecker(),
														new wcmLANGLocaleChecker(),
														new FCKLANGLocaleChecker(),
														new ScriptLineCommentLocaleChecker(),
														new WCMAntParamLocaleChecker(),
														new BlockCommentLocaleChecker(),
														new HTMLCommentLocaleChecker(),
														new JSPCommentLocaleChecker(),
														new StyleLocaleChecker()
														};
		}
		return m_oLocaleCheckers;
	}
}
