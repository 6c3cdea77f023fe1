/*
 * Walks a directory tree, reads each .jsp file in its detected charset, and pulls the key and
 * default text out of every LocaleServer.getString("key", "text") call. It then writes the
 * distinct pairs, sorted by key, as key=text lines to a GBK-encoded file. analyze() finishes the
 * whole scan before writing. The map m_tmpLocaleParams and the list hold the collected pairs, and
 * the first text seen for a key is the one kept.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 将jsp中使用LocaleServer.getString中的参数分析出来并唯一化
 * 此类只负责收集参数不负责国际化
 * @see com.calbedor.tools.LocaleServerFinder
 */
public class LocaleServerCollector
{
	private static Logger logger = Logger.getLogger(LocaleServerCollector.class);
	
	/**
	 * Group 1 is the key and group 2 the text, e.g. LocaleServer.getString("a.save", "Save") gives
	 * a.save and Save. Whitespace is allowed only around the comma, and the text ends at the first
	 * quote that is directly followed by a closing parenthesis.
	 */
	private static Pattern m_pLocalServer = Pattern.compile("(?)LocaleServer\\.getString\\(\"([^\"]*?)\"\\s*,\\s*\"(.*?)\"\\)");
	private String m_sRootPath;
	private String m_sLocaleOutputFile;
	
	/**
	 * Maps each key to the first text seen for it so that repeats can be compared. The list below
	 * holds the same pairs in first-seen order for sorting and writing.
	 */
	private Map m_tmpLocaleParams = new HashMap();
	public LocaleServerCollector(String sRootPath,String sLocaleOutputFile)
	{
		// Both slash styles become the platform separator before the root is resolved to an
		// absolute path. The output path gets the same treatment but is not made absolute.
		m_sRootPath = new FileService(sRootPath.replace('/', File.separatorChar).replace('\\', File.separatorChar)).getAbsolutePath();
		m_sLocaleOutputFile = sLocaleOutputFile.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}
	
	public void analyze()throws CMyException,IOException
	{
		analyzePath(new FileService(m_sRootPath));
		
		writeLocaleOutputFile();
	}

	private void analyzePath(FileStore oPath) throws CMyException,IOException
	{
		if(oPath.isDirectory())
		{
			FileStore[] arrFiles = oPath.listFiles();
			for (int i = 0; i < arrFiles.length; i++)
			{
				analyzePath(arrFiles[i]);
			}
			return;
		}
		analyzeFile(oPath);
	}
	
	private boolean accept(String sFileName)
	{
		return sFileName.endsWith(".jsp");
	}
	
	private void analyzeFile(FileStore oFile)throws CMyException,IOException
	{
		String sFileName = oFile.getAbsolutePath();
		
		// The suffix test is case-sensitive, so a name ending in .JSP is skipped.
		if(!accept(sFileName))return;
		String sFileEncoding = CharsetDetector.detect(sFileName);
		String sHtml = CMyFile.readFile(sFileName,sFileEncoding);
		analyzeContent(sFileName,sHtml);
	}

	private List list = new ArrayList();
	private void analyzeContent(String sFileName,String html) throws IOException
	{
		//找出所有使用LocaleServer.getString获取参数的字串
		Matcher oMatcher = m_pLocalServer.matcher(html);
		while(oMatcher.find())
		{
			String param = oMatcher.group(1);
			String value = oMatcher.group(2);
			String lastValue = (String)m_tmpLocaleParams.get(param);
			// A repeated key with the same text is ignored. With a different text, only a warning
			// is logged and the first text stays.
			if(lastValue != null)
			{
				if(!lastValue.equals(value))
				//只对在两个不同的LocaleServer.getString调用中出现了相同的参数，而其对应的值却不同时才提出警告
				{
					logger.warn(sFileName+"\n"
							+"\t===>重复使用变量:"+param
							+"\n\t旧值:"+lastValue
							+"\n\t新值:"+value+"\n\t");
				}
			}
			else
			{
				list.add(new String[]{param,value});
				m_tmpLocaleParams.put(param,value);
			}
		}
	}
	
	private void writeLocaleOutputFile()
	{
		//按键进行排序
		Collections.sort(list,new Comparator()
		{
            public int compare(Object o1, Object o2)
            {
                String[] pair1 = (String[])o1;
                String[] pair2 = (String[])o2;
                return pair1[0].compareToIgnoreCase(pair2[0]);
            }
		});
		
		try
		{
			// Any write failure is rethrown unchecked. The finally block still closes the writer
			// and only logs a failure to close.
			Writer writer = getLocalePropsWriter();
			int length = list.size();
			for(int i=0;i<length;i++)
			{
				String[]pair=(String[])list.get(i);
				writer.write(pair[0]);writer.write("=");
				writer.write(pair[1]);
				writer.write("\n");
			}
		}
		catch(Exception err)
		{
			throw new RuntimeException(err);
		}
		finally
		{
			try
			{
				closeLocalePropsWriter();
			}
			catch (IOException e)
			{
				logger.error("关闭多语言处理流时出现错误",e);
			}
		}
	}
	
	private Writer m_localePropsWriter = null;
	private Writer getLocalePropsWriter()throws IOException
	{
		if(m_localePropsWriter==null)
		{
			// The parent directory is created only when the output file does not yet exist.
			if (!new FileService(m_sLocaleOutputFile).exists())
				CMyFile.makeDir(CMyFile.extractFilePath(m_sLocaleOutputFile),true);
			OutputStream fileos = new FileService(m_sLocaleOutputFile).getOutputStream();
			m_localePropsWriter = new OutputStreamWriter(fileos,"GBK");
		}
		return m_localePropsWriter;
	}
	private void closeLocalePropsWriter()throws IOException
	{
		if(m_localePropsWriter!=null) m_localePropsWriter.close();
	}
	
	public static void main(String[]args) throws CMyException, IOException
	{
		// With fewer than two arguments a usage message is logged and nothing runs; arguments past
		// the second are ignored.
		if(args.length<2)
		{
			StringBuffer sbInfo = new StringBuffer(200);
			sbInfo.append("指定的参数不符合要求，需要两个参数\n");
			sbInfo.append("第一个参数指定需要处理的目录：\n");
			sbInfo.append("如：\n");
			sbInfo.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/WebApp/app/");
			sbInfo.append("\n第二个参数指定生成的资源文件全路径：\n");
			sbInfo.append("如：\n");
			sbInfo.append("E:/workspace/TRS.WCM.V6.1.Std-1095-EN/SourceCode/Java/configfiles/locale/zh_CN.properties\n");
			logger.error(sbInfo);
			return;
		}
		LocaleServerCollector oInstance = new LocaleServerCollector(args[0],args[1]);
		oInstance.analyze();
	}
}
