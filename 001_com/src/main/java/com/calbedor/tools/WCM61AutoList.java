/*
 * Generates a module from a template tree under a root directory. It parses root/config.txt into
 * key/value pairs and turns them into a token-to-replacement map. It copies root/context into
 * root/build, replacing "xxx" in entry names, and substitutes the tokens in every copied text
 * file. The HTTP body fetched from opersUrl can be added as one more token first. Afterwards the
 * first copied *_query.jsp can get header and data rows built from the list_col entries. All steps
 * share mapFilteredConfig and m_newFiles, so loadConfig must run first and makeNewFiles before
 * replaceStrs and doQueryJsp, as main calls them.
 */
package com.calbedor.tools;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

public class WCM61AutoList {
	/**
	 * Raw configuration: each key maps to its trimmed value, or to an ArrayList of values when the
	 * key repeats in config.txt.
	 */
	HashMap mapConfig = new HashMap();

	/**
	 * Token-to-replacement map. Only keys containing '$' with String values are substituted into
	 * file contents; "xxx", "opersUrl" and "list_cols" are read directly by other steps.
	 */
	HashMap mapFilteredConfig = new HashMap();

	String m_sRootPath = "";
	/**
	 * Absolute paths of every file copied into build, in copy order; replaceStrs and doQueryJsp
	 * work only on these.
	 */
	List m_newFiles = new ArrayList();

	public WCM61AutoList(String _sRootPath) {
		m_sRootPath = _sRootPath;
	}
	/**
	 * loadConfig 装载配置
	 */
	public void loadConfig(){
		//1、打开配置清单
		String sCfgFileName = m_sRootPath+File.separator+"config.txt";
		// The configuration is read as GBK whatever the platform encoding; a read error is only
		// printed in loadProps and leaves the map empty or partial.
		FileStore fileCfg = new FileService(sCfgFileName);
		//2、装载清单中的配置信息
		mapConfig = loadProps(fileCfg.getAbsolutePath(),"GBK");

		//3、过虑配置信息
		filterConfig();
	}
	
	/**
	 * 过虑配置信息
	 */
	private void filterConfig(){
		// ObjectClassName must be present, since it is lowercased and uppercased below; the other
		// lookups may be null, and null values are later skipped by replaceContent because they
		// are not Strings.
		String sObjClsName = (String)mapConfig.get("ObjectClassName");
		String sLongObjClsName = (String)mapConfig.get("LongObjectClassName");
		String sObjDesc = (String)mapConfig.get("ObjectDesc");
		String sServiceProvider = (String)mapConfig.get("ServiceProvider");
		String sOpersUrl = (String)mapConfig.get("opersUrl");
		String sTabOrder = mapConfig.containsKey("TabOrder")?(String)mapConfig.get("TabOrder"):"100";
		String sMenuOrder = mapConfig.containsKey("MenuOrder")?(String)mapConfig.get("MenuOrder"):"100";
		Object listCols = mapConfig.get("list_col");
		// Each token takes the config value when config.txt defines that exact key, otherwise the
		// derived default; e.g. ObjectClassName=Document gives xxx = document, $Xxx$ = Document
		// and $XXX$ = DOCUMENT.
		filterItem("xxx",sObjClsName.toLowerCase());
		filterItem("$xxx$",sObjClsName.toLowerCase());
		filterItem("$Xxx$",sObjClsName);
		filterItem("$XXX$",sObjClsName.toUpperCase());
		filterItem("$xxxName$",sObjDesc);
		filterItem("$xxxObj$",sObjClsName);
		filterItem("$xxxObjClass$",sLongObjClsName);
		filterItem("$XxxProvider$",sServiceProvider);
		filterItem("$taborder$",sTabOrder);
		filterItem("$menuorder$",sMenuOrder);
		filterItem("opersUrl",sOpersUrl);
		
		//对于列表项list_col特别处理,list_col要做成一个 ArrayList
		ArrayList list = null;
		// A single list_col line arrives as a String and repeated lines as an ArrayList; both end
		// up as a list under "list_cols", while an absent list_col stores null.
		if(listCols instanceof String){
			list = new ArrayList();
			list.add(listCols);
		}else{
			list = (ArrayList)listCols;
		}
		mapFilteredConfig.put("list_cols",list);
		
		//掉转所有配置项加上 $ 的前缀和后缀再放入过虑结果
		Iterator sIterator =  mapConfig.keySet().iterator();
		// Every raw key is also exposed as $key$, so any config entry can be used as a token; this
		// runs last and overwrites an earlier entry of the same name.
		while(sIterator.hasNext()){
			String key= (String)sIterator.next();
			mapFilteredConfig.put('$'+key+'$', mapConfig.get(key));
		}
	}
	

	
	
	/**
	 * 过虑项
	 * @param sKey
	 * @param sObjClsName
	 */
	private void filterItem(String sKey,String sObjClsName){
		if (!mapConfig.containsKey(sKey)){
			mapFilteredConfig.put(sKey, sObjClsName);
		}else{
			mapFilteredConfig.put(sKey, mapConfig.get(sKey));
		}
	}
	
	/**
	 * @param args
	 *            帮助信息
	 */
	public static void main(String[] args) {
		// The first argument is the root path; only when more than one argument is given does the
		// first one starting with -root= replace it, so a single argument is used as is.
		String sRootPath = args[0];
		//处理参数
		if (args.length>1){
			for(int i=0;i<args.length;i++){ 
				if(args[i].startsWith("-root=")){
					sRootPath = args[i].substring("-root=".length());
					break;
				}
			}
		}
		
		WCM61AutoList oWCM61AutoList = new WCM61AutoList(sRootPath);
		// Order matters: opersdata must be in the map before replaceStrs substitutes tokens, and
		// doQueryJsp works on the *_query.jsp that replaceStrs already rewrote.
		oWCM61AutoList.loadConfig();
		oWCM61AutoList.makeNewFiles();
		oWCM61AutoList.doOpersJs();
		oWCM61AutoList.replaceStrs();
		
		boolean bDoQueryJsp = true;
		// Query page processing is on by default and is turned off only by -doqueryjsp=false,
		// matched case-insensitively.
		for(int i=0;i<args.length;i++){ 
			if("-doqueryjsp=false".equalsIgnoreCase(args[i])){
				bDoQueryJsp = false;
				break;
			}
		}
		if(bDoQueryJsp){
			oWCM61AutoList.doQueryJsp();
		}
	}

	public void makeNewFiles( ) {
		String sContextPath = m_sRootPath + File.separator + "context";
		FileStore fileContext = new FileService(sContextPath);
		// Nothing is generated when root/context is missing or is a plain file.
		if (!fileContext.exists() || fileContext.isFile())
			return;
		String newContextPath = m_sRootPath + File.separator + "build";
		FileStore[] files = fileContext.listFiles();
		FileStore buildPath = new FileService(newContextPath);
		int i = 0;
		for (; i < files.length; i++) {
			// Each entry of context is copied into build itself, so the name context never appears
			// in the output paths.
			makeNewFiles(files[i], buildPath);
		}
	}

	private void makeNewFiles(FileStore fileContext, FileStore newPath) {
		// Directories named CVS are skipped at every level; a plain file named CVS is still
		// copied.
		if ("CVS".equals(fileContext.getName()) && fileContext.isDirectory()) {
			return;
		}
		String sDestFile = null;

		// Only the entry's own name is renamed, e.g. xxx_list.jsp becomes document_list.jsp for
		// ObjectClassName=Document; the value is applied as a regex replacement string.
		sDestFile =
			newPath.getAbsolutePath()
				+ File.separator
				+ fileContext.getName().replaceAll(
				"xxx",
				(String) mapFilteredConfig.get("xxx"));
		if (fileContext.isFile()) {
			  copyFile(fileContext.getAbsolutePath(), sDestFile);
			m_newFiles.add(sDestFile);//记录下所有的新文件,后面的对其中的字符串替换
		} else {
			FileStore destPath = new FileService(sDestFile);
			// Existing target directories are reused, so files from an earlier run that are not in
			// context stay in build.
			if (!destPath.exists())
				destPath.mkdirs();
			//子目录中还有内容,继续迭代
			FileStore[] files = fileContext.listFiles();
			int i = 0;
			for (; i < files.length; i++) {
				makeNewFiles(files[i], destPath);
			}

		}
	}
	//处理operslist.js进行替换
	public void doOpersJs(){
		String sOpersUrl = (String)mapFilteredConfig.get("opersUrl");
		if (sOpersUrl == null || sOpersUrl.length() == 0)
			return;
		try{
			//检证POST地址提交的合法性
			validUrl(sOpersUrl);

			HttpClient oHttpClient = new HttpClient();
			//创建Get方法实例
			HttpMethod httpMethod = new GetMethod(sOpersUrl);
			oHttpClient.executeMethod(httpMethod);
			String sResult = httpMethod.getResponseBodyAsString();
			mapFilteredConfig.put("/*$opersdata$*/", sResult);

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	* 检证POST地址提交的合法性
	* @param _sPostUri - POST后的地址
	* @exception Exception 一般检证不合法时抛出这个异常
	*/
	private void validUrl(String _sPostUri)
        throws Exception{
        try{
            // Only URL syntax and a known protocol are checked; no connection is made here.
            new URL(_sPostUri);
        }catch (MalformedURLException ex) {
            throw new Exception(I18NMessage.get(
				WCM61AutoList.class,
				"WCM61AutoList.label1",
				I18NMessage.get(
					WCM61AutoList.class,
					"WCM61AutoList.label1",
					"不是合法的HTTP请求的目标地址["))+_sPostUri+"]",ex);
        }
    }

	
	
	
	//处理_query.jsp的列表,清除已注释掉的内容,增加新的内容
	public void doQueryJsp(){
		String queryFileName = null;
		//查找出所有的新文件中的_query.jsp文件
		Iterator iter = m_newFiles.iterator();
		while(iter.hasNext()){
			String fileName = (String)iter.next();
			String shortFileName = new FileService(fileName).getName();
			// Only the first *_query.jsp in copy order is processed.
			if(shortFileName.endsWith("_query.jsp")){
				queryFileName = fileName;
				break;
			}
		}
		if(queryFileName == null)return;
	
		//对_query.jsp进行处理
		String sContent = null;
		// Any failure, such as a missing placeholder, is printed, and the file keeps the content
		// replaceStrs wrote.
		try {
			String encoding = "GBK";
			sContent = readFile(queryFileName, encoding);
			sContent = replaceQueryContent(sContent);
			sContent = sContent.replaceAll("\r","");//去掉回车符
			writeFile(queryFileName,sContent, encoding);
		} catch (Exception e) {
			e.printStackTrace();
		} 

	}

	//主要处理的内容
	private String replaceQueryContent(String content) {
		//1、记录$head1start$ $head1end$等内部的内容
		HashMap map = prepareQuery(content);
		//2、处理掉 <!--REMOVE REMOVE-->里面的内容
		content = content.replaceAll( "(?m)<\\!\\-\\-REMOVE(.|\n|\r)*?REMOVE\\-\\->", "" );
		//3、根据配置项中的设定,往 <!--$forhead$--> 和<!--$fordata$-->方式中插入新内容
		ArrayList list = (ArrayList)mapFilteredConfig.get("list_cols");
		// Templates were captured by prepareQuery before the REMOVE blocks were stripped, so
		// markers inside those blocks are still found; header and data rows are then built
		// separately in list_col order.
		StringBuffer sbHead = new StringBuffer();
		StringBuffer sbData = new StringBuffer();
		Iterator iter = list.iterator();
		// Each entry is a comma-separated field list; entries with fewer than six fields add
		// nothing.
		while(iter.hasNext()){
			String item = (String)iter.next();
			//逗号分隔的列配置项
			String arr[] = item.split(",");
			doHead(map,arr,sbHead);
			doData(map,arr,sbData);
		}
		// Only the first <!--$forhead$--> and <!--$fordata$--> are replaced; if either is missing,
		// indexOf gives -1 and substring throws, which doQueryJsp catches.
		int idx = content.indexOf("<!--$forhead$-->");
		content = content.substring(0,idx)+sbHead.toString()+content.substring(idx+"<!--$forhead$-->".length());

		idx = content.indexOf("<!--$fordata$-->");
		content = content.substring(0,idx)+sbData.toString()+content.substring(idx+"<!--$fordata$-->".length());
		return content;
	}
	
	/**
	 * Picks the data row template from fields 0 and 4 and fills $0$ with field 1 and $1$ with
	 * field 2. Field 0 = "1" selects data4 whatever field 4 holds; otherwise field 4 = 0, 1 or 2
	 * selects data3, data1 or data2. E.g. "0,TITLE,Title,0,1,120" uses data1 with TITLE and Title.
	 */
	private void doData(HashMap map,String[] arr,StringBuffer sbData){
		if(arr.length<6)return;
		String sReplace = null;
		if("1".equals(arr[0].trim())){
			sReplace = (String)map.get("data4");
		}else{
			if("0".equals(arr[4].trim())){
				sReplace = (String)map.get("data3");
			}else if("1".equals(arr[4].trim())){
				sReplace = (String)map.get("data1");
			}else if("2".equals(arr[4].trim())){
				sReplace = (String)map.get("data2");
			}
		}
		//$0$是SQL选项中的GRID_COLNAME $1$是列显示标题
		sbData.append(sReplace.replaceAll("\\$0\\$",arr[1].trim()).
				replaceAll("\\$1\\$",arr[2].trim()));
		sbData.append("\n");
	}
	
	/**
	 * Field 3 = "1" selects head2 and anything else head1; $0$, $1$ and $2$ become fields 1, 2 and
	 * 5, so "0,TITLE,Title,0,1,120" yields head1 filled with TITLE, Title and width 120.
	 */
	private void doHead(HashMap map,String[] arr,StringBuffer sbHead){
		if(arr.length<6)return;
		String sReplace = null;
		if("1".equals(arr[3].trim())){
			sReplace = (String)map.get("head2");
		}else{
			sReplace = (String)map.get("head1");
			
		}
		//$0$是SQL选项中的GRID_COLNAME $1$是列显示标题 $2$是列宽度
		sbHead.append(sReplace.replaceAll("\\$0\\$", arr[1].trim()).
				replaceAll("\\$1\\$", arr[2].trim()).
				replaceAll("\\$2\\$", arr[5].trim()));
		sbHead.append("\n");
	}
	
	/**
	 * Cuts out the text between each start and end marker, e.g. $head1start$<th>$1$</th>$head1end$
	 * gives head1 = <th>$1$</th>. Each end marker is searched from its start marker onward, only
	 * the first pair of each kind counts, and a missing end marker makes substring throw.
	 */
	private HashMap prepareQuery(String content){
		HashMap map = new HashMap();
		int idx1 = content.indexOf("$head1start$");
		int idx2 = content.indexOf("$head1end$",idx1);
		map.put("head1", content.substring(idx1+"$head1start$".length(),idx2));
		
		idx1 = content.indexOf("$head2start$");
		idx2 = content.indexOf("$head2end$",idx1);
		map.put("head2", content.substring(idx1+"$head2start$".length(),idx2));
		
		idx1 = content.indexOf("$data1start$");
		idx2 = content.indexOf("$data1end$",idx1);
		map.put("data1", content.substring(idx1+"$data1start$".length(),idx2));
		
		idx1 = content.indexOf("$data2start$");
		idx2 = content.indexOf("$data2end$",idx1);
		map.put("data2", content.substring(idx1+"$data2start$".length(),idx2));
		
		idx1 = content.indexOf("$data3start$");
		idx2 = content.indexOf("$data3end$",idx1);
		map.put("data3", content.substring(idx1+"$data3start$".length(),idx2));
		
		idx1 = content.indexOf("$data4start$");
		idx2 = content.indexOf("$data4end$",idx1);
		map.put("data4", content.substring(idx1+"$data4start$".length(),idx2));
		return map;
	}
	public void replaceStrs(){
		Iterator iter = m_newFiles.iterator();
		while(iter.hasNext()){
			String fileName = (String)iter.next();
			String encoding = "utf-8";
			// The charset follows the extension: .jsp as GBK, .xml as GB2312, anything else as
			// UTF-8; the same charset is used to write the file back.
			if(fileName.endsWith(".jsp")){
				encoding = "GBK";
			}else if(fileName.endsWith(".xml")){
				encoding = "GB2312";
			}
			String sContent = null;
			// A failure on one file is printed and the loop goes on with the next.
			try {
				sContent = readFile(fileName, encoding);
				// not text in its charset (a picture...): kept as copied
				if(sContent.indexOf('\uFFFD') != -1){
					continue;
				}
				sContent = replaceContent(sContent);
				// readFile already joins lines with \n, so any carriage return left here comes
				// from substituted values such as the fetched opersdata.
				sContent = sContent.replaceAll("\r","");//去掉回车符
				writeFile(fileName,sContent, encoding);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		
	}
	
	private String replaceContent(String content){
		String sKey = null, oValue = null;
		// HashMap iteration order is not fixed, so when one replacement value contains another
		// token, whether that token gets replaced too depends on the order.
		Iterator iter = mapFilteredConfig.keySet().iterator();
		while(iter.hasNext()){
			sKey = (String)iter.next();
			Object o = mapFilteredConfig.get(sKey);
			// Keys without '$' (xxx, opersUrl, list_cols) and non-String values such as null or
			// ArrayLists are never substituted.
			if(! (o instanceof String) || sKey.indexOf('$')==-1){
				continue;
			}else{
				oValue = (String)o;
			}
			sKey = sKey.replaceAll( "(\\$)","\\\\$1" );
			sKey = sKey.replaceAll( "(\\*)","\\\\$1" );
			sKey = sKey.replaceAll( "(\\!)","\\\\$1" );
			content = content.replaceAll(sKey,Matcher.quoteReplacement(oValue));
		}
		return content;
	}

	/**
	 * Copies in 4096-byte blocks after creating the target's parent directories; copy errors are
	 * only printed, and true is returned in every case.
	 */
	public static boolean copyFile(String _sSrcFile, String _sDstFile) {
		FileStore fileTarget = new FileService(_sDstFile);
		FileStore fParent = new FileService(fileTarget.getParent());
		if (!fParent.exists())
			fParent.mkdirs();
		InputStream fis = null; //  从文件中读取数据的类
		OutputStream fos = null; // 将数据写入文件的类

		try {
			fis = new FileService(_sSrcFile).getInputStream();
			fos = new FileService(_sDstFile).getOutputStream();

			//读写用的缓冲区
			byte[] buffer = new byte[4096];
			int bytes;

			//读出文件长度为buffer尺寸的数据到buffer中，如果还有数据返回长度为字节流长度，否则返回－1；   
			while ((bytes = fis.read(buffer, 0, 4096)) > 0) {
				// 将字节流中的内容写到写出流的指定位置
				fos.write(buffer, 0, bytes);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close(); // 关闭流
				} catch (Exception e) {
				}
			}

			if (fis != null) {
				try {
					fis.close(); // 关闭流
				} catch (Exception e) {
				}
			}
		}

		return true;
	}
	
	/**
	 * 读取文件内容
	 * @param	_sFileName	文件的完整路径名
	 * @return	String
	 */
	public static String readFile(String _sFileName, String _sEncoding)throws Exception
	{
		FileReader fileReader = null;
		StringBuffer buffContent = null;
		InputStream fis = null;
		BufferedReader buffReader = null;

		// 设置默认文件编码
		if (_sEncoding == null)
			_sEncoding = "utf-8";		
		try
		{
			fis = new FileService(_sFileName).getInputStream();
			buffReader = new BufferedReader(new InputStreamReader(fis, _sEncoding));
			String sLine;
			// Lines are rejoined with \n and the last one gets no terminator, so \r\n, \r and \n
			// all become \n; an empty file yields an empty string.
			while ((sLine = buffReader.readLine()) != null)
			{
				if (buffContent == null)
					buffContent = new StringBuffer();
				else
					buffContent.append("\n");
				buffContent.append(sLine);
			}

			return (buffContent == null) 
					? "" 
					: buffContent.toString() ;
		}
		catch (FileNotFoundException ex)
		{
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// gets its own message.
			throw new Exception(I18NMessage.get(
				WCM61AutoList.class,
				"WCM61AutoList.label2",
				I18NMessage.get(
					WCM61AutoList.class,
					"WCM61AutoList.label2",
					"要读取得文件没有找到(readFile)")),ex);
		}
		catch (IOException ex1)
		{
			throw new Exception(I18NMessage.get(
				WCM61AutoList.class,
				"WCM61AutoList.label3",
				I18NMessage.get(
					WCM61AutoList.class,
					"WCM61AutoList.label3",
					"读文件时错误(CMyFile.readFile)")),ex1);		
		}
		finally{
			try{
				if (fileReader!=null)
					fileReader.close();
				if (buffReader!=null)
					buffReader.close();
				if (fis!=null)
					fis.close();
			}catch(Exception ignoredException){}
		}
	}
	
	/**
	 * 把字符串写入文件
	 * @param	_sFileName	文件的完整路径名
	 * @return	boolean
	 */
	public static boolean writeFile(String _sFileName, String _sFileContent, String sFileEncoding)
	throws Exception
	{
		// Parent directories are created first, then the file is overwritten in the given charset;
		// true means the write succeeded, and any error is rethrown wrapped with a localized
		// message.
		FileStore fileTarget = new FileService(_sFileName);
		FileStore fParent = new FileService(fileTarget.getParent());
		if (!fParent.exists())
			fParent.mkdirs();
		
		boolean bRet = false;
		OutputStream fos = null; // 将数据写入文件的类
		Writer outWriter = null;
		try
		{
			fos = new FileService(_sFileName).getOutputStream();
			outWriter = new OutputStreamWriter(fos, sFileEncoding);
			outWriter.write(_sFileContent);
			bRet = true;
		}
		catch (Exception ex)
		{
			throw new Exception(I18NMessage.get(
				WCM61AutoList.class,
				"WCM61AutoList.label4",
				I18NMessage.get(
					WCM61AutoList.class,
					"WCM61AutoList.label4",
					"写文件错误(writeFile)")),ex);
		}
		finally{
			try{
				if (outWriter!=null)
				{
					// The writer is flushed before its stream is closed; errors while closing are
					// ignored.
					outWriter.flush();
					outWriter.close();
				}
				if (fos!=null)
					fos.close();				
			}catch(Exception ignoredException){}
		
		}
		return bRet;
	}
	
	/**
	 * 把配置文件中的属性和值装入 HashMap
	 * @return
	 */
	public static HashMap loadProps(String _sFileName,String _sEncoding){
		HashMap mapResult = new HashMap();
		String sLine = null;
		InputStream fis = null;
		BufferedReader buffReader = null;
		if(_sEncoding == null)
			_sEncoding = "GBK";
		try
		{ 
			fis = new FileService(_sFileName).getInputStream();
			buffReader = new BufferedReader(new InputStreamReader(fis, _sEncoding));
			while ((sLine = buffReader.readLine()) != null) {
				// Lines are trimmed; blank lines and lines starting with #, ! or = are skipped,
				// and lines without = are ignored.
				sLine = sLine.trim();
				int len = sLine.length();
				 // 此一行是注释,或者=:此种配置不需要
				if (len == 0)
					continue;
				char firstChar = sLine.charAt(0);
				if ((firstChar == '#') || (firstChar == '!') || (firstChar == '='))
					continue;
				// Only the first = splits key and value, so a value may contain =, e.g. a=b=c
				// gives key a and value b=c.
				int nPos	= sLine.indexOf("=");
				if ( nPos != -1) {
					String key = sLine.substring(0, nPos);
					String val = sLine.substring(nPos+1,len);
					String trimKey = key.trim();
					// A repeated key turns into an ArrayList of its values in file order, e.g. two
					// list_col lines give [first, second].
					if(mapResult.containsKey(trimKey)){
						Object obj = mapResult.get(trimKey);
						//String或ArrayList类型
						ArrayList list  = null;
						if(obj instanceof String){
							list = new ArrayList();
							list.add(obj);
						}else if(obj instanceof ArrayList){
							list = (ArrayList)obj;
						}
						list.add(val.trim());
						mapResult.put(trimKey,list);
					}else{
						mapResult.put(trimKey,val.trim());
					}
				}
			}
		}
		catch(Exception ex){
			// A read error is printed and the entries read so far are returned.
			ex.printStackTrace();
		}
		return mapResult;
	}

}
