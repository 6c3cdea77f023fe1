/*
 * Emits the script and stylesheet tags a page needs for widget resources, choosing the files by
 * parse mode. In design (visual) mode it takes a fixed design list under the application's special
 * folder, then every file under the common and design resource directories, and links each by its
 * path relative to that folder without copying. In publish mode it uses a shorter fixed list plus
 * the common and publish directories. Each of those files is copied into an images/resources
 * folder under the target folder when the copy is older, queued for distribution when not
 * previewing, and linked by an HTTP path. parse sets the context, folder, mode and both base paths
 * before any resource is added, because every helper reads those fields.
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
 * Function: 设计模式和发布模式均处理
 */
public class WCMTagParserResources extends BaseTagParser {
	private static Logger logger = Logger.getLogger(WCMTagParserResources.class);

	/**
	 * Entries are appended to the special-folder base path, and the array order is the order of
	 * the emitted tags; the ../ entries reach outside that folder, and a listed file that is
	 * absent is skipped without error.
	 */
	private static String[] designResources = {
			// 设计界面,公共资源
			"layout/default.css",
			"css/widget4common.css",
			"css/widget4design.css",
			"css/common.css",
			"../js/easyversion/lightbase.js",
			"../js/easyversion/extrender.js",
			"../js/easyversion/elementmore.js",

			// 设计界面,业务
			"js/adapter4Top.js",
			"js/data.js",
			"dataopers4chnl.js",
			"dataopers4doc.js",
			"js/state.js",
			"js/widget.js",
			"js/drag.js",
			"js/layout.js",
			"js/column.js",
			"page.js" };

	/**
	 * Publish-mode subset of the fixed list, resolved against the same base path.
	 */
	private static String[] publishResources = { // 发布界面
			"layout/default.css",
			"css/widget4common.css",
			"css/common.css",
			"../js/easyversion/lightbase.js"
			};

	/**
	 * 设计界面专用资源: ext-res/design
	 */
	private final static String DESIGN_RESOURCE_DIR = getLocalFormatPath("ext-res/design/");

	/**
	 * 发布界面专用资源: ext-res/publish
	 */
	private static String PUBLISH_RESOURCE_DIR = getLocalFormatPath("ext-res/publish/");

	/**
	 * 共享资源: ext-res/common
	 */
	private static String COMMON_RESOURCE_DIR = getLocalFormatPath("ext-res/common/");

	/**
	 * 资源文件路径前缀,如"WCM\app\special"
	 */
	private String sourceLocalBasePath = "D:/workspace/TRS.WCM.V6.1.Std/SourceCode/WebApp/app/special/";

	/**
	 * 结果文件路径前缀,如"WCM\wcm\html\xxx"
	 */
	private String publishLocalBasePath;

	/**
	 * 结果文件URL路径前缀
	 */
	private String publishHttpBasePath;

	/**
	 * publishHttpBasePath的组成部分(用于发布模式下)
	 */
	private String publishResourceDir = "images/resources";
	
	/**
	 * Set at the start of each parse call and read by the helpers during that call.
	 */
	private IPublishFolder folder;
		
	private PublishTagContext context;
			
	private boolean isVisualParseMode;
	
	public String[] parse(PublishTagContext _context) throws WCMException {
		this.context = _context;
		this.folder = context.getRoot();
		this.isVisualParseMode = TagParseHelper.isVisualParseMode(context);

		StringBuffer sbHtml = new StringBuffer(300);
		
		// Recomputed on every call from configuration, replacing the field's initial value.
		initSourceLocalBasePath();
		// Runs only once per instance: later calls reuse the first context's local and HTTP paths.
		initPublishBasePath();
		
		if (isVisualParseMode) { //用于设计代码模式
			
			// Fixed files come first, then the whole common directory, then the design directory,
			// each directory in name order.
			addResources(sourceLocalBasePath, designResources,sbHtml);
			
			addResources(sourceLocalBasePath + COMMON_RESOURCE_DIR, sbHtml);

			addResources(sourceLocalBasePath + DESIGN_RESOURCE_DIR, sbHtml);					
			
		} else { //用于发布模式			
			
			addResources(sourceLocalBasePath, publishResources,sbHtml);
			
			addResources(sourceLocalBasePath + COMMON_RESOURCE_DIR, sbHtml);

            addResources(sourceLocalBasePath + PUBLISH_RESOURCE_DIR, sbHtml);
		}

		// All tags go into a single array element.
		return new String[] { sbHtml.toString() };
	}

	/**
	 * 初始化资源文件路径前缀: d:/wcm/app/special/
	 */
	private void initSourceLocalBasePath() throws WCMException {
		// The WCM_PATH init property is the base; a separator is ensured before app/special is
		// appended, so "d:/wcm" on Windows becomes "d:\wcm\app\special\".
		sourceLocalBasePath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		sourceLocalBasePath = getLocalFormatPath(sourceLocalBasePath);
		sourceLocalBasePath = CMyString.setStrEndWith(sourceLocalBasePath, File.separatorChar) 
			+ getLocalFormatPath("app/special/");
	}

	/**
	 *根据当前操作系统的不同,对路径分隔符进行转换
	 *在操作系统中使用当前路径分隔符
	 */
	private static String getLocalFormatPath(String sPath) {
		// Null or empty input gives "".
		if (CMyString.isEmpty(sPath)) {
			return "";
		}		
		String source,dest;
		// Both arguments go through replaceAll as regular expressions, so "\\\\" matches or writes
		// one backslash; on Windows "ext-res/design/" becomes "ext-res\design\".
		if (File.separatorChar =='/'){
			source = "\\\\";
			dest = "/";
		}
		else{
			source = "/";
			dest = "\\\\";
		}
		sPath = sPath.replaceAll(source, dest);
		return sPath;
	}

	/**
	 * 初始化结果文件路径前缀
	 */
	private void initPublishBasePath() throws WCMException {
		// 本地路径 d:/wcm/html
		if (this.publishLocalBasePath != null) {
			// The first call's paths are kept.
			return; // 已经初始化
		}
		PublishPathCompass compass = context.getPathCompass();

		// The preview or publish local path of the root folder, with images/resources/ added
		// below.
		if (context.isPreview()) {		
			this.publishLocalBasePath = compass.getPreviewLocalPath(folder);
		} else {			
			this.publishLocalBasePath = compass.getPublishLocalPath(folder);
		}

		this.publishLocalBasePath += publishResourceDir + File.separator;
		// Collapses doubled forward slashes only; backslashes are left as they are.
		publishLocalBasePath = publishLocalBasePath.replaceAll("//", "/");

		// http路径
		boolean bUrlIsAbs = context.getAttribute("UrlIsAbs", false);
		if (bUrlIsAbs) {
			if (context.isPreview()) {
				this.publishHttpBasePath = compass.getPreviewHttpPath(folder);
			} else {				
				this.publishHttpBasePath = compass.getAbsoluteHttpPath(folder);
			}

		} else {						
			// Relative link from the page's URL to the folder's absolute URL.
			this.publishHttpBasePath = HtmlUtil.calRelativePath(compass.getAbsoluteHttpPath(folder), context.getPageHttpPath());
		}
		// File.separator is appended to a URL here; getDstResourcePath later turns any backslashes
		// into "/".
		publishHttpBasePath += publishResourceDir + File.separator;
	}

	/**
	 * Orders by file name alone, using case-sensitive String comparison, so the tags for one
	 * directory come out in name order.
	 */
	private Comparator compartor = new Comparator() {
		public int compare(Object o1, Object o2) {
			File file1 = (File) o1;
			File file2 = (File) o2;
			return file1.getName().compareTo(file2.getName());
		}
	};

	/**
	 * 加载指定目录下的所有资源文件(ext-res\common)
	 */
	private void addResources(String sDir, StringBuffer sbHtml) throws WCMException {
		File dir = new File(sDir);
		// A missing, unreadable or non-directory path adds nothing.
		if ((!dir.exists()) || (!dir.canRead()) || (!dir.isDirectory())) {			
			return;
		}

		File[] files = dir.listFiles();
		Arrays.sort(files, compartor);

		for (int i = 0; i < files.length; i++) {
			// A subdirectory is expanded at its sorted position, so its tags sit between those of
			// its sibling files.
			if (files[i].isDirectory()) {
				// 递归添加
				addResources(files[i].getAbsolutePath(), sbHtml);
			} else {
				addResource0(files[i], sbHtml);
			}
		}
	}

	/**
	 * 加载指定目录下的指定资源文件(ext-res\design)
	 */
	private void addResources(String sBasePath, String[] resourceFiles, StringBuffer sbHtml) throws WCMException {
		for (int i = 0; i < resourceFiles.length; i++) {
			// Plain concatenation, so sBasePath must end with a separator.
			addResource0(new File(sBasePath + resourceFiles[i]), sbHtml);
		}
	}

	/**
	 * 将指定资源文件拷贝到结果目录下(如果必要),并标签化显示该资源文件
	 * @param file File
	 * @param sbHtml StringBuffer
	 */
	private void addResource0(File file, StringBuffer sbHtml)
			throws WCMException {
		// Unusable files are skipped without error.
		if (!file.exists() || !file.isFile() || !file.canRead()) {
			return;
		}

		String sDstFileName = copyToPublishResourceDirectory(file);
		if (sDstFileName == null) {
			return;
		}

		// Only .js and .css files produce tags; other files such as images are still copied in
		// publish mode but emit nothing.
		if (sDstFileName.endsWith(".js")) {
			sbHtml.append("<script").append(" language=\"javascript\"");
			sbHtml.append(" src=").append("\"");
			sbHtml.append(getDstResourcePath(new File(sDstFileName)));
			sbHtml.append("\"");
			sbHtml.append(" commonresource=\"1\"");			
			sbHtml.append(" charset=\"utf-8\"");
			sbHtml.append(" type=\"text/javascript\"");
			sbHtml.append("></script>");
			sbHtml.append("\n");
		} else if (sDstFileName.endsWith(".css")) {
			sbHtml.append("<link").append(" href=").append("\"");
			sbHtml.append(getDstResourcePath(new File(sDstFileName)));
			sbHtml.append("\"");
			sbHtml.append(" commonresource=\"1\"");
			sbHtml.append(" charset=\"utf-8\"");			
			sbHtml.append(" rel=\"stylesheet\" type=\"text/css\"");
			sbHtml.append(" />");
			sbHtml.append("\n");
		}
	}

	/**
	 * 获取资源文件(已经被拷贝到结果目录下)的路径
	 */
	private String getDstResourcePath(File file) throws WCMException {
		// Design mode strips the special-folder base: "d:\wcm\app\special\js\data.js" becomes
		// "js/data.js", and a ../ entry keeps its "../" prefix.
		if (isVisualParseMode) {
			/**
			 * 如果是在操作系统中使用相对路径,则
			 * 将绝对路径中的"\"替换为"/"
			 */
			return file.getPath().replaceAll("\\\\", "/").substring(sourceLocalBasePath.length());
		} else {
			// Publish mode swaps the local base for the HTTP base, e.g. a copy at "<local
			// base>css\common.css" becomes "<http base>css/common.css".
			String sAbsPath = file.getAbsolutePath();
			return (publishHttpBasePath + sAbsPath.substring(publishLocalBasePath.length())).replaceAll("\\\\", "/");
		}
	}

	/**
	 * 拷贝文件到结果目录下的资源目录
	 * @param file File
	 * @return String
	 */
	private String copyToPublishResourceDirectory(File file)
			throws WCMException {
		if (!file.exists()) { //文件不存在			
			return null;
		}
		// The source path is returned as is.
		if (isVisualParseMode) { //用于设计代码模式,没必要拷贝文件到资源目录(目录ext-res/publish本身就是资源目录)			
			return file.getAbsolutePath();
		}

		// 发布模式，则添加\common\ 或\design 或\publish部分
		// 如:\ext-res\publish\images\main\xxx.gif
		//    \ext-res\common\...
		String sDstPath = extractDirectoryStructure(file);
		// The destination directory mirrors the file's location under its resource directory.
		File dstFile = new File(sDstPath + file.getName());
		// 目标文件不比源文件旧时不重新copy
		boolean shoudCopy = true;
		// Copying is skipped when the destination is at least as new, including equal times.
		if (dstFile.exists()) {
			long srcFileTime = file.lastModified();
			long targetFileTime = dstFile.lastModified();
			if (srcFileTime <= targetFileTime) {
				shoudCopy = false;
			}
		}

		if (shoudCopy) {
			// Creates the destination directory before copying.
			PublishSyncGlobalTuner.insureLocalPathExists(sDstPath);
			try {
				CMyFile.copyFile(file.getAbsolutePath(), dstFile
						.getAbsolutePath());
			} catch (CMyException e) {
				logger.warn("拷贝文件[" + file.getAbsolutePath() + "]出现异常", e);
				context.addWarning("拷贝文件["
						+ file.getAbsolutePath() + "]发生异常:" + CMyException.getStackTraceText(e));
			}

			// Only real publishing distributes the source file, to the resource subdirectory under
			// the folder.
			if (!context.isPreview()) { 
				// 发布中
				String sRelativePath = sDstPath.substring(this.publishLocalBasePath.length());
				context.getFileDistributeShip().distributeFile(
								file.getAbsolutePath(), folder, publishResourceDir
										+ "/" + sRelativePath, false);
			}
		}
		return dstFile.getAbsolutePath();
	}

	/**
	 * 提取指定文件的目录结构,用已确定该文件的存放目录
	 * @return String
	 * @param file File
	 */
	private String extractDirectoryStructure(File file) {
		String sAbsSrcFilePath = file.getAbsolutePath();
		String[] dirs = { COMMON_RESOURCE_DIR,
				DESIGN_RESOURCE_DIR,
				PUBLISH_RESOURCE_DIR };
		// Files matching no resource prefix, such as the fixed-list ones, land directly in the
		// local base.
		String path = publishLocalBasePath;
		for (int i = 0; i < dirs.length; i++) {
			String sPrefix = sourceLocalBasePath + dirs[i];
			// The first matching prefix wins; for a source under ext-res/publish/images/main/, the
			// directory part after that prefix ("images/main/") is appended.
			if (sAbsSrcFilePath.startsWith(sPrefix)) {
				path += CMyFile.extractFilePath(sAbsSrcFilePath).substring(sPrefix.length());
				break;
			}
		}
		return path;
	}

	//////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////Inner Class//////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////
	private class TBI extends TagBeanInfo {
		/**
		 * Performs no semantic checks.
		 */
		public void checkSemantic(IPublishFolder _folder, TagItem _tagItem,	StringBuffer _sbResult) {}
	}

	/**
	 * Shared by all instances and built on first use.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TBI();

			//UrlIsAbs
			tbai = new TagBeanAttrInfo();
			// The only declared attribute, limited to "true" or "false" with "false" as the
			// default.
			tbai.setName("URLISABS");
			tbai.setEnumValue(new String[] { "true", "false" });
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);

			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

}
