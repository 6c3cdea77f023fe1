/*
 * Builds, exports, imports and previews the CSS for a page style. createStyleFile is the central
 * path: it backs up the existing files, then makeCssContent writes two files. The main file joins
 * the base style, every resource style and content style of the page, the page's other styles and
 * its custom CSS. The composite file holds only the resource sections. createStyleFile then stamps
 * a version and saves the page style. Copy, reset and import operations change stored styles and
 * then call createStyleFile, so the files on disk follow the stored data. The four managers
 * created in the constructor are shared by all methods.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class StyleCenterMgr implements IStyleCenterMgr {

	/**
	 * Platform line ending, placed after each section marker in the generated CSS.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public static final int STYLE_IS_PRIVATE = 1;
	public static final int STYLE_NOT_IS_PRIVATE = 0;
	
	public static final int PAGE_OTHERSTYLE_WCMTYPE = 1;

	/**
	 * Placeholder inside the section markers below; each marker is written with it replaced by the
	 * style's CSS flag, so flag "box" puts "box" into that section's start and end comments.
	 */
	private static final String CSSFLAG = "$CssFlag$";

	private static final String SEP_RESOURCESTYLE_START = "/*============ 资源可选风格 $CssFlag$ start =========*/";
	private static final String SEP_RESOURCESTYLE_END = "/*============ 资源可选风格   $CssFlag$ end =========*/";

	private static final String SEP_CONTENTSTYLE_START = "/*============ 内容可选风格   $CssFlag$ start =========*/";
	private static final String SEP_CONTENTSTYLE_END = "/*============ 内容可选风格   $CssFlag$ end =========*/";

	/**
	 * Written once, just before the page's custom CSS, so the hand-written block is easy to find
	 * in the output file.
	 */
	private static final String SEP_CUSTOMSTYLE = "/*============ 自定义风格  =========*/";

	private IPageStyleMgr m_oPageStyleMgr = null;
	private IResourceStyleMgr m_oResourceStyleMgr = null;
	private IContentStyleMgr m_oContentStyleMgr = null;
	private IStyleItemMgr m_oStyleItemMgr = null;

	/**
	 * Looks up the four style managers by interface id; every later method works through these
	 * same instances.
	 */
	public StyleCenterMgr() {
		m_oPageStyleMgr = (IPageStyleMgr) DreamFactory
				.createObjectById("IPageStyleMgr");
		m_oResourceStyleMgr = (IResourceStyleMgr) DreamFactory
				.createObjectById("IResourceStyleMgr");
		m_oContentStyleMgr = (IContentStyleMgr) DreamFactory
				.createObjectById("IContentStyleMgr");
		m_oStyleItemMgr = (IStyleItemMgr) DreamFactory
				.createObjectById("IStyleItemMgr");
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	public File getStyleFile(PageStyle oPageStyle) throws WCMException {
		return null;
	}

	/**
	 * A null page style maps to the shared "default" folder; otherwise the folder is named after
	 * the style, e.g. style "blue" gives the common style directory plus "blue" and a separator.
	 */
	public String findStyleImageDir(PageStyle oPageStyle) throws WCMException {
		if (oPageStyle == null) {
			return StylePathHelper.getStyleCommonDir() + "default"
					+ File.separator;
		}

		return StylePathHelper.getStyleCommonDir()
				+ oPageStyle.getStyleName() + File.separator;
	}

	public String createStyleFile(User oOperator, PageStyle pPageStyle)
			throws Exception {
		// Nothing to build for a null style; callers get an empty file name.
		if (pPageStyle == null) {
			return "";
		}

		// A null operator falls back to the logged-in user, who is then recorded on the save at
		// the end.
		if (oOperator == null) {
			oOperator = this.getLoginUser();
		}

		String sStyleName = pPageStyle.getStyleName();
		String sCssPath = StylePathHelper.getStyleCssDir();

		if (!new File(sCssPath).exists()) {
			CMyFile.makeDir(sCssPath, true);
		}

		// Both names derive from the style name, e.g. "blue" gives blue.css and blue_composite.css
		// in the CSS directory.
		String sCssFile = sCssPath + sStyleName + ".css";
		String sCompositeFile = sCssPath + sStyleName + "_composite.css";

		// 原来的CSS文件需要备份
		if (new File(sCssFile).exists()) {
			// 先备份
			CMyFile.copyFile(sCssFile, sCssPath + sStyleName + "bak" + ".css",
					true);
		}

		// Backups overwrite any earlier backup: blue.css goes to bluebak.css and
		// blue_composite.css to blue_compositebak.css, both taken before writeCssFile replaces the
		// originals.
		if (new File(sCompositeFile).exists()) {
			// 先备份
			CMyFile.copyFile(sCompositeFile, sCssPath + sStyleName + "_compositebak" + ".css",
					true);
		}

		writeCssFile(pPageStyle, sCssFile);

		// A new version timestamp is set on every successful rebuild.
		pPageStyle.setCssVersion(System.currentTimeMillis());
		m_oPageStyleMgr.save(oOperator, pPageStyle);

		// Returns only the file name, not its directory, e.g. "blue.css".
		return   sStyleName + ".css";
	}

	/**
	 * 创建CSS写入文件
	 * 
	 * @param pPageStyle
	 * @param sCssFile
	 */
	private void writeCssFile(PageStyle pPageStyle, String sCssFile) throws WCMException {
		// Failures while building or writing the CSS are passed on, so createStyleFile does not
		// stamp a new version or save the style.
		try {
			makeCssContent(pPageStyle, sCssFile);
		} catch (Exception e) {
			// Any build or write failure is wrapped with the target path so the caller sees which
			// style file failed.
			throw new WCMException("生成风格文件失败！" + sCssFile, e);
		}

	}

	/**
	 * 创建CSS
	 * 
	 * @param pPageStyle
	 * @param sCssFile
	 * @throws IOException
	 * @throws CMyException
	 */
	private void makeCssContent(PageStyle pPageStyle, String sCssFile)
			throws IOException, CMyException {
		// resource 为实现无边缝合
		StringBuffer sCompositeResource = new StringBuffer();
		// Main stylesheet in order: base style, resource sections, content sections, page other
		// styles, then the custom block; for rules of equal specificity the later one wins in the
		// CSS cascade, so custom CSS overrides the generated parts.
		StringBuffer sContentRes = new StringBuffer();
		// 创建基本风格
		sContentRes.append(m_oPageStyleMgr.makeBaseStyleContent(pPageStyle));
		// 遍历所用资源风格
		ResourceStyles oResouceStyles = m_oResourceStyleMgr.query(pPageStyle,
				null);
		// Null entries in the query result are skipped rather than producing empty sections.
		for (int i = 0; i < oResouceStyles.size(); i++) {
			ResourceStyle oResouceStyle = (ResourceStyle) oResouceStyles
					.getAt(i);
			if (oResouceStyle != null) {
				// Each resource section is built once in s, then appended to the main content as
				// is and to the composite content with its selectors renamed.
				StringBuffer s = new StringBuffer();
				s.append(CMyString.replaceStr(SEP_RESOURCESTYLE_START,
						CSSFLAG, oResouceStyle.getCssFlag())
						+ LINE_SEPARATOR);
				s.append(m_oResourceStyleMgr.makeCssContent(oResouceStyle));
				s.append(CMyString.replaceStr(SEP_RESOURCESTYLE_END, CSSFLAG, oResouceStyle.getCssFlag())
						+ LINE_SEPARATOR);
				sContentRes.append(s);
				
				// Renames class selectors for the composite file: with flag "box", ".box" becomes
				// ".box-composite". The flag is used inside a regular expression, so characters
				// with regex meaning in a flag affect the match.
				sCompositeResource.append(
						s.toString().replaceAll("\\."+oResouceStyle.getCssFlag(),"\\."+oResouceStyle.getCssFlag()+"-composite")
				);
			}
		}
		
		// The composite file sits beside the main file: "/css/blue.css" gives
		// "/css/blue_composite.css". It is written here, before content styles are read, so it
		// holds resource sections only.
		int iIndex = sCssFile.lastIndexOf(".");
		String  sCompositeFile = "";
		if( iIndex != -1){
			sCompositeFile = sCssFile.substring(0, iIndex)+"_composite.css";
		}
		// 创建无边缝合的新css
		CMyFile.writeFile(sCompositeFile, sCompositeResource.toString(), "utf-8");

		
		// 遍历所用内容风格
		ContentStyles oContentStyles = m_oContentStyleMgr.query(pPageStyle,
				null);
		// Content sections go to the main file only; the composite file never contains them.
		for (int i = 0; i < oContentStyles.size(); i++) {
			ContentStyle oContentStyle = (ContentStyle) oContentStyles.getAt(i);
			if (oContentStyle != null) {
				sContentRes.append(CMyString.replaceStr(SEP_CONTENTSTYLE_START,
						CSSFLAG, oContentStyle.getCssFlag())
						+ LINE_SEPARATOR);
				sContentRes.append(m_oContentStyleMgr
						.makeCssContent(oContentStyle));
				sContentRes.append(CMyString.replaceStr(SEP_CONTENTSTYLE_END,
						CSSFLAG, oContentStyle.getCssFlag())
						+ LINE_SEPARATOR);
			}
		}
		
		// 添加页面其他风格
		sContentRes.append(m_oPageStyleMgr.makePageOtherStyleContent(pPageStyle));
		// 添加用户自定样式
		sContentRes.append(LINE_SEPARATOR + SEP_CUSTOMSTYLE + LINE_SEPARATOR);
		// The page's custom CSS is appended exactly as stored, after its marker.
		sContentRes.append(pPageStyle.getCustomStyle());

		// The main file is written last, so if an earlier step throws, the composite file may
		// already be rewritten while the main file keeps its old content.
		CMyFile.writeFile(sCssFile, sContentRes.toString(), "utf-8");
	}

	@Override
	public String export(PageStyle pPageStyle) throws Exception {
		if (pPageStyle == null) {
			return "";
		}

		// Reserves a fresh "ST"-prefixed .css name and the storage directory FilesMan maps it to;
		// the returned name is the handle for the exported copy.
		FilesMan oFilesMan = FilesMan.getFilesMan();
		String fileName = oFilesMan.getNextFileName("ST", "css");
		String sStoreDir = oFilesMan.mapFilePath(fileName, 0);
		String sStoreFile = sStoreDir + fileName;

		String sStyleName = pPageStyle.getStyleName();
		String sCssPath = StylePathHelper.getStyleCssDir();
		String sCssFile = sCssPath + sStyleName + ".css";
		// A style whose CSS has never been built is generated first, so an export always carries
		// the full stylesheet.
		if (!new File(sCssFile).exists()) {
			this.createStyleFile(getLoginUser(), pPageStyle);// 文件一导出就是全部
		}
		// Copies the file into the store directory under its original name, then renames it to the
		// reserved name; a file already holding that name is deleted first so the rename can take
		// its place.
		CMyFile.copyFile(sCssFile, sStoreDir, false);

		File oCurFile = new File(sStoreDir + sStyleName + ".css");
		File oNewFile = new File(sStoreFile);
		if (oNewFile.exists()) {
			oNewFile.delete();
		}

		oCurFile.renameTo(oNewFile);

		// Returns the generated file name, not a path; FilesMan maps it back to its directory.
		return fileName;
	}

	@Override
	public void importCssFile(PageStyle pPageStyle, String cssFileName) throws Exception {
		// Import is skipped silently without a page style or an uploaded file name.
		if (pPageStyle == null || CMyString.isEmpty(cssFileName)) {
			return;
		}
		FilesMan oFilesMan = FilesMan.getFilesMan();
		String sStoreDir = oFilesMan.mapFilePath(cssFileName, 0);
		
		String cssFileSrcName = sStoreDir + cssFileName;
		// The uploaded file is renamed in place to the style's name plus ".css", replacing any
		// earlier file of that name, so the copy below lands in the style CSS directory under the
		// style's own name.
		String cssFileDstName = sStoreDir + pPageStyle.getStyleName() + ".css";
		
		File cssFileDstFile = new File(cssFileDstName);
		if (cssFileDstFile.exists()) {
			cssFileDstFile.delete();
		}

		new File(cssFileSrcName).renameTo(cssFileDstFile);
		
		// 存储css文件路径
		String cssFilePath = StylePathHelper.getStyleCssDir();
		if (!new File(cssFilePath).exists()) {
			CMyFile.makeDir(cssFilePath, true);
		}
		// copy css文件到风格css文件目录
		CMyFile.copyFile(cssFileDstFile.getAbsolutePath(), cssFilePath, false);
		// Flags the page style as imported and saves it as the logged-in user.
		pPageStyle.setIsImport(1);
		m_oPageStyleMgr.save(getLoginUser(), pPageStyle);
	}

	/**
	 * Creates the image folder from findStyleImageDir only when it does not exist yet; an existing
	 * folder is left untouched.
	 */
	public void createImgesDir(PageStyle oPageStyle) throws WCMException {
		String ImgPath = findStyleImageDir(oPageStyle);

		if (new File(ImgPath).exists()) {
			return;
		}

		if (!ImgPath.equals("")) {
			CMyFile.makeDir(ImgPath, false);
		}

	}

	/**
	 * 拷贝系统风格
	 */
	public void copySystemStyle(User pMetaUser, PageStyle destPageStyle)
			throws Exception {
		// 复制资源级风格
		ISystemResourceStyleMgr oSystemResourceStyleMgr = (ISystemResourceStyleMgr) DreamFactory
				.createObjectById("ISystemResourceStyleMgr");
		// Resource-level system styles are copied into the target page style first, then
		// content-level ones; each manager is looked up anew on every call.
		oSystemResourceStyleMgr.copyFor(pMetaUser, destPageStyle);

		// 复制内容级风格
		ISystemContentStyleMgr oSystemContentStyleMgr = (ISystemContentStyleMgr) DreamFactory
				.createObjectById("ISystemContentStyleMgr");

		oSystemContentStyleMgr.copyFor(pMetaUser, destPageStyle);
	}

	@Override
	public void saveStyleThumb(String stylethumb) throws Exception {
	}

	@Override
	public void delStyleThumb(String stylethumb) throws Exception {
		if (stylethumb == null || "".equals(stylethumb.trim())) {
			return;
		}
		FilesMan oFilesMan = FilesMan.getFilesMan();
		String sStylePath = oFilesMan.mapFilePath(stylethumb, 0);
		
		CMyFile.deleteFile(sStylePath + stylethumb);
	}
	
	/**
	 * Copies the given resource style into every page style with a positive id and rebuilds each
	 * one's CSS. A failed rebuild is printed and the loop goes on; an exception from the copy
	 * itself ends the loop and propagates.
	 */
	public void copyToAllPageSylte(ResourceStyle destyStyle)
			throws WCMException {
		WCMFilter filter = new WCMFilter("", "PageStyleId>0", "");
		PageStyles pageStyles = m_oPageStyleMgr.query(filter);
		for (int i = 0; i < pageStyles.size(); i++) {
			PageStyle pageStyle = (PageStyle) pageStyles.getAt(i);
			if (pageStyle != null) {
				// 复制资源级风格
				m_oResourceStyleMgr.copy(getLoginUser(), pageStyle, destyStyle);
				// 生效css文件
				try {
					this.createStyleFile(getLoginUser(), pageStyle);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Same flow as the resource-style overload, copying a content style instead.
	 */
	public void copyToAllPageSylte(ContentStyle destyStyle) throws WCMException {
		WCMFilter filter = new WCMFilter("", "PageStyleId>0", "");
		PageStyles pageStyles = m_oPageStyleMgr.query(filter);
		for (int i = 0; i < pageStyles.size(); i++) {
			PageStyle pageStyle = (PageStyle) pageStyles.getAt(i);
			if (pageStyle != null) {
				// 复制内容级风格
				m_oContentStyleMgr.copy(getLoginUser(), pageStyle, destyStyle);
				// 生效css文件
				try {
					this.createStyleFile(getLoginUser(), pageStyle);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * 生成预览内容风格的css内容
	 * 
	 * @param pContentStyle
	 * @throws WCMException
	 */
	public String makePreviewCssContent(ContentStyle pContentStyle)
			throws WCMException {

		if (pContentStyle == null) {
			return "";
		}

		// The owning page style may not be found; the page-level parts are still requested with a
		// null style, and only the custom block is skipped.
		PageStyle oPageStyle = PageStyle.findById(pContentStyle
				.getPageStyleId());

		// The previewed style is appended last, after all page-level rules; unlike
		// createStyleFile, no other resource or content styles of the page are included.
		StringBuffer oPreviewCss = new StringBuffer();

		// 创建基本风格
		oPreviewCss.append(m_oPageStyleMgr.makeBaseStyleContent(oPageStyle));

		// 各个页面其他风格
		oPreviewCss.append(m_oPageStyleMgr.makePageOtherStyleContent(oPageStyle));
		
		// 自定义风格
		if (oPageStyle != null) {
			oPreviewCss.append(CMyString.showNull(oPageStyle.getCustomStyle()));
		}

		// 当前内容风格
		oPreviewCss.append(m_oContentStyleMgr.makeCssContent(pContentStyle));

		return oPreviewCss.toString();
	}

	/**
	 * 生成预览css样式
	 * 
	 * @param pResourceStyle
	 * @throws WCMException
	 */
	public String makePreviewCssContent(ResourceStyle pResourceStyle)
			throws WCMException {

		if (pResourceStyle == null) {
			return "";
		}

		// Same composition as the content-style overload, ending with this resource style's CSS.
		PageStyle oPageStyle = PageStyle.findById(pResourceStyle
				.getPageStyleId());

		StringBuffer oPreviewCss = new StringBuffer();

		// 创建基本风格
		oPreviewCss.append(m_oPageStyleMgr.makeBaseStyleContent(oPageStyle));

		// 各个页面其他风格
		oPreviewCss.append(m_oPageStyleMgr.makePageOtherStyleContent(oPageStyle));
		
		// 自定义风格
		if (oPageStyle != null) {
			oPreviewCss.append(CMyString.showNull(oPageStyle.getCustomStyle()));
		}

		// 当前资源风格
		oPreviewCss.append(m_oResourceStyleMgr.makeCssContent(pResourceStyle));

		return oPreviewCss.toString();
	}

	/**
	 * 预览风格
	 * 
	 * @param pPageStyle
	 *            页面风格
	 * @param previewid
	 *            预览对象编号
	 * @param sTemplate
	 *            CSS模板文件名
	 * @param pItems
	 *            待预览的风格属性列表
	 * @param cssamount
	 *            自定义CSS内容
	 * @return 预览所需要的css样式内容
	 * @throws WCMException
	 */
	public String previewStyle(PageStyle pPageStyle, String previewid, String  sTemplate,
			StyleItems pItems, String cssamount) throws WCMException {

		StringBuffer oPreviewCss = new StringBuffer();

		// 添加页面基本风格
		oPreviewCss.append(m_oPageStyleMgr.makeBaseStyleContent(pPageStyle));
		// Base style content is requested even for a null page style; page other styles and custom
		// CSS are added only when one is given.
		if (pPageStyle != null) {
			// 添加页面其他风格
			oPreviewCss.append(m_oPageStyleMgr.makePageOtherStyleContent(pPageStyle));

			// 添加页面用户自定义风格
			oPreviewCss.append(pPageStyle.getCustomStyle());

		}

		// Non-blank custom CSS takes priority and the template is not read at all; otherwise the
		// named template is filled with pItems.
		if (cssamount != null && !cssamount.trim().equals("")) {
			// 预览自定义CSS
			oPreviewCss.append(StyleHelper.makeCustomCssContent(previewid,
					cssamount));
		} else {
			// 预览CSS模板
			String sTemplateDir = StyleHelper.getCssTemplateFilePath();
			String sTempFile = sTemplateDir + sTemplate;
			// The template name must resolve inside the template directory, so a name such as
			// "../x.css" is refused before any read.
			if (!isFileInDir(sTemplateDir, sTempFile)) {
				throw new WCMException("获取模板失败！" + sTemplate);
			}
			// 获取模板内容
			String sTempStyle = "";
			// A read failure is printed and leaves sTempStyle empty, which the blank-template
			// check below then handles.
			try {
				sTempStyle = CMyFile.readFile(sTempFile, "UTF-8");
			} catch (CMyException e) {
				e.printStackTrace();
			}
			if (sTempStyle == null) {
				throw new WCMException("获取模板失败！" + sTemplate);
			}
			// A blank template, including one whose read failed, returns an empty string and drops
			// the page CSS gathered so far.
			if (sTempStyle.trim().equals("")) {// 无模板
				return "";
			}
			// 生成CSS预览内容
			oPreviewCss.append(StyleHelper.makeCSSContent(previewid, sTempStyle,
					pItems));
		}
		return oPreviewCss.toString();

	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
	 * test; an empty directory means the current one, and any IOException counts as outside.
	 */
	private static boolean isFileInDir(String sDir, String sFile) {
		try {
			String sBase = new File(CMyString.isEmpty(sDir) ? "." : sDir)
					.getCanonicalPath();
			// The trailing separator keeps a sibling from matching: base "/tpl/" rejects
			// "/tplx/a.css", which a bare "/tpl" prefix would accept.
			if (!sBase.endsWith(File.separator)) {
				sBase = sBase + File.separator;
			}
			return new File(sFile).getCanonicalPath().startsWith(sBase);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 查询相关的风格 根据CSS标识查询
	 * 
	 * @param oPageStyle
	 * @param oBaseStyle
	 * @param sCssFlag
	 * @return
	 * @throws WCMException
	 */
	public HashMap findCssFlagUsedStyles(PageStyle oPageStyle,
			BaseStyle oBaseStyle, String sCssFlag) throws WCMException {
		// Both lookups run before the checks below, even when their results are then replaced by
		// empty lists.
		ResourceStyles resouceStyles = new ResourceStyleMgr().findByCssFlagAndPageStyle(sCssFlag, oPageStyle);
		ContentStyles contentStyles = new ContentStyleMgr().findByCssFlagAndPageStyle(sCssFlag, oPageStyle);

		if (oBaseStyle != null) {
			// With a style to exclude but no page style, returns empty collections owned by the
			// login user instead of the query results.
			if (oPageStyle == null) {
				HashMap resultMap = new HashMap();
				resultMap.put("ResourceStyles", new ResourceStyles(this
						.getLoginUser()));
				resultMap.put("ContentStyles", new ContentStyles(this
						.getLoginUser()));

				return resultMap;
			}
			// Drops the style being edited from its own list, so the result lists only other
			// styles that share the flag.
			if (oBaseStyle instanceof ResourceStyle) {
				resouceStyles.remove(oBaseStyle, false);
			}
			if (oBaseStyle instanceof ContentStyle) {
				contentStyles.remove(oBaseStyle, false);
			}

		}

		// Keys are "ResourceStyles" and "ContentStyles"; callers read the two lists by these
		// names.
		HashMap resultMap = new HashMap();

		resultMap.put("ResourceStyles", resouceStyles);
		resultMap.put("ContentStyles", contentStyles);

		return resultMap;
	}

	/**
	 * 查询相关的风格 根据样式名称查询
	 * 
	 * @param oPageStyle
	 * @param oBaseStyle
	 * @param sStyleName
	 * @return
	 * @throws WCMException
	 */
	public HashMap findStyleNameUsedStyles(PageStyle oPageStyle,
			BaseStyle oBaseStyle, String sStyleName) throws WCMException {
		// Same lookups as findCssFlagUsedStyles, matched on style name instead of CSS flag.
		ResourceStyles resouceStyles = new ResourceStyleMgr().findByStyleNameAndPageStyle(sStyleName, oPageStyle);
		ContentStyles contentStyles = new ContentStyleMgr().findByStyleNameAndPageStyle(sStyleName, oPageStyle);

		if (oBaseStyle != null) {
			// With a style to exclude but no page style, empty collections are returned instead of
			// the query results.
			if (oPageStyle == null) {
				HashMap resultMap = new HashMap();
				resultMap.put("ResourceStyles", new ResourceStyles(this
						.getLoginUser()));
				resultMap.put("ContentStyles", new ContentStyles(this
						.getLoginUser()));
				return resultMap;
			}
			// Excludes the style being edited, so only other styles with the same name remain.
			if (oBaseStyle instanceof ResourceStyle) {
				resouceStyles.remove(oBaseStyle, false);
			}
			if (oBaseStyle instanceof ContentStyle) {
				contentStyles.remove(oBaseStyle, false);
			}

		}

		HashMap resultMap = new HashMap();

		resultMap.put("ResourceStyles", resouceStyles);
		resultMap.put("ContentStyles", contentStyles);

		return resultMap;
	}

	/**
	 * 风格重置
	 * 
	 * @param pStyle
	 * @throws WCMException
	 */
	public void resetStyle(BaseStyle pStyle) throws WCMException {
		// Reset needs an existing style; a null argument is an error here, not a no-op.
		if (pStyle == null) {
			throw new WCMException("传递的风格对象为空！");
		}
		int iStyleId = 0;
		BaseStyle oSrcStyle = null;

		// The source is the system-level style this one was copied from; the type decides which id
		// and which finder are used.
		if (pStyle instanceof ResourceStyle) {
			ResourceStyle oResourceStyle = (ResourceStyle) pStyle;
			iStyleId = oResourceStyle.getPageStyleId();
			oSrcStyle = ResourceStyle
					.findById(oResourceStyle.getSrcResourceStyleId());
		}

		if (pStyle instanceof ContentStyle) {
			ContentStyle oContentStyle = (ContentStyle) pStyle;
			iStyleId = oContentStyle.getPageStyleId();
			oSrcStyle = ContentStyle.findById(oContentStyle
					.getSrcContentStyleId());
		}

		// Fails when the argument is neither type or its source style is gone; the message labels
		// the type by WCMType, so anything other than a resource style is reported as a content
		// style.
		if (oSrcStyle == null) {
			throw new WCMException("获取当前风格[id："
					+ pStyle.getId()
					+ "；type："
					+ ((pStyle.getWCMType() == ResourceStyle.OBJ_TYPE) ? "资源风格"
							: "内容风格") + "]对应的系统级别的风格失败！");
		}

		// 删除当前风格属性表
		m_oStyleItemMgr.delete(this.getLoginUser(), pStyle);

		// Old items are deleted first, then each source item is cloned as a new object and saved
		// under pStyle, so the style ends with exactly the source's item set.
		StyleItems pItems = m_oStyleItemMgr.queryStyleItems(oSrcStyle, null);
		for (int j = 0; j < pItems.size(); j++) {
			StyleItem oStyleItem = (StyleItem) pItems.getAt(j);
			if (oStyleItem != null) {

				StyleItem oNewItem = (StyleItem) oStyleItem.cloneToNewObj();
				m_oStyleItemMgr.save(this.getLoginUser(), pStyle, oNewItem);
			}
		}

		// Thumbnail, template and custom CSS also come from the source before the single save
		// below.
		pStyle.setStyleThumb(oSrcStyle.getStyleThumb());
		pStyle.setTemplate(oSrcStyle.getTemplate());

		if (pStyle instanceof ResourceStyle) {
			((ResourceStyle) pStyle)
					.setCustomStyle(((ResourceStyle) oSrcStyle)
							.getCustomStyle());
		}

		if (pStyle instanceof ContentStyle) {
			((ContentStyle) pStyle)
					.setCustomStyle(((ContentStyle) oSrcStyle).getCustomStyle());
		}

		pStyle.save(this.getLoginUser());

		// The owning page's CSS is rebuilt only for a positive id that still resolves; a rebuild
		// failure is printed and the reset stays saved.
		PageStyle oPageStyle = PageStyle.findById(iStyleId);
		try {
			if (iStyleId > 0 && oPageStyle != null) {
				this.createStyleFile(this.getLoginUser(), oPageStyle);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将全站风格复制到其它页面的时候必须设置源全站风格 为独立风格,保证全站风格被独立
	 * 
	 * @param pResourceStyle
	 * @throws WCMException
	 */
	public void setResourceStylePrivate(ResourceStyle pResourceStyle)
			throws WCMException {
		if (pResourceStyle == null) {
			return;
		}
		// Only styles with page style id 0 are handled; any style bound to a page returns
		// unchanged.
		if (pResourceStyle.getPageStyleId() != 0) {
			return;
		}
		User pMetaUser = getLoginUser();
		// Finds every resource style whose source id is this style's id, i.e. each copy made from
		// it.
		WCMFilter oFilter = new WCMFilter("", "SRCRESOURCESTYLEID=?", "");
		oFilter.addSearchValues(pResourceStyle.getId());
		ResourceStyles pResourceStyles = ResourceStyles.openWCMObjs(pMetaUser,
				oFilter);
		for (int i = 0; i < pResourceStyles.size(); i++) {
			ResourceStyle oResourceStyle = (ResourceStyle) pResourceStyles
					.getAt(i);
			if (oResourceStyle != null) {
				// Saves only copies not already marked private, so copies that are already private
				// cause no writes.
				if (oResourceStyle.getIsPrivate() != STYLE_IS_PRIVATE) {
					oResourceStyle.setIsPrivate(STYLE_IS_PRIVATE);
					oResourceStyle.save(pMetaUser);
				}
			}
		}

	}

	/**
	 * 将全站风格复制到其它页面的时候必须设置源全站风格 为独立风格,保证全站风格被独立
	 * 
	 * @param pContentStyle
	 * @throws WCMException
	 */
	public void setResoruceStylePrivate(ContentStyle pContentStyle)
			throws WCMException {
		if (pContentStyle == null) {
			return;
		}
		// Same rule as the resource overload: only styles with page style id 0 have their copies
		// marked private.
		if (pContentStyle.getPageStyleId() != 0) {
			return;
		}
		User pMetaUser = getLoginUser();
		// Selects content styles copied from this one through their source content style id.
		WCMFilter oFilter = new WCMFilter("", "SRCCONTENTSTYLEID=?", "");
		oFilter.addSearchValues(pContentStyle.getId());
		ContentStyles pContentStyles = ContentStyles.openWCMObjs(pMetaUser,
				oFilter);
		for (int i = 0; i < pContentStyles.size(); i++) {
			ContentStyle oContentStyle = (ContentStyle) pContentStyles.getAt(i);
			if (oContentStyle != null) {
				if (oContentStyle.getIsPrivate() != STYLE_IS_PRIVATE) {
					oContentStyle.setIsPrivate(STYLE_IS_PRIVATE);
					oContentStyle.save(pMetaUser);
				}
			}
		}

	}
}
