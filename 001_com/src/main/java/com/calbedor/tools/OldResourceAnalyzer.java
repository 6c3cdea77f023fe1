/*
 * Rewrites the pages of a web application from a source tree into a runtime tree, replacing
 * scattered script and stylesheet tags with predefined bundles. main sets the two roots and the
 * locale, runs CommonResourceBuilder.build, then analyzerFolder walks the source tree and hands
 * each page, named relative to the source root with '/' separators, to analyzerFile. analyzerFile
 * records every script and text/css link tag with its offsets in a map and merges them in document
 * order. It then classifies the page from its scripts and either copies it, rewrites its
 * combine.jsp references, or substitutes the page type's resource list and writes a per-page
 * .compress.js bundle. The source and runtime roots, the one-page switch and the locale are shared
 * static state, so they must be set before any analysis call.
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

public class OldResourceAnalyzer {
	private static String ptStrJavascript = "<script[^>]*? src=[\"']([^\"']*)[\"'][^>]*>(\\\\s)*?</script>";
	/**
	 * Group 1 is the src value. Only tags whose body is whitespace up to </script> match, so
	 * inline scripts stay untouched, and a space must come before src.
	 */
	private static Pattern ptJavascript = Pattern
			.compile("(?si)<script[^>]*? src=[\"']([^\"']*)[\"'][^>]*>(\\s)*</script>");
	/**
	 * Group 1 is the href value; analyzerFile further keeps only matches whose whole tag contains
	 * text/css.
	 */
	private static Pattern ptCssLink = Pattern
			.compile("(?mi)<link[^>]* href=[\"']([^\"']*)[\"'][^>]*>");
	private static Pattern ptHead = Pattern.compile("(?si)<head>(.*?)</head>");
	/**
	 * Keys are the page types returned by getPageType before any '#'. Values are app-relative
	 * paths in the order doWithPreDefined emits them; entries not ending in .js become stylesheet
	 * links.
	 */
	private static Map m_arrCombinedRs = new HashMap(); // 每个页面合并成一个js的情况
	static {
		m_arrCombinedRs
				.put(
						"main",
						new String[] { "js/runtime/lightlib.js",
								"js/runtime/core_main.js",
								"js/runtime/data/locale_all.js",
								"js/runtime/menu_cmsmenu.js",
								"js/runtime/data/main.js", "main/main.js",
								"js/runtime/ajax_bdh.js",
								"js/runtime/components_dd.js",
								"css/common_main.css",
								"js/resource/full_widgets.css" });
		m_arrCombinedRs
				.put(
						"list-old",
						new String[] { "js/runtime/myext-debug.js",
								"js/runtime/core_main.js",
								"js/runtime/abs_list_old.js",
								"js/runtime/data/list.js",
								"css/common_list.css", "js/resource/all_widgets.css" });
		m_arrCombinedRs
				.put(
						"list",
						new String[] { "js/runtime/lightlib.js",
								"js/runtime/core_main.js",
								"js/runtime/abs_list.js",
								"js/runtime/data/list.js",
								"css/common_list.css", "js/resource/all_widgets.css" });
		m_arrCombinedRs
				.put(
						"thumb-old",
						new String[] { "js/runtime/myext-debug.js",
								"js/runtime/core_main.js",
								"js/runtime/abs_thumb_old.js",
								"js/runtime/data/list.js",
								"css/common_thumb.css", "js/resource/all_widgets.css" });
		m_arrCombinedRs
				.put(
						"thumb",
						new String[] { "js/runtime/lightlib.js",
								"js/runtime/core_main.js",
								"js/runtime/abs_thumb.js",
								"js/runtime/data/list.js",
								"css/common_thumb.css", "js/resource/all_widgets.css" });
		m_arrCombinedRs.put("fittable", new String[] {
				"js/runtime/lightlib.js",
				"js/runtime/core_main.js",
				"js/runtime/data/fittable.js",
				"js/runtime/widgets_fittable.js",
				"css/wcm-common.css"
			});
		m_arrCombinedRs.put("document-addedit", new String[] {
			"js/runtime/lightlib.js",
			"js/runtime/core_main.js",
			"js/runtime/light_comps.js",
			"js/runtime/dialog_dd.js",
			"css/common_main.css",
			"js/resource/all_widgets.css"
		});
		m_arrCombinedRs.put("nav-tree", new String[] {
			"js/runtime/lightlib.js",
			"js/runtime/core_main.js",
			"js/source/wcmlib/com.calbedor.tree/TreeNav.js",
			"js/easyversion/ajax.js",
			"js/runtime/components_dd.js",
			"css/common_tree.css"
		});
	}

	/**
	 * Discards its argument, so the debug calls below have no effect.
	 */
	static void debug(String x) {
	}

	/**
	 * Roots are concatenated directly with relative page names, so they must end with a separator;
	 * main ensures this for paths given on the command line.
	 */
	static String m_sSourceWcmPath = "D:\\workspace\\TRS.WCM.V6.1.Std\\release\\wcm\\app\\";
	static String m_sRuntimeWcmPath = "D:\\workspace\\TRS.WCM.V6.1.Std\\runtime2\\wcm\\app\\";

	/**
	 * Stores the path as given, without the separator handling main applies; a path lacking a
	 * trailing separator would be joined to page names without one.
	 */
	public static void setSrcPath(String srcPath) {
		m_sSourceWcmPath = srcPath;
	}

	public static void setRuntimePath(String runtimePath) {
		m_sRuntimeWcmPath = runtimePath;
	}

	/**
	 * Prefix that formatRealPath puts on page-relative resources and getRelativePath strips again;
	 * scripts under it are the ones read into the .compress.js bundle.
	 */
	static String m_sWcm61Uri = "/wcm/app/";

	/**
	 * Resources starting with this prefix lie outside the application folder and get an extra ../
	 * step in getRelativePath.
	 */
	static String m_sWcmRootUri = "/wcm/";

	/**
	 * Each argument is a page path relative to the source root. Without arguments the whole source
	 * root is walked, subject to m_bOnePage.
	 */
	public static void analyzer(String[] args) throws Exception {
		if (args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				analyzerFile(args[i]);
			}
		} else {
			analyzerFolder(m_sSourceWcmPath);
		}
	}

	/**
	 * While true, analyzerFolder passes on only files ending with m_sOnePage; main clears it when
	 * both roots are given, so every file is processed and its name printed.
	 */
	static boolean m_bOnePage = true;
	static String m_sOnePage = "individual.html";
	public static String locale = "cn";
	/**
	 * args are source root, runtime root and optional locale; '/' becomes the platform separator
	 * and a trailing separator is ensured. The locale is handed to CommonResourceBuilder and build
	 * runs on the source root before the tree walk starts.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length >= 2) {
			m_sSourceWcmPath = CMyString.setStrEndWith(args[0].replace('/',
					File.separatorChar), File.separatorChar);
			m_sRuntimeWcmPath = CMyString.setStrEndWith(args[1].replace('/',
					File.separatorChar), File.separatorChar);
			m_bOnePage = false;
		}
		if (args.length >= 3) {
			locale = args[2];
		}
		System.out.println("===>"+m_sSourceWcmPath+"==>"+m_sRuntimeWcmPath+"==>"+locale);
		CommonResourceBuilder.locale = locale;
		CommonResourceBuilder.build(m_sSourceWcmPath);
		analyzerFolder(m_sSourceWcmPath);
	}

	/**
	 * Recursive walk; a missing folder returns silently. Page names are taken relative to
	 * m_sSourceWcmPath, not the current folder, e.g. root D:\w\app\ and file D:\w\app\js\a.html
	 * give "js/a.html".
	 */
	public static void analyzerFolder(String sAbsFilePath) throws Exception {

		FileStore fileSource = new FileService(sAbsFilePath);
		if (!fileSource.exists()) {
			return;
		}
		FileStore[] files = fileSource.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				String childFileName = files[i].getAbsolutePath().substring(
						CMyString.setStrEndWith(new File(m_sSourceWcmPath).getAbsolutePath(), File.separatorChar).length()).replace('\\', '/');
				if (!m_bOnePage)
				{
					System.out.println("^^^^^^^^^^" + childFileName);
				}
				if (!m_bOnePage || childFileName.endsWith(m_sOnePage))
				{
					analyzerFile(childFileName);
				}
			} else {
				analyzerFolder(files[i].getAbsolutePath());
			}
		}
	}

	/**
	 * True means the file is copied unchanged: everything that is not .html, .jsp or .htm, plus
	 * login pages and a few folders, matched against the root-relative name.
	 */
	private static boolean isExcludeFile(String fileName) {
		boolean result = !fileName.endsWith(".html")
				&& !fileName.endsWith(".jsp") && !fileName.endsWith(".htm");
		result = result || "login.jsp".equals(fileName)
				|| "login_dowith.jsp".equals(fileName);
		result = result || fileName.startsWith("js/source/wcmlib/");
		result = result || fileName.startsWith("editor/");
		result = result || fileName.equals("include/error.jsp");
		result = result || fileName.startsWith("logo/");
		result = result || fileName.startsWith("application/");
		result = result || fileName.endsWith("individual.html");
		return result;
	}

	/**
	 * Despite its parameter name, jsFiles holds the merged script and link maps. Every file
	 * CommonResourceBuilder.getMapped returns for the resource, or the resource itself when there
	 * is none, is prefixed with m_sWcm61Uri and compared to each map's file; maps already given an
	 * "html" are skipped, so each tag is claimed at most once. The match with the lowest start
	 * offset wins, e.g. offsets 120 and 40 yield the tag at 40. For js/runtime/data/list.js a
	 * combine.jsp?s=operpanel,tab tag also counts. Returns null when nothing matches.
	 */
	private static HashMap getFirstHash(String string, ArrayList jsFiles) {
		ArrayList list = CommonResourceBuilder.getMapped(string);
		if (list == null || list.size() == 0) {
			list = new ArrayList();
			list.add(string);
		}
		HashMap rst = null;
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			String filename = m_sWcm61Uri + (String)iter.next();
			for (int j = 0; j < jsFiles.size(); j++) {
				HashMap hs = (HashMap) jsFiles.get(j);
				if (hs == null || !hs.containsKey("file") || hs.containsKey("html"))
				{
					continue;
				}
				Object myFile = hs.get("file");
				if ("js/runtime/data/list.js".equals(string)) {
					if (myFile.equals(filename) || myFile.equals(m_sWcm61Uri + "js/data/combine.jsp?s=operpanel,tab")) {
						if (rst != null) {
							int p1 = Integer.valueOf((String) rst.get("ps1"))
									.intValue();
							int p2 = Integer.valueOf((String) hs.get("ps1"))
									.intValue();
							if (p2 < p1) {
								rst = hs;
							}
						} else {
							rst = hs;
						}
					}
				} else if (myFile.equals(filename)) {
					if (rst != null) {
						int p1 = Integer.valueOf((String) rst.get("ps1"))
								.intValue();
						int p2 = Integer.valueOf((String) hs.get("ps1"))
								.intValue();
						if (p2 < p1) {
							rst = hs;
						}
					} else {
						rst = hs;
					}
				}
			}
		}
		return rst;
	}

	/**
	 * Produces the runtime copy of one page; sFileName is relative to both roots.
	 */
	public static void analyzerFile(String sFileName) throws Exception {
		String sRealFile = m_sSourceWcmPath + sFileName;
		String sToRealFile = m_sRuntimeWcmPath + sFileName;
		if (isExcludeFile(sFileName)) {
			CMyFile.copyFile(sRealFile, sToRealFile, true, true);
			return;
		}
		// The detected encoding is reused when writing, so the output keeps the page's encoding.
		String fileEncoding = CharsetDetector.detect(sRealFile);
		String sContent = CMyFile.readFile(sRealFile, fileEncoding);
		// Each map holds start and end offsets as strings (ps1, ps2), the normalized file URL, the
		// original tag text and, for scripts, a "script" marker that doWithCombinePage tests.
		Matcher matcher = ptJavascript.matcher(sContent);
		ArrayList hsJsFiles = new ArrayList();
		ArrayList jsFiles = new ArrayList();
		while (matcher.find()) {
			HashMap hs = new HashMap();
			String file = formatRealPath(matcher.group(1), sFileName);
			// Excluded scripts get no map, so replaceResource leaves their tags where they are and
			// they join no list.
			if (isExCollectJs(file) )
			{
				continue;
			}
			
			hs.put("ps1", "" + matcher.start());
			hs.put("ps2", "" + matcher.end());
			hs.put("file", file);
			hs.put("script", "1");
			hs.put("oldhtml", matcher.group(0));
			hsJsFiles.add(hs);
			jsFiles.add(file);
		}
		matcher = ptCssLink.matcher(sContent);
		ArrayList hsCssFiles = new ArrayList();
		ArrayList cssFiles = new ArrayList();
		while (matcher.find()) {
			// A link without text/css anywhere in its tag, such as a stylesheet link lacking a
			// type attribute, is left as it is.
			if (matcher.group().indexOf("text/css") == -1) {
				continue;
			}
			HashMap hs = new HashMap();
			String file = formatRealPath(matcher.group(1), sFileName);
			hs.put("ps1", "" + matcher.start());
			hs.put("ps2", "" + matcher.end());
			hs.put("file", file);
			hs.put("oldhtml", matcher.group(0));
			hsCssFiles.add(hs);
			cssFiles.add(file);
		}
		ArrayList pageResources = orderIt(hsJsFiles, hsCssFiles);

		String sPageType = getPageType(sFileName, jsFiles);

		// 无法识别类型的页面直接复制
		if (sPageType == null) {
			CMyFile.copyFile(sRealFile, sToRealFile, true, true);
			return;
		}
		// Only combine.jsp scripts are rewritten here; no bundle is written and nothing is
		// appended.
		if ("combinpage".equals(sPageType)) {
			doWithCombinePage(sFileName, pageResources);

			String html = replaceResource(sContent, pageResources);
			CMyFile.writeFile(sToRealFile, html, fileEncoding);
			return;
		}
		String[] resources = getResourcesByPageType(sPageType);
		
		StringBuffer sbMoreJs = new StringBuffer();

		// Tags that claim a predefined resource get its new tag as their "html"; resources no tag
		// claims are chained after the last claimed tag of the same kind or start sbMoreJs.
		doWithPreDefined(sFileName, pageResources, resources, sbMoreJs);
		// 移除已合并的javascript
		jsFiles = withoutJsCombined(resources, jsFiles, sFileName);
		// For "a/b/list.jsp": sCurrPageName is "list", sPageCombineJs "list.jsp.compress.js" and
		// sCurrPageJs "/wcm/app/a/b/list.js". A name without '/' does not match the first pattern
		// and stays whole.
		String sCurrPageName = sFileName.replaceAll(".*/([^/]*)\\.(htm|html|jsp)$", "$1");
		String sPageCombineJs = sFileName.replaceAll(".*/([^/]*)$", "$1") + ".compress.js";
		String sCurrPageJs = formatRealPath(sCurrPageName + ".js", sFileName);
		System.out.println(sCurrPageName +".js");
		StringBuffer outx = new StringBuffer();
		for (int i = 0; i < jsFiles.size(); i++) {
			String tmpFile = (String) jsFiles.get(i);
			// The page's own script is kept out of the bundle so it can be appended last as its
			// own tag; one under /locale/ is bundled.
			if (tmpFile.equals(sCurrPageJs) && tmpFile.indexOf("/locale/") < 0) //忽略单页面资源
			{
				continue;
			}
			// Non-JSP scripts, and the two JSP endpoints named here, are bundled only when they
			// lie under m_sWcm61Uri; their source files are read by
			// CommonResourceBuilder.outContent. Others are just printed.
			if (tmpFile.indexOf(".jsp") == -1 || tmpFile.indexOf("js/data/combine.jsp") != -1
					|| tmpFile.indexOf("js/list/plugins.jsp") != -1) {
				if (tmpFile.startsWith(m_sWcm61Uri)) {
					tmpFile = tmpFile.replaceAll("^" + m_sWcm61Uri, "");
					CommonResourceBuilder.outContent(
								m_sSourceWcmPath + tmpFile,
									outx, false, false);
				} else {
					System.out.println(tmpFile + "-->"
									+ m_sSourceWcmPath.replace('\\', '/').replaceAll(
											m_sWcm61Uri,
									"") + tmpFile);
				}
			}	
		}
		boolean bHasCompressJs = outx.length() > 0;
		if (outx.length() > 0)
		{
			try
			{
				// The bundle is always written as UTF-8 whatever the page encoding; a write
				// failure is only printed.
				CMyFile.writeFile(m_sRuntimeWcmPath + sFileName + ".compress.js", outx.toString(),
						"utf-8");
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		boolean hasPageJs = false;
		
		// Runs backwards so removals don't shift entries still to be visited; it drops every
		// script eligible for the bundle, the page's own script included, and notes whether that
		// own script was present.
		for (int i = jsFiles.size() - 1; i >= 0; i--) {
			String tmpFile = (String) jsFiles.get(i);
			if (tmpFile.equals(sCurrPageJs)) {
				hasPageJs = true;
			}
			if (tmpFile.indexOf(".jsp") == -1 || tmpFile.indexOf("js/data/combine.jsp") != -1
					|| tmpFile.indexOf("js/list/plugins.jsp") != -1) {
				if (tmpFile.startsWith(m_sWcm61Uri)) {
					jsFiles.remove(i);
				};
			}
		}
		
		// Order of the appended block: leftover scripts (JSP or outside the application), the
		// bundle, the locale file, then the page's own script.
		for (int i = 0; i < jsFiles.size(); i++) {
			sbMoreJs.append("<script src=\"");
			sbMoreJs.append(getRelativePath((String) jsFiles.get(i), sFileName));
			sbMoreJs.append("\"></script>\n");
		}
		
		if (bHasCompressJs )
		{
			sbMoreJs.append("<script src=\"");
			sbMoreJs.append(sPageCombineJs);
			sbMoreJs.append("\"></script>\n");
		}
		// E.g. "a/list.jsp" with locale cn looks for "a/list.jsp_cn.js" under the source root and
		// references it by its bare name, since it sits beside the page.
		String sLocaleFileName = sFileName+"_"+locale+".js";
		if (CMyFile.fileExists(m_sSourceWcmPath  +sLocaleFileName)) {
			sbMoreJs.append("<script src=\"");
			sbMoreJs.append(sLocaleFileName.replaceAll(".*/([^/]*)$", "$1"));
			sbMoreJs.append("\"></script>\n");
			System.out.println("==========================>"+sLocaleFileName);
		}
		if (hasPageJs) {
			sbMoreJs.append("<script src=\"");
			sbMoreJs.append(sCurrPageName+".js");
			sbMoreJs.append("\"></script>\n");
		}
		
		
		StringBuffer sbMoreCss = new StringBuffer();

		// Leftover stylesheets are re-emitted as links with paths relative to the page.
		cssFiles = withoutCssCombined(resources, cssFiles, sFileName);
		for (int i = 0; i < cssFiles.size(); i++) {
			sbMoreCss.append("<link href=\"");
			sbMoreCss.append(getRelativePath((String) cssFiles.get(i),
					sFileName));
			sbMoreCss.append("\" rel=\"stylesheet\" type=\"text/css\">\n");
		}

		// replaceResource deletes every recorded tag without an "html", which is why unclaimed
		// scripts and links are re-emitted in the blocks built above. The cleanup then removes
		// blank lines, whole-line HTML comments and runs of newlines.
		String html = replaceResource(sContent, pageResources);
		html = html.replaceAll("(?m)^\\s*$", "").replaceAll("(?im)^\\s*<\\!--.*?-->\\s*$", "").replaceAll("\n{2,}", "\n");
				
		StringBuffer result = null;
		// Stylesheet links go before the first </head>, found case-insensitively, or are prepended
		// when the page has none.
		int nHeadEnd = html.toLowerCase().indexOf("</head>");
		if (nHeadEnd == -1) {
			html = sbMoreCss.toString() + html;
		} else {
			result = new StringBuffer();
			result.append(html.substring(0, nHeadEnd));
			result.append(sbMoreCss);
			result.append(html.substring(nHeadEnd));
			html = result.toString();

		}

		// Scripts go before the first </body>, or at the end when there is none.
		int nBodyEnd = html.toLowerCase().indexOf("</body>");
		if (nBodyEnd == -1) {
			html = html + sbMoreJs.toString();
		} else {
			result = new StringBuffer();
			result.append(html.substring(0, nBodyEnd));
			result.append(sbMoreJs);
			result.append(html.substring(nBodyEnd));
			html = result.toString();
		}
		CMyFile.writeFile(sToRealFile, html, fileEncoding);
	}

	/**
	 * Walks the predefined resources in order, building a script tag for .js names and a link tag
	 * for the rest, with paths relative to the page. A tag found by getFirstHash is replaced by it
	 * and becomes the anchor for its kind; later resources of that kind that no tag claims are
	 * appended after that anchor's html, keeping list order. Before any anchor exists such
	 * resources go to sbMoreJs, links included. Example for main: lightlib.js claims a tag at
	 * offset 50, then an unclaimed core_main.js is appended after it.
	 */
	private static void doWithPreDefined(String sFileName, ArrayList pageResources,
			String[] resources, StringBuffer sbMoreJs) {
		HashMap lastHs1 = null;
		HashMap lastHs2 = null;
		HashMap lastHs = null;
		for (int i = 0; i < resources.length; i++) {
			StringBuffer sb = new StringBuffer();
			if (resources[i].endsWith(".js")) {
				sb.append("<script src=\"");
				sb.append(getRelativePath(resources[i], sFileName));
				sb.append("\"></script>");
			}
			else {
				sb.append("<link href=\"");
				sb.append(getRelativePath(resources[i], sFileName));
				sb.append("\" rel=\"stylesheet\" type=\"text/css\">\n");
			}

			HashMap hs2 = getFirstHash(resources[i], pageResources);
			if (hs2 == null) {
				lastHs = (resources[i].endsWith(".js") ? lastHs1 : lastHs2);
				if (lastHs != null)
				{
					lastHs.put("html", lastHs.get("html")+"\n"+sb.toString());
				}
				else
				{
					sbMoreJs.append(sb.toString() +"\n");	
				}
			} else {
				if (resources[i].endsWith(".js")) {
					lastHs1 = hs2;
				}
				else
				{
					lastHs2 = hs2;
				}
				hs2.put("html", sb.toString());
			}
		}
	}

	/**
	 * Tags other than combine.jsp scripts keep their original text. For
	 * ".../js/data/combine.jsp?s=operpanel,tab" the names operpanel and tab go to
	 * CommonResourceBuilder.getCombineFile; if it returns null the entry gets no html and
	 * replaceResource drops the tag.
	 */
	private static void doWithCombinePage(String sFileName,
			ArrayList pageResources) {

		for (int i = 0; i < pageResources.size(); i++) {
			HashMap hs = (HashMap) pageResources.get(i);
			String file = (String) hs.get("file");
			if (!hs.containsKey("script") || file.indexOf("js/data/combine.jsp") == -1) {
				hs.put("html", hs.get("oldhtml"));
				continue;
			}
			StringBuffer sb = new StringBuffer();
			sb.append("<script src=\"");
			String datas = file.replaceAll(".*\\?s=([^?]*)$", "$1");
			String[] arrDatas = datas.split(",");
						
			String tmpFile = CommonResourceBuilder.getCombineFile(arrDatas);
			if (tmpFile != null) {
				sb.append(getRelativePath(tmpFile, sFileName));
				sb.append("\"></script>");
				hs.put("html", sb.toString());
			}
		}
	}

	/**
	 * The part after '#' adds operation scripts: "list#channel" adds oper_website.js and
	 * oper_cmsobj_channel.js, "list#website" only oper_cmsobj_website.js, any other suffix
	 * oper_channelwebsite.js plus its oper_cmsobj file. "list#" splits to one element and gets the
	 * base list; an unknown key gives an empty array. Without a suffix the array stored in
	 * m_arrCombinedRs itself is returned, so callers must not change it.
	 */
	private static String[] getResourcesByPageType(String sPageType) {
		String[] arr = sPageType.split("#");
		String[] resources = (String[]) ((String[]) m_arrCombinedRs.get(arr[0]));
		if (resources == null) {
			resources = new String[0];
		}
		if (arr.length > 1 && arr[1].length() != 0) {

			ArrayList lstResources = new ArrayList();
			for (int i = 0; i < resources.length; i++) {
				lstResources.add(resources[i]);
			}
			if (!("website".equals(arr[1])) && !("channel".equals(arr[1]))) {
				lstResources
						.add("js/runtime/data/oper_channelwebsite.js");
			} else if("channel".equals(arr[1]))
			{
				lstResources.add("js/runtime/data/oper_website.js");
			}
			lstResources.add("js/runtime/data/oper_cmsobj_" + arr[1] + ".js");
			resources = new String[lstResources.size()];
			lstResources.toArray(resources);
		}
		return resources;
	}

	/**
	 * Requires maps sorted by ps1 and non-overlapping, as orderIt gives. Text between tags is
	 * copied and each tag is replaced by its html or removed, e.g. length 100 with one tag at 10
	 * to 30 yields content[0,10) + html + content[30,100).
	 */
	private static String replaceResource(String sContent,
			ArrayList pageResources) {
		StringBuffer result = new StringBuffer();
		int lastIndex = 0;
		for (int i = 0; i < pageResources.size(); i++) {
			HashMap hs = (HashMap) pageResources.get(i);
			int ps1 = Integer.valueOf((String) hs.get("ps1")).intValue();
			int ps2 = Integer.valueOf((String) hs.get("ps2")).intValue();
			if (ps1 != lastIndex) {
				result.append(sContent.substring(lastIndex, ps1));
			}
			if (hs.containsKey("html")) {
				result.append(hs.get("html"));
			}
			lastIndex = ps2;
		}
		if (lastIndex != sContent.length()) {
			result.append(sContent.substring(lastIndex));
		}
		return result.toString();
	}

	/**
	 * Scripts matched here are left out of all processing.
	 */
	private static boolean isExCollectJs(String file) {
		if (file.indexOf("/extension.js") != -1) {
			return true;
		}
		if (file.indexOf("/cssrender.js") != -1) {
			return true;
		}
		if (file.indexOf("/individuation/customize_config.jsp") != -1) {
			return true;
		}
		if (file.indexOf("/template/trsad_config.jsp") != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Merges two lists already ascending by start offset, as their matchers produced them. An
	 * exhausted list gets the start 100000000, so the other list's entries keep being taken.
	 * Example: scripts at 10 and 50, link at 30 give 10, 30, 50. Equal starts drop both entries.
	 */
	private static ArrayList orderIt(ArrayList jsFiles1, ArrayList cssFiles1) {
		ArrayList rst = new ArrayList();
		int i = 0, j = 0;
		while (i < jsFiles1.size() || j < cssFiles1.size()) {
			HashMap o1 = null, o2 = null;
			if (i < jsFiles1.size()) {
				o1 = (HashMap) jsFiles1.get(i);
			}
			if (j < cssFiles1.size()) {
				o2 = (HashMap) cssFiles1.get(j);
			}
			int ps1 = 100000000, ps2 = 100000000;
			if (o1 != null) {
				ps1 = Integer.valueOf((String) o1.get("ps1"));
			}
			if (o2 != null) {
				ps2 = Integer.valueOf((String) o2.get("ps1"));
			}
			if (ps1 > ps2) {
				rst.add(o2);
				j++;
			} else if (ps1 < ps2) {
				rst.add(o1);
				i++;
			} else {
				i++;
				j++;
			}
		}
		return rst;
	}

	/**
	 * Absolute paths are returned unchanged. Relative ones are resolved against the page's folder
	 * under m_sWcm61Uri, then "./" and "dir/../" are collapsed until nothing changes, e.g.
	 * "../js/x.js" on "a/b/p.html" gives "/wcm/app/a/js/x.js". Folder names containing a dot are
	 * not collapsed.
	 */
	private static String formatRealPath(String pageResource, String fileName) {
		if (pageResource.startsWith("/")) {
			return pageResource;
		}
		// 当前路径
		String sCurrPath = (fileName.indexOf("/") == -1) ? ""
				: fileName.replaceAll("^(.*/)[^/]*$", "$1");
		pageResource = m_sWcm61Uri + sCurrPath + pageResource;
		String lastString = pageResource;
		while (true) {
			pageResource = pageResource.replaceAll("(/|^)\\./", "$1")
					.replaceAll("(/|^)[^/\\.]*/\\.\\./", "$1");
			if (pageResource.equals(lastString)) {
				debug(">>>>>" + pageResource);
				return pageResource;
			}
			lastString = pageResource;
		}
	}

	/**
	 * Application paths lose m_sWcm61Uri and gain one "../" per folder of the page:
	 * "js/runtime/lightlib.js" on "a/b/p.html" becomes "../../js/runtime/lightlib.js". Paths under
	 * m_sWcmRootUri also lose that prefix and get one more step, since page names from
	 * analyzerFolder never start with m_sWcm61Uri: "/wcm/js/x.js" becomes "../../../js/x.js".
	 */
	private static String getRelativePath(String pageResource, String fileName) {
		pageResource = pageResource.replaceAll("^" + m_sWcm61Uri, "");
		if (pageResource.startsWith(m_sWcmRootUri)) {
			String sPrefix = "";
			int nCount = fileName.split("/").length - 1;
			if (!fileName.startsWith(m_sWcm61Uri)) {
				// 再加一层
				nCount++;
			}
			for (int i = 0; i < nCount; i++) {
				sPrefix = "../" + sPrefix;
			}
			System.out.println("----------->" + sPrefix + pageResource.replaceFirst(
					"^" + m_sWcmRootUri, ""));
			return sPrefix + pageResource.replaceFirst("^" + m_sWcmRootUri, "");
		}
		int nCount = fileName.split("/").length - 1;
		for (int i = 0; i < nCount; i++) {
			pageResource = "../" + pageResource;
		}
		debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + pageResource);
		return pageResource;
	}

	/**
	 * Mutates and returns cssFiles. Drops links under js/source/wcmlib/ and links equal to
	 * m_sWcm61Uri plus any file getMapped lists for a predefined resource; unlike
	 * withoutJsCombined, a resource without a mapping removes nothing.
	 */
	private static ArrayList withoutCssCombined(String[] resources,
			ArrayList cssFiles, String sPageFileName) {
		for (int j = cssFiles.size() - 1; j >= 0; j--) {
			String tmpFile = (String) cssFiles.get(j);
			if (tmpFile.indexOf("js/source/wcmlib/") != -1) {
				cssFiles.remove(j);
			}
		}

		for (int i = 0; i < resources.length; i++) {
			ArrayList list = CommonResourceBuilder.getMapped(resources[i]);
			if (list == null || list.size() == 0) {
				continue;
			}
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				String filename = m_sWcm61Uri + (String)iter.next();
				for (int j = cssFiles.size() - 1; j >= 0; j--) {
					String tmpFile = (String) cssFiles.get(j);
					if (tmpFile.equals(filename)) {
						cssFiles.remove(j);
					}
				}
			}
		}

		return cssFiles;
	}

	/**
	 * Mutates and returns jsFiles, iterating backwards so removals don't skip entries. Drops
	 * combine.jsp and plugins.jsp references, then scripts equal to m_sWcm61Uri plus a mapped file
	 * or, without a mapping, the resource itself.
	 */
	private static ArrayList withoutJsCombined(String[] resources,
			ArrayList jsFiles, String sPageFileName) {
		for (int j = jsFiles.size() - 1; j >= 0; j--) {
			String tmpFile = (String) jsFiles.get(j);
			if (tmpFile.indexOf("js/data/combine.jsp") != -1
					|| tmpFile.indexOf("js/list/plugins.jsp") != -1) {
				jsFiles.remove(j);
			}
		}

		for (int i = 0; i < resources.length; i++) {
			ArrayList list = CommonResourceBuilder.getMapped(resources[i]);
			if (list == null || list.size() == 0) {
				list = new ArrayList();
				list.add(resources[i]);
			}
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				String filename = (String) iter.next();
				filename = m_sWcm61Uri + filename;
				debug(resources[i] + "**********" + filename);
				for (int j = jsFiles.size() - 1; j >= 0; j--) {
					String tmpFile = (String) jsFiles.get(j);
					debug("**********^^^^^^^^^^^^^^^" + tmpFile);
					if (tmpFile.equals(filename)) {
						jsFiles.remove(j);
					}
				}
			}
		}
		return jsFiles;
	}

	/**
	 * Fixed page names are checked first, then the scripts; a tab_fittable.js script returns at
	 * once. A cmsobj script sets the suffix, e.g. ".../js/data/cmsobj/channel.js" gives "channel",
	 * and the last one found wins. Thumb scripts take precedence over list scripts, lightbase.js
	 * picks the non-old variant, a combine.jsp alone gives "combinpage", and null makes the caller
	 * copy the page.
	 */
	private static String getPageType(String fileName, ArrayList jsFiles) {
		if (fileName.equals("main.jsp")) {
			return "main";
		}
		if (fileName.endsWith("/document_addedit.jsp")) {
			return "document-addedit";
		}
		if (fileName.endsWith("nav_tree.html")
				|| fileName.endsWith("nav_tree_select.jsp")
				|| fileName.endsWith("nav_tree_select_site.jsp")
				|| fileName.endsWith("nav_tree_inner.html")) {
			return "nav-tree";
		}
		boolean isListPage = false;
		boolean isThumbPage = false;
		boolean isLightbase = false;
		boolean isCombin = false;
		String sXxx = "";
		Iterator iter = jsFiles.iterator();
		while (iter.hasNext()) {
			String jsFileName = (String) iter.next();
			if (jsFileName.endsWith("tab_fittable.js")) {
				return "fittable";
			}
			if (jsFileName.endsWith("AbsList.js")) {
				isListPage = true;
			} else if (jsFileName.endsWith("AbsThumb.js")) {
				isThumbPage = true;
			} else if (jsFileName.matches("(^|.*/)js/data/cmsobj/.*\\.js$")) {
				sXxx = jsFileName.replaceAll(".*/([^/]*)\\.js$", "$1");
			} else if (jsFileName.endsWith("lightbase.js")) {
				isLightbase = true;
			} else if (jsFileName.indexOf("js/data/combine.jsp") != -1) {
				isCombin = true;
			}
		}
		debug("xxxx-----------sXxx:" + sXxx);
		if (isListPage && !isThumbPage) {
			if (isLightbase) {
				return "list#" + sXxx;
			}
			return "list-old#" + sXxx;
		}
		if (isThumbPage) {
			if (isLightbase) {
				return "thumb#" + sXxx;
			}
			return "thumb-old#" + sXxx;
		}
		if (isCombin) {
			return "combinpage";
		}
		return null;
	}

	private static String getFileEncoding(String fileName) {
		if (fileName.endsWith(".jsp")) {
			return "GBK";
		}
		return "utf-8";
	}
}
