/*
 * Emits script and link tags for a fixed list of resource files, plus every file in a common
 * directory and a mode-specific directory under the application's app/special folder. In visual
 * edit mode it uses the design list and directories and links the source files in place. Otherwise
 * it uses the publish list and copies each file into images/resources under the folder's publish
 * or preview path when the copy is missing or older. Outside preview it also distributes each copy
 * remotely and links the copy. parse stores the context, folder and mode in instance fields and
 * sets the paths before the helpers run, and every helper reads that shared state.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * 资源标签
 */
public class WCMTagParserResources extends BaseTagParser {

	private static Logger logger = Logger.getLogger(WCMTagParserResources.class);


	/**
	 * Files linked in visual edit mode, in this order, relative to the app/special source base;
	 * entries starting with ../ reach outside it.
	 */
	private static String[] designResources = new String[]{
		"layout/default.css",
	
		"css/widget4common.css",
		"css/widget4design.css",	
		"css/common.css",
		
	
		"../js/easyversion/lightbase.js",
		"../js/easyversion/extrender.js",
		"../js/easyversion/elementmore.js",
		"js/adapter4Top.js",
		"js/data.js",
		"dataopers4chnl.js",
		"dataopers4doc.js",
		
		"js/state.js",
		"js/widget.js",
		"js/drag.js",
		"js/layout.js",
		"js/column.js",
		
		"page.js"
	};	
	/**
	 * Shorter fixed list used for preview and published output.
	 */
	private static String[] publishResources = new String[]{
		"layout/default.css",

		"css/widget4common.css",
		"css/common.css",
		
		"../js/easyversion/lightbase.js"
		
	};
	
	/**
	 * Directories under the source base whose whole contents are also linked, with separators
	 * converted to the platform form when the class loads.
	 */
	final private static String DESIGN_RESOURCE_DIR = getLocalFormatPath("ext-res/design/");	
	private static String PUBLISH_RESOURCE_DIR = getLocalFormatPath("ext-res/publish/");
	private static String COMMON_RESOURCE_DIR = getLocalFormatPath("ext-res/common/");
	
	//源码的根目录
	private String sourceLocalBasePath = "D:/workspace/TRS.WCM.V6.1.Std/SourceCode/WebApp/app/special/";
	//发布目录（完整目录）
	private String publishLocalBasePath;
	//用于前台页面访问的资源文件URL
	private String publishHttpBasePath;
	//资源文件栏目目录
	private String publishResourceDir = "images/resources";
	//发布文件夹（页面）
	private IPublishFolder folder;
	//发布环境
	private PublishTagContext context;
	/**
	 * Set by parse; when true, design resources are used and files are linked from the source
	 * without copying.
	 */
	private boolean isVisualParseMode;
	
	
	public String[] parse(PublishTagContext context) throws WCMException {		
		// These fields are overwritten on every call, and the helpers below rely on them and on
		// both init methods having run first.
		this.context = context;
		folder = this.context.getRoot();
		this.isVisualParseMode = TagParseHelper.isVisualParseMode(this.context);
		
		StringBuffer buffer = new StringBuffer(300);
		initSourceLocalBasePath();
		initPublishBasePath();
		//设计模式与发布时使用不同的资源文件
		if (isVisualParseMode) {
			// Fixed list first, then the common directory, then the mode-specific one; each
			// directory is walked recursively in name order.
			addResources(sourceLocalBasePath, designResources, buffer);
			addResources(sourceLocalBasePath + COMMON_RESOURCE_DIR, buffer);
			addResources(sourceLocalBasePath + DESIGN_RESOURCE_DIR, buffer);
		}
		else{
			addResources(sourceLocalBasePath, publishResources, buffer);
			addResources(sourceLocalBasePath + COMMON_RESOURCE_DIR, buffer);
			addResources(sourceLocalBasePath + PUBLISH_RESOURCE_DIR, buffer);
		}

		return new String[] { buffer.toString() };
	}

	private void initSourceLocalBasePath() throws WCMException {
		// Source base is the WCM_PATH setting with platform separators, a trailing separator and
		// app/special appended; e.g. /opt/wcm gives /opt/wcm/app/special/.
		sourceLocalBasePath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		sourceLocalBasePath = getLocalFormatPath(sourceLocalBasePath);
		sourceLocalBasePath = 
			CMyString.setStrEndWith(sourceLocalBasePath, File.separatorChar) + getLocalFormatPath("app/special/");
	}
	
	private static String getLocalFormatPath(String path){
		if(CMyString.isEmpty(path))
			return "";
		String sRegex, sReplacement;
		// Turns every separator into the platform's: backslashes become slashes where the
		// separator is '/', and slashes become backslashes elsewhere. For example, ext-res/design/
		// becomes ext-res\design\ on Windows. An empty or null path gives an empty string.
		if(File.separatorChar == '/'){
		//Linux系统，把\改为/; 
			sRegex = "\\\\";
			sReplacement = "/";
		}else{
		//Windows系统，把/改为\; 
			sRegex = "/";
			sReplacement = "\\\\";
		}
		return path.replaceAll(sRegex, sReplacement);
	}
	
	private void initPublishBasePath() throws WCMException{
		// Computed only on the first call per parser instance; later calls keep the first values.
		if (publishLocalBasePath != null)
			return;
		
		PublishPathCompass oPathCompass = this.context.getPathCompass();
		if(context.isPreview()){
			publishLocalBasePath = oPathCompass.getPreviewLocalPath(this.folder);
		}else{
			publishLocalBasePath = oPathCompass.getPublishLocalPath(this.folder);
		}
		// absolute, as the copied files' paths are (getDstResourcePath cuts this off them): the folder setting may be
		// relative to the working folder
		publishLocalBasePath = new File(publishLocalBasePath + publishResourceDir).getAbsolutePath() + File.separator;
		
		// With UrlIsAbs, the HTTP base is the folder's preview or published URL; otherwise it is
		// the folder's published URL made relative to the current page's URL.
		if(context.getAttribute("UrlIsAbs", false)){
			if(this.context.isPreview()){
				publishHttpBasePath = oPathCompass.getPreviewHttpPath(this.folder);
			}else{
				publishHttpBasePath = oPathCompass.getAbsoluteHttpPath(this.folder);
			}
		}else{		
			publishHttpBasePath = HtmlUtil.calRelativePath(
					oPathCompass.getAbsoluteHttpPath(this.folder), context.getPageHttpPath());
		}
		// The resource directory and a separator are appended so getDstResourcePath can add the
		// file's subpath.
		publishHttpBasePath += publishResourceDir + File.separator;
	}
	
	/**
	 * Sorting by file name keeps the emitted tags in a stable alphabetical order within each
	 * directory.
	 */
	private Comparator compartor = new Comparator(){
		public int compare(Object o, Object o1) {
			File d = (File)o;
			File d1 = (File)o1;	
			return d.getName().compareTo(d1.getName());
		}
	};
	/**
	 * Returns silently for a missing, unreadable or non-directory path; subdirectories are walked
	 * recursively at their place in the sorted order.
	 */
	private void addResources(String path, StringBuffer sb) throws WCMException{
		File frmFolder = new File(path);
		if (!frmFolder.exists() || !frmFolder.canRead() || !frmFolder.isDirectory())
			return;
		
		File[] files = frmFolder.listFiles();
		Arrays.sort(files, compartor);
		for ( int i = 0; i < files.length; i++ ){
			if( files[i].isDirectory()){
				addResources(files[i].getAbsolutePath(), sb);
			}
			else{
				addResource0(files[i], sb);
			}
		}		
	}
	private void addResources(String path, String[] resources, StringBuffer sb) throws WCMException{
		for(int i = 0; i < resources.length; i++){
			// Entries are appended to the base as they are, so the base must end with a separator.
			addResource0(new File(path + resources[i]), sb);
		}		
	}
	//向sb中添加调用path这个资源文件代码
	private void addResource0(File file, StringBuffer sb) throws WCMException{
		// Only readable regular files pass here, and only names ending in .js or .css produce a
		// tag; outside visual mode other files are still copied.
		if(!file.exists() || !file.isFile() || !file.canRead())
			return;
		String destResource = copyToPublishResourceDirectory(file);
		if(destResource == null) return;
		
		if(destResource.endsWith(".js")){
			sb.append("<script language=\"javascript\" src=\"");
			sb.append(getDstResourcePath(new File(destResource)));
			sb.append("\" commonresource=\"1\"");
			sb.append(" charset=\"utf-8\"");
			sb.append(" type=\"text/javascript\"></script>");		
			sb.append("\n");
		}
		else if(destResource.endsWith(".css")){
			sb.append("<link href=\"");
			sb.append(getDstResourcePath(new File(destResource)));
			sb.append("\" commonresource=\"1\"");
			sb.append(" charset=\"utf-8\"");
			sb.append(" rel=\"stylesheet\" type=\"text/css\" />");
			sb.append("\n");
		}
	}
	
	//获取资源文件copy到发布目录下的路径
	private String getDstResourcePath(File file) throws WCMException{
		if(isVisualParseMode){
			// In visual mode the result is the source path with slashes, minus the source base
			// length; e.g. base /w/app/special/ and file /w/app/special/js/data.js give
			// js/data.js.
			return file.getPath().replaceAll("\\\\", "/").substring(sourceLocalBasePath.length());
		}
	    String publishAbsolutePath = file.getAbsolutePath();
	    
		// Otherwise the copy's path below the local publish base is appended to the HTTP base,
		// with backslashes turned into slashes.
		return (publishHttpBasePath + 
				publishAbsolutePath.substring(publishLocalBasePath.length())).replaceAll("\\\\", "/");
	}	

	//拷贝文件到出版目录下
	private String copyToPublishResourceDirectory(File file) throws WCMException{
		if(!file.exists()) return null;
		// Visual mode links the source file in place, so nothing is copied or distributed.
		if(isVisualParseMode) return file.getAbsolutePath();
		
		//1.取得不考虑文件名的目录
		String absPath = extractDirectoryStructure(file);
		//2.检查本地是否已有不旧于源文件的副本
		File distFile = new File(absPath+file.getName());
		// A copy at least as new as the source is reused without copying or distributing again.
		if(distFile.exists() && file.lastModified() <= distFile.lastModified()){
			return distFile.getAbsolutePath();
		}
		//3.拷贝文件到本地
		PublishSyncGlobalTuner.insureLocalPathExists(absPath);
		try {
			CMyFile.copyFile(file.getAbsolutePath(), distFile.getAbsolutePath());
		}catch (CMyException ce){
			// A failed copy is logged and added as a context warning, and the method still goes on
			// to distribute and return the target path.
			logger.warn("拷贝文件["+file.getAbsolutePath()+"]出现异常", ce);
			this.context.addWarning("拷贝文件["+file.getAbsolutePath()+"]发生异常:"+CMyException.getStackTraceText(ce));
		}
		//4.远程分发
		if(!this.context.isPreview()){
			//subPath为文件所在的子目录
			String subPath = absPath.substring(publishLocalBasePath.length());
			this.context.getFileDistributeShip().distributeFile(file.getAbsolutePath(), this.folder, publishResourceDir+"/"+subPath, false);
		}
		return distFile.getAbsolutePath();    
	}
	
	//给一个原始文件，返回这个文件在出版目录下的路径。注意：仅目录结构
	private String extractDirectoryStructure(File file){
		// Maps a source file's directory into the publish base by cutting off the first matching
		// resource directory prefix, e.g. <base>ext-res/common/css/a.css goes under <publish
		// base>css. Files outside those directories, such as fixed-list entries, land directly in
		// the publish base.
		String fileabsPath = file.getAbsolutePath();
		String[] resourceDirs = new String[]{COMMON_RESOURCE_DIR, DESIGN_RESOURCE_DIR, PUBLISH_RESOURCE_DIR};
		
		String absPath = this.publishLocalBasePath;
		for(int i = 0; i < resourceDirs.length; i++){
			String sourceLocalBaseResourceDir = this.sourceLocalBasePath + resourceDirs[i];
			if(fileabsPath.startsWith(sourceLocalBaseResourceDir)){
				absPath += CMyFile.extractFilePath(fileabsPath).substring(sourceLocalBaseResourceDir.length());
				break;
			}
		}
		return absPath;	
	}
	//------------------------------------ 以下是实现方法
	
	/**
	 * 标签信息，首次使用时创建并缓存
	 */
	private static TagBeanInfo s_TagBeanInfo  = null;
	
	@Override
	public TagBeanInfo getBeanInfo() {
		// Built once and reused; it declares only URLISABS, with values true or false and default
		// false.
		if (s_TagBeanInfo == null) {
			TBI tagBeanInfo = new TBI();

			//urlIsAbs, 是否将URL全部转为绝对，默认为false
			TagBeanAttrInfo urlIsAbsAttr = new TagBeanAttrInfo();
			urlIsAbsAttr.setName("URLISABS");			
			urlIsAbsAttr.setEnumValue(new String[] { "true", "false" });
			urlIsAbsAttr.setDefaultValue("false");
			tagBeanInfo.addAttrInfo(urlIsAbsAttr);

			s_TagBeanInfo = tagBeanInfo; 
		}
		return s_TagBeanInfo;
	}
	
	private class TBI extends TagBeanInfo{

		/**
		 * Adds no warnings for this tag.
		 */
		@Override
		public void checkSemantic(IPublishFolder oFolder, TagItem oTag,
				StringBuffer sbWarning) {
		}
		
	}
}
