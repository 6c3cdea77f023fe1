/*
 * Concatenates groups of JavaScript and CSS sources under a web root into bundled runtime files
 * and records in combinedMapping which sources went into each bundle. The static block fills three
 * tables: m_lstCommonJs and m_lstCommonCss pair a target path with its ordered sources, and
 * m_arrXxxData holds a template that yields one bundle per .js file in a folder. build walks them
 * in order (JS, then CSS, then templates) and sends each source to outContent, directly or through
 * folder walks. outContent strips a UTF-8 BOM, minifies and appends to a buffer, or hands special
 * paths to doAbsList, doAbsThumb or doJsDataCombine. Because JS bundles are listed before those
 * that include them, a later target reads an earlier bundle's freshly written file and mapping
 * entry.
 */
package com.calbedor.tools;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonResourceBuilder {
	
	
	/**
	 * Each entry is an Object[] of {target path, String[] sources}, both relative to the web root;
	 * order matters because build writes targets in list order and later entries read earlier
	 * outputs such as js/runtime/ajax_bdh.js.
	 */
	static ArrayList m_lstCommonJs = new ArrayList();

	/**
	 * Same {target, sources} shape as the JS list, filled near the end of the static block and
	 * written by build after all JS bundles.
	 */
	static ArrayList m_lstCommonCss = null;

	/**
	 * Each row is {source folder, target template, source templates}; {0} in the templates is
	 * replaced by the base name of each .js file found directly in the folder.
	 */
	static Object [][] m_arrXxxData = null;
	
	/**
	 * Charset used by build when writing JS, CSS and template bundles alike.
	 */
	private static String m_sJsEncoding = "UTF-8";

	/**
	 * Maps a root-relative target path to the ArrayList of sources that went into it; when a
	 * source is itself a bundle built earlier, that bundle's list is spliced in instead of its
	 * name, so lists stay flattened.
	 */
	static Map combinedMapping = new HashMap();
	
	static{
		
		m_lstCommonJs.add(new Object[]{
				"js/runtime/lightlib.js",//lightLib
				new String[]{
						"js/easyversion/lightbase.js",
						"js/easyversion/extrender.js",
						"js/easyversion/elementmore.js"}
				});
		
		m_lstCommonJs.add(new Object[]{
				"js/runtime/core_min.js",//minimum core
				new String[]{
						"js/source/wcmlib/WCMConstants.js",
						"js/source/wcmlib/core/MsgCenter.js",
						"js/source/wcmlib/core/CMSObj.js",
						"js/source/wcmlib/core/AuthServer.js",
						
				}});
		
		// Lists js/runtime/core_min.js, written by the previous entry, so that bundle's text is
		// read back and its recorded sources are spliced into this mapping.
		m_lstCommonJs.add(new Object[]{
				"js/runtime/core_main.js",//core only for main frame
				new String[]{
						"js/runtime/core_min.js",
						"js/source/wcmlib/core/SysOpers.js",
						"js/source/wcmlib/core/TabManager.js",
						"js/data/locale/system.js",
				}});
		
		
		m_lstCommonJs.add(new Object[]{
				"js/runtime/menu_cmsmenu.js",//menu&cmsmenu.js
				new String[]{
						"js/source/wcmlib/com.calbedor.menu/Menu.js",
						"main/wcmMenuAdapter.js",
						"js/source/wcmlib/Observable.js",//simplemenu.js 辅助依赖
						"js/source/wcmlib/simplemenu/SimpleMenu.js",
						"main/CMSMenu.js"
				}});
		

		m_lstCommonJs.add(new Object[]{
				"js/runtime/dialog_dd.js",//Dialog.js
				new String[]{
						"js/source/wcmlib/Observable.js",
						"js/source/wcmlib/dragdrop/dd.js",//Dialog 辅助依赖
						"js/source/wcmlib/Component.js",//Dialog 辅助依赖
						"js/source/wcmlib/dialog/Dialog.js"
						
				}});
		
		m_lstCommonJs.add(new Object[]{
				"js/runtime/components_dd.js",//Dialog.js|CrashBoard.js
				new String[]{
						"js/source/wcmlib/Observable.js",
						"js/source/wcmlib/dragdrop/dd.js",//Dialog 辅助依赖
						"js/source/wcmlib/Component.js",//Dialog 辅助依赖
						"js/source/wcmlib/dialog/Dialog.js",
						"js/source/wcmlib/crashboard/CrashBoard.js"
				}});
		
		
		// $locale$ in a source path is replaced by the locale field when replaceLocaleJS runs at
		// the start of build.
		m_lstCommonJs.add(new Object[]{
				"js/runtime/calendar.js",//CalendarJs
				new String[]{
						"js/source/wcmlib/calendar/lang/$locale$.js",//locale resource
						"js/source/wcmlib/calendar/CTRSCalendar_Obj.js",
						"js/source/wcmlib/calendar/calendar_lang/cn_utf8.js",//fix calendar_lang
						"js/source/wcmlib/calendar/CTRSCalendar.js"
				}});
		
		
		m_lstCommonJs.add(new Object[]{
				"js/runtime/validator.js",//Validator5.js
				new String[]{
						"js/source/wcmlib/com.calbedor.validator/lang/$locale$.js",//localized resource
						"js/source/wcmlib/com.calbedor.validator/ValidatorConfig.js",
						"js/source/wcmlib/com.calbedor.validator/SystemValidator.js",
						"js/source/wcmlib/com.calbedor.validator/MoreCustomValidator.js",
						"js/source/wcmlib/com.calbedor.validator/Validator.js"
				}});
		
		// This bundle is later listed as a source of abs_list.js and abs_thumb.js, so it must stay
		// ahead of them in the list.
		m_lstCommonJs.add(new Object[]{
				"js/runtime/ajax_bdh.js",//Ajax5.js
				new String[]{
						"js/easyversion/ajax.js",
						"js/data/locale/ajax.js",
						"js/easyversion/basicdatahelper.js",
						"js/easyversion/web2frameadapter.js",
				}});
		
		m_lstCommonJs.add(new Object[]{
				"js/runtime/widgets_fittable.js",//fitTable_common
				new String[]{
						"js/easyversion/extjson.js",
						"js/source/wcmlib/pagecontext/PageContext.js",
						"js/source/wcmlib/pagecontext/PageTab.js",
						"js/source/wcmlib/pagecontext/PageLayout.js",
				}});
		
		
		//combine.jsp 数据加载
		m_lstCommonJs.add(new Object[]{
				"js/runtime/data/main.js",
				new String[]{"js/data/combine.jsp?s=opers,menu,tab,cmsobj,contextmenu"}
				});
		//combine.jsp
		m_lstCommonJs.add(new Object[]{
				"js/runtime/data/list.js",
				new String[]{"js/data/combine.jsp?s=tab"}
				});
		//combine.jsp
		m_lstCommonJs.add(new Object[]{
				"js/runtime/data/fittable.js",
				new String[]{"js/data/locale/system.js",
							"js/data/combine.jsp?s=tab"}
				});
		
		//combine.jsp&locale.js
		m_lstCommonJs.add(new Object[]{
				"js/runtime/data/locale_all.js",
				new String[]{"js/data/combine.jsp?s=locale"}
				});
		
		// Entries without a .js extension name folders; build finds them to be directories and
		// merges the files inside through outFolder.
		m_lstCommonJs.add(new Object[]{
				"js/runtime/data/oper_channelwebsite.js",
				new String[]{"js/data/locale/website.js",
							"js/data/locale/channel.js",
							"js/data/locale/publish.js",
							"js/data/opers/website.js",
							"js/data/opers/channel.js",
							"js/data/opers/website",
							"js/data/opers/channel",
							"js/data/opers/publish.js",
							"js/data/operpanel/website.js",
							"js/data/operpanel/channel.js",
							"js/data/operpanel/publish.js"}
				});
		
		m_lstCommonJs.add(new Object[]{
				"js/runtime/data/oper_website.js",
				new String[]{"js/data/locale/website.js",
							"js/data/locale/publish.js",
							"js/data/opers/website",
							"js/data/opers/website.js",
							"js/data/opers/publish.js",
							"js/data/operpanel/website.js",
							"js/data/operpanel/publish.js"}
				});
		
		//abstractList
		m_lstCommonJs.add(new Object[]{
				"js/runtime/abs_list.js",
				new String[]{"js/easyversion/list.js",
							"js/runtime/ajax_bdh.js",
							"js/runtime/components_dd.js",
							"js/source/wcmlib/pagecontext/AbsList.js",
							"js/runtime/validator.js",
							
							"js/source/wcmlib/dragdrop/wcm-dd.js",
							"js/source/wcmlib/components/ProcessBar.js",
							"js/source/wcmlib/com.calbedor.floatpanel/FloatPanel.js",
							"js/source/wcmlib/dialog/DialogAdapter.js",
							"js/source/wcmlib/crashboard/CrashBoardAdapter.js"
							}
				});
		//absthumb
		m_lstCommonJs.add(new Object[]{
				"js/runtime/abs_thumb.js",
				new String[]{"js/easyversion/list.js",
							"js/runtime/ajax_bdh.js",
							"js/runtime/components_dd.js",
							"js/source/wcmlib/pagecontext/AbsThumb.js",
							"js/runtime/validator.js",
							
							"js/source/wcmlib/dragdrop/wcm-dd.js",
							"js/source/wcmlib/components/ProcessBar.js",
							"js/source/wcmlib/com.calbedor.floatpanel/FloatPanel.js",
							"js/source/wcmlib/dialog/DialogAdapter.js",
							"js/source/wcmlib/crashboard/CrashBoardAdapter.js"
				}});

		m_lstCommonJs.add(new Object[]{
			"js/runtime/light_comps.js",
			new String[]{"js/easyversion/ctrsbutton.js",
						"js/easyversion/ctrsbutton.js",
						"js/easyversion/calendar_lang/$locale$.js",
						"js/easyversion/calendar3.js",
						
						"js/easyversion/ajax.js",
						"js/easyversion/basicdatahelper.js",
						"js/easyversion/web2frameadapter.js",
						
						"js/easyversion/bubblepanel.js",
						"js/easyversion/crashboard.js",
						"js/easyversion/lockutil.js",
						"js/easyversion/processbar.js",
						
						"js/easyversion/validator52.js",
						"js/easyversion/colorpicker.js",
						"js/easyversion/yuiconnect.js"
			}});

		
		//EasyList
		m_lstCommonJs.add(new Object[]{
				"js/runtime/abs_list_old.js",
				new String[]{
							"js/runtime/components_dd.js",
							
							"js/source/wcmlib/dragdrop/wcm-dd.js",
							"js/source/wcmlib/pagecontext/AbsList.js",
							"js/runtime/validator.js",
							"js/source/wcmlib/components/ProcessBar.js",
							"js/source/wcmlib/com.calbedor.floatpanel/FloatPanel.js",
							"js/source/wcmlib/dialog/DialogAdapter.js",
							"js/source/wcmlib/crashboard/CrashBoardAdapter.js"
							}
				});
		//easyThumb
		m_lstCommonJs.add(new Object[]{
				"js/runtime/abs_thumb_old.js",
				new String[]{
							"js/runtime/components_dd.js",
							
							"js/source/wcmlib/dragdrop/wcm-dd.js",
							"js/source/wcmlib/pagecontext/AbsThumb.js",
							"js/runtime/validator.js",
							"js/source/wcmlib/components/ProcessBar.js",
							"js/source/wcmlib/com.calbedor.floatpanel/FloatPanel.js",
							"js/source/wcmlib/dialog/DialogAdapter.js",
							"js/source/wcmlib/crashboard/CrashBoardAdapter.js"
				}});
		
		m_lstCommonCss = new ArrayList();
		//commonCss
		m_lstCommonCss.add(new Object[]{
				"css/common_main.css",
				new String[]{"css/wcm-common.css",
							"css/wcm-opers.css"}
				});
		m_lstCommonCss.add(new Object[]{
				"css/common_list.css",
				new String[]{
						"css/wcm-common.css",
						"css/wcm-list-common.css",
						
						"css/wcm-opers.css",
						"css/wcm-widget.css"}
				});
		m_lstCommonCss.add(new Object[]{
				"css/common_thumb.css",
				new String[]{"css/wcm-common.css",
							"css/wcm-list-common.css",
							"css/wcm-opers.css",
							"css/wcm-widget.css",
									
							"css/list-widget.css"}
				});
		//树结构和下钻框css
		m_lstCommonCss.add(new Object[]{
				"css/common_tree.css",
				new String[]{"css/wcm-common.css",

							"css/wcm-widget.css",
							"js/source/wcmlib/com.calbedor.tree/resource/TreeNav.css",
							"js/source/wcmlib/crashboard/resource/crashboard.css",
							"js/source/wcmlib/button/resource/button.css"
				}});
		
		//集合所有V6Widget依赖的css资源
		m_lstCommonCss.add(new Object[]{
				"js/resource/all_widgets.css",
				new String[]{"js/resource/widget.css"}
				});
		
		//打包Widget全部的CSS依赖
		m_lstCommonCss.add(new Object[]{
				"js/resource/full_widgets.css",
				new String[]{"js/resource/full-widget.css"}
				});
		
		// Sized for one row; adding another template means enlarging this array, since build loops
		// over m_arrXxxData.length.
		m_arrXxxData = new Object[1][3];
		m_arrXxxData[0] = new Object[]{
				"js/data/opers/",
				"js/runtime/data/oper_cmsobj_{0}.js",
				new String[]{"js/data/locale/{0}.js",
							 "js/data/opers/{0}.js",
							 "js/data/cmsobj/{0}.js",
							 "js/data/operpanel/{0}.js"}
				};
	}
	
	/**
	 * 资源文件是否为输出CSS的依赖
	 * @param resource
	 * @return
	 */
	static boolean isWidgetCss(String resource){
		// Classifies by prefix alone: js/resource/widget.css counts, css/wcm-common.css does not.
		return resource.startsWith("js/");
	}
	/**
	 * 输出内容
	 * @param absolutePath
	 * @param contents
	 * @throws Exception 
	 */
	public static void outContent(String absolutePath,StringBuffer contents, boolean bCompress, boolean bContainsError) throws Exception{
		// Special paths are expanded before any file check, so they need not exist as files;
		// passing bContainsError true bypasses this dispatch and reads the path as a plain file.
		if(!bContainsError && absolutePath.endsWith("js/source/wcmlib/pagecontext/AbsList.js")){
			doAbsList(absolutePath,contents);
			return;
		}else if(!bContainsError && absolutePath.endsWith("js/source/wcmlib/pagecontext/AbsThumb.js")){
			doAbsThumb(absolutePath,contents);
			return;
		}else if(!bContainsError && absolutePath.indexOf("js/data/combine.jsp")!=-1){
			doJsDataCombine(absolutePath,contents);
			return;
		}
		File file = new File(absolutePath);
		
		// Missing, hidden or unreadable sources are skipped silently, so a wrong path in the
		// tables yields a smaller bundle instead of an error.
		if(!file.exists() || file.isHidden() || !file.canRead()){
			return;
		}
		
		String name = file.getName();
		// During folder walks any file that is not .css or .js is dropped here, as is a directory
		// handed in directly.
		if(!name.endsWith(".css") && !name.endsWith(".js")){
			return;//ignore file Types
		}
		System.out.println(absolutePath);
		String sCharset = CharsetDetector.detect(absolutePath);
		String file_content=CMyFile.readFile(absolutePath, sCharset);
		// Content shorter than two characters is neither checked nor appended, so a one-character
		// file adds nothing, not even the trailing newline.
		if(file_content.length() >= 2)
		{
			// A leading U+FEFF encodes in UTF-8 as 0xEF 0xBB 0xBF; as signed Java bytes the first
			// two are -17 and -69.
			byte[] b = file_content.substring(0,2).getBytes("UTF-8");
			//判断BOM码
			if(b[0] == -17 && b[1] == -69)
			{
				// Re-encoding the whole text and dropping its first three bytes removes the BOM
				// before decoding again.
				b = file_content.getBytes("UTF-8");
				byte[] outb = new byte[b.length-3];
				System.arraycopy(b, 3, outb, 0, b.length-3);
				file_content = new String(outb,"UTF-8");
			}
			
			if(bCompress){
				file_content=file_content.replaceAll("(?s)(^|[^/])/\\*.+?\\*/", "$1");
				// Removes a "//" comment only when no quote appears before it on the line and no ":"
				// right before it, so URLs inside strings and unquoted url() values survive.
				file_content=file_content.replaceAll("(?m)^\\s*([^'\"]*?)(?<!:)//.*$", "$1\n");
				// Strips leading whitespace on each line and appends a newline to each match,
				// which can leave doubled newlines that the \n{2,} step below collapses.
				file_content=file_content.replaceAll("(?m)^\\s*(.*)\\s*$", "$1\n");
				// Removes whitespace between a { or ; and the line end, so "a;   \n" becomes
				// "a;\n".
				file_content=file_content.replaceAll("([\\{;])\\s*\n", "$1\n");
				// Removes whitespace, including blank lines, before a line that starts with a
				// closing brace.
				file_content=file_content.replaceAll("\\s*\n(\\})", "\n$1");
				file_content=file_content.replaceAll("\n{2,}", "\n");
				//global replace
				file_content=file_content.replaceAll("[ \t]{1,}", " ");
			}
			
			// The newline after each file keeps one source's last line from running into the next
			// source's first line.
			contents.append(file_content);
			contents.append("\n");
		}
	}
	/**
	 * Appends the folder's own files, minified, before recursing into its subfolders; listFiles
	 * order is not sorted, so file order inside a folder follows what the file system returns.
	 */
	private static void outFolder(String logRoot, String path, StringBuffer buffer) throws Exception{
		File file = new File(logRoot+path);
		if(!file.exists()){
			return;
		}
		File [] files = file.listFiles();
		
		if(files != null && files.length > 0){
			int i=0;
			while(i<files.length){
				if(files[i].isFile()){
					outContent(files[i].getAbsolutePath(), buffer, true, false);
				}
				i++;
			}
		}
		
		if(files != null && files.length > 0){
			int i=0;
			while(i<files.length){
				if(files[i].isDirectory()){
					// The child call joins logRoot+path+separator with the child's name, so the
					// full path grows one level per recursion.
					outFolder(logRoot + path + File.separator, files[i].getName(), buffer);
				}
				i++;
			}
		}
	}
	
	/**
	 * Same files-then-subfolders order as the String variant, but works from a File;
	 * joinSameFolder uses it for nested folders.
	 */
	private static void outFolder(File path, StringBuffer buffer) throws Exception{
		if(path == null || !path.exists() || !path.isDirectory()) return;
		File [] files = path.listFiles();
		
		if(files != null && files.length > 0){
			int i=0;
			while(i<files.length){
				if(files[i].isFile()){
					outContent(files[i].getAbsolutePath(), buffer, true, false);
				}
				i++;
			}
		}
		
		if(files != null && files.length > 0){
			int i=0;
			while(i<files.length){
				if(files[i].isDirectory()){
					outFolder(files[i], buffer);
				}
				i++;
			}
		}
	}

	/**
	 * For root/js/data/combine.jsp?s=opers,menu the prefix becomes root/js/data/ and the kinds
	 * opers and menu, so root/js/data/opers and root/js/data/menu are merged in that order; a kind
	 * with no folder adds nothing.
	 */
	private static void doJsDataCombine(String absolutePath, StringBuffer contents) throws Exception{
		String prefix = absolutePath.replaceAll("combine\\.jsp.*$", "");
		String suffix = absolutePath.replaceAll("^.*combine\\.jsp\\?s=", "");
		String [] kinds = suffix.split(",");
		for(int i=0; i<kinds.length; i++){
			outFolder(prefix,kinds[i],contents);
		}
		
	}
	
	/**
	 * Expands AbsList.js into a fixed sequence of sibling files from the same folder; the list
	 * names only siblings, so AbsList.js's own text is not part of the output.
	 */
	private static void doAbsList(String absolutePath, StringBuffer contents) throws Exception{
		String prefix = absolutePath.replaceAll("AbsList\\.js$", "");
		String[] resources = new String[]{
				"PageContext.js",
				"BubblePanel.js",
				"PageLayout.js",
				"PageFilter.js",
				"PageGrid.js",
				"PageOper.js",
				"PageNav.js",
				"PageTab.js",
				"PageLiterator.js",
				
				"KeyProvider.js",
				"PageContextAdapter.js",
				};
		for(int i=0; i<resources.length; i++){
			outContent(prefix + resources[i],contents,true,false);
		}
	}
	
	/**
	 * Same sequence as doAbsList except that AbsThumb.js takes the place of PageGrid.js.
	 */
	private static void doAbsThumb(String absolutePath, StringBuffer contents) throws Exception{
		String prefix = absolutePath.replaceAll("AbsThumb\\.js$", "");
		String[] resources = new String[]{
				"PageContext.js",
				"BubblePanel.js",
				"PageLayout.js",
				"PageFilter.js",
				"AbsThumb.js",
				"PageOper.js",
				"PageNav.js",
				"PageTab.js",
				"PageLiterator.js",
				
				"KeyProvider.js",
				"PageContextAdapter.js",
				};
		for(int i=0; i<resources.length; i++){
			//AbsThumb.js自身直接输出，避免再次进入doAbsThumb
			if("AbsThumb.js".equals(resources[i])){
				outContent(prefix + resources[i],contents,true,true);
			}else{
				outContent(prefix + resources[i],contents,true,false);
			}
		}
	}

	/**
	 * combine mapping table
	 */
	public static ArrayList getMapped(String file){
		// Returns the flattened source list recorded by the last build for a root-relative target
		// such as js/runtime/abs_list.js, or null when build has not run or the target is unknown.
		return (ArrayList)combinedMapping.get(file);
	}
	
	/**
	 * Exceptions from build are printed and swallowed, so the process ends without an error status
	 * after a failed build.
	 */
	public static void main(String[] args) throws Exception {
		try{
			// The folder is the first argument; the default is the one written here.
			String logRoot = args.length > 0 ? args[0] : "E:/MyWorkspace/TRS.WCM.V6.1.Std/release/cn/wcm/app";
			build(logRoot);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Rewrites the source arrays in place, so after the first call no $locale$ remains and
	 * changing locale later has no effect on them within the same JVM.
	 */
	static public void replaceLocaleJS(){
		
		for(int i=0;i<m_lstCommonJs.size();i++){
			Object [] arrObj = (Object[])m_lstCommonJs.get(i);
			String [] strArr = (String[])arrObj[1];
			for(int j=0;j<strArr.length;j++){
				strArr[j] = strArr[j].replaceAll("\\$locale\\$",locale);
				
			}
		}
	}
	
	/**
	 * Substituted for $locale$ by replaceLocaleJS; set it before build, since build performs the
	 * replacement first.
	 */
	public static String locale = "cn";
	
	/**
	 * 
	 * @param contextRoot 格式要求：绝对路径,  例如: "E:/MyWorkspace/TRS.WCM.V6.1.Std/"
	 * @throws Exception
	 */
	public static void build(String contextRoot) throws Exception{
		// replace locale setting
		replaceLocaleJS();
		// reset resource mapping
		combinedMapping.clear();
		// A null contextRoot falls back to ResourceAnalyzer.m_sSourceWcmPath; setStrEndWith with
		// '/' lets root-relative table paths be appended directly, e.g. E:/ws/app plus js/x.js.
		String logRoot=CMyString.setStrEndWith(contextRoot != null ? contextRoot : ResourceAnalyzer.m_sSourceWcmPath,'/');
		System.out.println("1.common js");
		/*
		 * commonJs
		 */
		for(int i=0; i<m_lstCommonJs.size(); i++){
			Object [] arrObj = (Object[])m_lstCommonJs.get(i);
			String targetPath = logRoot + ((String)arrObj[0]);
			StringBuffer contents = new StringBuffer();
			String [] strArr = (String[])arrObj[1];
			ArrayList resourceList = new ArrayList();
			// A source equal to an earlier target, like js/runtime/core_min.js inside
			// core_main.js, contributes that target's recorded list instead of its own name.
			combinedMapping.put(arrObj[0], resourceList);
			for(int j=0; j<strArr.length; j++){
				String absolutePath = logRoot + strArr[j];
				// store file List
				if(combinedMapping.containsKey(strArr[j]))
					resourceList.addAll((ArrayList)combinedMapping.get(strArr[j]));
				else
					resourceList.add(strArr[j]);
				
				File file = new File(absolutePath);
				// Folder sources such as js/data/opers/website are merged recursively; anything
				// else, including combine.jsp?s=... paths and missing files, goes to outContent.
				if(file.exists() && file.isDirectory()){
					outFolder(logRoot, strArr[j], contents);
				}else{
					outContent(absolutePath, contents, true, false);
				}
			}
			
			System.out.println("====>"+targetPath);
			CMyFile.writeFile(targetPath, contents.toString(), m_sJsEncoding);
		}
	
		System.out.println("2.common css");
		/*
		 * commonCss
		 */
		for(int i=0; i<m_lstCommonCss.size(); i++){
			Object [] arrObj = (Object[])m_lstCommonCss.get(i);
			String targetPath = logRoot + ((String)arrObj[0]);
			StringBuffer contents = new StringBuffer();
			String [] strArr = (String[])arrObj[1];
			ArrayList resourceList = new ArrayList();
			combinedMapping.put(arrObj[0], resourceList);
			
			for(int j=0; j<strArr.length; j++){
				String absolutePath = logRoot + strArr[j];
				// store file List
				if(combinedMapping.containsKey(strArr[j]))
					resourceList.addAll((ArrayList)combinedMapping.get(strArr[j]));
				else
					resourceList.add(strArr[j]);
				
				// CSS sources skip the folder check, so a folder listed here is dropped by
				// outContent's file-type test.
				outContent(absolutePath, contents, true, false);
			}
			
			CMyFile.writeFile(targetPath, contents.toString(), m_sJsEncoding);
		}
	
		System.out.println("3.xxxData");
		/*
		 * xxxDatas
		 * 针对多析取目录采用枚举文件名进行合并策略
		 * to: js/runtime/data/oper_cmsobj_<name>.js
		 * from: js/data/{locale,opers,cmsobj,operpanel}/<name>.js, js/data/opers/<name>/
		 */
		for(int i=0; i<m_arrXxxData.length; i++){
			Object [] arrObj = m_arrXxxData[i];
			String absolutePath = logRoot + ((String)arrObj[0]);
			
			File origenPath = new File(absolutePath);
			// A missing template folder produces no bundles for that row.
			if(origenPath.exists() && origenPath.isDirectory()){
				File[] sourceFiles = origenPath.listFiles();
				for(int j=0; j<sourceFiles.length; j++){
					if(sourceFiles[j].isDirectory())
						continue;
					
					String fileName = sourceFiles[j].getName();
					// Only .js files directly in the folder drive targets; a subfolder is reached
					// through joinSameFolder when it shares a .js file's base name.
					if(!fileName.endsWith(".js"))
						continue;
					
					String noExtFileName = fileName.replaceAll("\\.js$", "");
					
					// For js/data/opers/website.js, noExtFileName is website, so the target is
					// root + js/runtime/data/oper_cmsobj_website.js and the first source root +
					// js/data/locale/website.js.
					String targetPath = (logRoot + ((String)arrObj[1])).replaceAll("\\{0\\}", noExtFileName);
					// store target file List
					ArrayList resourceList = new ArrayList();
					
					// The key is root-relative, matching the keys used for the JS and CSS tables.
					combinedMapping.put(((String)arrObj[1]).replaceAll("\\{0\\}", noExtFileName), resourceList);
					
					StringBuffer contents = new StringBuffer();
					String [] strArr = (String[])arrObj[2];
					for(int k=0; k<strArr.length; k++){
						String sourcePath = (logRoot + strArr[k]).replaceAll("\\{0\\}", noExtFileName);

						String compareTarg = strArr[k].replaceAll("\\{0\\}", noExtFileName);
						
						// store file List
						if(combinedMapping.containsKey(compareTarg))
							resourceList.addAll((ArrayList)combinedMapping.get(compareTarg));
						else
							resourceList.add(compareTarg);
						
						// A per-name source that does not exist, e.g. a missing
						// js/data/cmsobj/website.js, is skipped by outContent.
						outContent(sourcePath, contents, true, false);
					}

					// The same-name folder's files are appended after all four per-name sources.
					joinSameFolder(sourceFiles[j], resourceList, contents);
					
					CMyFile.writeFile(targetPath, contents.toString(), m_sJsEncoding);
				}
			}
		}
	}
	
	/**
	 * Looks for a folder beside the .js file with its base name (opers/website.js to
	 * opers/website/), appends its top-level files and records their absolute paths in the list,
	 * then appends its subfolders through outFolder without recording their files.
	 */
	private static void joinSameFolder(File file, List resourceList, StringBuffer contents) throws Exception{
		String absolutePath = file.getAbsolutePath().replaceAll("\\.js$", "");
		File dir = new File(absolutePath);
		if(!dir.exists() || !dir.isDirectory())return;
		
		File[] files = dir.listFiles();
		for(int i=0; i<files.length; i++){
			if(files[i].isFile()){
				String path = files[i].getAbsolutePath();
				// store files List
				if(combinedMapping.containsKey(path))
					resourceList.addAll((ArrayList)combinedMapping.get(path));
				else
					resourceList.add(path);
				outContent(path, contents, true, false);
			}
		}
		
		for(int i=0; i<files.length; i++){
			if(files[i].isDirectory()){
				outFolder(files[i], contents);
			}
		}
	}
	
	/**
	 * @param files 可选集合：locale,tab,operpanel,opers,menu,contextmenu,cmsobj
	 * @return
	 */
	public static String getCombineFile(String[] files){
		// Adds a distinct bit per recognized name: only locale (1) maps to locale_all.js, and tab
		// (2) or tab plus locale (3) map to fittable.js; any other mix gives null. A repeated name
		// adds its bit twice, so {"tab","tab"} sums to 4, which equals operpanel alone, and
		// returns null.
		int signal = 0;
		for(int i=0; i<files.length; i++){
			// Matching ignores case, so "TAB" counts as tab and unknown names add nothing.
			if("locale".equalsIgnoreCase(files[i])){
				signal += 1;
			}if("tab".equalsIgnoreCase(files[i])){
				signal += 2;
			}if("operpanel".equalsIgnoreCase(files[i])){
				signal += 4;
			}if("opers".equalsIgnoreCase(files[i])){
				signal += 8;
			}if("menu".equalsIgnoreCase(files[i])){
				signal += 16;
			}if("contextmenu".equalsIgnoreCase(files[i])){
				signal += 32;
			}if("cmsobj".equalsIgnoreCase(files[i])){
				signal += 64;
			}
		}
		switch(signal){
			case 1 : return "js/runtime/data/locale_all.js";
			case 2 :
			case 3 : return "js/runtime/data/fittable.js";
		}
		return null;
	}
	
}
