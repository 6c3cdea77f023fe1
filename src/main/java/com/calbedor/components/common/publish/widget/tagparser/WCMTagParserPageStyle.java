/*
 * Resolves a page style by ID or name and publishes its CSS file and common resource directories
 * next to the page element. It then returns one link element pointing at the CSS. parse first
 * looks up the style, then gets the style_css target from getLocalCSSPath, which also creates that
 * folder. needDistributeStyle compares timestamps, and when the source is newer or missing at the
 * target, parse calls distributeCssFile and distributeStyleCommon twice: once for the style's own
 * directory, then for default. The href form depends on URLISABS, preview and visual edit mode.
 * getBeanInfo caches the tag's attribute description in a static field shared by all instances.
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
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.widget.PageStyle;
import com.calbedor.components.common.publish.widget.StylePathHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;

/**
 * 页面样式标签
 */
public class WCMTagParserPageStyle extends BaseTagParser {
	
	/**
	 * 标签信息，首次使用时创建并缓存
	 */
	private static TagBeanInfo s_TagBeanInfo  = null;

	/**
	 * Prefix for the link in visual edit mode; the href becomes this plus style_css/<name>.css
	 * instead of a page-relative path.
	 */
	private String m_sCssFilePath4EditMode = "/template/style/";
	
	
	//------------------------------------ 以下是实现方法
	@Override
	public TagBeanInfo getBeanInfo() {
		// Built once on first call and then reused; it declares ID as an integer, NAME as a string
		// and URLISABS as true or false with default false.
		if (s_TagBeanInfo == null) {
			TBI tagBeanInfo = new TBI();
			tagBeanInfo.setName("TRS_PageStyle");
			tagBeanInfo.setDesc("TRS_PageStyle");
			tagBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);

			// 样式ID
			TagBeanAttrInfo idAttr = new TagBeanAttrInfo();
			idAttr.setName("ID");
			idAttr.setType(TagBeanAttrInfo.Type.INTEGER);
			tagBeanInfo.addAttrInfo(idAttr);

			// 样式的名称(NAME)，优先匹配ID，其次匹配NAME
			TagBeanAttrInfo nameAttr = new TagBeanAttrInfo();
			nameAttr.setName("NAME");
			nameAttr.setType(TagBeanAttrInfo.Type.STRING);
			tagBeanInfo.addAttrInfo(nameAttr);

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
	
	public String[] parse(PublishTagContext context) throws WCMException{		
		// 通过属性，html模板页等信息，以及用户当前的画布模式来确定当前应该返回何种信息。
		// 显示模式（出版，画布）
	
		int styleID = context.getAttribute("ID", 0);
		String styleName = context.getAttribute("NAME");		

		PageStyle style = null;
		// A positive ID is tried first, and NAME is used only if there was no positive ID or no
		// style with it; e.g. ID=0 with NAME=blue looks up by name only.
		if(styleID > 0){//根据ID去查询
			style = PageStyle.findById(styleID);
		}
		if(style == null && !CMyString.isEmpty(styleName)){
			//根据名称查询
			style =  PageStyle.findByName(styleName);
		}				
		
		// No matching style, or a style with an empty name, makes the tag output nothing.
		if(style == null) return null;
		
		String sStyleName = style.getStyleName();
		if (CMyString.isEmpty(sStyleName))
			return null;
		
		// 获取发布元素及发布对象
		IPublishElement oElement = context.getPageElement();
		if (oElement == null)
			return null;
		
		// 计算出源文件路径
		String sCssPath = StylePathHelper.getStyleCssDir();
		// Source CSS path is the style CSS directory plus the style name and .css; e.g. style name
		// blue gives <css dir>blue.css.
		sCssPath += sStyleName + ".css";
		
		// 计算出发布路径
		String localCSSPath = getLocalCSSPath(context, oElement);
		
		// 若源文件比发布路径下的文件新，则重新拷贝一遍
		if (needDistributeStyle(sCssPath, localCSSPath)) {
			// 将样式文件拷贝到发布目录下
			distributeCssFile(context, oElement, sCssPath, localCSSPath);
			// The common directories are copied only inside this branch, so they follow the CSS
			// file's timestamp; a change made only in a common directory does not trigger a
			// recopy.
			distributeStyleCommon(context, oElement, StylePathHelper.getStyleCommonDir(sStyleName)+File.separator, sStyleName);
			//分发default里的样式
			distributeStyleCommon(context, oElement, StylePathHelper.getStyleCommonDir()+"default"+File.separator, "default");
		}
		
		/**
		 * 获取页面样式链接，样式是存储到指定的子目录style_css下
		 * 若$URLIsAbs=true$，则采用绝对路径；否则，采用相对路径
		 */
		String styleCssHref = null;
		// Any capitalisation of true enables absolute URLs; a missing or other value means
		// relative.
		boolean urlIsAbs = "TRUE".equalsIgnoreCase(context.getAttribute("URLISABS"));
		PublishPathCompass oPathCompass = context.getPathCompass();
		// Absolute hrefs start from the element's preview or published HTTP path, while relative
		// ones depend on whether the page is parsed for visual editing.
		if(urlIsAbs){
			if (context.isPreview()) {
				styleCssHref = oPathCompass.getPreviewHttpPath(oElement)
					+ "style_css" + "/" + sStyleName + ".css";
			} else {
				styleCssHref = oPathCompass.getAbsoluteHttpPath(oElement)
					+ "style_css" + "/" + sStyleName + ".css";
			}
		}else{
			// 若处于可视化编辑模式，则使用特有的相对路径
			if(TagParseHelper.isVisualParseMode(context)){
				styleCssHref = m_sCssFilePath4EditMode + "style_css" + "/" + sStyleName + ".css";
			}else{
				// 使用默认相对路径 - 即 ./style_css/xxx.css
				styleCssHref = "./style_css/" + sStyleName + ".css";
			}
		}
		
		StringBuffer result = new StringBuffer();
		// The fixed id pagestylecss and the pagestyleid attribute with the style's ID are written
		// into the link markup.
		result.append("<link href=\"" + styleCssHref + "\"");	
		
		//返回pagestyle的id
		result.append(" id=\"pagestylecss\"");
		result.append(" pagestyleid=\"")
			  .append(style.getId())
			  .append("\"");
		
		result.append(" rel=\"stylesheet\" ");
		result.append(" rel=\"stylesheet\" ");
		result.append(" type=\"text/css\" />");
		return new String[] { result.toString() };
	}	
	
	/**
	 * 将源文件拷贝到发布路径下，并且如果不是预览模式，分发到相应的远程服务器
	 * @param context 
	 * @param oElement 发布元素
	 * @param styleDirPath 源文件路径
	 * @param localCSSPath 发布路径
	 * @return 源文件不存在返回false，否则返回true
	 * @throws WCMException 
	 */
	private boolean distributeCssFile(PublishTagContext context, IPublishElement oElement, String styleDirPath, String localCSSPath) throws WCMException {
		//检查文件是否存在
		if(!CMyFile.fileExists(styleDirPath)){
			// A missing source file means no copy and no remote distribution.
			return false;
		}
		
		//提取文件名
		String sFileName = CMyFile.extractFileName(styleDirPath, null);
		
		//拷贝文件到发布路径
		try {
			// A copy failure is only printed, so remote distribution below still runs.
			CMyFile.copyFile(styleDirPath, localCSSPath + sFileName);
		} catch (CMyException e) {
			e.printStackTrace();
		}
		
		// 若不是预览模式，则分发到远程服务器
		if (!context.isPreview()) {
			// 分发到服务器上的指定目录（style_css/），该目录保存全局样式文件
			context.getFileDistributeShip().distributeFile(styleDirPath, oElement, "style_css", false);
		}
		
		return true;
	}
	
	/**
	 * 获取页面样式存放的本地路径
	 * @param context
	 * @param oElement
	 * @return
	 * @throws WCMException
	 */
	private String getLocalCSSPath(PublishTagContext context, IPublishElement oElement) throws WCMException{
		if (oElement == null)
			return "";
		
		PublishPathCompass oPathCompass = context.getPathCompass();
		boolean bPreview = context.isPreview();
		// Builds the element's local path with a trailing separator plus style_css, and creates
		// that directory so the copy has a target.
		String localPath = CMyString.setStrEndWith(
				oPathCompass.getLocalPath(oElement, bPreview),File.separatorChar) 
				+ "style_css" + File.separatorChar;
		PublishSyncGlobalTuner.insureLocalPathExists(localPath);
		return localPath;
	}
	
	/**
	 * 判断是否需要重新分发样式文件
	 * 若oldFilePath对应的文件比newFilePath对应的目录下的同名文件新，则需要重新分发样式文件
	 * @param oldFilePath 源文件路径
	 * @param newFilePath 目标路径
	 * @return 源文件较新或者目标文件不存在，返回true；否则，返回false
	 * @throws WCMException 
	 */
	private boolean needDistributeStyle(String oldFilePath, String newFilePath) throws WCMException{
		//检查文件是否存在
		if(!CMyFile.fileExists(oldFilePath)){
			// A missing source never needs distribution, so parse then skips all copying.
			return false;
		}
		
		//用新文件路径创建文件
		String sFileName = CMyFile.extractFileName(oldFilePath, null);
		// The target is the source's file name inside the target directory, e.g.
		// <local>/style_css/blue.css.
		File fNew = new File(newFilePath+sFileName);
		if (!fNew.exists()) return true;
		
		File fOld = new File(oldFilePath);
		// Only a strictly newer source triggers a copy; equal timestamps do not.
		if (fOld.lastModified() > fNew.lastModified())
			return true;
		
		return false;
	}
	
	/**
	 * Copies a whole directory into style_common under the element's local path and, outside
	 * preview, distributes it to style_common/<styleName>; returns false when the element or
	 * source directory is absent.
	 */
	private boolean distributeStyleCommon(PublishTagContext context, IPublishElement oElement, String styleCommonDirPath, String styleName) throws WCMException{
		if (oElement == null)
			return false;
		
		File fOld = new File(styleCommonDirPath);
		if (!fOld.exists()) return false;
		
		PublishPathCompass oPathCompass = context.getPathCompass();
		boolean bPreview = context.isPreview();
		String localPath = CMyString.setStrEndWith(
				oPathCompass.getLocalPath(oElement, bPreview),File.separatorChar) 
				+ "style_common" + File.separatorChar;
		PublishSyncGlobalTuner.insureLocalPathExists(localPath);
		
		try {
			CMyFile.copyFileDir(styleCommonDirPath, localPath, true);
		} catch (CMyException e) {
            // Unlike the single CSS copy, a failed directory copy aborts the parse.
            throw new WCMException("拷贝文件目录出现异常！", e);
		}
		
		// 若不是预览模式，则分发到远程服务器
		if (!bPreview) {
			// 分发到服务器上的指定目录（style_common/样式名）
			String distributeToSubpath = "style_common";
			// An empty style name distributes straight into style_common.
			if(!CMyString.isEmpty(styleName)){
				 distributeToSubpath = distributeToSubpath + File.separator + styleName;
			}
			context.getFileDistributeShip().distributeFileDir(styleCommonDirPath, oElement, distributeToSubpath, true);
		}
		return true;
	}
	
	/**
	 * 页面样式标签的信息
	 */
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
