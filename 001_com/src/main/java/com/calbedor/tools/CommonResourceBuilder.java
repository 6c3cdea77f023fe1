/*
 * Concatenates groups of JavaScript and CSS source files under a base directory into combined
 * runtime files, stripping comments and whitespace, and records which source entries each combined
 * file stands for. build walks three static tables in turn: m_lstCommonJs, then m_lstCommonCss,
 * then m_arrXxxData, which yields one combined script per .js file found in one folder. Each
 * source path goes through outContent, which either expands a special path (AbsList.js,
 * AbsThumb.js, a combine.jsp folder list) or reads, de-BOMs and compresses one file into a shared
 * StringBuffer. The static combinedMapping is filled as targets are written, so an entry naming an
 * earlier target reads that freshly written file and inherits its source list; table order
 * therefore matters, and getMapped only answers after build has run.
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
import java.util.List;
import java.util.Map;

/**
 * 通用资源构建类
 *
 */
public class CommonResourceBuilder{
	
	//通用JS文件
	static ArrayList m_lstCommonJs = new ArrayList();
	static{
		// Each entry is {target path, source paths}, both relative to the base directory passed to
		// build; sources are concatenated in the listed order.
		m_lstCommonJs.add(new Object[]{"js/runtime/lightlib.js",new String[]{//轻量化资源
				"js/easyversion/lightbase.js",			//基本数据扩充函数
				"js/easyversion/extrender.js",			//定制好的HTML的渲染器
				"js/easyversion/elementmore.js"			//元素更多的操作方法
		}});
		m_lstCommonJs.add(new Object[]{"js/runtime/core_min.js",new String[]{//最小核心文件
				"js/source/wcmlib/WCMConstants.js",		//定义系统的常量
				"js/source/wcmlib/core/MsgCenter.js",	//消息中心
				"js/source/wcmlib/core/CMSObj.js",		//栏目、站点或网站对象定义
				"js/source/wcmlib/core/AuthServer.js",	//权限授权
	 		}});
		// core_min.js is the target of an earlier entry, so build reads the file it has just
		// written and copies core_min's recorded sources into this entry's mapping; moving this
		// entry above that one would read a stale or missing file.
		m_lstCommonJs.add(new Object[]{"js/runtime/core_main.js",new String[]{//核心所有文件
				"js/runtime/core_min.js",				//最小核心文件
				"js/source/wcmlib/core/SysOpers.js", 	//系统操作
				"js/source/wcmlib/core/TabManager.js",	//Tab的管理类 
				"js/data/locale/system.js",	 			//国际化相关
	 		}});
		m_lstCommonJs.add(new Object[]{"js/runtime/menu_cmsmenu.js",new String[]{//菜单相关文件
	  			"js/source/wcmlib/com.calbedor.menu/Menu.js",//菜单
	  			"main/wcmMenuAdapter.js",				//菜单 
	  			"js/source/wcmlib/Observable.js",		//菜单 
	 			"js/source/wcmlib/simplemenu/SimpleMenu.js",//菜单
	  			"main/CMSMenu.js",	
	 		}});
		m_lstCommonJs.add(new Object[]{"js/runtime/dialog_dd.js",new String[]{//对话框+拖放扩展组件
	 			"js/source/wcmlib/Observable.js",		//观察模式基础类
	 			"js/source/wcmlib/dragdrop/dd.js",		//拖放扩展组件
	 	 		"js/source/wcmlib/Component.js",		//组件基础类
	 			"js/source/wcmlib/dialog/Dialog.js",	//对话框类
	 		}});
		m_lstCommonJs.add(new Object[]{"js/runtime/components_dd.js",new String[]{//对话框+拖放扩展组件
	 			"js/source/wcmlib/Observable.js",		//观察模式基础类
	 			"js/source/wcmlib/dragdrop/dd.js",		//拖放扩展组件
	 	 		"js/source/wcmlib/Component.js",		//组件基础类
	 			"js/source/wcmlib/dialog/Dialog.js",	//对话框类
	 	 		"js/source/wcmlib/crashboard/CrashBoard.js",	//定义鼠标光标改变类
	 		}});
		// $locale$ is replaced with the locale field by replaceLocaleJS before any file is read,
		// e.g. lang/$locale$.js becomes lang/cn.js with the default value.
		m_lstCommonJs.add(new Object[]{"js/runtime/calendar.js",new String[]{//日历控件
	  			"js/source/wcmlib/calendar/lang/$locale$.js",	//日期播放器的国际化
	  			"js/source/wcmlib/calendar/CTRSCalendar_Obj.js",	//日期播放器的国际化
	  			"js/source/wcmlib/calendar/calendar_lang/cn_utf8.js",	//日期控件国际化
	 			"js/source/wcmlib/calendar/CTRSCalendar.js",	//日期播放器
	 		}});
		 
		m_lstCommonJs.add(new Object[]{"js/runtime/validator.js",new String[]{//校验器
				"js/source/wcmlib/com.calbedor.validator/lang/$locale$.js",	//校验器国际化
				"js/source/wcmlib/com.calbedor.validator/ValidatorConfig.js",//校验器配置
				"js/source/wcmlib/com.calbedor.validator/SystemValidator.js",//校验器扩展类	
				"js/source/wcmlib/com.calbedor.validator/MoreCustomValidator.js",
				"js/source/wcmlib/com.calbedor.validator/Validator.js",
		} });
		m_lstCommonJs.add(new Object[]{"js/runtime/ajax_bdh.js",new String[]{//Ajax及数据帮助
	 			"js/easyversion/ajax.js",				//ajax相关
	 			"js/data/locale/ajax.js",	 			//国际化相关
	 			"js/easyversion/basicdatahelper.js",	//基本数据帮助类
	  			"js/easyversion/web2frameadapter.js",	//Web2Frame的适配器
	 		}});
		m_lstCommonJs.add(new Object[]{"js/runtime/widgets_fittable.js",new String[]{//FittTable列表里面的扩展JS代码
	 			"js/easyversion/extjson.js",	//扩展固函数
                "js/source/wcmlib/pagecontext/PageContext.js",
                "js/source/wcmlib/pagecontext/PageTab.js",      
                "js/source/wcmlib/pagecontext/PageLayout.js", 		
	 		}});
		// A combine.jsp path is never read as a file: outContent hands it to doJsDataCombine,
		// which emits every script in js/data/opers, js/data/menu and so on, in the order of the
		// s= list.
		m_lstCommonJs.add(new Object[]{"js/runtime/data/main.js",new String[]{
	 			"js/data/combine.jsp?s=opers,menu,tab,cmsobj,contextmenu",//操作
	 		}});
		m_lstCommonJs.add(new Object[]{"js/runtime/data/list.js",new String[]{//列表页面
	  			"js/data/combine.jsp?s=tab",//面板、菜单、国际化、扩展
	 		}});
		m_lstCommonJs.add(new Object[]{"js/runtime/data/fittable.js",new String[]{//FittTable列表页面
	 			"js/data/locale/system.js",
	  			"js/data/combine.jsp?s=tab",//面板、菜单、国际化、扩展
	 		}});
		m_lstCommonJs.add(new Object[]{"js/runtime/data/locale_all.js",new String[]{//国际化
	 			"js/data/combine.jsp?s=locale"//国际化
	  		}});
		// Paths without an extension, such as js/data/opers/website, are folders; build sends them
		// to outFolder, which emits all files beneath them.
		m_lstCommonJs.add(new Object[]{"js/runtime/data/oper_channelwebsite.js",new String[]{//通用（即站点、栏目、站点通用）
				"js/data/locale/website.js",
	  			"js/data/locale/channel.js",
	  			"js/data/locale/publish.js",
				"js/data/opers/website.js",//操作
	  			"js/data/opers/channel.js",//操作
	            "js/data/opers/website",    //操作
	  			"js/data/opers/channel",    //操作                 
	  			"js/data/opers/publish.js",//操作
				"js/data/operpanel/website.js",//面板
				"js/data/operpanel/channel.js",//面板
	  			"js/data/operpanel/publish.js",//面板
	  		}});
		m_lstCommonJs.add(new Object[]{"js/runtime/data/oper_website.js",new String[]{//站点相关
	  			"js/data/locale/website.js",
	  			"js/data/locale/publish.js",
		        "js/data/opers/website",    //操作 
		        "js/data/opers/website.js",	//操作
	  			"js/data/opers/publish.js",	//操作
	  			"js/data/operpanel/website.js",	//面板
	  			"js/data/operpanel/publish.js",	//面板
			}});
		// ajax_bdh.js, components_dd.js and validator.js are targets built above, so they must
		// keep their earlier positions; AbsList.js here is expanded into its sibling page-context
		// scripts rather than read.
		m_lstCommonJs.add(new Object[]{"js/runtime/abs_list.js",new String[]{
			"js/easyversion/list.js",
			"js/runtime/ajax_bdh.js",
			"js/runtime/components_dd.js",
			"js/source/wcmlib/pagecontext/AbsList.js",
			
			"js/runtime/validator.js",	//校验器
			
			"js/source/wcmlib/dragdrop/wcm-dd.js",	//a dependence
			"js/source/wcmlib/components/ProcessBar.js",	//a dependence
			"js/source/wcmlib/com.calbedor.floatpanel/FloatPanel.js",	//a dependence
			"js/source/wcmlib/dialog/DialogAdapter.js",	//DialogAdapter
			
			"js/source/wcmlib/crashboard/CrashBoardAdapter.js", 
	  		}});
		m_lstCommonJs.add(new Object[]{"js/runtime/abs_thumb.js",new String[]{
			"js/easyversion/list.js",
			"js/runtime/ajax_bdh.js",
			"js/runtime/components_dd.js",
			 "js/source/wcmlib/pagecontext/AbsThumb.js",
			
			"js/runtime/validator.js",	//校验器
			
			"js/source/wcmlib/dragdrop/wcm-dd.js",	//a dependence
			"js/source/wcmlib/components/ProcessBar.js",	//a dependence
			"js/source/wcmlib/com.calbedor.floatpanel/FloatPanel.js",	//a dependence
				"js/source/wcmlib/dialog/DialogAdapter.js",	//DialogAdapter
			
			"js/source/wcmlib/crashboard/CrashBoardAdapter.js", 
		}});
		 m_lstCommonJs.add(new Object[]{"js/runtime/light_comps.js",new String[]{ 
	         "js/easyversion/ctrsbutton.js",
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
                "js/easyversion/yuiconnect.js",
                }});		
		
		// Unlike abs_list.js, this list starts from components_dd.js and leaves out list.js and
		// ajax_bdh.js.
		m_lstCommonJs.add(new Object[]{"js/runtime/abs_list_old.js",new String[]{
			"js/runtime/components_dd.js",
			"js/source/wcmlib/dragdrop/wcm-dd.js",	//a dependence
			 "js/source/wcmlib/pagecontext/AbsList.js",	//a dependence
			
			"js/runtime/validator.js",	//校验器
			
			"js/source/wcmlib/components/ProcessBar.js",	//a dependence
			"js/source/wcmlib/com.calbedor.floatpanel/FloatPanel.js",	//a dependence
			"js/source/wcmlib/dialog/DialogAdapter.js",	//DialogAdapter
			
			"js/source/wcmlib/crashboard/CrashBoardAdapter.js", 
	  		}});
		m_lstCommonJs.add(new Object[]{"js/runtime/abs_thumb_old.js",new String[]{
			"js/runtime/components_dd.js",
			"js/source/wcmlib/dragdrop/wcm-dd.js",	//a dependence
			 "js/source/wcmlib/pagecontext/AbsThumb.js",	//a dependence
			
			"js/runtime/validator.js",	//校验器
			
			"js/source/wcmlib/components/ProcessBar.js",	//a dependence
			"js/source/wcmlib/com.calbedor.floatpanel/FloatPanel.js",	//a dependence
				"js/source/wcmlib/dialog/DialogAdapter.js",	//DialogAdapter
			
			"js/source/wcmlib/crashboard/CrashBoardAdapter.js", 
		}});
	}
	
	//通用的CSS文件合并
	static ArrayList m_lstCommonCss = new ArrayList();
	static{
		// CSS entries follow the same {target, sources} layout, but build reads every CSS source
		// as a single file and never walks folders.
		m_lstCommonCss.add(new Object[]{"css/common_main.css",new String[]{//主页面
	 			"css/wcm-common.css",			//框架性的
	  			"css/wcm-opers.css",			//操作按钮区
	 		}});
		m_lstCommonCss.add(new Object[]{"css/common_list.css",new String[]{//列表、缩略图页面
	 			"css/wcm-common.css",			//框架性的
	  			"css/wcm-list-common.css",		//列表效果相关公用样式
	  			"css/wcm-opers.css",			//操作按钮区
	  			"css/wcm-widget.css",			//F10编辑页面和列表页面公用样式
	 		}});
		m_lstCommonCss.add(new Object[]{"css/common_thumb.css",new String[]{//列表、缩略图页面
	 			"css/wcm-common.css",			//框架性的
	  			"css/wcm-list-common.css",		//列表效果相关公用样式
	  			"css/wcm-opers.css",			//操作按钮区
	  			"css/wcm-widget.css",			//F10编辑页面和列表页面公用样式
	  			"css/list-widget.css",
	 		}});
		m_lstCommonCss.add(new Object[]{"css/common_tree.css",new String[]{//左面板树
	 			"css/wcm-common.css",			//框架性的
	 			"css/wcm-widget.css",			//F10编辑页面和列表页面公用样式
	 			"js/source/wcmlib/com.calbedor.tree/resource/TreeNav.css",
	 			"js/source/wcmlib/crashboard/resource/crashboard.css",
	 			"js/source/wcmlib/button/resource/button.css",
	 		}});
		// Targets under js/ are the ones isWidgetCss reports as true.
		m_lstCommonCss.add(new Object[]{"js/resource/all_widgets.css",new String[]{//编辑页面组件
	 			"js/resource/widget.css",
	 		}});
		m_lstCommonCss.add(new Object[]{"js/resource/full_widgets.css",new String[]{//编辑页面组件
	 			"js/resource/full-widget.css",
	 		}});
	}
	
	//网站JS对象合并,{网站文件保存文件夹，生成的最后JS文件名\(以{0}代替名字\)，相关生成的JS文件列表}
	static Object[][] m_arrXxxData = new Object[][]{
		{"js/data/opers/","js/runtime/data/oper_cmsobj_{0}.js",new String[]{
			"js/data/locale/{0}.js",
			"js/data/opers/{0}.js",
			"js/data/cmsobj/{0}.js",
			"js/data/operpanel/{0}.js",
	 	}}
	};
	
	//合并的JS文件编码格式
	private static String m_sJsEncoding = "utf-8";
	
	//用于替换资源路径中$locale$的语言标识
	public static String locale = "cn";
	
	/**
	 * 是否构建通用的Widget的CSS
	 * @param filename
	 * @return
	 */
	static boolean isWidgetCss(String filename){
		// Decides purely on the path prefix: "js/resource/all_widgets.css" gives true,
		// "css/common_main.css" gives false.
		return filename.startsWith("js/");
	}
	/**
	 * 输出文件内容，并进行简单地去除注释及空格
	 * @param fn
	 * @param out
	 * @param compress
	 * @param cur 为true时不对AbsList、AbsThumb及combine.jsp路径做展开处理
	 * @throws Exception
	 */
	public static void outContent(String fn,StringBuffer out,boolean compress,boolean cur)
	throws Exception{
        // The three special paths are checked first; cur=true skips them so a file can be read
        // literally, which doAbsThumb needs to avoid expanding AbsThumb.js into itself forever.
        if(!cur && fn.endsWith("js/source/wcmlib/pagecontext/AbsList.js")){
            doAbsList(fn, out);
            return;
        }
        if(!cur && fn.endsWith("js/source/wcmlib/pagecontext/AbsThumb.js")){
            doAbsThumb(fn, out);
            return;
        }
        if(!cur && fn.indexOf("js/data/combine.jsp") != -1){
            doJsDataCombine(fn, out);
            return;
        }
		// fn is the full path, base directory included, as built by the callers.
		FileStore file = new com.calbedor.infra.util.store.FileService(fn);
	    // A missing, hidden or unreadable file adds nothing to out and raises no error, so a
	    // misspelt source path only shows as absent content.
	    if (file.exists() && !file.isHidden() && file.canRead()) {
	        String sFileName = file.getName();
	        
	        // Files of any other extension are passed over silently.
	        if (sFileName.endsWith(".css") || sFileName.endsWith(".js")) {
	        	//是JS或者CSS文件
	        	System.out.println(fn);
	        	// The file's charset is guessed by CharsetDetector, so sources in different
	        	// encodings all become Java strings before being written out as UTF-8.
	        	String sContent = CMyFile.readFile(fn, CharsetDetector.detect(fn));
	        	// Content shorter than two characters is dropped entirely, including the trailing
	        	// newline.
	        	if(sContent.length() >= 2){
		        	byte[] bytes = sContent.substring(0,2).getBytes("utf-8");
		        	// The byte order mark U+FEFF encodes in UTF-8 as EF BB BF, which as signed
		        	// Java bytes starts -17, -69; matching the first two is taken as the mark
		        	// being present.
		        	if(bytes[0] == -17 && bytes[1] == -69){//判断有无UTF-8 BOM
		        		bytes = sContent.getBytes("utf-8");
		        		// Re-encodes the whole text and drops the three mark bytes before decoding
		        		// again.
		        		byte[] newbytes = new byte[bytes.length - 3];
		        		System.arraycopy(bytes, 3, newbytes, 0, bytes.length - 3);
		        		sContent = new String(newbytes,"utf-8");
		        	}
		        	if(compress){//压缩多余的空格、注释
		        		sContent = sContent.replaceAll("(?s)(^|[^/])/\\*.+?\\*/","$1");//去除块注释
		        		sContent = sContent.replaceAll("(?m)^\\s*([^'\"]*?)(?<!:)//.*$","$1\n")
		        				           .replaceAll("(?m)^\\s*(.*)\\s*$","$1\n")
		        				           .replaceAll("([\\{;])\\s*\n","$1\n")
		        				           .replaceAll("\\s*\n(\\})","\n$1")
		        				           .replaceAll("\n{2,}","\n")
		        				           .replaceAll("[ \t]{1,}"," ");//避免替换回车等其它特殊字符
		        	}
		            // The newline keeps the last line of one file from merging with the first line
		            // of the next.
		            out.append(sContent);
		            out.append("\n");
	        	}
	        }
	        return;
	    }else{//文件不存在
	    	return;
	    }
	}
	/**
	 * 1 依次打开文件夹的下的所有文件
	 * 2 再递归处理该文件夹下的子文件夹
	 * @param realPath
	 * @param subFolder
	 * @param out
	 * @throws Exception
	 */
	private static void outFolder(String realPath,String subFolder,StringBuffer out)
	throws Exception{
		// realPath ends with a separator and subFolder is a relative name, so the two are simply
		// concatenated.
		FileStore file = new FileService(realPath + subFolder);
		if(!file.exists()){//整个文件夹不存在
			return;
		}
		// Files are emitted in whatever order listFiles returns them; nothing sorts the listing.
		FileStore[] files = file.listFiles();
		if(files != null && files.length > 0){
			for(int i = 0;i < files.length;i ++){
				if(files[i].isFile()){//是文件
					outContent(files[i].getAbsolutePath(),out,true,false);
				}
			}
		}
		// A second pass handles subfolders, so all files of a folder come before the content of
		// any of its subfolders.
		if(files != null && files.length > 0){
			for(int i = 0;i < files.length;i ++){
				if(files[i].isDirectory()){//文件夹
					// The child's base becomes the current folder plus a separator and the child's
					// name becomes the new subFolder.
					outFolder(realPath + subFolder + File.separator,files[i].getName(),out);
				}
			}
		}
	}
	/**
	 * 递归输出文件夹下的所有文件
	 */
	private static void outFolder(FileStore folder,StringBuffer out)
	throws Exception{
		// Same files-then-subfolders order as the path-based variant, but starting from a
		// FileStore; a null, missing or non-folder argument emits nothing.
		if(folder != null && folder.exists() && folder.isDirectory()){
			FileStore[] files = folder.listFiles();
			if(files != null && files.length > 0){
				for(int i = 0;i < files.length;i ++){
					if(files[i].isFile()){//是文件
						outContent(files[i].getAbsolutePath(),out,true,false);
					}
				}
			}
			if(files != null && files.length > 0){
				for(int i = 0;i < files.length;i ++){
					if(files[i].isDirectory()){//文件夹
						outFolder(files[i],out);
					}
				}
			}
		}
	}
	/**
	 * 	处理类似于：js/source/wcmlib/com.calbedor.site/data/combine.jsp?s=opers,menu,tab,cmsobj,contextmenu
	 * 这样的路径
	 * @param fn
	 * @param out
	 * @throws Exception
	 */
	private static void doJsDataCombine(String fn,StringBuffer out)
	throws Exception{
		//整理路径
		String realPath = fn.replaceAll("combine\\.jsp.*$","");
		// For "<base>js/data/combine.jsp?s=opers,menu" the base becomes "<base>js/data/" and the
		// folders are ["opers","menu"], each emitted in turn by outFolder.
		String[] folders = fn.replaceAll("^.*combine\\.jsp\\?s=","").split(",");
		for(int i = 0;i < folders.length;i ++){
			outFolder(realPath,folders[i],out);
		}
	}
	/**
	 * 将AbsList.js展开为所在目录下的相关脚本依次输出
	 * @param fn
	 * @param out
	 */
	private static void doAbsList(String fn,StringBuffer out) throws Exception{
		// Strips only the trailing file name, leaving the directory with its separator so sibling
		// names can be appended.
		String realPath = fn.replaceAll("AbsList\\.js$","");
		// AbsList.js itself is not in this list, so its own content never reaches the output; only
		// these siblings do, in this fixed order.
		String[] fileNames = new String[]{
				"PageContext.js",			//页面上下文件, 所有CTRSJsObj的基类
				"BubblePanel.js",
				"PageLayout.js",			//页面布局
				"PageFilter.js",
				"PageGrid.js",			//列表视图
				
				"PageOper.js",			//操作区
		  		"PageNav.js",			//导航区
		  		"PageTab.js",			//Tab区
                "PageLiterator.js",     //翻页控制区
            
		  		"KeyProvider.js",		//键盘事件
		  		"PageContextAdapter.js",
		};
		for(int i = 0;i < fileNames.length;i ++){
			outContent(realPath + fileNames[i],out,true,false);
		}
	}
	/**
	 * 将AbsThumb.js展开为所在目录下的相关脚本依次输出
	 * @param fn
	 * @param out
	 */
	private static void doAbsThumb(String fn,StringBuffer out) throws Exception{
		// Same expansion as doAbsList, except AbsThumb.js itself sits in the list.
		String realPath = fn.replaceAll("AbsThumb\\.js$","");
		String[] fileNames = new String[]{
				"PageContext.js",			//页面上下文件, 所有CTRSJsObj的基类
				"BubblePanel.js",
				"PageLayout.js",			//页面布局
				"PageFilter.js",
				"AbsThumb.js",
				
				"PageOper.js",			//操作区
		  		"PageNav.js",			//导航区
		  		"PageTab.js",			//Tab区
                "PageLiterator.js",     //翻页控制区
		  		"KeyProvider.js",		//键盘事件
		  		"PageContextAdapter.js",
		};
		for(int i = 0;i < fileNames.length;i ++){
			// AbsThumb.js is read with cur=true so outContent outputs it directly instead of
			// calling doAbsThumb again.
			if("AbsThumb.js".equals(fileNames[i])){
				//直接输出AbsThumb.js本身，避免再次展开
				outContent(realPath + fileNames[i],out,true,true);
			}else{
				outContent(realPath + fileNames[i],out,true,false);
			}
		}
	}

	//合并记录，方便页面直接引用，键为合并后的文件，值为实际合并的内容列表
	static Map combinedMapping = new HashMap();
	/**
	 * 根据文件名，得到合并的相关内容列表
	 * @param filename
	 * @return
	 */
	public static ArrayList getMapped(String filename){
		// Returns null for a name that no build run has recorded, and nothing until build has
		// filled the map.
		return (ArrayList) combinedMapping.get(filename);
	}
	/**
	 * for test
	 * @param args
	 */
	public static void main(String[] args) throws Exception{
		try{
			// Runs one full build against a fixed local directory; any exception is printed and
			// not rethrown.
			CommonResourceBuilder.build("E:/MyWorkspace/TRS.WCM.V6.1.Std/release/cn/wcm/app");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * 构建Locale的JS文件
	 *
	 */
	public static void replaceLocaleJS(){
		//通用JS合并文件列表
		int length;
		Object[] pairs;
		String[] jsFiles;
		// Rewrites the source arrays in place, so once $locale$ has been replaced it is gone;
		// later changes to locale no longer alter these paths in the same JVM.
		length = m_lstCommonJs.size();
		for(int i = 0;i < length;i ++){
			pairs = (Object[])m_lstCommonJs.get(i);
			jsFiles = (String[])pairs[1];
			for(int j = 0;j < jsFiles.length;j ++){
				jsFiles[j] = jsFiles[j].replaceAll("\\$locale\\$",locale);
			}
		}
	}
	
	/**
	 * 为模板生成相关的资源文件
	 * @param wcmPath
	 */
	public static void build(String wcmPath) throws Exception{
		// Placeholders must be resolved before any path is read, and the mapping is cleared so
		// entries from an earlier run cannot be inherited.
		CommonResourceBuilder.replaceLocaleJS();
		combinedMapping.clear();//先清空合并的信息
		
		// A null argument falls back to ResourceAnalyzer.m_sSourceWcmPath; the result is passed
		// through CMyString.setStrEndWith with '/', since every relative path below is appended to
		// it by plain concatenation.
		String m_sSourceWcmPath = (wcmPath == null?ResourceAnalyzer.m_sSourceWcmPath:wcmPath);
		m_sSourceWcmPath = CMyString.setStrEndWith(m_sSourceWcmPath, '/');

		System.out.println("1.common js");
		Object[] pairs;
		String toFile,fromFile;
		String[] fromFiles;
		FileStore file;
		for(int i = 0;i < m_lstCommonJs.size();i ++){
			pairs = (Object[])m_lstCommonJs.get(i);
			toFile = (m_sSourceWcmPath + (String)pairs[0]);
			StringBuffer out = new StringBuffer();
			ArrayList toCombined = new ArrayList();
			// The list is registered under the relative target name, the same form later entries
			// use as a source, which is what lets them look it up.
			combinedMapping.put(pairs[0], toCombined);
			fromFiles = (String[])pairs[1];
			
			for(int j = 0;j < fromFiles.length;j ++){
				fromFile = (m_sSourceWcmPath + fromFiles[j]);
				//添加到合并列表中
				if(combinedMapping.containsKey(fromFiles[j])){//是已经保存过的文件内容合集
					toCombined.addAll((ArrayList)combinedMapping.get(fromFiles[j]));
				}else{
					//直接添加到HTML中
					toCombined.add(fromFiles[j]);
				}

				// Folders are walked recursively; anything else, including combine.jsp paths and
				// missing files, goes to outContent.
				file = new FileService(fromFile);
				if(file.exists() && file.isDirectory()){
					outFolder(m_sSourceWcmPath, fromFiles[j], out);
				}else{
					outContent(fromFile, out, true,false);
				}
			}	
			System.out.println("====>" + toFile);
			// Each target is written before the next entry starts, which later entries that read
			// it depend on.
			CMyFile.writeFile(toFile,out.toString(),m_sJsEncoding);
		}
		
		System.out.println("2.common css");
		String[] fromFiles2;
		// CSS targets are also written with m_sJsEncoding, UTF-8 by default.
		for(int i = 0;i < m_lstCommonCss.size();i ++){
			pairs = (Object[])m_lstCommonCss.get(i);
			toFile = (m_sSourceWcmPath + (String)pairs[0]);
			StringBuffer out = new StringBuffer();
			
			fromFiles2 = (String[])pairs[1];
			ArrayList toCombined = new ArrayList();
			combinedMapping.put(pairs[0], toCombined);
			for(int j = 0;j < fromFiles2.length;j ++){
				fromFile = (m_sSourceWcmPath + fromFiles2[j]);

				if(combinedMapping.containsKey(fromFiles2[j])){//是已经保存过的文件内容合集
					toCombined.addAll((ArrayList)combinedMapping.get(fromFiles2[j]));
				}else{
					//直接添加到HTML中
					toCombined.add(fromFiles2[j]);
				}
				// Every CSS source goes through the same compression as scripts, so block comments
				// and extra spaces are stripped from it too.
				outContent(fromFile,out, true,false);
			}
			CMyFile.writeFile(toFile,out.toString(),m_sJsEncoding);
		}
		
		System.out.println("3.xxxData");
		String datapath,sXxxFileName;
		FileStore[] files;
		// For each .js file directly inside js/data/opers/ one combined script is built;
		// subfolders and other files are skipped here.
		for(int i = 0;i < m_arrXxxData.length;i ++){
			pairs = (Object[])m_arrXxxData[i];
			datapath = (m_sSourceWcmPath + (String)pairs[0]);
			file = new FileService(datapath);
			if(file.exists() && file.isDirectory()){
				files = file.listFiles();
				for(int j = 0;j < files.length;j ++){
					if(files[j].isDirectory()){
						continue;
					}
					sXxxFileName = files[j].getName();
					if(!sXxxFileName.endsWith(".js")){
						continue;
					}
					sXxxFileName = sXxxFileName.replaceAll("\\.js$","");
					// For website.js the name becomes "website", the target
					// "<base>js/runtime/data/oper_cmsobj_website.js" and the sources
					// js/data/locale/website.js, opers/website.js, cmsobj/website.js and
					// operpanel/website.js.
					toFile = (m_sSourceWcmPath + (String)pairs[1]).replaceAll("\\{0\\}",sXxxFileName);
					ArrayList toCombined = new ArrayList();
					// The mapping key is the relative target path, without the base directory.
					combinedMapping.put(((String)pairs[1]).replaceAll("\\{0\\}",sXxxFileName), toCombined);
					StringBuffer out = new StringBuffer(); 
					fromFiles = (String[])pairs[2];
					for(int k = 0;k < fromFiles.length;k ++){
						fromFile = (m_sSourceWcmPath + fromFiles[k]).replaceAll("\\{0\\}",sXxxFileName);
						
						// The key uses the relative source path so it can match names of targets
						// recorded earlier.
						String sTmpKey = (fromFiles[k]).replaceAll("\\{0\\}",sXxxFileName);
						if(combinedMapping.containsKey(sTmpKey)){
							toCombined.addAll((ArrayList)combinedMapping.get(sTmpKey));
						}else{
							toCombined.add(sTmpKey);
						}
						outContent(fromFile,out, true,false);
					}
					//处理相同名字件夹中脚本
					joinSameFolder(files[j], toCombined, out);
					// The written content is the four per-object scripts followed by everything
					// from the folder of the same name, if there is one.
					CMyFile.writeFile(toFile,out.toString(),m_sJsEncoding);
				}
			}
		}
	}
	/**
	 * For a file such as ".../js/data/opers/website.js" the folder ".../js/data/opers/website" is
	 * looked up; if it is missing or not a folder, nothing is added.
	 */
	private static void joinSameFolder(FileStore currFile, List toCombined, StringBuffer out)
	throws Exception{
		 String sXxxFolder = currFile.getAbsolutePath();
		 sXxxFolder = sXxxFolder.replaceAll("\\.js$", "");
		 
		 FileStore XxxFolder = new FileService(sXxxFolder);
		if(!XxxFolder.exists()||!XxxFolder.isDirectory()){
			return;
		}
		
		// Files of the folder come first and are appended to toCombined under their absolute
		// paths, unlike the relative names used elsewhere in the mapping.
		FileStore[] aFile =  XxxFolder.listFiles();
		for(int i = 0; i < aFile.length; i++){
			if(aFile[i].isFile()){
				String sFileName = aFile[i].getAbsolutePath();

				if(combinedMapping.containsKey(sFileName)){
					toCombined.addAll((ArrayList)combinedMapping.get(sFileName));
				}else{
					toCombined.add(sFileName);
				}
				outContent(sFileName, out, true,false);
			}
		}
		// Subfolders are emitted through outFolder, which adds their content to out but records
		// nothing in toCombined.
		for(int i = 0; i < aFile.length; i++){
			if(aFile[i].isDirectory()){
				outFolder(aFile[i],out);
			}
		}
		
	}
	/**
	 * Each recognised name adds its own bit, case-insensitively: locale 1, tab 2, operpanel 4,
	 * opers 8, menu 16, contextmenu 32, cmsobj 64.
	 */
	public static String getCombineFile(String[] arrDatas){
		int nResult = 0;
		for(int i = 0; i < arrDatas.length; i++){
			if("locale".equalsIgnoreCase(arrDatas[i])){
				nResult += 1;
			}
			if("tab".equalsIgnoreCase(arrDatas[i])){
				nResult += 2;
			}
			if("operpanel".equalsIgnoreCase(arrDatas[i])){
				nResult += 4;
			}
			if("opers".equalsIgnoreCase(arrDatas[i])){
				nResult += 8;
			}
			if("menu".equalsIgnoreCase(arrDatas[i])){
				nResult += 16;
			}
			if("contextmenu".equalsIgnoreCase(arrDatas[i])){
				nResult += 32;
			}
			if("cmsobj".equalsIgnoreCase(arrDatas[i])){
				nResult += 64;
			}			
		}
		// Only 1 ({"locale"}), 2 ({"tab"}) and 3 ({"tab","locale"}) map to a file; any other sum
		// returns null, including repeats such as {"tab","tab"}, which sum to 4.
		switch(nResult){
		case 1:
			return "js/runtime/data/locale_all.js";
		case 2:
		case 3:
			return "js/runtime/data/fittable.js";
		default:
			return null;
				
		}
	} 

}
