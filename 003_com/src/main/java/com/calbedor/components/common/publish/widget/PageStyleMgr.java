/*
 * Manages page styles and the records that hang off them: it saves them with duplicate-name
 * checks, copies them with their style items, resource styles, content styles and CSS files,
 * deletes them in dependency order, and renders CSS text from a template file plus style items.
 * The three sub-managers are created once in the constructor and shared by all methods. copy saves
 * the target first and then copies every dependent list under it. delete removes resource styles,
 * content styles and style items before the page style record and its CSS file.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/** 
 * @Description 页面风格资源管理类
 *
 */
public class PageStyleMgr implements IPageStyleMgr {

	private static Logger s_logger = Logger.getLogger(PageStyleMgr.class);

	/**
	 * 分类样式管理对象
	 */
	private IStyleItemMgr m_oStyleItemMgr = null;

	/**
	 * 页面资源样式管理对象
	 */
	private IResourceStyleMgr m_oResourceStyleMgr = null;

	/**
	 * 内容样式管理对象
	 */
	private IContentStyleMgr m_oContentStyleMgr = null;

	/**
	 * 创建页面风格管理对象
	 */
	public PageStyleMgr() {
		// The factory results are cast to the concrete classes, so each id must resolve to
		// StyleItemMgr, ResourceStyleMgr and ContentStyleMgr respectively, or construction throws
		// ClassCastException.
		this.m_oStyleItemMgr = (StyleItemMgr) DreamFactory.createObjectById("IStyleItemMgr");
		this.m_oResourceStyleMgr = (ResourceStyleMgr) DreamFactory.createObjectById("IResourceStyleMgr");
		this.m_oContentStyleMgr = (ContentStyleMgr) DreamFactory.createObjectById("IContentStyleMgr");
	}

	/**
	 * Takes the user from the request context; query uses it, while methods that receive an
	 * explicit user pass that one on instead.
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * 拷贝页面风格资源对象
	 * 
	 * @param _currUser
	 * @param _sourcePageStyle
	 *				源PageStyle对象
	 * @param _targetPageSytle
	 *				拷贝到新的PageStyle对象
	 * @return 拷贝后的目标PageStyle对象
	 * @exception WCMException
	 *               当前拷贝失败时，抛出异常
	 */
	public PageStyle copy(User _currUser, PageStyle _sourcePageStyle, PageStyle _targetPageSytle) throws WCMException {
		// The source id and the custom style are set before save, so they are stored in the same
		// insert or update as the target row.
		_targetPageSytle.setSrcPageStyleId(_sourcePageStyle.getId());
		_targetPageSytle.setCustomStyle(_sourcePageStyle.getCustomStyle());
		// save runs both duplicate checks, so a target whose StyleName or StyleDesc is already
		// used throws error 1008 before anything else is copied.
		save(_currUser, _targetPageSytle);// 保存页面风格对象

		// 拷贝风格分类信息
		// 获取源页面风格分类
		StyleItems styleItems = m_oStyleItemMgr.queryStyleItems(_sourcePageStyle, null);
		// Each non-null item is cloned and saved under the target page style; null entries are
		// skipped.
		for(int i = 0; i < styleItems.size(); i++) {
			StyleItem styleItem = (StyleItem) styleItems.getAt(i);
			if(styleItem != null) {
				StyleItem copyStyleItem = (StyleItem) styleItem.cloneToNewObj();
				m_oStyleItemMgr.save(_currUser, _targetPageSytle, copyStyleItem);
			}
		}

		// 拷贝页面资源样式信息
		// 获取源资源样式
		ResourceStyles resourceStyles = m_oResourceStyleMgr.query(_sourcePageStyle, null);
		for(int i = 0; i < resourceStyles.size(); i++) {
			ResourceStyle resourceStyle = (ResourceStyle) resourceStyles.getAt(i);
			if(resourceStyle != null) {
				// ResourceStyleMgr.copy marks the copy private when both the source's page style
				// id and the target id are non-zero, and regenerates its CssFlag only when those
				// two ids are equal.
				m_oResourceStyleMgr.copy(_currUser, _targetPageSytle, resourceStyle);
			}
		}

		// 拷贝内容样式信息
		// 获取源内容样式信息
		ContentStyles contentStyles = m_oContentStyleMgr.query(_sourcePageStyle, null);
		for(int i = 0; i < contentStyles.size(); i++) {
			ContentStyle contentStyle = (ContentStyle) contentStyles.getAt(i);
			if(contentStyle != null) {
				m_oContentStyleMgr.copy(_currUser, _targetPageSytle, contentStyle);
			}
		}

		// 拷贝css文件
		String sStyleName = _sourcePageStyle.getStyleName();
		// The CSS directory is created if missing. For a source named "blue" and a target named
		// "red", blue.css is copied to red.css, and blue_composite.css to red_composite.css when
		// it exists.
		String sCssPathDir = StylePathHelper.getStyleCssDir();
		if(!CMyFile.fileExists(sCssPathDir))
				CMyFile.makeDir(sCssPathDir, true);
		String sSourceCssFile = sCssPathDir + sStyleName + ".css";
		String sDstCssFile = sCssPathDir + _targetPageSytle.getStyleName() + ".css";

		//拷贝Composite文件
		String sSourceCompositeCssFile = sCssPathDir + sStyleName + "_composite" + ".css";
		String sDstCompositeCssFile = sCssPathDir + _targetPageSytle.getStyleName() + "_composite" + ".css";
		// A file copy failure is only logged, so the database copy stays in place and the target
		// is still returned. The main .css copy is attempted unconditionally, while the composite
		// file is copied only if it exists.
		try {
			CMyFile.copyFile(sSourceCssFile, sDstCssFile);
			if(CMyFile.fileExists(sSourceCompositeCssFile)) {
				CMyFile.copyFile(sSourceCompositeCssFile, sDstCompositeCssFile);
			}
		} catch(CMyException e) {
			s_logger.error(e);
			e.printStackTrace();
		}

		return _targetPageSytle;
	}

	/**
	 * A null page style is a no-op. Dependents go first: each resource style together with its
	 * style items, then the content styles, then the page style's own items, then the record
	 * itself.
	 */
	public void delete(User _currUser, PageStyle pageStyle) throws WCMException {
		if(pageStyle == null)
			return;

		// 删除与页面风格相关的资源样式信息
		deleteResourceStyleOfPageStyle(pageStyle, _currUser);

		// 删除与页面风格相关的内容样式信息
		deleteContentStyleOfPageStyle(pageStyle, _currUser);

		m_oStyleItemMgr.delete(_currUser, pageStyle);

		// Only the main <StyleName>.css file is removed after the record; the _composite file is
		// left in place.
		pageStyle.delete(_currUser);
		// 删除生成的css文件
		deletePageStyleCssFile(pageStyle);
	}

	/**
	 * Same cleanup as delete, except that the PageStyle record itself is kept.
	 */
	public void deletePageStyleInfos(User _currUser, PageStyle pageStyle) throws WCMException {
		if(pageStyle == null)
			return;
		deleteResourceStyleOfPageStyle(pageStyle, _currUser);
		// 删除与页面风格相关的内容样式信息
		deleteContentStyleOfPageStyle(pageStyle, _currUser);
		m_oStyleItemMgr.delete(_currUser, pageStyle);
		// 删除生成的css文件
		deletePageStyleCssFile(pageStyle);
	}

	public PageStyles query(WCMFilter _filter) throws WCMException {
		// The base condition excludes rows with PageStyleId 0, and any caller filter is merged on
		// top of it.
		WCMFilter filter = new WCMFilter("", "PageStyleId!=?", "");
		filter.addSearchValues(0);
		if(_filter != null)
			filter.mergeWith(_filter);
		return PageStyles.openWCMObjs(getLoginUser(), filter);
	}

	public PageStyle save(User user, PageStyle pageStyle) throws WCMException {
		if(pageStyle == null)
			throw new WCMException("要保存的对象为空!PageStyle=[" + pageStyle + "]");
		// 保存之前检查名称是否重复
		String sStyleName = pageStyle.isAddMode() ? pageStyle.getPropertyAsString("StyleName") :
			pageStyle.getNewPropertyAsString("StyleName");
		String sStyleDesc = pageStyle.isAddMode() ? pageStyle.getPropertyAsString("StyleDesc") :
			pageStyle.getNewPropertyAsString("StyleDesc");
		// Both duplicate cases use error code 1008, and the English name is checked before the
		// display name.
		if(checkStyleName(pageStyle)) {
			throw new WCMException(1008, "已经存在英文名称为[" + sStyleName + "]的页面风格.");
		}

		if(checkStyleDesc(pageStyle)) {
			throw new WCMException(1008, "已经存在显示名称为[" + sStyleDesc + "]的页面风格.");
		}

		// Add mode inserts the object; otherwise the pending changes are updated.
		if(pageStyle.isAddMode()) {
			pageStyle.insert(user);
		} else {
			pageStyle.update(user);
		}
		return pageStyle;
	}

	/**
	 * 根据内置模板生成基本的样式
	 * @param _pageStyle
	 * @return
	 * @throws WCMException
	 */
	public String makeBaseStyleContent(PageStyle _pageStyle) throws WCMException {
		// A null page style, or one with a null or empty template, falls back to
		// body_template_1.css.
		String sTemplateName = (_pageStyle == null ? "body_template_1.css" : _pageStyle.getTemplate());
		if(sTemplateName == null || sTemplateName.equals("")) {
			sTemplateName = "body_template_1.css";
		}
		String sCSSTemplateFile = StyleHelper.getCssTemplateFilePath() + sTemplateName;// 模板文件路径
		String sCSSTemplateContent = "";// css模板内容

		// A read failure is only printed. The content then stays "" and is reported as an empty
		// template below, while a null result is reported as a failed read.
		try {
			// 读取模板内容
			sCSSTemplateContent = CMyFile.readFile(sCSSTemplateFile, "UTF-8");
		} catch(CMyException e) {
			e.printStackTrace();
		}
		if(sCSSTemplateContent == null) {
			throw new WCMException("获取模板失败！" + sTemplateName);
		} else if(sCSSTemplateContent.trim().equals("")) {
			throw new WCMException("获取模板内容为空！" + sTemplateName);
		}
		StyleItems styleItems = m_oStyleItemMgr.queryStyleItems(_pageStyle, null);
		// An empty prefix is passed where resource styles pass their CssFlag, so the page-level
		// CSS is rendered without a flag.
		return StyleHelper.makeCSSContent("", sCSSTemplateContent, styleItems);
	}

	/**
	 * 根据内置模板生成页面的其他样式
	 *
	 * @param _pageStyle
	 * @return
	 * @throws WCMException
	 */
	public String makePageOtherStyleContent(PageStyle _pageStyle) throws WCMException {
		// The template name is fixed here, and the items come from queryPageOtherStyleItems rather
		// than queryStyleItems.
		String sTemplateName = "other_template_1.css";
		String sCSSTemplateFile = StyleHelper.getCssTemplateFilePath() + sTemplateName;// 模板文件路径
		String sCSSTemplateContent = "";// css模板内容

		try {
			// 读取模板内容
			sCSSTemplateContent = CMyFile.readFile(sCSSTemplateFile, "UTF-8");
		} catch(CMyException e) {
			e.printStackTrace();
		}
		if(sCSSTemplateContent == null) {
			throw new WCMException("获取模板失败！" + sTemplateName);
		} else if(sCSSTemplateContent.trim().equals("")) {
			throw new WCMException("获取模板内容为空！" + sTemplateName);
		}
		StyleItems styleItems = m_oStyleItemMgr.queryPageOtherStyleItems(_pageStyle, null);
		return StyleHelper.makeCSSContent("", sCSSTemplateContent, styleItems);
	}
	/**
	 * 对style内容进行预览
	 * @param _pageStyle PageStyle对象
	 * @param _styleItems StyleItems对象
	 * @return 返回css样式的内容
	 * @throws WCMException
	 */
	public String previewStyle(PageStyle _pageStyle, StyleItems _styleItems) throws WCMException {
		// The template is chosen as in makeBaseStyleContent, but the caller's items are rendered
		// instead of the stored ones, so unsaved edits can be previewed.
		String sTemplateName = (_pageStyle == null ? "body_template_1.css" : _pageStyle.getTemplate());// 模板名称
		if(sTemplateName == null || sTemplateName.equals("")) {
			sTemplateName = "body_template_1.css";
		}
		String sCSSTemplateFile = StyleHelper.getCssTemplateFilePath() + sTemplateName;// 模板文件路径
		String sCSSTemplateContent = "";// css模板内容

		try {
			// 读取模板内容
			sCSSTemplateContent = CMyFile.readFile(sCSSTemplateFile, "UTF-8");
		} catch(CMyException e) {
			e.printStackTrace();
		}
		if(sCSSTemplateContent == null) {
			throw new WCMException("获取模板失败！" + sTemplateName);
		} else if(sCSSTemplateContent.trim().equals("")) {
			throw new WCMException("获取模板内容为空！" + sTemplateName);
		}
		return StyleHelper.makeCSSContent("", sCSSTemplateContent, _styleItems);
	}

	/**
	 * 删除页面风格关联的资源样式
	 * 
	 * @param _pageStyle
	 *				要删除关联的页面风格
	 * @param _currUser
	 *				当前操作的用户
	 * @throws WCMException
	 */
	private void deleteResourceStyleOfPageStyle(PageStyle _pageStyle, User _currUser) throws WCMException {
		// The styles are listed by PageStyleId through getResourceStyles. ResourceStyleMgr.delete
		// also removes each style's items, and null entries are skipped.
		if(_pageStyle == null)
			return;
		ResourceStyles resourceStyles = m_oResourceStyleMgr.getResourceStyles(_pageStyle);
		for(int i = 0; i < resourceStyles.size(); i++) {
			ResourceStyle resourceStyle = (ResourceStyle) resourceStyles.getAt(i);
			if(resourceStyle != null)
				m_oResourceStyleMgr.delete(_currUser, resourceStyle);
		}
	}

	/**
	 * 删除页面风格所关联的内容样式
	 * 
	 * @param _pageStyle
	 *				页面风格对象
	 * @param _currUser
	 *				当前操作用户
	 * @throws WCMException
	 */
	private void deleteContentStyleOfPageStyle(PageStyle _pageStyle, User _currUser) throws WCMException {
		// There is no null check here; both callers return early on a null page style before
		// calling it.
		ContentStyles contentStyles = m_oContentStyleMgr.queryContenetStyles(_pageStyle);
		for(int i = 0; i < contentStyles.size(); i++) {
			ContentStyle contentStyle = (ContentStyle) contentStyles.getAt(i);
			if(contentStyle != null)
				m_oContentStyleMgr.delete(_currUser, contentStyle);
		}
	}

	/**
	 * 
	 * <p>
	 * Description:删除页面风格相关的css文件
	 * </p>
	 * @param _pageStyle
	 * @throws WCMException
	 */
	private void deletePageStyleCssFile(PageStyle _pageStyle) throws WCMException {
		// The path is the CSS directory plus StyleName plus ".css", and deletion happens only if
		// that file exists.
		String sCssPath = StylePathHelper.getStyleCssDir();
		String sStyleName = _pageStyle.getStyleName();
		String sFilePath = sCssPath + sStyleName + ".css";
		if(CMyFile.fileExists(sFilePath))
				CMyFile.deleteFile(sFilePath);//删除页面风格生成的css文件
	}

	/**
	 * 检查风格英文名称是否重复,重复返回true,否则返回false
	 * 
	 * @param _oCurrPageStyle
	 *				PageStyle对象
	 * @throws WCMException
	 */
	public boolean checkStyleName(PageStyle _oCurrPageStyle) throws WCMException {
		// In edit mode the object's own id is excluded. For example, saving style 7 unchanged as
		// "blue" returns false when only style 7 has that name. An empty name returns false, so it
		// is never reported as a duplicate.
		boolean bAddMode = _oCurrPageStyle.isAddMode();
		// 获取要验证的样式名称
		String sStyleName = null;
		if(bAddMode) {
			sStyleName = _oCurrPageStyle.getPropertyAsString("StyleName");
		} else {
			sStyleName = _oCurrPageStyle.getNewPropertyAsString("StyleName");
		}
		if(CMyString.isEmpty(sStyleName)) {
			return false;
		}
		// 查询条件拼装
		String sWhere = "StyleName=?";
		if(!bAddMode) {
			sWhere += " AND PageStyleId<>?";
		}
		WCMFilter oFilter = new WCMFilter("XWCMPAGESTYLE", sWhere, "", "PAGESTYLEID");
		int nStyleId = _oCurrPageStyle.getId();
		oFilter.addSearchValues(sStyleName);
		if(!bAddMode) {
			oFilter.addSearchValues(nStyleId);
		}
		// The lookup runs as the context login user, not as the user passed to save.
		PageStyles oPageStyles = PageStyles.openWCMObjs(ContextHelper.getLoginUser(), oFilter);
		if(oPageStyles.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * <p>
	 * Description:检查风格显示名称是否重复,重复返回true,否则返回false
	 * </p>
	 * @param _oCurrPageStyle
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean checkStyleDesc(PageStyle _oCurrPageStyle) throws WCMException {
		boolean bAddMode = _oCurrPageStyle.isAddMode();
		// 获取要验证的显示名称
		String sStyleDesc = null;
		if(bAddMode) {
			sStyleDesc = _oCurrPageStyle.getPropertyAsString("StyleDesc");
		} else {
			sStyleDesc = _oCurrPageStyle.getNewPropertyAsString("StyleDesc");
		}
		if(CMyString.isEmpty(sStyleDesc)) {
			return false;
		}
		// 查询条件拼装
		String sWhere = "StyleDesc=?";
		if(!bAddMode) {
			sWhere += " AND PageStyleId<>?";
		}
		WCMFilter oFilter = new WCMFilter("XWCMPAGESTYLE", sWhere, "", "PAGESTYLEID");
		int nStyleId = _oCurrPageStyle.getId();
		oFilter.addSearchValues(sStyleDesc);
		if(!bAddMode) {
			oFilter.addSearchValues(nStyleId);
		}
		PageStyles oPageStyles = PageStyles.openWCMObjs(ContextHelper.getLoginUser(), oFilter);
		if(oPageStyles.size() > 0) {
			return true;
		}
		return false;
	}
}
