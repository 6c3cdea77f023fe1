/*
 * Builds and manages the CSS files for page styles, their export and import, and the page-level
 * copies of system resource and content styles. createStyleFile drives generation: it backs up the
 * existing files, then makeCssContent asks the page, resource and content style managers for their
 * CSS pieces and writes a main file and a "_composite" file into StylePathHelper's CSS directory.
 * After that it stamps the page style with a time-based CSS version and saves it. Reset,
 * copy-to-all and import all end by writing files or saving records, and the reset and copy paths
 * regenerate the CSS through createStyleFile.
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
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class StyleCenterMgr implements IStyleCenterMgr {
	/**
	 * Platform line ending, so the generated CSS files use the host's newline convention.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	public static final int STYLE_IS_PRIVATE = 1;//是否私有风格,1为私有
	public static final int STYLE_NOT_IS_PRIVATE = 0;
	public static final int PAGE_OTHERSTYLE_WCMTYPE = 1; // 页面其它风格有自己的TYPE
	/**
	 * Placeholder inside the SEP_* markers; CMyString.replaceStr swaps it for each style's css
	 * flag, so flag "box" turns the resource start marker into one ending "box start".
	 */
	private static final String CSSFLAG = "$CssFlag$";	
	
	private static final String SEP_RESOURCESTYLE_START =
			"/*============ 资源可选风格 $CssFlag$ start =========*/";

	private static final String SEP_RESOURCESTYLE_END =
			"/*============ 资源可选风格   $CssFlag$ end =========*/";
	
	private static final String SEP_CONTENTSTYLE_START = 
			"/*============ 内容可选风格   $CssFlag$ start =========*/";
	
	private static final String SEP_CONTENTSTYLE_END = 
			"/*============ 内容可选风格   $CssFlag$ end =========*/";
	private static final String SEP_CUSTOMSTYLE = 
			"/*============ 自定义风格  =========*/";
	/**
	 * The four managers come from DreamFactory by interface id in the constructor and are reused
	 * by every method here.
	 */
	private IPageStyleMgr m_oPageStyleMgr = null;
	private IResourceStyleMgr m_oResourceStyleMgr = null;
	private IContentStyleMgr m_oContentStyleMgr = null;
	private IStyleItemMgr m_oStyleItemMgr = null;
	public StyleCenterMgr() {
		m_oPageStyleMgr = (IPageStyleMgr) DreamFactory.createObjectById("IPageStyleMgr");
		m_oResourceStyleMgr = (IResourceStyleMgr) DreamFactory.createObjectById("IResourceStyleMgr");
		m_oContentStyleMgr = (IContentStyleMgr) DreamFactory.createObjectById("IContentStyleMgr");
		m_oStyleItemMgr = (IStyleItemMgr) DreamFactory.createObjectById("IStyleItemMgr");		
	}	
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}
	@Override
	public File getStyleFile(PageStyle pageStyle) throws WCMException {
		return null;
	}	
	/**
	 * 获取风格图片目录
	 */
	@Override
	public String findStyleImageDir(PageStyle _pageStyle) throws WCMException {
		// A null style falls back to the shared "default" directory, so callers such as
		// createImgesDir still get a usable path.
		if (_pageStyle == null)
			return StylePathHelper.getStyleCommonDir() + "default"+ File.separator;
		return StylePathHelper.getStyleCommonDir()	+ _pageStyle.getStyleName() + File.separator;
	}
	/**
	 * 创建风格文件；文件名为：{风格名}.css；
	 * 
	 * @param _currUser 当前用户，为空时取登录用户；
	 * @param _pageStyle 页面风格；
	 * @return 风格文件名
	 * @throws Exception
	 */
	@Override
	public String createStyleFile(User _currUser, PageStyle _pageStyle) throws Exception {
		// A null page style yields an empty file name and touches no files or records.
		if(_pageStyle == null){
			return "";
		}
		if(_currUser == null){
			_currUser = getLoginUser();
		}
		// 设置样式目录和覆盖源文件；
		String sStyleName = _pageStyle.getStyleName();		
		// 复制文件到css目录分发用；先创建目录；一次就可以了：
		String sStyleCssPathDir = StylePathHelper.getStyleCssDir();
		// Creates the CSS directory on demand; later calls find it and skip this step.
		if (!new FileService(sStyleCssPathDir).exists())
			CMyFile.makeDir(sStyleCssPathDir, true);
		// 发布文件用；
		String sCssFile = sStyleCssPathDir + sStyleName + ".css";
		// 发布文件的加载效率比较高的文件用；
		String sCompositeCssFile = sStyleCssPathDir + sStyleName +"_composite.css";
		// 备份已有文件；
		if (new FileService(sCssFile).exists()) {
			// For style "blue" the backup is "bluebak.css", next to "blue.css", and it is
			// refreshed on every regeneration.
			String sBakCssFile = sStyleCssPathDir + sStyleName + "bak.css";
			CMyFile.copyFile(sCssFile, sBakCssFile, true);
		}		
		if (new FileService(sCompositeCssFile).exists()) {
			String sBakCompositeCssFile = sStyleCssPathDir + sStyleName +"_compositebak.css";
			CMyFile.copyFile(sCompositeCssFile, sBakCompositeCssFile, true);
		}
		// writeCssFile prints and swallows any exception, so the version stamp and save below
		// still run when writing the CSS fails.
		writeCssFile(_pageStyle, sCssFile);
		// Css版本号记录在数据库中
		long lTimelnMillis = System.currentTimeMillis();
		// The current time in milliseconds becomes the CSS version kept with the page style, so
		// each regeneration records a larger value.
		_pageStyle.setCssVersion(lTimelnMillis);
		m_oPageStyleMgr.save(_currUser, _pageStyle);
		
		return (sStyleName + ".css");
	}
	
	/**
	 * Wraps makeCssContent so that createStyleFile itself never sees IOException or CMyException
	 * from writing the files.
	 */
	private void writeCssFile(PageStyle _pageStyle, String _dstFile){
		try {
			makeCssContent(_pageStyle, _dstFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 创建风格CSS文件内容;
	 * 
	 * @param _pageStyle
	 * @param _pageStyleFileName
	 * @throws java.io.IOException
	 * @throws com.calbedor.infra.util.CMyException
	 */
	private void makeCssContent(PageStyle _pageStyle, String _pageStyleFileName)
			throws IOException, CMyException {
		/**
		 * 资源可选风格 composite另外一个css
		 */
		StringBuffer sbResourceStylesCompositeCss = new StringBuffer();
		// Accumulates the main file in this order: base style, each resource style block, each
		// content style block, page other styles, then the custom-style section.
		StringBuffer sbResourceStylesCss = new StringBuffer();

		/**
		 * 基础风格
		 */
		sbResourceStylesCss.append(m_oPageStyleMgr.makeBaseStyleContent(_pageStyle));

		/**
		 * 资源可选风格
		 */
		ResourceStyles resourceStyles = m_oResourceStyleMgr.query(_pageStyle, null);
		for (int i = 0; i < resourceStyles.size(); i++) {
			ResourceStyle resourceStyle = (ResourceStyle) resourceStyles.getAt(i);
			// Null entries in the query result are skipped instead of failing the whole file.
			if(resourceStyle != null){
				StringBuffer sbResourceStyleCss = new StringBuffer();
				// Each resource style's CSS is enclosed by start and end marker comments carrying
				// its css flag, so its section can be located in the output.
				sbResourceStyleCss.append(CMyString.replaceStr(SEP_RESOURCESTYLE_START, CSSFLAG, resourceStyle.getCssFlag()) + LINE_SEPARATOR);
				sbResourceStyleCss.append(m_oResourceStyleMgr.makeCssContent(resourceStyle));
				sbResourceStyleCss.append(CMyString.replaceStr(SEP_RESOURCESTYLE_END, CSSFLAG, resourceStyle.getCssFlag()) + LINE_SEPARATOR);
				
				sbResourceStylesCss.append(sbResourceStyleCss);
				
				// resourceStyleCss 中的.cssFlag改为.cssFlag-composite
				String sResourceStyleCss = sbResourceStyleCss.toString();
				// The composite copy renames class selectors: with flag "box", ".box" becomes
				// ".box-composite". The marker lines carry the flag with no leading dot, so they
				// are left unchanged.
				sbResourceStylesCompositeCss.append(sResourceStyleCss.replaceAll("\\." + resourceStyle.getCssFlag(), "\\." + resourceStyle.getCssFlag() + "-composite"));
			}
		}
		
		// sbResourceStylesCompositeCss写入另外一个资源风格的css文件
		int nDotPos = _pageStyleFileName.lastIndexOf(".");
		String sCompositePageStyleFileName = "";
		if(nDotPos != -1){
			sCompositePageStyleFileName = _pageStyleFileName.substring(0, nDotPos) + "_composite.css";
		}

		// The composite file holds only the resource style blocks, and it is written before the
		// main file.
		CMyFile.writeFile(sCompositePageStyleFileName, sbResourceStylesCompositeCss.toString(), "utf-8");
	
		/**
		 * 内容可选风格
		 */
		ContentStyles contentStyles = m_oContentStyleMgr.query(_pageStyle, null);
		// Content styles go only into the main file, each enclosed by its own flagged markers.
		for (int i = 0; i < contentStyles.size(); i++) {
			ContentStyle contentStyle = (ContentStyle) contentStyles.getAt(i);
			
			if(contentStyle != null ){				
				sbResourceStylesCss.append(CMyString.replaceStr(SEP_CONTENTSTYLE_START, CSSFLAG, contentStyle.getCssFlag()) + LINE_SEPARATOR);
				sbResourceStylesCss.append(m_oContentStyleMgr.makeCssContent(contentStyle));
				sbResourceStylesCss.append(CMyString.replaceStr(SEP_CONTENTSTYLE_END, CSSFLAG, contentStyle.getCssFlag()) + LINE_SEPARATOR);
			}
		}
		
		/**
		 * 其它风格
		 */
		sbResourceStylesCss.append(m_oPageStyleMgr.makePageOtherStyleContent(_pageStyle));
		
		/**
		 * 自定义风格
		 */
		sbResourceStylesCss.append(LINE_SEPARATOR+SEP_CUSTOMSTYLE + LINE_SEPARATOR);
		sbResourceStylesCss.append(_pageStyle.getCustomStyle());

		// The main file is written last, replacing its previous contents.
		CMyFile.writeFile(_pageStyleFileName, sbResourceStylesCss.toString(), "utf-8");
	}
	
	/**
	 * 导出CSS；
	 * 
	 * @param _pageStyle 页面风格
	 * @return 导出的临时文件名
	 */
	@Override
	public String export(PageStyle _pageStyle) throws Exception {
		// A null style exports nothing and returns an empty name.
		if(_pageStyle == null){
			return "";
		}
		// 文件导出暂时；复制风格文件到临时目录；
		FilesMan filesMan = FilesMan.getFilesMan();
		// FilesMan supplies a fresh temporary name with an "ST" prefix and a "css" extension, plus
		// the directory it maps to.
		String sCssFile = filesMan.getNextFileName("ST", "css");
		String sCssFilePath = filesMan.mapFilePath(sCssFile, 0);
		String sDestCssFile = sCssFilePath + sCssFile;
		String sStyleName = _pageStyle.getStyleName();		
		String sPortalViewPathDir = StylePathHelper.getStyleCssDir();
		String sSourceCssFile = sPortalViewPathDir + sStyleName + ".css";
		//发布之前，选风格后也可以导出风格;
		if(!new FileService(sSourceCssFile).exists()){
			createStyleFile(this.getLoginUser(), _pageStyle);
		}
		// The copy lands in the temporary directory under the style's own name. It is then renamed
		// to the temporary name, and any file already there under that name is deleted first.
		CMyFile.copyFile(sSourceCssFile, sCssFilePath, false);
		FileStore oldCssFile = new FileService(sCssFilePath + sStyleName + ".css"); 
		FileStore newCssFile = new FileService(sDestCssFile);
		if (newCssFile.exists())
			newCssFile.delete();
		oldCssFile.renameTo(newCssFile);
		// Only the temporary file name is returned; callers map it back to a path through
		// FilesMan.
		return sCssFile;
	}
	/**
	 * 导入风格CSS文件，文件名为：{风格名}.css；
	 * 
	 * @param _pageStyle 页面风格;
	 * @param _sUploadCssFile 上传的风格文件名;
	 * @throws Exception
	 */
	@Override
	public void importCssFile(PageStyle _pageStyle, String _sUploadCssFile) throws Exception {
		// A null style or an empty upload name leaves everything untouched.
		if (_pageStyle == null || CMyString.isEmpty(_sUploadCssFile))
			return;
		FilesMan currMan = FilesMan.getFilesMan();
		// 暂存的地址;
		String sSourceCssDir = currMan.mapFilePath(_sUploadCssFile, 0);
		String sSourceCssFile = sSourceCssDir + _sUploadCssFile;
		// The uploaded file is renamed to "{styleName}.css" inside its staging directory, so that
		// the copy into the CSS directory arrives under the style's own file name.
		String sRealSourceFile = sSourceCssDir + _pageStyle.getStyleName() + ".css";
		FileStore realFile = new FileService(sRealSourceFile); 
		if (realFile.exists())
			realFile.delete();
		FileStore sourceFile = new FileService(sSourceCssFile);
		sourceFile.renameTo(realFile);
		
		String sDestDir = StylePathHelper.getStyleCssDir();
		if (!new FileService(sDestDir).exists())
			CMyFile.makeDir(sDestDir, true);
		// Copies into the CSS directory. The style's CSS is not regenerated here, and the imported
		// file takes the place of generated output.
		CMyFile.copyFile(realFile.getAbsolutePath(), sDestDir, false);
		// 标记为导入的风格；
		_pageStyle.setIsImport(1);
		// 保存它
		m_oPageStyleMgr.save(getLoginUser(), _pageStyle);
	}
	/**
	 * 新建风格的时候创建它的图片目录；
	 * 
	 * @param _pageStyle
	 * @throws WCMException
	 */
	@Override
	public void createImgesDir(PageStyle _pageStyle) throws WCMException {
		// Uses the same path rule as findStyleImageDir, so a null style maps to the shared
		// "default" directory.
		String sDir = findStyleImageDir(_pageStyle);
		if (new FileService(sDir).exists())
			return;
		if (!sDir.equals(""))
			CMyFile.makeDir(sDir, false);
	}
	
	@Override
	public void copySystemStyle(User _currUser, PageStyle _targetPageStyle)
			throws Exception {

		// 复制系统资源控制风格;
		ISystemResourceStyleMgr systemResourceStyleMgr = (ISystemResourceStyleMgr)DreamFactory.createObjectById("ISystemResourceStyleMgr");
		// System resource styles are copied to the target page style first, then system content
		// styles.
		systemResourceStyleMgr.copyFor(_currUser, _targetPageStyle);

		// 复制系统内容控制风格;
		ISystemContentStyleMgr systemContentStyleMgr = (ISystemContentStyleMgr)DreamFactory.createObjectById("ISystemContentStyleMgr");
		systemContentStyleMgr.copyFor(_currUser, _targetPageStyle);

	}

	
	@Override
	public void saveStyleThumb(String _styleThumb) throws Exception {

	}
	@Override
	public void delStyleThumb(String _styleThumb) throws Exception {
		
		// A null or blank thumbnail name is ignored.
		if((_styleThumb == null) || "".equals(_styleThumb.trim())) return;
		
		FilesMan currMan = FilesMan.getFilesMan();
		// The thumbnail name is mapped to its storage directory through FilesMan and then deleted
		// there.
		String sDstPath = currMan.mapFilePath(_styleThumb, 0)+ _styleThumb;
		CMyFile.deleteFile(sDstPath);
	}
	
	@Override
	public void copyToAllPageSylte(ResourceStyle _resourceStyle)throws WCMException{
		//查询所有页面风格
		WCMFilter filter = new WCMFilter("", "PageStyleId>0", "");
		// The filter "PageStyleId>0" selects every saved page style, so each one receives the
		// copy.
		PageStyles pageStyles = m_oPageStyleMgr.query(filter);
		for (int i = 0; i < pageStyles.size(); i++) {
			PageStyle pageStyle = (PageStyle) pageStyles.getAt(i);
			if(pageStyle != null){
				// 复制风格对应的可选资源;
				m_oResourceStyleMgr.copy(getLoginUser(), pageStyle, _resourceStyle);
				// 生成CSS;
				try {
					// Each page style's CSS is regenerated right after the copy. A failure is
					// printed, and the loop goes on to the remaining page styles.
					createStyleFile(getLoginUser(), pageStyle);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}
	}
	@Override
	public void copyToAllPageSylte(ContentStyle _contentStyle)throws WCMException {
		//查询所有页面风格
		WCMFilter filter = new WCMFilter("", "PageStyleId>0", "");
		// Same loop as the resource-style overload, but it copies a content style into each page
		// style.
		PageStyles pageStyles = m_oPageStyleMgr.query(filter);
		for (int i = 0; i < pageStyles.size(); i++) {
			PageStyle pageStyle = (PageStyle) pageStyles.getAt(i);
			if(pageStyle != null){
				// 复制风格对应的可选内容风格;
				m_oContentStyleMgr.copy(getLoginUser(), pageStyle, _contentStyle);
				// 生成CSS;
				try {
					createStyleFile(getLoginUser(), pageStyle);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	@Override
	public String makePreviewCssContent(ContentStyle _contentStyle) throws WCMException{
		// A null content style gives an empty preview.
		if(_contentStyle == null) return "";
		
		int nPageStyleId = _contentStyle.getPageStyleId();		
		// The owning page style may not be found. In that case its custom CSS is skipped, and the
		// page style managers receive null.
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		StringBuffer sb = new StringBuffer();
		// 基础风格
		sb.append(m_oPageStyleMgr.makeBaseStyleContent(pageStyle));
		// 其它风格
		sb.append(m_oPageStyleMgr.makePageOtherStyleContent(pageStyle));
		// 自定义风格；
		if(pageStyle != null){
			sb.append(CMyString.showNull(pageStyle.getCustomStyle()));
		}
		// 内容控制风格
		sb.append(m_oContentStyleMgr.makeCssContent(_contentStyle));
		return sb.toString();
	}	
	@Override
	public String makePreviewCssContent(ResourceStyle _resourceStyle) throws WCMException{
		if(_resourceStyle == null) return "";
		
		// Same assembly as the content-style preview, but it ends with one resource style's CSS.
		int nPageStyleId = _resourceStyle.getPageStyleId();		
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		StringBuffer sb = new StringBuffer();
		// 基础风格
		sb.append(m_oPageStyleMgr.makeBaseStyleContent(pageStyle));
		// 其它风格
		sb.append(m_oPageStyleMgr.makePageOtherStyleContent(pageStyle));
		// 自定义风格；
		if(pageStyle != null){
			sb.append(CMyString.showNull(pageStyle.getCustomStyle()));
		}
		// 资源控制风格
		sb.append(m_oResourceStyleMgr.makeCssContent(_resourceStyle));
		
		return sb.toString();
	}
	/**
	 * 
	 * @param sCssFlag 风格标识
	 * @param sTemplateName 模板名；在风格目录下;
	 * @param _styleItems 风格项目
	 * @return
	 */
	@Override
	public String previewStyle(PageStyle _pageStyle,String sCssFlag,String sTemplateName,StyleItems _styleItems,String _customStyle) throws WCMException{
		// Page-level CSS comes first, and then either the caller's custom CSS or CSS built from a
		// template for sCssFlag.
		StringBuffer sb = new StringBuffer();
		
		sb.append(m_oPageStyleMgr.makeBaseStyleContent(_pageStyle));
		
		if(_pageStyle != null){			
			// 页面其它风格
			sb.append(m_oPageStyleMgr.makePageOtherStyleContent(_pageStyle));

			// 自定义风格；
			sb.append(_pageStyle.getCustomStyle());
		}
		// A non-blank _customStyle takes the place of the template completely, and sTemplateName
		// is not used on that path.
		if(_customStyle != null && !_customStyle.trim().equals("")){
			sb.append(StyleHelper.makeCustomCssContent(sCssFlag, _customStyle));
		}else{

		// 获取模板
		String sCSSTemplateDir = StyleHelper.getCssTemplateFilePath();
		String sCSSTemplateFile = sCSSTemplateDir + sTemplateName;
		// Rejects template names that resolve outside the template directory, for example
		// "../other/x.css", before any file is read.
		if(!isInsideDir(sCSSTemplateDir, sCSSTemplateFile)){
			throw new WCMException("获取模板失败！" + sTemplateName);
		}
		String sCSSTemplateContent = "";
		try {
			// A read failure is only printed. The content stays empty, so the blank check below
			// makes the method return "".
			sCSSTemplateContent = CMyFile.readFile(sCSSTemplateFile, "utf-8");
		} catch (CMyException e) {
			e.printStackTrace();
		}
		if(sCSSTemplateContent == null ){
			throw new WCMException("获取模板失败！" + sTemplateName);
		}if(sCSSTemplateContent.trim().equals("")){
			return "";
		}
		
		// 根据模板生成内容
		sb.append(StyleHelper.makeCSSContent(sCssFlag, sCSSTemplateContent, _styleItems));
		}
		
		return sb.toString();
	}
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. Requiring a trailing
	 * separator means base "/tpl" does not accept "/tpl2/a.css". Any IOException from resolving
	 * the paths counts as outside.
	 */
	private static boolean isInsideDir(String _sBaseDir, String _sFile) {
		try {
			String sBase = new File(_sBaseDir == null ? "" : _sBaseDir).getCanonicalPath();
			String sFile = new File(_sFile).getCanonicalPath();
			String sPrefix = sBase.endsWith(File.separator) ? sBase : sBase + File.separator;
			return sFile.startsWith(sPrefix);
		} catch (IOException e) {
			return false;
		}
	}
	@Override
	public HashMap findCssFlagUsedStyles(PageStyle _oPageStyle,BaseStyle _oCurrBaseStyle,String _sCssFlag)throws WCMException{
		// 得到页面可选资源控制风格表中带有此cssflag的风格列表
		ResourceStyleMgr oResourceStyleMgr = new ResourceStyleMgr();
		ResourceStyles oResourceStyles = oResourceStyleMgr.findByCssFlagAndPageStyle(_sCssFlag, _oPageStyle);
		// 若当前传递的记录为可选资源风格，在返回的userResourceStyles中remove此风格对象
		// 得到页面内容风格
		ContentStyleMgr oContentStyleMgr = new ContentStyleMgr();
		ContentStyles oContentStyles = oContentStyleMgr.findByCssFlagAndPageStyle(_sCssFlag, _oPageStyle);
		// 若当前传递的记录为内容风格,在返回的userContentStyles中remove此风格对象
		if(_oCurrBaseStyle != null){
			// With a current style but no page style, both lists come back empty, so system-level
			// styles never report a flag clash.
			if(_oPageStyle == null){//为系统风格时，库存中相同的风格可以存在
				HashMap hmStylesOfCssFlag = new HashMap();
				hmStylesOfCssFlag.put("ResourceStyles", new ResourceStyles(getLoginUser()));
				hmStylesOfCssFlag.put("ContentStyles", new ContentStyles(getLoginUser()));
				return hmStylesOfCssFlag;
			}
			if(_oCurrBaseStyle instanceof ResourceStyle){
				// The style being edited is removed from its own result list, so it does not count
				// as a duplicate of itself.
				oResourceStyles.remove(_oCurrBaseStyle,false);
			}
			if(_oCurrBaseStyle instanceof ContentStyle){
				oContentStyles.remove(_oCurrBaseStyle,false);
			}
		}
		// The result always has two keys, "ResourceStyles" and "ContentStyles"; when no current
		// style is given, the query results are returned unfiltered.
		HashMap hmStylesOfCssFlag = new HashMap();
		hmStylesOfCssFlag.put("ResourceStyles", oResourceStyles);
		hmStylesOfCssFlag.put("ContentStyles", oContentStyles);
		return hmStylesOfCssFlag;
	}
	/**
	 * 根据风格名称和风格所属页面风格，在页面可选控制风格表和页面可选内容风格表中查询当前页面相同风格名称的风格列表
	 * @param _oPageStyle 页面风格对象
	 * @param _oCurrBaseStyle 基础风格对象
	 * @param _sStyleName 风格名称
	 * @return HashMap:包含页面可选资源风格列表和内容风格列表
	 * @throws WCMException
	 */
	@Override
	public HashMap findStyleNameUsedStyles(PageStyle _oPageStyle,BaseStyle _oCurrBaseStyle,String _sStyleName)throws WCMException{
		// 得到页面可选资源控制风格表中相同风格名称的的风格列表
		ResourceStyleMgr oResourceStyleMgr = new ResourceStyleMgr();
		ResourceStyles oResourceStyles = oResourceStyleMgr.findByStyleNameAndPageStyle(_sStyleName, _oPageStyle);
		// 若当前传递的记录为可选资源风格，在返回的userResourceStyles中remove此风格对象
		// 得到页面内容风格
		ContentStyleMgr oContentStyleMgr = new ContentStyleMgr();
		ContentStyles oContentStyles = oContentStyleMgr.findByStyleNameAndPageStyle(_sStyleName, _oPageStyle);
		// 若当前传递的记录为内容风格,在返回的userContentStyles中remove此风格对象
		if(_oCurrBaseStyle != null){
			if(_oPageStyle == null){//为系统风格时，库存中相同的风格可以存在
				HashMap hmStylesOfCssFlag = new HashMap();
				hmStylesOfCssFlag.put("ResourceStyles", new ResourceStyles(getLoginUser()));
				hmStylesOfCssFlag.put("ContentStyles", new ContentStyles(getLoginUser()));
				return hmStylesOfCssFlag;
			}
			if(_oCurrBaseStyle instanceof ResourceStyle){
				oResourceStyles.remove(_oCurrBaseStyle,false);
			}
			if(_oCurrBaseStyle instanceof ContentStyle){
				oContentStyles.remove(_oCurrBaseStyle,false);
			}
		}
		HashMap hmStylesOfCssFlag = new HashMap();
		hmStylesOfCssFlag.put("ResourceStyles", oResourceStyles);
		hmStylesOfCssFlag.put("ContentStyles", oContentStyles);
		return hmStylesOfCssFlag;
	}
	/**
	 * 重置：
	 * 重置用户定制的风格(页面可选样式和页面内容可选样式)。
	 */
	@Override
	public void resetStyle(BaseStyle _oCurrBaseStyle) throws WCMException {
		// A null style is an error, not a no-op.
		if(_oCurrBaseStyle == null){
			throw new WCMException("传递的风格对象为空！");
		}
		int nPageStyleId = 0;
		BaseStyle oSrcBaseStyle = null;
		
		// The source is the system-level style this page copy was made from, found through its
		// stored source id.
		if(_oCurrBaseStyle instanceof ResourceStyle){
			ResourceStyle oCurrResourceStyle = (ResourceStyle) _oCurrBaseStyle;
			nPageStyleId = oCurrResourceStyle.getPageStyleId();
			int nSrcResourceStyleId = oCurrResourceStyle.getSrcResourceStyleId(); 
			oSrcBaseStyle = ResourceStyle.findById(nSrcResourceStyleId); 
		}
		if(_oCurrBaseStyle instanceof ContentStyle){
			ContentStyle oCurrContentStyle = (ContentStyle) _oCurrBaseStyle;
			nPageStyleId = oCurrContentStyle.getPageStyleId();
			int nSrcContentStyleId = oCurrContentStyle.getSrcContentStyleId(); 
			oSrcBaseStyle = ContentStyle.findById(nSrcContentStyleId); 
		}
		// This path also covers a style that is neither a resource nor a content style, because
		// the source then stays null. The type in the message is chosen by comparing the WCMType
		// with the value the existing comment gives for resource styles.
		if(oSrcBaseStyle == null){
			// 1004807208 为资源风格的WCMType
			throw new WCMException("获取当前风格[id："+_oCurrBaseStyle.getId() + "；type：" +  (_oCurrBaseStyle.getWCMType() == 1004807208 ? "资源风格" : "内容风格") + "]对应的系统级别的风格失败！");
		}			
		//delete items
		m_oStyleItemMgr.delete(getLoginUser(),_oCurrBaseStyle);		
		//获得对应的系统风格的风格项目列表
		StyleItems styleItems = m_oStyleItemMgr.queryStyleItems(oSrcBaseStyle,null);
		for (int i = 0; i < styleItems.size(); i++) {
			StyleItem styleItem = (StyleItem) styleItems.getAt(i);
			if(styleItem != null){				
				// cloneToNewObj produces new item records, so the system style's own items are
				// left unchanged.
				StyleItem copyStyleItem = (StyleItem) styleItem.cloneToNewObj();
				//save
				m_oStyleItemMgr.save(getLoginUser(), _oCurrBaseStyle, copyStyleItem);
			}			
		}
		//set thumb and template
		_oCurrBaseStyle.setStyleThumb(oSrcBaseStyle.getStyleThumb());
		_oCurrBaseStyle.setTemplate(oSrcBaseStyle.getTemplate());
		// set custom style
		if(_oCurrBaseStyle instanceof ResourceStyle){
			((ResourceStyle)_oCurrBaseStyle).setCustomStyle(((ResourceStyle)oSrcBaseStyle).getCustomStyle());
		}
		if(_oCurrBaseStyle instanceof ContentStyle){
			((ContentStyle)_oCurrBaseStyle).setCustomStyle(((ContentStyle)oSrcBaseStyle).getCustomStyle());
		}
		// The style is saved before the page CSS is rebuilt, so that createStyleFile reads the
		// restored items.
		_oCurrBaseStyle.save(getLoginUser());
		// 先保存风格,再重新生成css文件
		PageStyle oPageStyle = PageStyle.findById(nPageStyleId);
		// 重新发布当前风格：
		try {
			// CSS is regenerated only when the owning page style exists. A failure is printed, and
			// the reset stays saved.
			if(nPageStyleId > 0 && oPageStyle != null){
				createStyleFile(getLoginUser(), oPageStyle);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 将引用该系统级别资源控制风格的页面可选资源风格设置为私有风格。
	 */
	@Override
	public void setResourceStylePrivate(ResourceStyle _resourceStyle) throws WCMException{
		if(_resourceStyle == null){
			return ;
		}
		// Only system-level styles, with page style id 0, have page copies to mark, so any other
		// style returns at once.
		if(_resourceStyle.getPageStyleId() != 0){
			return ;
		}
		User loginUser = getLoginUser();
		
		WCMFilter filter = new WCMFilter("", "SRCRESOURCESTYLEID=?", "");
		filter.addSearchValues(_resourceStyle.getId());
		// Loads every page copy whose source id is this style's id.
		ResourceStyles resourceStyles = ResourceStyles.openWCMObjs(loginUser, filter);
		for (int i = 0; i < resourceStyles.size(); i++) {
			ResourceStyle resourceStyle = (ResourceStyle) resourceStyles.getAt(i);
			// Only copies not already private are changed and saved, so the call writes nothing
			// when run again.
			if(resourceStyle != null && resourceStyle.getIsPrivate() != STYLE_IS_PRIVATE){
				resourceStyle.setIsPrivate(STYLE_IS_PRIVATE);
				resourceStyle.save(loginUser);
			}
		}
	}

	/**
	 * 将引用该系统级别内容控制风格的页面可选内容风格设置为私有风格。
	 */	
	@Override
	public void setResoruceStylePrivate(ContentStyle _contentStyle) throws WCMException{
		if(_contentStyle == null){
			return ;
		}
		// Same as setResourceStylePrivate, but it marks the page-level content style copies of a
		// system content style.
		if(_contentStyle.getPageStyleId() != 0){
			return ;
		}
		User loginUser = getLoginUser();
		
		WCMFilter filter = new WCMFilter("", "SRCCONTENTSTYLEID=?", "");
		filter.addSearchValues(_contentStyle.getId());
		ContentStyles contentStyles = ContentStyles.openWCMObjs(loginUser, filter);
		for (int i = 0; i < contentStyles.size(); i++) {
			ContentStyle contentStyle = (ContentStyle) contentStyles.getAt(i);
			if(contentStyle != null && contentStyle.getIsPrivate() != STYLE_IS_PRIVATE){
				contentStyle.setIsPrivate(STYLE_IS_PRIVATE);
				contentStyle.save(loginUser);
			}
		}
	}	
}
