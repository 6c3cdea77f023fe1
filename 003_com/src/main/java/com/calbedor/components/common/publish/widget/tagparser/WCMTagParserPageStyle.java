/*
 * Expands a TRS_PageStyle tag into two stylesheet link elements for one page style, found by ID or
 * NAME. Before building the links, it makes the CSS of every stored style available under the
 * publish root. parse resolves the style, calls distributeStyles, then picks the URL prefix from
 * URLISABS, preview mode and visual edit mode, and appends the style's CSS version to each URL.
 * distributeStyle copies a style's plain and composite CSS only when isNeedCopy reports a missing
 * or older target, sends them on outside preview, and copies the style's common folder through
 * copyPictureResource.
 */
package com.calbedor.components.common.publish.widget.tagparser;

import com.calbedor.DreamFactory;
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
import com.calbedor.components.common.publish.widget.IPageStyleMgr;
import com.calbedor.components.common.publish.widget.PageStyle;
import com.calbedor.components.common.publish.widget.PageStyles;
import com.calbedor.components.common.publish.widget.StylePathHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.io.File;

public class WCMTagParserPageStyle extends BaseTagParser {

	/**
	 * Obtained from the object factory in the constructor; distributeStyles uses it to list the
	 * page styles.
	 */
	private IPageStyleMgr m_oPageStyleMgr = null;
	
	/**
	 * 编辑模式样式文件
	 */
	private String m_sCssFilePath4EditMode = "/template/style/";
	
	/**
	 * 分发样式涉及的相对路径
	 */
	private String m_sPageStyleRootPathRange = "images/style/";

	/**
	 * Shared by all instances: built by the first getBeanInfo call and returned unchanged after
	 * that.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * Bean info whose semantic check adds nothing to the message, so tags of this kind pass that
	 * check as written.
	 */
	private class TBI extends TagBeanInfo {

		public void checkSemantic(IPublishFolder oFolder, TagItem oTagItem, StringBuffer oMessage) {

		}
		
	}
	
	/**
	 * Declares an integer ID, a string NAME, and URLISABS limited to true or false with false as
	 * the default; the tag body is ignored.
	 */
	@Override
	public TagBeanInfo getBeanInfo() {

		if (s_TagBeanInfo == null) {
			TagBeanInfo beanInfo = null;
			beanInfo = new TBI();
			beanInfo.setName("TRS_PageStyle");
			beanInfo.setDesc("TRS_PageStyle");
			beanInfo.setType(TagBeanInfo.BodyType.IGNORE);

			TagBeanAttrInfo attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ID");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);

			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("NAME");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);

			beanInfo.addAttrInfo(attrInfo);
			
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("URLISABS");
			attrInfo.setEnumValue(new String[] { "true", "false" });
			attrInfo.setDefaultValue("false");
			beanInfo.addAttrInfo(attrInfo);
			
			s_TagBeanInfo = beanInfo;
		}

		return s_TagBeanInfo;
	}

	public WCMTagParserPageStyle() {
		m_oPageStyleMgr = (IPageStyleMgr) DreamFactory.createObjectById("IPageStyleMgr");

	}

	/**
	 * Returns null, leaving no replacement, when neither ID nor NAME finds a style, when the found
	 * style has an empty name, or when the context has no page element. ID is tried only when
	 * above zero, and NAME only if ID found nothing. From then on the name stored in the database,
	 * not the attribute, builds the file names.
	 */
	public String[] parse(PublishTagContext oPublishTagContext) throws WCMException {

		int nStyleId = oPublishTagContext.getAttribute("ID", 0);
		String sStyleName = oPublishTagContext.getAttribute("NAME");
		PageStyle dbPageStyle = null;
		if (nStyleId > 0) {
			dbPageStyle = PageStyle.findById(nStyleId);
		}
		if (dbPageStyle == null && !CMyString.isEmpty(sStyleName)) {
			dbPageStyle = PageStyle.findByName(sStyleName);
		}
		if (dbPageStyle == null) {
			return null;
		}
		
		sStyleName = dbPageStyle.getStyleName();
		if (CMyString.isEmpty(sStyleName)) {
			return null;
		}
		
		// 页面元素
		IPublishElement oPageElement = oPublishTagContext.getPageElement();
		// 页面样式文件需要与模板元素一起分发
		if(oPageElement == null){
			// 不处理
			return null;
		}
		
		// 分发所有样式文件
		distributeStyles(oPublishTagContext);
		
		// Both paths share one prefix, and the composite file differs only by the _composite
		// suffix. For style blue in visual edit mode they become
		// /template/style/style_css/blue.css and /template/style/style_css/blue_composite.css.
		String sFilePathPre = null;
		String sFilePathPreAndCom = null;
		// 相对路径还是绝对路径
		boolean bRelative = "TRUE".equalsIgnoreCase(oPublishTagContext.getAttribute("URLISABS"));
		// 路径指南针
		PublishPathCompass oPathCompass = oPublishTagContext.getPathCompass();
		// bRelative is true only when URLISABS equals true in any case. This branch builds full
		// HTTP URLs from the compass's preview HTTP path of the root in preview, and from its
		// absolute HTTP path otherwise.
		if(bRelative){
			// 绝对路径
			if(oPublishTagContext.isPreview()){
				sFilePathPre = oPathCompass.getPreviewHttpPath(oPublishTagContext.getRoot())
						+ m_sPageStyleRootPathRange
						+ "style_css"
						+ "/" + sStyleName + ".css";
				
				sFilePathPreAndCom = oPathCompass.getPreviewHttpPath(oPublishTagContext.getRoot())
						+ m_sPageStyleRootPathRange
						+ "style_css"
						+ "/" + sStyleName + "_composite.css";
			}else {
				sFilePathPre = oPathCompass.getAbsoluteHttpPath(oPublishTagContext.getRoot())
						+ m_sPageStyleRootPathRange
						+ "style_css"
						+ "/" + sStyleName + ".css";
				
				sFilePathPreAndCom = oPathCompass.getAbsoluteHttpPath(oPublishTagContext.getRoot())
						+ m_sPageStyleRootPathRange
						+ "style_css"
						+ "/" + sStyleName + "_composite.css";
			}
		}else if (TagParseHelper.isVisualParseMode(oPublishTagContext)) {
			// 可视化解析
			sFilePathPre = m_sCssFilePath4EditMode
					+ "style_css"
					+ "/" + sStyleName + ".css";
			
			sFilePathPreAndCom = m_sCssFilePath4EditMode
					+ "style_css"
					+ "/" + sStyleName + "_composite.css";
		} else {
			// 以根的样式文件为准
			String sRelativePath = HtmlUtil.calRelativePath(oPathCompass.getAbsoluteHttpPath(oPublishTagContext.getRoot()),
					oPathCompass.getAbsoluteHttpPath(oPageElement)); 

			// The prefix comes from HtmlUtil.calRelativePath between the root's and the page's
			// absolute HTTP paths, so the links reach the copies placed under the root by
			// distributeStyle.
			sFilePathPreAndCom = sRelativePath
					+  m_sPageStyleRootPathRange
					+ "style_css"
					+ "/" + sStyleName + "_composite.css";
			sFilePathPre = sRelativePath
					+ m_sPageStyleRootPathRange
					+ "style_css"
					+ "/" + sStyleName + ".css";
		}
		
		// Both links carry the style's CSS version as RanDom, so a new version yields a new URL;
		// the composite link is written first. With version 7 in edit mode, the first href is
		// /template/style/style_css/blue_composite.css?RanDom=7.
		StringBuffer sbCSS = new StringBuffer();
		long sStyleRan = dbPageStyle.getCssVersion();
		sbCSS.append(appendCssLinkHtml(sFilePathPreAndCom + "?RanDom=" + sStyleRan,dbPageStyle.getId(),true));
		sbCSS.append(appendCssLinkHtml(sFilePathPre + "?RanDom=" + sStyleRan,dbPageStyle.getId(),false));
		String sReplace = sbCSS.toString();
		
		return new String[] { sReplace };
	}

	/**
	 * bCom selects the id pagestylecss_composite or pagestylecss, and pagestyleid holds the style
	 * id. For path a.css, id 3 and bCom false, the result is <link href="a.css" id="pagestylecss"
	 * pagestyleid="3" rel="stylesheet"  type="text/css" />.
	 */
	private String appendCssLinkHtml(String sPath,int nPageStyleId,boolean bCom){
		StringBuffer sb = new StringBuffer();
		String sCss = "<link href=\"" + sPath + "\"";
		sb.append(sCss);
		if(bCom){
			sb.append(" id=\"pagestylecss_composite\""); 
		}else {
			sb.append(" id=\"pagestylecss\""); 
		}
		sb.append(" pagestyleid=\"").append(nPageStyleId).append("\"");
		sb.append(" rel=\"stylesheet\" ");
		sb.append(" type=\"text/css\" />");
		return sb.toString();
	}
	
	/**
	 * 分发样式文件
	 * <li>从编辑器拷贝到文件分发路径上</li>
	 * <li>从编辑器拷贝到本地化路径上</li>
	 * 
	 * @param oPublishTagContext
	 * @throws WCMException 
	 */
	private void distributeStyles(PublishTagContext oPublishTagContext) throws WCMException {
		
		// 从数据库找所有样式
		boolean bHasCopy = false;
		PageStyles rsPageStyles = m_oPageStyleMgr.query(null);
		// Null entries are skipped. bHasCopy becomes true once any style reports a copy, which
		// triggers one extra copy of the default common folder.
		for (int i = 0, nSize = rsPageStyles.size(); i < nSize; i++) {
			PageStyle oStyle = (PageStyle) rsPageStyles.getAt(i);
			if(oStyle == null){
				continue;
			}
			
			if(distributeStyle(oPublishTagContext, oStyle)){
				bHasCopy = true;
			}
		}
		
		// 如果有复制，则检查styles公共资源是否复制， 否则不用检查
		if(bHasCopy){
			copyPictureResource(oPublishTagContext,"default");
		}
	}
	
	/**
	 * 分发样式文件, 复制其中相对路径的图片到以发布人员选择为根的相对路径上。
	 * 
	 * @param oPublishTagContext
	 * @param oStyle
	 * @return 是否有文件被复制
	 * @throws WCMException
	 */
	private boolean distributeStyle(PublishTagContext oPublishTagContext, PageStyle oStyle) throws WCMException {
		// A style with an empty name is ignored and counts as not copied.
		String sStyleName = oStyle.getStyleName();
		if (CMyString.isEmpty(sStyleName)) {
			return false;
		}
		
		// Sources sit in the style CSS directory. Targets go under the local root's
		// images/style/style_css folder, with / turned into the platform separator.
		String sCSSPath = StylePathHelper.getStyleCssDir();
		String sCSSFilePath = sCSSPath + sStyleName + ".css";
		String sCSSFilePathCom = sCSSPath + sStyleName + "_composite.css";
		
		String sLocateRootPath = CMyString.setStrEndWith(oPublishTagContext.getPathCompass().getLocalPath(oPublishTagContext.getRoot(), oPublishTagContext.isPreview()), File.separatorChar);
		String sLocateChildRootPath = sLocateRootPath + m_sPageStyleRootPathRange.replace('/', File.separatorChar);;
		String sLocateCSSPath = sLocateChildRootPath + "style_css" ;
		String sLocateCSSFilePath = sLocateCSSPath + File.separatorChar + sStyleName + ".css";
		String sLocateCSSFilePathCom = sLocateCSSPath + File.separatorChar + sStyleName + "_composite.css";
		
		// 决定是否要复制当前文件
		if (!isNeedCopy(sCSSFilePath, sLocateCSSFilePath) && !isNeedCopy(sCSSFilePathCom, sLocateCSSFilePathCom)) {
			// Copying is skipped only when neither file needs it; if one of the two is stale or
			// missing, both are copied.
			return false;
		}
		
		PublishSyncGlobalTuner.insureLocalPathExists(sLocateCSSPath);
		// A failed copy is only printed, and the remote distribution, the common folder copy and
		// the true result still follow.
		try {
			
			CMyFile.copyFile(sCSSFilePath, sLocateCSSFilePath);
			CMyFile.copyFile(sCSSFilePathCom, sLocateCSSFilePathCom);
			
		} catch (CMyException e) {
			e.printStackTrace();
		}
		
		// 分发至线上
		if(!oPublishTagContext.isPreview()){
			// style_css
			oPublishTagContext.getFileDistributeShip().distributeFile(sCSSFilePath, 
							oPublishTagContext.getRoot(),
							m_sPageStyleRootPathRange + "style_css",
							false);
			
			// style_css
			oPublishTagContext.getFileDistributeShip().distributeFile(sCSSFilePathCom, 
							oPublishTagContext.getRoot(),
							m_sPageStyleRootPathRange + "style_css",
							false);
		}
		
		// common
		copyPictureResource(oPublishTagContext,sStyleName);
        
		// True means at least one of this style's local CSS files was missing or older than its
		// source.
		return true;
	}
	
	/**
	 * 分发样式文件中的 图片文件
	 * 
	 * @param oPublishTagContext
	 * @param sCommType
	 * @throws WCMException
	 */
	private void copyPictureResource(PublishTagContext oPublishTagContext,String sCommType) throws WCMException {
		// Uses the same local root as distributeStyle. Locally, the folder
		// StylePathHelper.getStyleCommonDir() plus sCommType is copied into
		// images/style/style_common. Outside preview it is sent to
		// images/style/style_common/sCommType under the root. A local copy failure is only
		// printed.
		String sLocateRootPath = CMyString.setStrEndWith(oPublishTagContext.getPathCompass().getLocalPath(oPublishTagContext.getRoot(), oPublishTagContext.isPreview()), File.separatorChar);
		String sLocateChildRootPath = sLocateRootPath + m_sPageStyleRootPathRange.replace('/', File.separatorChar);
		String sSourcePath = StylePathHelper.getStyleCommonDir() + sCommType;
		String sLocateStylePath = sLocateChildRootPath + "style_common";
        try {
			CMyFile.copyFileDir(sSourcePath, sLocateStylePath, true);
		} catch (CMyException e) {
			e.printStackTrace();
		}
        
        // 分发至线上
        if(!oPublishTagContext.isPreview()){
			oPublishTagContext.getFileDistributeShip().distributeFileDir(sSourcePath, 
							oPublishTagContext.getRoot(),
							m_sPageStyleRootPathRange + "style_common" + "/" + sCommType,
							true);
        }
	}
	
	/**
	 * 决定是否需要复制
	 * 
	 * @param sSuorcePath
	 * @param sTargetPath
	 * @return
	 * @throws WCMException
	 */
	private boolean isNeedCopy(String sSuorcePath, String sTargetPath) throws WCMException {
		// A missing source gives false and a missing target gives true. Otherwise the result is
		// true only when the source's modification time is strictly later, so equal times mean no
		// copy.
		if (!CMyFile.fileExists(sSuorcePath)) {
			return false;
		}
		if (!CMyFile.fileExists(sTargetPath)) {
			return true;
		}
		File oSourceFile = new File(sSuorcePath);
		File oTargetFile = new File(sTargetPath);
		if (oSourceFile.lastModified() > oTargetFile.lastModified()) {
			return true;
		}
		return false;
	}
}
