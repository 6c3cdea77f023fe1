/*
 * Compares JavaScript language-pack files, each holding key : value lines, with same-named files
 * in a compare directory and repairs the compare copies. process() walks the source directory and
 * hands each js file to process(String, String). That method parses both files with toMap and adds
 * source entries missing from the compare file through appendVar. When only non-ASCII values are
 * found, it runs a one-time SymbolC2E rewrite instead. Results are copied or written under the
 * destination directory through makeDstFileName, and all messages accumulate in m_sbInfo, which
 * each call returns.
 */
package com.calbedor.infra.util;

import com.calbedor.tools.SymbolC2E;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * 本类用于对JS资源文件（语言包文件）进行处理。
 */

public class JavaScriptVARProcessor 
{
    private static Logger logger = Logger.getLogger(JavaScriptVARProcessor.class);
     
    /* 源目录 */
    protected String m_sSrcPath = null;
    
    /* 比较目录 */
    protected String m_sComparePath = null;
    
    /* 目标目录 */
    protected String m_sDstPath = null;
    
    /* 较正路径 */
    protected String m_sStartPath = null;
    
    /* 文件类型 */
    protected String m_sFileExt = "js";
    
    /* 文件编码 */
    protected String m_sFileEncoding = "UTF-8";
    
    /**
     * 构造函数
     * @param sSrcPath
     * @param sComparePath
     * @param sDstPath
     * @param sStartPath
     */
    public JavaScriptVARProcessor(String sSrcPath, 
    							String sComparePath,
    							String sDstPath,
    							String sStartPath)
    {
    	// Source and compare paths may name a single js file; only its directory is kept, because
    	// files are later matched by name inside those directories.
    	if(sSrcPath.endsWith(".js"))
    		sSrcPath = CMyFile.extractFilePath(sSrcPath);
    	if(sComparePath.endsWith(".js"))
    		sComparePath = CMyFile.extractFilePath(sComparePath);
    	
        // Each directory gets a trailing separator so later code can append file names directly
        // and strip m_sStartPath by length.
        m_sSrcPath = CMyString.setStrEndWith(sSrcPath, File.separatorChar);
        m_sComparePath = CMyString.setStrEndWith(sComparePath, File.separatorChar);
        m_sDstPath = CMyString.setStrEndWith(sDstPath, File.separatorChar);
        m_sStartPath = CMyString.setStrEndWith(sStartPath, File.separatorChar);
    }
    
    /**
     * 处理源目录下的所有JS文件
     * @throws Exception 
     */
    public String process() throws Exception
    {
    	File dir = new File(m_sSrcPath);
    	if (!dir.exists())
    		throw new Exception("指定的目录[" + m_sSrcPath + "]不存在！");
    	
    	// A path that exists but is not a directory is still run once as a single pair against the
    	// compare path before the exception is raised.
    	if (!dir.isDirectory())
    	{
    		this.process(m_sSrcPath, m_sComparePath);
    		throw new Exception("指定的目录[" + m_sSrcPath + "]不是目录！");
    	}
    	    	
    	File[] fs = dir.listFiles();
    	for(int i=0;i < fs.length;i++)
    	{
    		File f = fs[i];
    		if(f.isFile())
    		{
    			String name = f.getName();
				// Matching is by suffix only, so any name ending in js qualifies, and each file is
				// paired with the same name in the compare directory; subdirectories are not
				// entered.
				if(name.endsWith(m_sFileExt))
					this.process(f.getAbsolutePath(), m_sComparePath + name);
    		}
    	}

    	// The returned text is the whole log of this instance, including results from earlier
    	// calls.
    	return m_sbInfo.toString();
    }

    /**
     * Report shared by every call on this instance; entries name files relative to m_sStartPath.
     */
    private StringBuffer m_sbInfo = new StringBuffer();
    
    /**
     * Nothing in this class sets it to true, so per-key detail lines are never added and each
     * problem file gets only its heading line.
     */
    private boolean m_bRecordDetailInfo = false;
    
    /**
     * Compare file that has already been through the SymbolC2E rewrite; it stops process(String,
     * String) from rewriting and recursing a second time on the same file.
     */
    private String m_sAlreadyCompareFile = null;
    
    /**
     * 对这个JS文件进行处理
     * @param sSrc
     * @throws IOException 
     * @throws CMyException 
     */
    public String process(String sSrc, String sCompared) throws Exception
    {
    	if (!(new File(sCompared)).exists())
    	{
    		// The relative name is made by cutting m_sStartPath.length() characters, which assumes
    		// sCompared begins with the start path. A missing compare file is created from the
    		// source and also copied to the destination, with no key comparison.
    		m_sbInfo.append(sCompared.substring(m_sStartPath.length()) + "不存在！\n");
    		//不存在，则拷贝即可
    		CMyFile.copyFile(sSrc,sCompared);
    		CMyFile.copyFile(sSrc,makeDstFileName(sCompared));
    		return m_sbInfo.toString();
    	}
    	
    	//否则需要进行键值比较
    	HashMap srcMap = toMap(sSrc);
    	HashMap comparedMap = toMap(sCompared);
    	
    	// Only keys of the source file are checked; keys found only in the compare file are left
    	// alone.
    	Iterator it = srcMap.keySet().iterator();
    	boolean hasUntranslated = false;
    	StringBuffer sbUntranslated = new StringBuffer();
		while(it.hasNext())
		{
			String key = (String) it.next();
			String value = (String) (comparedMap.get(key));
			if (value == null)
			{
				if(!hasUntranslated)
				{
					m_sbInfo.append("文件[" + sCompared.substring(m_sStartPath.length()) + "]存在问题\n");
					hasUntranslated = true;
				}
				
				if(m_bRecordDetailInfo)
					m_sbInfo.append("	[" + key + "]没有翻译\n");
				
				// For a missing key the source value is used, with a trailing comma so it can sit
				// inside an object literal; e.g. 'Save' becomes 'Save', and the queued line is a
				// tab, the key, " : " and 'Save',.
				value = (String) (srcMap.get(key));
				if(!value.trim().endsWith(","))
					value = value + ",";
				sbUntranslated.append("	" + key + " : " + value + "\n");
			}
			
			//注意，comparedMap中不能存在非英文的情况
			if(isNotEng(value))
			{
				// value is the compare file's text, or the source text for a missing key, so a
				// missing key whose source value holds non-ASCII is also reported as containing
				// Chinese.
				if(!hasUntranslated)
				{
					m_sbInfo.append("文件[" + sCompared.substring(m_sStartPath.length()) + "]存在问题\n");
					hasUntranslated = true;
				}
				
				if(m_bRecordDetailInfo)
					m_sbInfo.append("	[" + key + "]存在中文[" + value + "]\n");
			}
		}
		
    	//相同，则啥都不要做
		if (!hasUntranslated)
			return m_sbInfo.toString();

		// The destination mirrors the compare file's position below m_sStartPath.
		String dstFileName = this.makeDstFileName(sCompared);
		// An empty buffer means every key exists and the only problem is non-ASCII text.
		if(sbUntranslated.length() == 0)
		{
			//先按照LOCALE转换一次比较文件，再重新比较
            if(!(this.m_sAlreadyCompareFile != null && m_sAlreadyCompareFile.equals(sCompared)))
            {
            	// SymbolC2E works from its static runtimeSymbols table, so the table is switched
            	// to resourceSymbols for this in-place rewrite of the compare file and set to
            	// pageSymbols after it.
            	SymbolC2E.runtimeSymbols = SymbolC2E.resourceSymbols;
                SymbolC2E.replaceFile(sCompared, sCompared);
                SymbolC2E.runtimeSymbols = SymbolC2E.pageSymbols;
                
                // Recording the file before recursing makes the second pass skip this branch and
                // fall through to the copy below.
                m_sAlreadyCompareFile = sCompared;
                return process(sSrc, sCompared);
            }
            
            //如果按照LOCALE转换以后的文件还是存在中文，则将原来的文件拷贝过去
            CMyFile.copyFile(sCompared, dstFileName);
		}
		else
		{
			//修改这个JS文件，添加变量定义好了！
			sbUntranslated.setLength(sbUntranslated.length()-2);
			// The line before removes the last two characters, the newline and comma of the final
			// queued entry, so a tab plus "b : 2,\n" ends as a tab plus "b : 2" and the inserted
			// block has no trailing comma.
			String content = appendVar(sCompared,sbUntranslated);
            // The encoding is detected from the unmodified compare file, and the same content is
            // written both back to it and to the destination.
            String enc = CharsetDetector.detect(sCompared);
            
            //写目的文件
            CMyFile.writeFile(sCompared, content, enc);
			CMyFile.writeFile(dstFileName, content, enc);
		}

    	return m_sbInfo.toString();
    }
    
    /**
     * Cuts m_sStartPath.length() characters off the front and prefixes m_sDstPath; e.g. start /w/,
     * file /w/cmp/a.js and destination /d/ give /d/cmp/a.js. The check only requires the start
     * path to occur somewhere in the name, not at its front.
     */
    private String makeDstFileName(String sCompareFile) throws Exception
    {
    	if(sCompareFile.indexOf(m_sStartPath) < 0)
    		throw new Exception("传入的起始路径有问题！");
    	
    	sCompareFile = sCompareFile.substring(m_sStartPath.length());
    	
    	return m_sDstPath + sCompareFile;
    }
    
    /**
     * Inserts the new entries before the last line of the trimmed file: "var L = {\n\ta : 1\n};"
     * with block "\tb : 2" becomes "var L = {\n\ta : 1,\n\tb : 2\n};". The comma added after the
     * old last entry is why the block must not end with one. A file with no newline makes
     * lastIndexOf return -1, and the substring call then throws.
     */
    private String appendVar(String s, StringBuffer sbVar) throws Exception
    {
        String enc = CharsetDetector.detect(s);
        
        //拷贝后，再修改它
        String str = CMyFile.readFile(s,enc).trim();
        
        //最后一个Enter的位置
        int nPos = str.lastIndexOf("\n");
        
        str = str.substring(0, nPos) + ",\n" + sbVar + str.substring(nPos);
    	
    	return str;
    }
    
    /**
     * Returns true as soon as one character is above 127, that is outside ASCII; null counts as
     * English.
     */
    private static boolean isNotEng(String sValue)
    {
        if(sValue == null)
        {
            return false;
        }

        char[] ca = sValue.toCharArray();
        
        for (int i = 0; i < ca.length; i++)
        {
            if (ca[i] > 127)
                return true;
        }
        
        return false;
    }
    
    /**
     * 将当前文件转换成Map，并进行编码
     *
     * <br><font color="#666699">[Code Example]</font><br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;
     * 
     * <ul>
     *   <li>
     *   <font color="#666699">HashMap map = toMap("test");</font>
     *   <br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</li>
     * </ul>
     *
     * @param sFile String 文件名
     * @return HashMap
     */
    private HashMap toMap(String sFile) throws Exception
    {
        HashMap map = new HashMap(30);
        FileReader _reader = null;
        FileInputStream fis = null;
        BufferedReader reader = null;
        // The charset is detected per file, so source and compare files may use different
        // encodings.
        String sEnc = CharsetDetector.detect(sFile);
        
        try
        {
        	fis = new FileInputStream(sFile);
            reader = new BufferedReader(new InputStreamReader(fis,sEnc));
           	
            String line = "";
        	String key = "";
        	String value = "";

        	while ((line = reader.readLine()) != null)
            {
        		// The untrimmed line is kept because a continuation line is stored with its
        		// original indentation.
        		String origin = line;
        		
        		//注意：这里不能直接使用line了
        		line = line.trim();
        		
        		//注意：如果当前行是以+(加号)开头，并且key有值，那么，就要把这一行加入到已经收集到的value里面去！
        		if(line.startsWith("+") && key.length() > 0)
        		{
        			// A trimmed line starting with + continues the previous string expression: it
        			// is joined to the last value with a newline and the entry is stored again. A
        			// + line before any key is parsed like any other line.
        			value = value + "\n" + origin;
        			map.put(key, value);
        		}
        		else
        		{
        			// Key and value are split at the first colon, so colons inside the value are
        			// kept. Lines without a colon and lines starting with * or // are skipped, and
        			// a repeated key keeps its last value.
        			int nPos = line.indexOf(':');
        			
        			//注意：对注释行作了忽略
                	if(nPos >= 0 && !line.startsWith("*") && !line.startsWith("//"))
                	{
                		key = line.substring(0,nPos).trim();
                		value = line.substring(nPos+1).trim();
                   		map.put(key, value);
                	}
        		}
        	}
        } 
        catch (FileNotFoundException fnE)
        {
            // Read failures are wrapped in CMyException, with code 55 for a missing file and 53
            // for other I/O errors.
            throw new CMyException(55, "要读取得文件没有找到", fnE);
        } 
        catch (IOException ioE)
        {
            throw new CMyException(53, "读文件时错误", ioE);
        } 
        finally
        {
            try
            {
                // _reader is never assigned, so only reader and fis are actually closed; errors
                // while closing are ignored.
                if (_reader != null)
                {
                    _reader.close();
                }
                
                if (reader != null)
                {
                    reader.close();
                }
                
                if (fis != null)
                {
                    fis.close();
                }
            } 
            catch (Exception ex)
            {
            }
        }

        return map;
    }
    
    /**
     * 对示例目录进行处理
     * @param args
     */
    public static void main(String[] args)
    {
        /*
		 * src:是最原始的语言包文件所在的目录
		 * dst:是最端的语言包Src文件所在的目录
		 * cmp:源文件和某语言对照的文件所在的目录
		 * temp:是一个临时目录，中转修改的源文件，不污染正式的词典
		 */
        final String src = "E:\\wcm61-media\\temp\\locale-src\\";
        final String cmp = "E:\\wcm61-media\\temp\\locale-cmp\\";
        final String dst = "E:\\wcm61-media\\temp\\locale-dst\\";
        final String sStartPath = "E:\\wcm61-media\\temp\\";

        try
		{
        	// Runs the directory comparison once and prints any failure instead of rethrowing; the
        	// returned log is discarded.
        	new JavaScriptVARProcessor(src,cmp,dst,sStartPath).process();
		}
        catch (Exception e)
		{
        	e.printStackTrace();
		}

        return;
    }
}
