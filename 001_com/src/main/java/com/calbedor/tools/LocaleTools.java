/*
 * Walks a Java source tree one directory at a time and finds double-quoted literals that contain
 * CJK characters. Unless a literal sits in a comment or is already the text of an I18NMessage.get
 * call, it gets a key of the form FileName.labelN and an I18NMessage.get(FileName.class, key,
 * text) replacement. Each directory's pairs, including those taken from existing calls, go to an
 * i18nmessage.properties file in that directory. Source files are rewritten only when the second
 * argument is "false". The state is kept in static fields, reset per directory (properties,
 * mProperties, package name) or per file (file name, label counter).
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.infra.util.store.FileStoreFilter;

import java.io.BufferedWriter;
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

/*
 * 替换java源码中的中文待国际化字串，并生成属性文件，规则：
 * 
 * 1，直接使用双引号及中文字符，如"中文"，使用I18NMessage.get(fileName.class, key, "中文")来替换
 * fileName为不含扩展名的文件名，key为fileName.labelN的格式,N为递增数字,value为双引号内容
 * 
 * 2，每个目录会生成一个properties文件用来根据key搜索value值，放在java文件所在的目录中，文件名为i18nmessage.properties
 * 
 * 3，已经使用I18NMessage.get标记的不再替换，只收集其中的key值
 */
public class LocaleTools
{
    /**
     * Matches a literal on one line with no inner quote and at least one character in
     * U+4E00–U+9FBB. Group 1 is the content, e.g. "保存 file" gives 保存 file.
     */
    private static Pattern chinesePattern = Pattern.compile("\"([^\"\n\u4e00-\u9fbb]*[\u4e00-\u9fbb]+[^\"\n]*)\"");

    private static String[]aRootPath = {"E:\\MyWorkspace\\TRS.WCM.V6.1.Std\\SourceCode\\Java\\scene"};
    
    private static String sRootPrefix = "E:\\MyWorkspace\\TRS.WCM.V6.1.Std\\SourceCode\\Java\\scene";
    
    /**
     * Captures the last run of digits in the second argument of each I18NMessage.get, e.g.
     * "Foo2.label12" gives 12.
     */
    private static Pattern findMaxLabelIndexPattern = Pattern.compile("(?m)I18NMessage[\\. \\s]+get\\([^,]+,[^,]*?([\\d]+)(?=[^,\\d]*[,)])");
    /**
     * Any second argument other than "true" or "false" leaves this at true.
     */
    private static boolean bOnlyFind = true;//true为只分析java，不改写源码文件，否则修改源码文件
    /**
     * Empty, so a rewrite replaces the source file itself.
     */
    private static String newFileExt = "";//改写源码文件时，生成文件追加的扩展名
    private static int nCurrLabelIndex = 0;//当前文件新增的国际化key的序号
    private static String sCurrPackageName = null;
	private static String sCurrFileName = null;
	/**
	 * Each entry is {key, text, label number as a string}. The number only breaks ties when
	 * sorting.
	 */
	private static List properties = null;
	
	/**
	 * Maps "FileName:text" to its key, so the same text in files with the same name within one
	 * directory shares one key.
	 */
	private static Map mProperties = new HashMap();
	
	public static void main(String[] args) throws Exception {
		if(args.length<2){
			StringBuffer sbInfo = new StringBuffer(200);
			sbInfo.append("指定的参数不符合要求，至少需要两个个参数\n");
			sbInfo.append("第一个参数指定需要处理的java源码目录：\n");
			sbInfo.append("\t\t如：\n");
			sbInfo.append("d:/workspace/TRS.WCM.V6.1/SourceCode/Java/scene/com/calbedor");
			sbInfo.append("\n第二个参数指定是否修改java文件，值为false，修改当前正在分析的源码文件，为true时不修改\n");
			sbInfo.append("\n第三个参数，可选，指定java文件包名提取的目录前缀，默认与第一个参数相同：\n");
			sbInfo.append("\t\t如：\n");
			sbInfo.append("d:/workspace/TRS.WCM.V6.1/SourceCode/Java/scene/");
			System.out.println(sbInfo.toString());
			return;
		}
		aRootPath[0] = args[0];
		sRootPrefix = args[0];
		if("true".equals(args[1]))bOnlyFind = true;
		else if("false".equals(args[1]))bOnlyFind = false;
		if(args.length>2)sRootPrefix = args[2];
		analyzeDir(new FileService(aRootPath[0]));
	}

	private static void analyzeDir(final FileStore dir)throws Exception
	{
		if(!dir.exists())return;
		if(isExcludeDir(dir.getPath()))return;
		
		String sPath = dir.getAbsolutePath();
		System.out.println(">>>>>>>>>>>>"+sPath);
		
		// Strips the prefix and turns backslashes into dots, e.g. prefix E:\src and directory
		// E:\src\com\foo give ".com.foo". This only labels the properties file.
		sCurrPackageName = sPath.substring(sRootPrefix.length()).replaceAll("\\\\", ".");
		properties = new ArrayList();
		mProperties.clear();

		FileStore[] aFile = dir.listFiles(new FileStoreFilter()
		{
			public boolean accept(FileStore file)
			{
				return file.isDirectory() || file.getName().endsWith(".java");
			}
		});
        
        // Files are handled before subdirectories. The recursive call resets the shared list and
        // map, so this directory's properties must be written first.
        for (int i = 0; i < aFile.length; i++)
		{
			if (aFile[i].isFile())
			{
                analyzeFile(aFile[i]);
			}
		}
		// No properties file is written for a directory without findings.
		if(properties.size()>0)writeProperties(dir);
		
		for(int i=0;i<aFile.length;i++)
		{
			if(aFile[i].isDirectory())
			{
				analyzeDir(aFile[i]);
			}
		}
	}
	
	private static boolean isExcludeDir(String sFilePath)
	{
		return sFilePath.indexOf("/com/calbedor/util")>=0 //排除com.trs.util包
				|| sFilePath.indexOf("CVS")>=0 //排除CVS库
				|| sFilePath.indexOf("svn")>=0; //排除SVN库
	}
	
    private static void analyzeFile(FileStore file) throws Exception
    {
    	String sFileName = file.getAbsolutePath();
    	System.out.println("^^^^^^^^^^^^^^^^^"+sFileName);
    	// Drops the last extension, so Foo.java becomes Foo.
    	sCurrFileName = file.getName().replaceFirst("\\.[^\\.]+$","");
    	
    	String sEncoding = CharsetDetector.detect(sFileName);
    	String sFileContent = CMyFile.readFile(sFileName,sEncoding);
    	StringBuffer sb = new StringBuffer(sFileContent.length());
		
		// If the file already uses labels up to 12, new labels start at 13. With none, they start
		// at 1.
		nCurrLabelIndex = getMaxLabelIndex(sFileContent)+1;//初始化新增的国际化key的序号
		int nPosIndex = 0;
    	Matcher matcher = chinesePattern.matcher(sFileContent);
    	while(matcher.find())
    	{
    		int nStart = matcher.start();
    		int nEnd = matcher.end();
			// Only the text since the previous match is copied here and used to judge the comment
			// and I18NMessage context.
			String sLastSegment = sFileContent.substring(nPosIndex,nStart);
			sb.append(sLastSegment);
			nPosIndex = nEnd;
			if(isInComment(sLastSegment)||isInLocale(sLastSegment,matcher.group(1)))
			{
				sb.append(matcher.group(0));
				continue;
			}
			
			String strChinese = matcher.group(1);
			String strChineseKey = sCurrFileName + ":" + strChinese;
			// The same text in the same file name reuses its key. This map is cleared for each
			// directory, so keys do not carry across directories.
			String sLocaleKey = (String)mProperties.get(strChineseKey);
			if(sLocaleKey == null)
			{
				// The number is captured before getLocaleKey advances the counter, so it matches
				// the key's suffix.
				String sTempIndex = nCurrLabelIndex+"";
				sLocaleKey = getLocaleKey();
				properties.add(new String[]{sLocaleKey,strChinese,sTempIndex});
				mProperties.put(strChineseKey,sLocaleKey);
			}
			String strLocale = getReplaceLocale(sLocaleKey,strChinese);
			
			sb.append(strLocale);
    	}
    	if(nPosIndex < sFileContent.length())
    	{
    		sb.append(sFileContent.substring(nPosIndex));
    	}
		// In find-only mode the properties are still collected and written, but the source is left
		// untouched.
		if(bOnlyFind)return;
        CMyFile.writeFile(sFileName+newFileExt,sb.toString(),sEncoding);
    }
    
    private static BufferedWriter propertiesWriter = null;
    private static Writer getPropertiesWriter( FileStore file)throws Exception
    {
    	if(propertiesWriter == null)
    	{
    		// The path is a directory, and the file is written in the platform default charset.
    		propertiesWriter =  new BufferedWriter(
    				new OutputStreamWriter(new FileService(file.getAbsolutePath()+"/i18nmessage.properties").getOutputStream()));
    	}
    	return propertiesWriter;
    }
    private static void closePropertiesWriter()throws Exception
    {
    	if(propertiesWriter == null)return;
    	propertiesWriter.close();
    	// Reset so that the next directory opens its own file.
    	propertiesWriter = null;
    }
    private static void writeProperties(FileStore file)throws Exception
    {
    	try
    	{
    		Collections.sort(properties,new Comparator()
    		{

                public int compare(Object o1, Object o2)
                {
                    String[] pair1 = (String[])o1;
                    String[] pair2 = (String[])o2;
                    int result = pair1[0].compareToIgnoreCase(pair2[0]);
                    // Keys are sorted in descending order ignoring case, and equal keys are sorted
                    // by ascending number. For example, Foo.label2 comes before Foo.label10,
                    // because '2' is greater than '1'.
                    return result != 0 ? -result : Integer.parseInt(pair1[2])-Integer.parseInt(pair2[2]);
                }
				
			});
			Writer writer = getPropertiesWriter(file);
			writer.write("#"+sCurrPackageName+"\n");
			int length = properties.size();
			for(int i=0;i<length;i++)
			{
				String[]info=(String[])properties.get(i);
				writer.write(info[0]);
				writer.write("=");
				writer.write(info[1]);
				writer.write("\n");
			}
		}
		catch(Exception err)
		{
			// Errors are only printed, and the writer is closed anyway.
			err.printStackTrace();
		}
		finally
		{
			closePropertiesWriter();
		}
    }    
    
    /**
     * 生成新的key，格式为文件名.label序号
     * @return 新的key
     */
    private static String getLocaleKey()
    {
    	return sCurrFileName+".label"+(nCurrLabelIndex++);
    }
    
	/**
	 * 返回替换后的结果
	 * @param sLocaleKey
	 * @param strChinese
	 * @return
	 */
	private static String getReplaceLocale(String sLocaleKey,String strChinese)
    {
    	// The text is inserted between quotes exactly as matched.
    	return "I18NMessage.get("+sCurrFileName+".class, \""+sLocaleKey+"\", \""+strChinese+"\")";
    }

	/**
	 * 判断匹配到的双引号内容是否已经被注释
	 * @param sContent
	 * @return
	 */
	private static boolean isInComment(String sContent)
    {
		int nCommentStartPos = sContent.lastIndexOf("//");
		int nEnterStartPos = sContent.lastIndexOf('\n');
		if (nCommentStartPos > nEnterStartPos)return true;
		int nSP1 = sContent.lastIndexOf("/*");
		if (nSP1 < 0)return false;
		int nSP2 = sContent.lastIndexOf("*/");
		if (nSP1 > nSP2)return true;
		return false;
	}
	
	/**
	 * Group 1 is the quoted key and group 2 its trailing digits, e.g. I18NMessage.get(Foo.class,
	 * "Foo.label3", gives Foo.label3 and 3. A key with digits before its last run, such as
	 * Foo2.label3, does not match.
	 */
	private static Pattern localeServerPattern = Pattern.compile("(?m)I18NMessage[\\. \\s]+get\\([^,]+,\\s*\"([^,\"\\d]+([\\d]+))\"\\s*,\\s*");
	/**
	 * 判断是否已经被国际化，这时直接收集其中的properties
	 * @param sContent
	 * @param strChinese
	 * @return
	 */
	private static boolean isInLocale(String sContent,String strChinese)
    {
		int nPos = sContent.lastIndexOf("I18NMessage");
		if(nPos<0)return false;
		String sTemp = sContent.substring(nPos);
		Matcher matcher = localeServerPattern.matcher(sTemp);
		// The call must end exactly where the literal starts, so only the text argument right
		// after the key counts.
		if (!matcher.find() || matcher.end()!=sTemp.length())return false;
		
		String strChineseKey = sCurrFileName + ":" + strChinese;
		String sLocaleKey = (String)mProperties.get(strChineseKey);
		String sLabelKey = matcher.group(1);
		if (sLabelKey.equals(sLocaleKey))return true;
		// The pair is recorded even if the text already has a different key, but the map keeps the
		// key it had first.
		properties.add(new String[]{sLabelKey,strChinese,matcher.group(2)});
		if(sLocaleKey == null)
		{
			mProperties.put(strChineseKey,sLabelKey);
		}
		return true;
	}

	/**
	 * 返回文件中已有I18NMessage.get的key中包含的最大数字，新增的key使用此数字+1，可以减少冲突的可能
	 * @param sContent
	 * @return 文件中key中包含的数字的最大值
	 */
	private static int getMaxLabelIndex(String sContent)
    {
		// Stays 0 when no key numbers are found.
		int nMaxLabelIndex = 0;
		Matcher matcher = findMaxLabelIndexPattern.matcher(sContent);
		while (matcher.find())
		{
			int nTemp = Integer.parseInt(matcher.group(1));
			if (nMaxLabelIndex < nTemp)nMaxLabelIndex = nTemp;
		}
		return nMaxLabelIndex;
	}
}
