/*
 * Rewrites HTML and JSP pages from a source tree into a runtime tree, replacing their script and
 * stylesheet tags with predefined resource sets chosen by page type and folding leftover page
 * scripts into one compressed file. main sets the two roots and the locale, runs
 * CommonResourceBuilder.build, then walks the tree with analyzerFolder, which hands each page to
 * analyzerFile. analyzerFile copies excluded or unrecognized files unchanged. Otherwise it
 * collects tags into HashMap entries keyed "ps1", "ps2", "file", "script", "oldhtml" and later
 * "html", merges them into document order, assigns replacement markup and splices it back in. The
 * static roots, one-page flag and locale are shared by every method and must be set before any
 * page is analyzed.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceAnalyzer {
	
/**
 * Matches a script element whose src attribute is preceded by a space and whose body holds only
 * whitespace; group 1 is the src value, and the flags make the match case-insensitive and let dot
 * span lines.
 */
private static Pattern ptJavascript = Pattern.compile("(?si)<script[^>]*? src=[\"']([^\"']*)[\"'][^>]*>(\\s)*</script>");
/**
 * Matches any link tag with a space-preceded href, group 1 being the href; analyzerFile itself
 * keeps only tags whose text contains "text/css".
 */
private static Pattern ptCssLink = Pattern.compile("(?mi)<link[^>]* href=[\"']([^\"']*)[\"'][^>]*>");


/**
 * Page-type key (the part of getPageType's result before '#') mapped to resource paths relative to
 * the app root; doWithPreDefined emits them in array order, as script tags for ".js" and link tags
 * for everything else.
 */
private static Map m_arrCombinedRs = new HashMap(); 
static{
	m_arrCombinedRs.put("main", new String[]{
				"js/runtime/lightlib.js"
				,"js/runtime/core_main.js"
				,"js/runtime/data/locale_all.js"
				,"js/runtime/menu_cmsmenu.js"
				,"js/runtime/data/main.js"
				,"main/main.js"
				,"js/runtime/ajax_bdh.js"
				,"js/runtime/components_dd.js"
				,"css/common_main.css"
				,"js/resource/full_widgets.css"
			});
	
	m_arrCombinedRs.put("list-old", new String[]{
				"js/runtime/myext-debug.js"
				,"js/runtime/core_main.js"
				,"js/runtime/abs_list_old.js"
				,"js/runtime/data/list.js"
				,"css/common_list.css"
				,"js/resource/all_widgets.css"
			});
	m_arrCombinedRs.put("list"
			, new String[]{
				"js/runtime/lightlib.js"
				,"js/runtime/core_main.js"
				,"js/runtime/abs_list.js"
				,"js/runtime/data/list.js"
				,"css/common_list.css"
				,"js/resource/all_widgets.css"
			});
	m_arrCombinedRs.put("thumb-old", new String[]{
				"js/runtime/myext-debug.js"
				,"js/runtime/core_main.js"
				,"js/runtime/abs_thumb_old.js"
				,"js/runtime/data/list.js"
				,"css/common_thumb.css"
				,"js/resource/all_widgets.css"
			});
	m_arrCombinedRs.put("thumb",new String[]{
				"js/runtime/lightlib.js"
				,"js/runtime/core_main.js"
				,"js/runtime/abs_thumb.js"
				,"js/runtime/data/list.js"
				,"css/common_thumb.css"
				,"js/resource/all_widgets.css"
			});
	
	m_arrCombinedRs.put("fittable",new String[]{
			"js/runtime/lightlib.js"
			,"js/runtime/core_main.js"
			,"js/runtime/data/fittable.js"
			,"js/runtime/widgets_fittable.js"
			,"css/wcm-common.css"
	});
	
	m_arrCombinedRs.put("document-addedit",new String[]{
			"js/runtime/lightlib.js"
			,"js/runtime/core_main.js"
			,"js/runtime/light_comps.js"
			,"js/runtime/dialog_dd.js"
			,"css/common_main.css"
			,"js/resource/all_widgets.css"
	});
	
	m_arrCombinedRs.put("nav-tree",new String[]{
			"js/runtime/lightlib.js"
			,"js/runtime/core_main.js"
			,"js/source/wcmlib/com.calbedor.tree/TreeNav.js"
			,"js/easyversion/ajax.js"
			,"js/runtime/components_dd.js"
			,"css/common_tree.css"
	});	
	
}
	
static private void debug(String s){
}

/**
 * Page names are appended directly to this root, so it must end with a separator; main enforces
 * that, setSrcPath does not.
 */
static String m_sSourceWcmPath = "D:\\workspace\\TRS.WCM.V6.1.Std\\release\\wcm\\app\\";
static private String m_sRuntimeWcmPath = "D:\\workspace\\TRS.WCM.V6.1.Std\\runtime2\\wcm\\app\\";
/**
 * Prefix that formatRealPath puts on page-relative resources so they compare as keys, and that
 * getRelativePath strips again.
 */
static private String m_sWcm61Uri = "/wcm/app/";
static private String m_sWcmRootUri = "/wcm/";


/**
 * Stored as given, with no trailing separator added.
 */
public static void setSrcPath(String srcPath){
	m_sSourceWcmPath = srcPath;
}

public static void setRuntimePath(String runtimePath){
	m_sRuntimeWcmPath = runtimePath;
}

/**
 * Each argument is a page path relative to the source root with forward slashes; with no arguments
 * the whole source root is walked.
 */
public static void analyzer(String[] args)throws Exception {
	if(args.length>0){
		//分析某些文件
		for(int i=0;i<args.length;i++){
			ResourceAnalyzer.analyzerFile(args[i]);
		}					
	}else{
		ResourceAnalyzer.analyzerFolder(m_sSourceWcmPath);
	}
}

/**
 * While true, analyzerFolder passes on only files whose relative name ends with m_sOnePage; main
 * clears it once both roots are given.
 */
private static boolean m_bOnePage = true;
private static String m_sOnePage = "individual.html";

/**
 * Appended to a page's main file name to form its locale script and stylesheet names, and copied
 * into CommonResourceBuilder by main.
 */
public static String locale = "cn";

/**
 * Arguments are source root, runtime root and an optional locale; forward slashes become the
 * platform separator and a trailing one is enforced. The builder runs before any page is analyzed.
 */
public static void main(String[] args)throws Exception{	
	
	if(args.length>=2){
		m_sSourceWcmPath = CMyString.setStrEndWith(args[0].replace('/', File.separatorChar),File.separatorChar);
		m_sRuntimeWcmPath = CMyString.setStrEndWith(args[1].replace('/', File.separatorChar),File.separatorChar);
		m_bOnePage = false;
	}	
	if(args.length>=3){
		locale = args[2];
	}
	System.out.println("===>"+m_sSourceWcmPath + "==>" + m_sRuntimeWcmPath + "==>" + locale);
	
	CommonResourceBuilder.locale = locale;
	CommonResourceBuilder.build(m_sSourceWcmPath);
	ResourceAnalyzer.analyzerFolder(m_sSourceWcmPath);
}

/**
 * 遍历源代码目录，以便对目录下面html或jsp页面进行优化处理
 * @param sAbsFilePath String
 * @throws Exception
 */
public static void analyzerFolder(String sAbsFilePath)throws Exception{
	// A missing path returns quietly, and a directory whose path ends in ".svn" or "CVS" is
	// skipped together with its whole subtree.
	FileStore fileSource = new FileService(sAbsFilePath);      
	if (! fileSource.exists())             
		return;         
	else if(fileSource.isDirectory()) {
		String sFilePath = fileSource.getAbsolutePath();
		String[] aExcludes = new String[] {".svn","CVS"};
		for(int i=0;i<aExcludes.length;i++){
			if (sFilePath.endsWith(aExcludes[i])) {
				return ;
			}
		}			
	}
	
	FileStore[]	files	= fileSource.listFiles();		
	for (int i = 0; i < files.length; i++) {
		
		if (files[i].isFile()) {
			// The child path relative to the absolute source root, with forward slashes.
			String childFileName = files[i].getAbsolutePath().substring(CMyString.setStrEndWith(new File(m_sSourceWcmPath).getAbsolutePath(), File.separatorChar).length()).replace('\\', '/');
			if(!m_bOnePage){
				System.out.println("^^^^^^^^^^" + childFileName);
			}
			if(m_bOnePage && !childFileName.endsWith(m_sOnePage)){
				continue;
			}
			ResourceAnalyzer.analyzerFile(childFileName);
		} else {            
			analyzerFolder(files[i].getAbsolutePath()); 
		}
		
	}
}

/**
 * 判断文件是否为某些不必进行组合优化的文件,这些文件会有特别的方式进行压缩和组合
 * @param fileName String
 * @return boolean
 */
private static boolean isExcludeFile(String fileName){
	// True for anything not ending in .html, .jsp or .htm, so static assets are copied verbatim,
	// and for the listed pages and folder prefixes, which are compared against the slash-separated
	// relative name.
	boolean result = false;
	result = !fileName.endsWith(".html") && !fileName.endsWith(".jsp") && !fileName.endsWith(".htm");
	result = result || "login.jsp".equals(fileName) || "login_dowith.jsp".equals(fileName);
	result = result || fileName.startsWith("js/source/wcmlib/");
	result = result || fileName.startsWith("editor/"); 
	result = result || fileName.equals("include/error.jsp");
	result = result || fileName.startsWith("logo/");
	result = result || fileName.startsWith("application/");
	result = result || fileName.endsWith("individual.html");
	
	return result;
}

/**
 * 通过单个js或css文件获取真正生成的文件名(可能是静态的,也可能是通过JSP合并输出的动态文件)
 * 如果和多个文件合并输出,则获取最靠前的文件
 * @param string String
 * @param jsFiles ArrayList
 * @return HashMap
 */
private static HashMap getFirstHash(String string, ArrayList jsFiles){
	// The resource expands to its mapped list, or to itself when there is none; each name gets the
	// app prefix and is matched against page entries, and the earliest match by ps1 wins, or null
	// if nothing matches.
	ArrayList list = CommonResourceBuilder.getMapped(string);
	if(list==null || list.size()==0){
		list = new ArrayList();
		list.add(string);
	}
	HashMap rst = null;
	for(Iterator iter=list.iterator();iter.hasNext();){
		String filename = m_sWcm61Uri + (String)iter.next();
		for(int j=0;j<jsFiles.size();j++){
			HashMap hs = (HashMap)jsFiles.get(j);
			// Entries that already hold "html" have been claimed by an earlier resource, so one
			// page tag is never taken by two resources.
			if(hs==null || !hs.containsKey("file") || hs.containsKey("html")){
				continue;
			}
			Object myFile = hs.get("file");
			boolean bEqual = false;		
			// For list.js a combine.jsp tag carrying exactly s=operpanel,tab also counts as a
			// match.
			if("js/runtime/data/list.js".equals(string)){
				if(myFile.equals(filename) || myFile.equals(m_sWcm61Uri + "js/data/combine.jsp?s=operpanel,tab")){
					bEqual = true;	
				}
			} else{
				bEqual = myFile.equals(filename);	
			}
			if(bEqual){
				if(rst != null){//比较位置
					int p1 = Integer.valueOf((String)rst.get("ps1"));
					int p2 = Integer.valueOf((String)hs.get("ps1"));
					if(p2<p1){
						rst = hs;
					}
				}else{
					rst = hs;
				}
			}
		}
	}
	return rst;
	
}

/**
 * 分析源代码文件(html或jsp文件)进行优化处理
 * @param sFileName String
 * @throws Exception
 */
public static void analyzerFile(String sFileName)throws Exception{
	
	// sFileName is relative with forward slashes and is resolved against both roots.
	String sRealFile = m_sSourceWcmPath + sFileName;
	String sToRealFile = m_sRuntimeWcmPath + sFileName;
	
	//将并不需要压缩处理的文件进行排除
	if(isExcludeFile(sFileName)){
		CMyFile.copyFile(sRealFile, sToRealFile, true, true);
		return;
	}
	
	String sMainFileName = CMyFile.extractMainFileName(sFileName);
	
	// Tags referring to these locale files are left out of collection, and they are re-added at
	// the end only when the file exists in the source tree.
	String sFileLocaleJs = sMainFileName+ locale+".js";
	String sFileLocaleCss = sMainFileName+ locale+".css";
	
	// The detected encoding is reused when writing, so the output keeps the source page's
	// encoding.
	String fileEncoding = CharsetDetector.detect(sRealFile);
	
	String sContent = CMyFile.readFile(sRealFile, fileEncoding);
	Matcher matcher = ptJavascript.matcher(sContent);
	
	ArrayList hsJsFiles = new ArrayList();
	ArrayList jsFiles = new ArrayList();
	
	String file = null;
	//老的js
	while(matcher.find()){
		
		// Normalized to an absolute "/wcm/app/..." path, the key used in all later comparisons.
		file = formatRealPath(matcher.group(1), sFileName);
		if(isExCollectJs(file)){ 
			continue;
		}
		if (file.indexOf(sFileLocaleJs) >= 0) {
			continue;
		}
		
		HashMap hs = new HashMap();
		// Offsets of the whole tag in sContent, stored as strings and parsed back by orderIt and
		// replaceResource for splicing.
		hs.put("ps1", "" + matcher.start());
		hs.put("ps2", "" + matcher.end());
		hs.put("file", file);
		// Marks a script entry so doWithCombinePage can tell it apart from stylesheet entries.
		hs.put("script", "1");
		hs.put("oldhtml",matcher.group(0));
		hsJsFiles.add(hs);
		jsFiles.add(file);
	}
	
	
	matcher = ptCssLink.matcher(sContent);
	ArrayList hsCssFiles = new ArrayList();
	ArrayList cssFiles = new ArrayList();
	
	//老的css
	while(matcher.find()){
		// Link tags without "text/css" never enter pageResources, so they stay in the page
		// untouched.
		if (matcher.group().indexOf("text/css") == -1) {
			continue;
		}
		file = formatRealPath(matcher.group(1), sFileName);
		
		if (file.indexOf(sFileLocaleCss) >= 0) {
			continue;
		}
		
		HashMap hs = new HashMap();
		hs.put("ps1", "" + matcher.start());
		hs.put("ps2", "" + matcher.end());
		hs.put("file", file);
		hs.put("oldhtml",matcher.group(0));
		hsCssFiles.add(hs);
		cssFiles.add(file);
	}
	

	// replaceResource walks forward through sContent, so entries must be in ascending ps1 order.
	ArrayList pageResources = orderIt(hsJsFiles, hsCssFiles);

	// Null means an unrecognized page, "combinpage" an already combined one; any other value is a
	// map key with an optional "#suffix".
	String sPageType = getPageType(sFileName, jsFiles);
	
	
	if(sPageType==null){
		//不是我们期待的页面,直接复制过去
		CMyFile.copyFile(sRealFile, sToRealFile, true, true);
		return;
		
	}else if("combinpage".equals(sPageType)){
		//已经合并了的页面,只有UI糅合过的修改过来
		doWithCombinePage(sFileName, pageResources);
		
		// Entries left without "html" lose their tag text in the output.
		String html = replaceResource(sContent, pageResources);
		CMyFile.writeFile(sToRealFile, html, fileEncoding);
		return;
	}
	
	//正式的页面
	
	String[] resources = getResourcesByPageType(sPageType);

	StringBuffer sbMoreJs = new StringBuffer();
	
	// Claims page tags for the predefined resources; unmatched resources go after the last claimed
	// tag of the same kind or into sbMoreJs.
	doWithPreDefined(sFileName, pageResources, resources, sbMoreJs);
	
	//已经优化压缩过的js
	jsFiles = withoutJsCombined(resources,jsFiles,sFileName);
	
	// Example: "a/b/list.jsp" gives name "list", compress file "list.jsp.compress.js" and key
	// "/wcm/app/a/b/list.js"; a top-level name like "main.jsp" has no slash, so the first regex
	// leaves it unchanged.
	String sCurrPageName = sFileName.replaceAll(".*/([^/]*)\\.(htm|html|jsp)$", "$1");
	String sPageCombineJs = sFileName.replaceAll(".*/([^/]*)$", "$1") + ".compress.js";
	String sCurrPageJs = formatRealPath(sCurrPageName + ".js", sFileName);
	
	
	System.out.println(sCurrPageName+".js");
	
	StringBuffer outx = new StringBuffer();
	boolean bHasCompressJs;
	for(int i=0;i<jsFiles.size();i++){
		String tmpFile = (String)jsFiles.get(i);
		// The page's own script is kept out of the bundle so it can get its own tag later, unless
		// its path contains "/locale/".
		if(tmpFile.equals(sCurrPageJs) && tmpFile.indexOf("/locale/") < 0){
			//当前页面js
			continue;
		}
		if(tmpFile.indexOf(".jsp")==-1 || tmpFile.indexOf("js/data/combine.jsp")!=-1 || tmpFile.indexOf("js/list/plugins.jsp")!=-1){
			//js文件,非jsp
			if(tmpFile.startsWith(m_sWcm61Uri)){
				tmpFile = tmpFile.replaceAll("^"+ m_sWcm61Uri, "");
				CommonResourceBuilder.outContent(m_sSourceWcmPath + tmpFile ,outx,false,false);
			}else{
				System.out.println(tmpFile+"-->"+m_sSourceWcmPath.replace('\\', '/').replaceAll(m_sWcm61Uri, "")+tmpFile);
			}
		}
	}
	
	// Written beside the page in the runtime tree as UTF-8; a write failure is printed and the
	// page is still processed.
	bHasCompressJs = outx.length()>0;
	if(outx.length()>0){
		try{
			CMyFile.writeFile(m_sRuntimeWcmPath  + sFileName+".compress.js", outx.toString(), "utf-8");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		
	}
		
	
	//nav.js可能在前面,放在最后
	boolean hasPageJs = false;
	// Walks backwards so remove(i) never shifts entries not yet visited; it drops everything that
	// went into the bundle and leaves JSPs and non-app paths for individual tags.
	for(int i=jsFiles.size()-1;i>=0;i--){
		String tmpFile = (String)jsFiles.get(i);
		if(tmpFile.equals(sCurrPageJs)){
			hasPageJs = true;
		}
		if((tmpFile.indexOf(".jsp")==-1  || tmpFile.indexOf("js/data/combine.jsp")!=-1  || tmpFile.indexOf("js/list/plugins.jsp")!=-1) 
				&& tmpFile.startsWith(m_sWcm61Uri)){
			jsFiles.remove(i);
		}
	}
	
	// Emitted order: remaining individual scripts, then the bundle, the page's own script and the
	// locale script.
	for(int i=0;i<jsFiles.size();i++){
		sbMoreJs.append("<script src=\"");
		sbMoreJs.append(getRelativePath((String)jsFiles.get(i), sFileName));
		sbMoreJs.append("\"></script>\n");
	}
	if(bHasCompressJs){
		sbMoreJs.append("<script src=\"");
		// Bare file name, so it resolves against the page's own directory, where the bundle was
		// written.
		sbMoreJs.append(sPageCombineJs);
		sbMoreJs.append("\"></script>\n");
	}
	if(hasPageJs){
		sbMoreJs.append("<script src=\"");
		sbMoreJs.append(sCurrPageName + ".js");
		sbMoreJs.append("\"></script>\n");
	}	
	
	if(CMyFile.fileExists(m_sSourceWcmPath+sFileLocaleJs)){		
		sbMoreJs.append("<script src=\"");
		sbMoreJs.append(sFileLocaleJs);
		sbMoreJs.append("\"></script>\n");	
		
		System.out.println("==========================>"+sFileLocaleJs);
	}
	
	StringBuffer sbMoreCss = new StringBuffer();

	cssFiles = withoutCssCombined(resources,cssFiles,sFileName);
	

	for(int i=0;i<cssFiles.size();i++){
		sbMoreCss.append("<link href=\"");
		sbMoreCss.append(getRelativePath((String)cssFiles.get(i), sFileName));
		sbMoreCss.append("\" rel=\"stylesheet\" type=\"text/css\">\n");
	}


	// Unclaimed page tags disappear here; the ones still needed are re-added through sbMoreJs and
	// sbMoreCss.
	String html = replaceResource(sContent, pageResources);
	
	if(CMyFile.fileExists(m_sSourceWcmPath+sFileLocaleCss)){
		sbMoreJs.append("<link href=\"");
		sbMoreJs.append(sFileLocaleCss);
		sbMoreJs.append("\" rel=\"stylesheet\" type=\"text/css\">\n");
		
		System.out.println("==========================>"+sFileLocaleJs);
	}
	
	//去除空白和注释
	html = html.replaceAll("(?m)^\\s*$", "").replaceAll("(?im)^\\s*<\\!--.*?-->\\s*$", "").replaceAll("\n{2,}", "\n");
	
	StringBuffer result = null; 
	// Stylesheets go before the first "</head>", found case-insensitively, or at the very start if
	// there is none.
	int nHeadEnd = html.toLowerCase().indexOf("</head>");
	if(nHeadEnd==-1){
		html = sbMoreCss.toString() + html;
	}else{
		result = new StringBuffer();
		result.append(html.substring(0, nHeadEnd));
		result.append(sbMoreCss);
		result.append(html.substring(nHeadEnd));
		html = result.toString();
	}		
	
	// Scripts go before the first "</body>", or at the end if there is none.
	int nBodyEnd = html.toLowerCase().indexOf("</body>");
	if(nBodyEnd==-1){
		html = html + sbMoreJs.toString();
	}else{
		result =  new StringBuffer();
		result.append(html.substring(0, nBodyEnd));
		result.append(sbMoreJs);
		result.append(html.substring(nBodyEnd));	
		html = result.toString();
	}
	CMyFile.writeFile(sToRealFile,html,fileEncoding);
}

/**
 * 通过预定义的资源类型处理页面中的资源文件
 * 过滤出非合并和非压缩的js和css文件进行处理
 * @param sFileName String
 * @param pageResources ArrayList
 * @param resources String[]
 * @param sbMoreJs StringBuffer
 */
private static void doWithPreDefined(String sFileName,
		ArrayList pageResources, String[] resources, StringBuffer sbMoreJs) {
	// Last page entries claimed by a JS and by a CSS resource; an unmatched resource is appended
	// to that entry's html so it stays next to its neighbours. Example: the page has lightlib.js
	// but not core_main.js, so the core_main tag is written right after lightlib's replacement.
	HashMap lastHs1 = null;
	HashMap lastHs2 = null;
	HashMap lastHs = null;
	for(int i=0;i<resources.length;i++){
		StringBuffer sb = new StringBuffer();
		if(resources[i].endsWith(".js")){
			sb.append("<script src=\"");
			sb.append(getRelativePath(resources[i], sFileName));
			sb.append("\"></script>");					
		}else{
			sb.append("<link href=\"");
			sb.append(getRelativePath(resources[i], sFileName));
			sb.append("\" rel=\"stylesheet\" type=\"text/css\">\n");
		}
		HashMap hs2 = getFirstHash(resources[i], pageResources);
		if(hs2==null){
			lastHs = resources[i].endsWith(".js") ? lastHs1 : lastHs2;
			if(lastHs!=null){
				lastHs.put("html", lastHs.get("html") + "\n" + sb.toString());
			}else{
				// No same-kind tag claimed yet, so the tag goes to the block inserted before
				// "</body>".
				sbMoreJs.append(sb.toString() + "\n");
			}
		}else{
			if(resources[i].endsWith(".js")){
				lastHs1 = hs2;
			}else{
				lastHs2 = hs2;
			}
			//替换标签
			hs2.put("html", sb.toString());
		}
	}
}



/**
 * 处理原有合并过了的页面(直接读取合并表格替换原来的内容)
 * @param sFileName String
 * @param pageResources ArrayList
 */
private static void doWithCombinePage(String sFileName, ArrayList pageResources) {
	// A combine.jsp script like "...combine.jsp?s=operpanel,tab" becomes a tag for the file the
	// builder returns for ["operpanel","tab"]; when that is null the entry gets no html and its
	// tag is dropped. Every other entry keeps its original tag.
	for(int i=0;i<pageResources.size();i++){
		HashMap hs = (HashMap)pageResources.get(i);
		
		String file = (String)hs.get("file");
		if(hs.containsKey("script") && file.indexOf("js/data/combine.jsp")!=-1){
			//js/data/combine.jsp?s= 
			StringBuffer sb = new StringBuffer();
			sb.append("<script src=\"");
			String datas = file.replaceAll(".*\\?s=([^?]*)$", "$1");
			String[] arrDatas = datas.split(",");
			String tmpFile = CommonResourceBuilder.getCombineFile(arrDatas);
			if(tmpFile==null){
				continue;
			}
			sb.append(getRelativePath(tmpFile, sFileName));
			sb.append("\"></script>");						
			hs.put("html", sb.toString());
		}else{
			hs.put("html", hs.get("oldhtml"));
		}
	}
}

/**
 * 根据页面类型返回页面预定义的js和css文件
 * @param sPageType String
 * @return String[]
 */
private static String[] getResourcesByPageType(String sPageType){
	

	// Example: "list#document" yields the list set plus oper_channelwebsite.js and
	// oper_cmsobj_document.js; "thumb#channel" adds oper_website.js and oper_cmsobj_channel.js;
	// "#website" adds only oper_cmsobj_website.js. An unknown key starts from an empty array.
	String[] arr = sPageType.split("#");
	String[] resources = (String[])m_arrCombinedRs.get(arr[0]);
	if(resources==null){
		resources = new String[]{};
	}
	if(arr.length>1 && arr[1].length()!=0){
		ArrayList lstResources = new ArrayList();
		for(int i=0;i<resources.length;i++){
			lstResources.add(resources[i]);
		}
		if(!"website".equals(arr[1]) && !"channel".equals(arr[1])){
			lstResources.add("js/runtime/data/oper_channelwebsite.js");
		}else if("channel".equals(arr[1])){
			lstResources.add("js/runtime/data/oper_website.js");
		}
		lstResources.add("js/runtime/data/oper_cmsobj_"+arr[1]+".js");
		
		resources = new String[lstResources.size()];
		lstResources.toArray(resources);
		
	}
	return resources;
}


/**
 * 替换页面中的js和css文件资源到新的内容
 * @param sContent String
 * @param pageResources ArrayList
 * @return String
 */
private static String replaceResource(String sContent, ArrayList pageResources) {
	// Copies text between entries, substitutes each entry's html or nothing, and keeps the tail;
	// positions must ascend and not overlap.
	StringBuffer result = new StringBuffer();
	int lastIndex = 0;	
	for(int i=0;i<pageResources.size();i++){
		HashMap hs = (HashMap)pageResources.get(i);
		int ps1 = Integer.valueOf((String)hs.get("ps1"));
		int ps2 = Integer.valueOf((String)hs.get("ps2"));
		if(ps1!=lastIndex){
			result.append(sContent.substring(lastIndex, ps1));
		}
		if(hs.containsKey("html")){
			result.append(hs.get("html"));
		}
		
		lastIndex = ps2;
	}
	
	if(lastIndex!=sContent.length()){
		result.append(sContent.substring(lastIndex));
	}
	return result.toString();
}

/**
 * 判断是否为不必加入到js集合的js文件
 * @param file String
 * @return boolean
 */
private static boolean isExCollectJs(String file){
	// These scripts are never collected, so their tags stay in the page unchanged.
	if(file.indexOf("/extension.js")!=-1){
		return true;
	}	
	if(file.indexOf("/cssrender.js")!=-1){
		return true;
	}
	if(file.indexOf("/individuation/customize_config.jsp")!=-1){
		return true;
	}
	if(file.indexOf("/template/trsad_config.jsp")!=-1){
		return true;
	}
	return false;
}

/**
 * 根据位置大小顺序重新将js和css文件组合到一个集合里面
 * @param jsFiles1
 * @param cssFiles1
 * @return
 */
private static ArrayList orderIt(ArrayList jsFiles1, ArrayList cssFiles1){	
	// Merges the two lists, each already in document order, by ps1; 100000000 stands in for an
	// exhausted list so the other list drains.
	ArrayList rst = new ArrayList();
	int i=0;
	int j=0;
	while(i<jsFiles1.size() || j<cssFiles1.size()){
		HashMap o1 = null;
		HashMap o2 = null;
		if(i<jsFiles1.size()){
			o1 = (HashMap)jsFiles1.get(i);
		}
		if(j<cssFiles1.size()){
			o2 = (HashMap)cssFiles1.get(j);
		}
		int ps1 = 100000000;
		int ps2 = 100000000;
		if(o1!=null){
			ps1 = Integer.valueOf((String)o1.get("ps1"));
		}
		if(o2!=null){
			ps2 = Integer.valueOf((String)o2.get("ps1"));
		}
		
		if(ps1>ps2){
			rst.add(o2);
			j++;
		}else if(ps1<ps2){
			rst.add(o1);
			i++;
		}else{ //相等
			i++;
			j++;
		}
	}
	return rst;
}

/**
 * 将页面里面原来相对路径的表达转换为/wcm/app为根路径的绝对路径
 * 作为js或css文件的key值
 * @param pageResource
 * @return
 */
private static String formatRealPath(String pageResource,String fileName){
	// Absolute paths are returned unchanged. Example: "../js/a.js" on page "app1/x.jsp" becomes
	// "/wcm/app/app1/../js/a.js", then "/wcm/app/js/a.js"; the loop repeats until nothing changes,
	// and segments containing a dot are not collapsed.
	if(pageResource.startsWith("/")){
		return pageResource;
	}
	String sCurrPath = fileName.indexOf("/")==-1 ? "" : fileName.replaceAll("^(.*/)[^/]*$", "$1");
	pageResource = m_sWcm61Uri + sCurrPath + pageResource;
	
	String lastString = pageResource;
				
	while(true){//反复处理掉没用的../
		pageResource = pageResource.replaceAll("(/|^)\\./", "$1").replaceAll("(/|^)[^/\\.]*/\\.\\./", "$1");
		if(pageResource.equals(lastString)){
			debug(">>>>>"+pageResource);
			break;
		}
		
		lastString = pageResource;
	}
	return pageResource;
}


/**
 * 将/wcm/app中绝对路径转回到页面的相对路径
 * @param pageResource
 * @return
 */
private static String getRelativePath(String pageResource,String fileName){
	// Adds one "../" per directory level of the page. Example: "/wcm/app/js/a.js" on "a/b.jsp"
	// gives "../js/a.js". A path still under "/wcm/" gets one more level, so "/wcm/images/x.css"
	// gives "../../images/x.css".
	pageResource = pageResource.replaceAll("^"+ m_sWcm61Uri, "");
	if(pageResource.startsWith(m_sWcmRootUri)){
		//处理/wcm/下的文件,将其路径改为相对路径,返回../../这样的
		String sPrefix = "";
		int nCount = fileName.split("/").length - 1;
		if(!fileName.startsWith(m_sWcm61Uri)){
			nCount ++;
		}
		for(int i=0;i<nCount;i++){
			sPrefix = "../" + sPrefix;
		}
		System.out.println("----------->"+sPrefix + pageResource.replaceFirst("^"+m_sWcmRootUri,""));
		return sPrefix + pageResource.replaceFirst("^"+m_sWcmRootUri,"");
	}
	
	int nCount = fileName.split("/").length - 1;
	for(int i=0;i<nCount;i++){
		pageResource = "../" + pageResource;
	}
	
	debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<"+pageResource);
	return pageResource;
}


/**
 * 去除css已经合并过了的文件
 * @param resources
 * @param cssFiles
 * @param sPageFileName
 * @return
 */
private static ArrayList withoutCssCombined(String[] resources,ArrayList cssFiles,String sPageFileName){
	
	// Drops library stylesheets, then any stylesheet named by a predefined resource's mapping;
	// unlike the JS variant, unmapped resources remove nothing.
	for(int j=cssFiles.size()-1;j>=0;j--){
		String tmpFile = (String)cssFiles.get(j);
		if(tmpFile.indexOf("js/source/wcmlib/")!=-1){
			cssFiles.remove(j);
		}
	}
	
	for(int i=0;i<resources.length;i++){
		ArrayList list = CommonResourceBuilder.getMapped(resources[i]);
		if(list==null || list.size()==0){
			continue;
		}
		
		for(Iterator iter=list.iterator();iter.hasNext();){
			String filename = m_sWcm61Uri + (String)iter.next();
			for(int j=cssFiles.size()-1;j>=0;j--){				
				String tmpFile = (String)cssFiles.get(j);
				if(tmpFile.equals(filename)){
					cssFiles.remove(j);
				}
			}
		}
	}
	return cssFiles;
}

/**
 * 去除js已经合并或css已经打包过了的文件
 * @param resources
 * @param jsFiles
 * @param sPageFileName
 * @return
 */
private static ArrayList withoutJsCombined(String[] resources,ArrayList jsFiles,String sPageFileName){
		
	// Drops combine.jsp and plugins.jsp scripts, then every script equal to a predefined resource
	// or its mapped names; it edits and returns the same list.
	for(int j=jsFiles.size()-1;j>=0;j--){
		String tmpFile = (String)jsFiles.get(j);
		if(tmpFile.indexOf("js/data/combine.jsp")!=-1 || tmpFile.indexOf("js/list/plugins.jsp")!=-1){
			jsFiles.remove(j);
		}
	}
	
	for(int i=0;i<resources.length;i++){
		ArrayList list = CommonResourceBuilder.getMapped(resources[i]);
		if(list==null || list.size()==0){
			list = new ArrayList();
			list.add(resources[i]);
		}
		
		for(Iterator iter=list.iterator();iter.hasNext();){
			String filename = m_sWcm61Uri + (String)iter.next();
			debug(resources[i]+"**********"+filename);
			for(int j=jsFiles.size()-1;j>=0;j--){
				String tmpFile = (String)jsFiles.get(j);
				debug("**********^^^^^^^^^^^^^^^"+tmpFile);
				if(tmpFile.equals(filename)){
					jsFiles.remove(j);
				}
			}
		}
	}
	return jsFiles;
}

/**
 * 根据文件名和文件内容包含的js文件返回页面所包括的组合js类型
 * @param fileName
 * @param jsFiles
 * @return
 */
private static String getPageType(String fileName, ArrayList jsFiles) {
	// Fixed page names are checked first, and tab_fittable.js ends the scan at once. Example:
	// "/wcm/app/js/data/cmsobj/document.js" sets the suffix "document", so a lightbase list page
	// gives "list#document"; thumb beats list, and both beat combine.
	if(fileName.equals("main.jsp")){
		return "main";
	}else if(fileName.endsWith("/document_addedit.jsp")){
		return "document-addedit";
	}else if(fileName.endsWith("nav_tree.html") || fileName.endsWith("nav_tree_select.jsp") || fileName.endsWith("nav_tree_select_site.jsp") || fileName.endsWith("nav_tree_inner.html")){
		return "nav-tree";
	}
	
	boolean isListPage = false;boolean isThumbPage=false;
	boolean isLightbase = false;boolean isCombin=false;
	String sXxx = ""; 
	for(Iterator iter=jsFiles.iterator();iter.hasNext();){
		String jsFileName = (String)iter.next();
		if(jsFileName.endsWith("tab_fittable.js")){
			return "fittable";
		}
		
		if(jsFileName.endsWith("AbsList.js")){
			isListPage = true;
		}else if(jsFileName.endsWith("AbsThumb.js")){
			isThumbPage = true;
		}else if(jsFileName.matches("(^|.*/)js/data/cmsobj/.*\\.js$")){
			sXxx = jsFileName.replaceAll(".*/([^/]*)\\.js$", "$1");				
		}else if(jsFileName.endsWith("lightbase.js")){
			isLightbase = true;
		}else if(jsFileName.indexOf("js/data/combine.jsp")!=-1){
			isCombin = true;
		}
		
	}
	debug("xxxx-----------sXxx:"+ sXxx);
	
	if(isListPage && !isThumbPage){
		if(isLightbase)
			return "list#"+sXxx;
		else
			return "list-old#"+sXxx;
	}else if(isThumbPage){
		if(isLightbase)
			return "thumb#"+sXxx;
		else
			return "thumb-old#"+sXxx;
	}else if(isCombin){
		return "combinpage";
	}
	
	return null;
}

}
