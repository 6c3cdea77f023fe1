/*
 * Rewrites the HTML and JSP pages of a source tree into a runtime tree, swapping their script and
 * stylesheet tags for tags of prebuilt bundles chosen by page type. main sets both roots and the
 * locale, has CommonResourceBuilder build its bundles, then walks the source tree. For each page,
 * analyzerFile records every matched tag with its offsets, merges the tags into page order, and
 * marks each tag with the HTML that should replace it. replaceResource then splices that HTML into
 * the original text, and leftover scripts are concatenated into a per-page .compress.js file. All
 * roots, the one-page switch and the locale are shared static state, so pages are processed with
 * whatever values were last set.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so the class holds one global configuration and runs one analysis at a
 * time.
 */
@SuppressWarnings("all")
public class ResourceAnalyzer {
	/**
	 * Group 1 of each pattern is the quoted src or href value. A script tag matches only when a
	 * space precedes src and the closing tag follows with nothing but whitespace between. A link
	 * tag matches only when a space precedes href.
	 */
	private static Pattern ptJavascript=Pattern.compile("(?si)<script[^>]*? src=[\"']([^\"']*)[\"'][^>]*>(\\s)*</script>"),
							ptCssLink=Pattern.compile("(?mi)<link[^>]* href=[\"']([^\"']*)[\"'][^>]*>");
	/**
	 * Maps a page-type key, the part before any '#' returned by getPageType, to its ordered bundle
	 * paths relative to the app root. The order decides the order of the emitted tags in
	 * doWithPreDefined.
	 */
	private static Map m_arrCombinedRs = new HashMap();
	static{
		m_arrCombinedRs.put("main", new String[]{
			"js/runtime/lightlib.js",
			"js/runtime/core_main.js",
			"js/runtime/data/locale_all.js",
			"js/runtime/menu_cmsmenu.js",
			"js/runtime/data/main.js",
			"main/main.js",
			"js/runtime/ajax_bdh.js",
			"js/runtime/components_dd.js",
			"css/common_main.css",
			"js/resource/full_widgets.css"
		});
		//最早列表页
		m_arrCombinedRs.put("list-old", new String[]{
			"js/runtime/myext-debug.js",
			"js/runtime/core_main.js",
			"js/runtime/abs_list_old.js",
			"js/runtime/data/list.js",
			"css/common_list.css",
			"js/resource/all_widgets.css"
		});
		//优化后的列表页
		m_arrCombinedRs.put("list", new String[]{
			"js/runtime/lightlib.js",
			"js/runtime/core_main.js",
			"js/runtime/abs_list.js",
			"js/runtime/data/list.js",
			"css/common_list.css",
			"js/resource/all_widgets.css"
		});
		//缩略图页面
		m_arrCombinedRs.put("thumb-old", new String[]{
			"js/runtime/myext-debug.js",
			"js/runtime/core_main.js",
			"js/runtime/abs_thumb_old.js",
			"js/runtime/data/list.js",
			"css/common_thumb.css",
			"js/resource/all_widgets.css"
		});
		
		//优化后的缩略图页面
		m_arrCombinedRs.put("thumb", new String[]{
			"js/runtime/lightlib.js",
			"js/runtime/core_main.js",
			"js/runtime/abs_thumb.js",
			"js/runtime/data/list.js",
			"css/common_thumb.css",
			"js/resource/all_widgets.css"
		});
		//高级查询页面
		m_arrCombinedRs.put("fittable", new String[]{
			"js/runtime/lightlib.js",
			"js/runtime/core_main.js",
			"js/runtime/data/fittable.js",
			"js/runtime/widgets_fittable.js",
			"css/wcm-common.css"
		});
		//文档编辑区
		m_arrCombinedRs.put("document-addedit", new String[]{
		    "js/runtime/lightlib.js",
		    "js/runtime/core_main.js",
		    "js/runtime/light_comps.js",
		    "js/runtime/dialog_dd.js",
		    "css/common_main.css",
			"js/resource/all_widgets.css"
		});
		//栏目树
		m_arrCombinedRs.put("nav-tree", new String[]{
		    "js/runtime/lightlib.js",
		    "js/runtime/core_main.js",
		    "js/source/wcmlib/com.calbedor.tree/TreeNav.js",
		    "js/easyversion/ajax.js",
		    "js/runtime/components_dd.js",
		    "css/common_tree.css"
		});
		
	}

	/**
	 * The root is concatenated directly with relative page paths, so it must end with a separator.
	 * main guarantees this, but setSrcPath stores its argument as given.
	 */
	static String m_sSourceWcmPath="D:\\workspace\\TRS.WCM.V6.1.Std\\release\\wcm\\app\\";
	private static String m_sRuntimeWcmPath="D:\\workspace\\TRS.WCM.V6.1.Std\\runtime2\\wcm\\app\\";//发布目录
	public static void setSrcPath(String sSrcPath){
		m_sSourceWcmPath = sSrcPath;
	}
	
	public static void setRuntimePath(String sRunPath){
		m_sRuntimeWcmPath = sRunPath;
	}

	/**
	 * Each argument is a page path relative to the source root. With no arguments the whole source
	 * root is walked instead.
	 */
	public static void analyzer(String[] arrParams) throws Exception{
		if (arrParams.length>0){
			for (int i=0;i<arrParams.length;i++){
				analyzerFile(arrParams[i]);
			}
		}else
			analyzerFolder(m_sSourceWcmPath);
	}
	
	public static void main(String[] args)throws Exception{
		if (args.length>=2){
			// Converts '/' to the platform separator and adds a trailing separator. Passing both
			// paths also turns off one-page mode, so every file in the tree is processed.
			m_sSourceWcmPath=CMyString.setStrEndWith(args[0].replace('/', File.separatorChar), File.separatorChar);
			m_sRuntimeWcmPath=CMyString.setStrEndWith(args[1].replace('/', File.separatorChar), File.separatorChar);
			m_bOnePage=false;
		}
		if (args.length>=3){
			locale=args[2];
		}
		System.out.println("===>"+m_sSourceWcmPath+"==>"+m_sRuntimeWcmPath+"==>"+locale);
		// The locale is handed to CommonResourceBuilder before build runs, and the tree walk
		// starts only after the bundles are built.
		CommonResourceBuilder.locale=locale;
		CommonResourceBuilder.build(m_sSourceWcmPath);
		analyzerFolder(m_sSourceWcmPath);
	}
	
	/**
	 * Recurses through the source tree, skipping .svn and CVS folders. Paths are taken relative to
	 * the absolute form of the source root. Unless two paths were given to main, only files ending in
	 * individual.html are processed.
	 */
	public static void analyzerFolder(String sFolder)throws Exception{
		File file=new File(sFolder);
		// A missing path is ignored silently.
		if (!file.exists()) return;
		if (file.isDirectory()){
			// The test is on the end of the absolute path, so the whole .svn or CVS subtree is
			// skipped, including any copy of its files.
			String sFilePath=file.getAbsolutePath();
			String[] exResources=new String[]{".svn","CVS"};
			for (int i=0;i<exResources.length;i++){
				if (sFilePath.endsWith(exResources[i])) return;
			}
		}
		File[] files=file.listFiles();
		for (int i=0;i<files.length;i++){
			if (files[i].isFile()){
				// Strips the absolute source root, with its trailing separator, and normalises to
				// '/'. For example, root D:\w\app and file D:\w\app\js\a.html give "js/a.html".
				String sPath=files[i].getAbsolutePath().substring(CMyString.setStrEndWith(new File(m_sSourceWcmPath).getAbsolutePath(), File.separatorChar).length()).replace('\\', '/');
				if (!m_bOnePage) System.out.println("^^^^^^^^^^"+sPath);
				if (!m_bOnePage || sPath.endsWith(m_sOnePage))
					analyzerFile(sPath);
			}else
				analyzerFolder(files[i].getAbsolutePath());
		}
	}

	/**
	 * formatRealPath prefixes m_sWcm61Uri to turn page-relative references into site paths.
	 * getRelativePath strips that prefix and treats m_sWcmRootUri paths as lying one level higher.
	 */
	private static String m_sWcm61Uri="/wcm/app/",m_sWcmRootUri="/wcm/";
    private static boolean m_bOnePage=true;
    private static String m_sOnePage="individual.html";
	
	private static boolean isExcludeFile(String sPath){
		// True means the file is copied byte for byte rather than rewritten. Any file that is not
		// .html, .htm or .jsp is excluded; for example, "images/a.gif" gives true.
		boolean bFlag=!(sPath.endsWith(".html") || sPath.endsWith(".jsp") || sPath.endsWith(".htm"));
		bFlag=bFlag||"login.jsp".equals(sPath)||"login_dowith.jsp".equals(sPath);
		bFlag=bFlag||sPath.startsWith("js/source/wcmlib/");//不复制wcmlib里面的页面
		bFlag=bFlag||sPath.startsWith("editor/");//编辑器的内容也不复制
		bFlag=bFlag||sPath.equals("include/error.jsp");//不复制错误页面
		bFlag=bFlag||sPath.startsWith("logo/");
		bFlag=bFlag||sPath.startsWith("application/");
        bFlag=bFlag||sPath.endsWith("individual.html");
		return bFlag;
	}
	
	/**
	 * The body is empty, so debug calls have no effect beyond building their message string.
	 */
	private static void debug(String sMsg){
	}
    /**
     * Appended to the page's main name to form the names of the locale script and stylesheet, "cn"
     * unless main receives a third argument.
     */
    public static String locale="cn";
	
	private static HashMap getFirstHash(String sRuntimePath,ArrayList listJavascript){
		// A bundle with no mapped sources stands for itself, so a page that already references the
		// bundle path directly is matched.
		ArrayList arrMapFiles=CommonResourceBuilder.getMapped(sRuntimePath);
		if (arrMapFiles==null || arrMapFiles.size()==0){
			arrMapFiles=new ArrayList();
			arrMapFiles.add(sRuntimePath);
		}
		HashMap hash=null;
		for (Iterator it=arrMapFiles.iterator();it.hasNext();){
			String sFile = (String)it.next();
			// Recorded tag files carry the /wcm/app/ prefix, so mapped names get it too before
			// comparing.
			sFile=m_sWcm61Uri+sFile;
			for (int i=0;i<listJavascript.size();i++){
				HashMap temp=(HashMap)listJavascript.get(i);
				if (temp==null) continue;
				if (!temp.containsKey("file")) continue;
				// A tag that already has "html" has been claimed by an earlier bundle. Skipping it
				// means each tag anchors at most one bundle.
				if (temp.containsKey("html"))
					continue;
				String value=(String)temp.get("file");
				// For the list data bundle, a combine.jsp tag that loads operpanel,tab also counts
				// as a match.
				if ("js/runtime/data/list.js".equals(sRuntimePath)){
					if (value.equals(sFile) || value.equals(m_sWcm61Uri+"js/data/combine.jsp?s=operpanel,tab"))
						;
					else
						continue;
				}else if (!value.equals(sFile)){
					continue;
				}
				// Keeps the match with the smallest start offset, that is, the tag that appears
				// first in the page.
				if (hash!=null){
					int iPs1=Integer.valueOf((String)hash.get("ps1"));
					int iPs2=Integer.valueOf((String)temp.get("ps1"));
					if (iPs2<iPs1) hash=temp; 
				}else{
					hash=temp;
				}
			}
		}
		return hash;
	}

	/**
	 * @param sFile 文件相对路径
	 * @throws Exception
	 */
	public static void analyzerFile(String sFile) throws Exception{
		// Both absolute paths depend on the roots ending with a separator.
		String __sSourceFile=m_sSourceWcmPath+sFile, __sRuntimeFile=m_sRuntimeWcmPath+sFile;
		//先处理不需要替换的资源
		if (isExcludeFile(sFile)){
			CMyFile.copyFile(__sSourceFile, __sRuntimeFile,true,true);
			return;
		}
		String sMainName=CMyFile.extractMainFileName(sFile);
		String sMultiLanguageJs=sMainName+locale+".js",sMultiLanguageCss=sMainName+locale+".css";
		
		// The detected charset is reused on every write of the page, so the output keeps the
		// source encoding.
		String sCharset=CharsetDetector.detect(__sSourceFile);
		String sHtml=CMyFile.readFile(__sSourceFile, sCharset);
		Matcher matcher=ptJavascript.matcher(sHtml);
		ArrayList listJavascript=new ArrayList();
		ArrayList arrJs4Collect=new ArrayList();
		// Each kept tag is stored as a map of start offset "ps1", end offset "ps2" (both as
		// strings), the resolved "file", the original text "oldhtml" and, for scripts, a "script"
		// marker. Tags skipped here are absent from the list, so replaceResource leaves them
		// untouched in the page.
		while (matcher.find()){
			String sRealPath=formatRealPath(matcher.group(1),sFile);//当前结果处理，得到javascript包含文件的实际路径
			if (isExCollectJs(sRealPath))//js文件将不会收集
				continue;
			if (sRealPath.indexOf(sMultiLanguageJs)>=0)//例如：lang_cn.js就不添加
				continue;
			HashMap hashJS=new HashMap();
			hashJS.put("ps1", ""+matcher.start());
			hashJS.put("ps2", ""+matcher.end());
			hashJS.put("file", sRealPath);
			hashJS.put("script", "1");
			hashJS.put("oldhtml", matcher.group(0));
			listJavascript.add(hashJS);
			arrJs4Collect.add(sRealPath);
		}
		matcher=ptCssLink.matcher(sHtml);
		ArrayList listCss=new ArrayList();
		ArrayList arrCss4Collect=new ArrayList();
		while (matcher.find()){
			// Link tags without "text/css" anywhere in their text are not treated as stylesheets
			// and stay in the page as they are.
			if (matcher.group().indexOf("text/css")==-1) continue;
			String sRealPath=formatRealPath(matcher.group(1),sFile);//当前结果处理，得到css包含文件的实际路径
            if (sRealPath.indexOf(sMultiLanguageCss)>=0)//例如：lang_cn.css就不添加
                continue;
			HashMap hashCss=new HashMap();
			hashCss.put("ps1", ""+matcher.start());
			hashCss.put("ps2", ""+matcher.end());
			hashCss.put("file", sRealPath);
			hashCss.put("oldhtml", matcher.group(0));
			listCss.add(hashCss);
			arrCss4Collect.add(sRealPath);
		}
		//处理排序，把js和css按照初始文件中设置的时候顺序排序(因为其他资源文件也可能有替换到原先的文件中去，有了排序之后就可以不影响原来已经改好的意图)
		ArrayList listJavascript2=orderIt(listJavascript,listCss);
		String sPageType=getPageType(sFile,arrJs4Collect);
		// Pages of no recognised type are copied unchanged.
		if (sPageType==null){
			CMyFile.copyFile(__sSourceFile, __sRuntimeFile,true,true);
			return;
		}else if ("combinpage".equals(sPageType)){//自己在combine.jsp中定义的js,css的资源文件，先来处理
			// On a combine page every non-combine tag keeps its old HTML, so only combine.jsp tags
			// are rewritten and nothing is collected.
			doWithCombinePage(sFile,listJavascript2);
			sHtml=replaceResource(sHtml,listJavascript2);
			CMyFile.writeFile(__sRuntimeFile, sHtml,sCharset);
			return;//处理好之后时不需要再合并的了
		}
		String[] allResources=getResourcesByPageType(sPageType);
		StringBuffer sForFooter=new StringBuffer();
		doWithPreDefined(sFile,listJavascript2,allResources,sForFooter);
		// Both helpers remove entries from the list they are given and return that same list, so
		// arrJs4Collect and arrCss4Collect are changed in place.
		ArrayList listJs4Collect=withoutJsCombined(allResources,arrJs4Collect,sFile);
		// For "a/b/c.html", sMainFile is "c" and sDestFile is "c.html.compress.js". The compressed
		// file is written next to the page, so the footer can reference it by bare name.
		String sMainFile=sFile.replaceAll(".*/([^/]*)\\.(htm|html|jsp)$", "$1");
		String sDestFile=sFile.replaceAll(".*/([^/]*)$", "$1")+".compress.js";
		// The page's own same-named script, for example "/wcm/app/a/b/c.js". It is left out of the
		// concatenation and emitted after it instead.
		String sMainJs=formatRealPath(sMainFile+".js",sFile);
		System.out.println(sMainFile+".js");
		//收集，准备合并成一个压缩文件的js内容
		StringBuffer sbCollect=new StringBuffer();
		for (int i=0;i<listJs4Collect.size();i++){
			String path=(String)listJs4Collect.get(i);
			if (path.equals(sMainJs) && path.indexOf("/locale/")<0)
				continue;
			// Dynamic JSP scripts are never concatenated, apart from the two combine endpoints.
			if (path.indexOf(".jsp")>=0 && path.indexOf("js/data/combine.jsp")==-1 && path.indexOf("js/list/plugins.jsp")==-1){
				continue;
			}
			// Only paths under /wcm/app/ map onto the source root and can be read. Other paths are
			// only printed.
			if (path.startsWith(m_sWcm61Uri)){
				String trsPath=path.replaceAll("^"+m_sWcm61Uri, "");
				String trsFile=m_sSourceWcmPath+trsPath;
				CommonResourceBuilder.outContent(trsFile, sbCollect, false,false);
			}else{
				System.out.println(path+"-->"+m_sSourceWcmPath.replace('\\', '/').replaceAll(m_sWcm61Uri, "")+path);
			}
		}
		boolean bHasCombine=sbCollect.length()>0;
		// A failed write is only printed, and bHasCombine stays true.
		if (sbCollect.length()>0)
			try{
				CMyFile.writeFile(m_sRuntimeWcmPath+sFile+".compress.js", sbCollect.toString(), "UTF-8");
			}catch(Exception ex){
				ex.printStackTrace();
			}
		//查找主程序.js是否存在，存在的话要加进去
		boolean bAdd=false;
		// Walks backwards so that remove(i) never shifts entries not yet visited. Every
		// concatenated /wcm/app/ script, including the main script, is dropped here, and only the
		// scripts that were not merged remain for their own tags.
		for (int i=listJs4Collect.size()-1;i>=0;i--){
			String path=(String)listJs4Collect.get(i);
			if (path.equals(sMainJs))
				bAdd=true;
			if (path.indexOf(".jsp")>=0 && path.indexOf("js/data/combine.jsp")==-1 && path.indexOf("js/list/plugins.jsp")==-1){
				continue;
			}
			if (path.startsWith(m_sWcm61Uri)){
				listJs4Collect.remove(i);
			}
		}
		//输出需要js使用的资源文件的部分
		for (int i=0;i<listJs4Collect.size();i++){
			sForFooter.append("<script src=\"");
			String sSrcFile=(String)listJs4Collect.get(i);
			sForFooter.append(getRelativePath(sSrcFile, sFile));
			sForFooter.append("\"></script>\n");
		}
		if (bHasCombine){
			sForFooter.append("<script src=\"");
			sForFooter.append(sDestFile);
			sForFooter.append("\"></script>\n");
		}
		if (bAdd){
			sForFooter.append("<script src=\"");
			sForFooter.append(sMainFile+".js");
			sForFooter.append("\"></script>\n");
		}
		// The existence check uses the source root, but the tag uses the bare name relative to the
		// page.
		if (CMyFile.fileExists(m_sSourceWcmPath+sMultiLanguageJs)){
			sForFooter.append("<script src=\"");
			sForFooter.append(sMultiLanguageJs);
			sForFooter.append("\"></script>\n");
			System.out.println("==========================>"+sMultiLanguageJs);
		}
		//输出后面css使用的资源文件的部分
		StringBuffer sForHeader=new StringBuffer();
		// Stylesheets not covered by a bundle are emitted in the head. Unlike the script variant,
		// a bundle with no mapped sources removes nothing here.
		ArrayList listCss4Collect=withoutCssCombined(allResources,arrCss4Collect,sFile);
		for (int i=0;i<listCss4Collect.size();i++){
			sForHeader.append("<link href=\"");
			String sSrcFile=(String)listCss4Collect.get(i);
			sForHeader.append(getRelativePath(sSrcFile, sFile));
			sForHeader.append("\" rel=\"stylesheet\" type=\"text/css\">\n");
		}
		//处理剩余的主界面
		String contentMain=replaceResource(sHtml, listJavascript2);
		if (CMyFile.fileExists(m_sSourceWcmPath+sMultiLanguageCss)){
			sForFooter.append("<link href=\"");
			sForFooter.append(sMultiLanguageCss);
			sForFooter.append("\" rel=\"stylesheet\" type=\"text/css\">\n");
			System.out.println("==========================>"+sMultiLanguageCss);
		}
		// Removes whitespace-only lines and HTML comments that occupy a whole line, then collapses
		// runs of newlines into one.
		contentMain=contentMain.replaceAll("(?m)^\\s*$", "")//去除空行
			.replaceAll("(?im)^\\s*<\\!--.*?-->\\s*$", "")//去除内容中单独占用一行的注释内容
			.replaceAll("\n{2,}", "\n");//将连续的多行空行用1个空行代替
		//把收集的CSS输出到</head>之前
		int ps=contentMain.toLowerCase().indexOf("</head>");
		if (ps==-1){
			contentMain=sForHeader.toString()+contentMain;
		}else{
			StringBuffer sbTemp=new StringBuffer();
			sbTemp.append(contentMain.substring(0,ps));
			sbTemp.append(sForHeader);
			sbTemp.append(contentMain.substring(ps));
			contentMain=sbTemp.toString();
		}

		// The scripts go before the first "</body>", or are appended when the page has none.
		ps=contentMain.toLowerCase().indexOf("</body>");
		if (ps==-1)
			contentMain=contentMain+sForFooter.toString();
		else{
			StringBuffer sbTemp=new StringBuffer();
			sbTemp.append(contentMain.substring(0,ps));
			sbTemp.append(sForFooter);
			sbTemp.append(contentMain.substring(ps));
			contentMain=sbTemp.toString();
		}
		//输出主文件
		CMyFile.writeFile(__sRuntimeFile, contentMain,sCharset);
	}
	
	/**
	 * Bundles are placed in their listed order. A bundle that covers a tag in the page replaces
	 * that tag and becomes the anchor for its kind (js or css). A bundle with no tag of its own is
	 * chained onto the current anchor's HTML, so it follows the previous bundle, or goes to the
	 * footer if no anchor exists yet. For the main bundle: if lightlib.js is not found it goes to
	 * the footer, core_main.js replaces its tag, and locale_all.js is appended after that tag.
	 */
	private static void doWithPreDefined(String sFile,ArrayList listCollected,String[] allResources,StringBuffer sForFooter){
		HashMap hashJavascript=null;
		HashMap hashCss=null;
		for (int i=0;i<allResources.length;i++){
			StringBuffer sbFile=new StringBuffer();
			if (allResources[i].endsWith(".js")){//javascript资源文件
				sbFile.append("<script src=\"");
				sbFile.append(getRelativePath(allResources[i], sFile));
				sbFile.append("\"></script>");
			}else{//css资源文件
				sbFile.append("<link href=\"");
				sbFile.append(getRelativePath(allResources[i], sFile));
				// Stylesheet tags end in a newline and script tags do not. Chained HTML gets its
				// newline from the "\n" joined in front.
				sbFile.append("\" rel=\"stylesheet\" type=\"text/css\">\n");
			}
			HashMap hash=getFirstHash(allResources[i], listCollected);
			if (hash==null){//找不到原先依赖的资源文件
				if (allResources[i].endsWith(".js"))
					hash=hashJavascript;
				else
					hash=hashCss;
				if (hash!=null){
					hash.put("html",hash.get("html")+"\n"+sbFile.toString());
				}else
					sForFooter.append(sbFile.toString()+"\n");
			}else{
				if (allResources[i].endsWith(".js"))
					hashJavascript=hash;
				else
					hashCss=hash;
				hash.put("html", sbFile.toString());
			}
		}
	}
	
	/**
	 * Each combine.jsp script tag is pointed at the prebuilt file for its units, and every other
	 * tag keeps its original text.
	 */
	private static void doWithCombinePage(String sFile,ArrayList listCollected){
		for (int i=0;i<listCollected.size();i++){
			HashMap hash=(HashMap)listCollected.get(i);
			String combineFile = (String)hash.get("file");
			boolean bIsScript=hash.containsKey("script");
			if (bIsScript && combineFile.indexOf("js/data/combine.jsp")!=-1){
				StringBuffer sbHtml=new StringBuffer();
				sbHtml.append("<script src=\"");
				// Keeps only the part after "?s=", so
				// "/wcm/app/js/data/combine.jsp?s=operpanel,tab" gives the units
				// ["operpanel","tab"].
				combineFile=combineFile.replaceAll(".*\\?s=([^?]*)$", "$1");
				String[] combineUint = combineFile.split(",");
				combineFile=CommonResourceBuilder.getCombineFile(combineUint);
				// With no built file the entry gets no "html", and replaceResource drops the tag.
				if (combineFile==null) continue;
				sbHtml.append(getRelativePath(combineFile,sFile));
				sbHtml.append("\"></script>");
				hash.put("html", sbHtml.toString());
			}else{
				hash.put("html",hash.get("oldhtml"));
			}
		}
	}
	
	private static String[] getResourcesByPageType(String sPageType){
		// An unknown key gives no bundles. A non-empty suffix adds object-specific scripts:
		// "list#document" gives the list bundle, then oper_channelwebsite.js, then
		// oper_cmsobj_document.js, while "list#channel" adds oper_website.js instead of
		// oper_channelwebsite.js. "list#" splits into a single element, so nothing is added.
		String[] arrTemp=sPageType.split("#");
		String[] arrResources=(String[])m_arrCombinedRs.get(arrTemp[0]);
		if (arrResources==null) arrResources=new String[0];
		if (arrTemp.length>1 && arrTemp[1].length()!=0){
			ArrayList arrList=new ArrayList();
			for (int i=0;i<arrResources.length;i++)
				arrList.add(arrResources[i]);
			if (!"website".equals(arrTemp[1]) && !"channel".equals(arrTemp[1])){
				arrList.add("js/runtime/data/oper_channelwebsite.js");
			}else{
				if ("channel".equals(arrTemp[1]))//如果中要处理的是新增栏目，
					arrList.add("js/runtime/data/oper_website.js");//则应该带上oper_website的js对象
			}
			String sJs="js/runtime/data/oper_cmsobj_"+arrTemp[1]+".js";
			arrList.add(sJs);
			arrResources=new String[arrList.size()];
			arrList.toArray(arrResources);
		}
		return arrResources;
	}

	/**
	 * Entries must be ascending and non-overlapping. For a 100-character page with one entry at 10
	 * to 30 carrying html X, the result is chars 0–9, then X, then chars 30–99.
	 */
	private static String replaceResource(String sHtml,ArrayList listCollected){
		StringBuffer sbHtml=new StringBuffer();
		int lastPos=0;
		for (int i=0;i<listCollected.size();i++){
			HashMap obj=(HashMap)listCollected.get(i);
			int someStart=Integer.valueOf((String)obj.get("ps1"));
			int someEnd=Integer.valueOf((String)obj.get("ps2"));
			if (someStart!=lastPos) sbHtml.append(sHtml.substring(lastPos,someStart));
			if (obj.containsKey("html")){//else不处理
				sbHtml.append(obj.get("html"));
			}
			lastPos=someEnd;
		}
		if (lastPos!=sHtml.length()){
			sbHtml.append(sHtml.substring(lastPos));
		}
		return sbHtml.toString();
	}
	
	private static boolean isExCollectJs(String sRealPath){
		// These scripts are never collected, so their tags survive in the page unchanged.
		if (sRealPath.indexOf("/extension.js")!=-1) return true;
		if (sRealPath.indexOf("/cssrender.js")!=-1) return true;
		if (sRealPath.indexOf("/individuation/customize_config.jsp")!=-1) return true;	
		if (sRealPath.indexOf("/template/trsad_config.jsp")!=-1) return true;	
		return false;
	}
	
	/**
	 * 把js和css按照初始文件中设置的时候顺序排序(因为其他资源文件也可能有替换到原先的文件中去，有了排序之后就可以不影响原来已经改好的意图)
	 * @param listJavascript
	 * @param listCss
	 */
	private static ArrayList orderIt(ArrayList listJavascript,ArrayList listCss){
		ArrayList listJavascript2=new ArrayList();
		int jsIdx=0,cssIdx=0;
		// A merge by start offset, where 100000000 stands in for an exhausted list. When both
		// heads share an offset, both are skipped and neither is added.
		while (jsIdx<listJavascript.size() || cssIdx<listCss.size()){
			HashMap hashJs=null,hashCss=null;
			if (jsIdx<listJavascript.size()) hashJs=(HashMap)listJavascript.get(jsIdx);
			if (cssIdx<listCss.size()) hashCss=(HashMap)listCss.get(cssIdx);
			int jsps1=100000000,cssps1=100000000;
			if (hashJs!=null) jsps1=Integer.valueOf((String)hashJs.get("ps1"));
			if (hashCss!=null) cssps1=Integer.valueOf((String)hashCss.get("ps1"));
			if (jsps1>cssps1){
				listJavascript2.add(hashCss);
				cssIdx++;
			}else if (jsps1<cssps1){
				listJavascript2.add(hashJs);
				jsIdx++;
			}else{
				jsIdx++;
				cssIdx++;
			}
		}
		return listJavascript2;
	}
	
	/**
	 * 返回文件的在项目当中的实际路径
	 * @param sPath JSP页面中包含的文件的相对路径
	 * @param sFile JSP页面所在相对路径
	 */
	private static String formatRealPath(String sPath,String sFile){
		// A path starting with "/" is taken as already site-absolute.
		if (sPath.startsWith("/")) return sPath;
		String sFilePath= sFile.indexOf("/")==-1?"":sFile.replaceAll("^(.*/)[^/]*$", "$1");
		sPath=m_sWcm61Uri+sFilePath+sPath;
		//解析掉/../和/./
		String sOldPath=sPath;
		while(true){
			// Repeats until stable, so nested "../" are resolved. For page "a/b/c.html",
			// "../js/x.js" becomes "/wcm/app/a/b/../js/x.js" and then "/wcm/app/a/js/x.js". A
			// segment containing a dot is never collapsed against "..".
			sPath=sPath.replaceAll("(/|^)\\./","$1").replaceAll("(/|^)[^/\\.]*/\\.\\./","$1");
			if (sPath.equals(sOldPath)) break;
			else sOldPath=sPath;
		}
		debug(">>>>>"+sPath);
		return sPath;
	}
	
	/**
	 * 返回相对路径
	 * @param sNewFile 需要转换的文件，这个是项目中的路径
	 * @param sFile 当前文件路径，是相对于WCM专用目录的路径,即已经相对于m_sWcm61Uri
	 */
	private static String getRelativePath(String sNewFile,String sFile){
		sNewFile=sNewFile.replaceAll("^"+m_sWcm61Uri, "");
		String sTempFile=sNewFile;
		// For page "a/b/c.html", "/wcm/js/x.js" gets three "../": two for the page's folders and
		// one because relative page paths never start with /wcm/app/. The result is
		// "../../../js/x.js".
		if (sTempFile.startsWith(m_sWcmRootUri)){//如果文件是在/wcm/目录下的，那么从wcm目录下生成路径
			String sPrefixFolder="";
			int folders=sFile.split("/").length-1;//为这个文件相对于wcm/app/的文件目录数
			if (!sFile.startsWith(m_sWcm61Uri)) folders++;//当前文件不以m_sWcm61Uri开头时，再多退一级目录
			for (int i=0;i<folders;i++){
				sPrefixFolder="../"+sPrefixFolder;//产生到wcm/目录的前缀路径
			}
			System.out.println("----------->"+sPrefixFolder+sNewFile.replaceFirst("^"+m_sWcmRootUri, ""));
			return sPrefixFolder+sNewFile.replaceFirst("^"+m_sWcmRootUri, "");
		}
		// An app-relative target gets one "../" per folder of the page: "/wcm/app/js/a.js" for
		// "a/b/c.html" gives "../../js/a.js".
		int folders=sFile.split("/").length-1;//为这个文件相对于/app/的文件目录数
		for (int i=0;i<folders;i++){
			sNewFile="../"+sNewFile;//产生到app目录的前缀路径
		}
		debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<"+sNewFile);

		return sNewFile;
	}
	
	/**
	 * 除去已被合并的css资源文件，以及扩展控件的css文件
	 * @param allResources
	 * @param listCss
	 * @param sFile
	 */
	private static ArrayList withoutCssCombined(String[] allResources, ArrayList listCss,String sFile){
		// Iterates backwards so that removals do not skip entries.
		for (int i=listCss.size()-1;i>=0;i--){
			String sPath=(String)listCss.get(i);
			if (sPath.indexOf("js/source/wcmlib/")!=-1){//扩展控件的也去掉
				listCss.remove(i);
				continue;
			}
		}
		for (int i=0;i<allResources.length;i++){
			String sTempFile=allResources[i];
			ArrayList arrMapFiles=CommonResourceBuilder.getMapped(sTempFile);
			if (arrMapFiles==null || arrMapFiles.size()==0)
				continue;
			for (Iterator it=arrMapFiles.iterator();it.hasNext();){
				String sMappedFile = (String)it.next();
				sMappedFile=m_sWcm61Uri+sMappedFile;
				// Only exact matches against /wcm/app/ plus a mapped source are removed.
				for (int j=listCss.size()-1;j>=0;j--){
					String sPath=(String)listCss.get(j);
					if (sPath.equals(sMappedFile))
						listCss.remove(j);
				}
			}
		}
		return listCss;
	}	
	
	/**
	 * 除去已被合并的js资源文件，以及合并JS的JSP
	 * @param allResources
	 * @param listJs
	 * @param sFile
	 */
	private static ArrayList withoutJsCombined(String[] allResources, ArrayList listJs,String sFile){
		// The combine endpoints are removed from the list, so they are never concatenated or
		// re-emitted.
		for (int i=listJs.size()-1;i>=0;i--){
			String sPath=(String)listJs.get(i);
			if (sPath.indexOf("js/data/combine.jsp")!=-1){//合并JS的JSP
				listJs.remove(i);
				continue;
			}
			if (sPath.indexOf("js/list/plugins.jsp")!=-1){//合并JS的JSP
				listJs.remove(i);
				continue;
			}
		}
		for (int i=0;i<allResources.length;i++){
			String sTempFile=allResources[i];
			ArrayList arrMapFiles=CommonResourceBuilder.getMapped(sTempFile);
			// As in getFirstHash, a bundle with no mapped sources removes a page reference to its
			// own path.
			if (arrMapFiles==null || arrMapFiles.size()==0){
				arrMapFiles=new ArrayList();
				arrMapFiles.add(sTempFile);
			}
			for (Iterator it=arrMapFiles.iterator();it.hasNext();){
				String sMappedFile = (String)it.next();
				sMappedFile=m_sWcm61Uri+sMappedFile;
				debug(allResources[i]+"**********"+sMappedFile);
				for (int j=listJs.size()-1;j>=0;j--){
					String sPath=(String)listJs.get(j);
					debug("**********^^^^^^^^^^^^^^^"+sPath);
					if (sPath.equals(sMappedFile))
						listJs.remove(j);
				}
			}
		}
		return listJs;
	}	
	
	/**
	 * @param sFile 文件相对位置
	 * @return 页面类型：combinpage--combine.jsp合并的文件;list--列表页面;main--主框架;document-addedit--文档编辑区
	 */
	private static String getPageType(String sFile,ArrayList arrJs4Collect){
		// Fixed file names are checked before any script is examined.
		if (sFile.equals("main.jsp")) return "main";
		if (sFile.endsWith("/document_addedit.jsp")) return "document-addedit";
		if (sFile.endsWith("nav_tree.html")//这里的几个页面都用到栏目树的控件了
			|| sFile.endsWith("nav_tree_select.jsp")
			|| sFile.endsWith("nav_tree_select_site.jsp")
			|| sFile.endsWith("nav_tree_inner.html")
		) 
			return "nav-tree";
		boolean bAbsList=false,bAbsThumb=false,bLightBase=false,bCombine=false;
		String sXxx="";
		for (Iterator it=arrJs4Collect.iterator();it.hasNext();){
			String sTemp=(String)it.next();
			// A fittable script decides the type at once, before the remaining scripts are
			// examined.
			if (sTemp.endsWith("tab_fittable.js")) return "fittable";
			if (sTemp.endsWith("AbsList.js")) bAbsList=true;
			else if (sTemp.endsWith("AbsThumb.js")) bAbsThumb=true;
			else if (sTemp.matches("(^|.*/)js/data/cmsobj/.*\\.js$")) sXxx=sTemp.replaceAll(".*/([^/]*)\\.js$", "$1");
			else if (sTemp.endsWith("lightbase.js")) bLightBase=true;
			else if (sTemp.indexOf("js/data/combine.jsp")!=-1) bCombine=true;
		}
		debug("xxxx-----------sXxx:"+sXxx);
		// AbsList with lightbase and the document script above gives "list#document". AbsThumb
		// takes precedence over AbsList, and combine.jsp counts only when neither is present.
		if (bAbsList && !bAbsThumb){
			if (bLightBase)
				return "list#"+sXxx;
			else
				return "list-old#"+sXxx;
		}else if (bAbsThumb){
			if (bLightBase)
				return "thumb#"+sXxx;
			else
				return "thumb-old#"+sXxx;
		}else if (bCombine){
			return "combinpage";
		}
		return null;
	}
	
}
