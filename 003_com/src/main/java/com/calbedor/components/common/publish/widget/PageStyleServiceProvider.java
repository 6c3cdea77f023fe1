/*
 * Serves the page-style AJAX service methods: creating, editing, copying, deleting, querying,
 * previewing and exporting or importing page styles, their style items, CSS files and uploaded
 * images. Most methods follow one sequence: read the login user from ContextHelper, load the
 * PageStyle by the context's object id, check a numbered right through SpecialAuthServer, then
 * hand work to one of three factory-built managers. Writes that change style items or custom CSS
 * then regenerate the style file, logging rather than rethrowing a WCMException from that step.
 * ZIP import runs in an inner Thread that reports progress and results through HttpSession
 * attributes.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.ajaxservice.xmlconvertors.XMLToCMSObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;

import java.io.File;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 页面风格JAVA控制类。 负责处理页面风格元数据的CRUD相关功能、CSS文件及风格包的导入导出等。
 */
public class PageStyleServiceProvider implements IPageStyleServiceProvider {

	private static transient Logger mLogger = Logger.getLogger(PageStyleServiceProvider.class);

	/**
	 * 页面风格管理器
	 */
	private IPageStyleMgr m_oPageStyleMgr = null;

	/**
	 * 风格文件管理器
	 */
	private IStyleCenterMgr m_oStyleCenterMgr = null;

	/**
	 * 样式组件管理器
	 */
	private IStyleItemMgr m_oStyleItemMgr = null;

	/**
	 * 构造函数：注入Manager
	 */
	public PageStyleServiceProvider() {
		// The three managers are looked up by id once per provider instance and shared by every
		// service method below.
		m_oPageStyleMgr = (IPageStyleMgr) DreamFactory.createObjectById("IPageStyleMgr");
		m_oStyleCenterMgr = (IStyleCenterMgr) DreamFactory.createObjectById("IStyleCenterMgr");
		m_oStyleItemMgr = (IStyleItemMgr) DreamFactory.createObjectById("IStyleItemMgr");
	}

	/**
	 * 获取当前登录的用户对象
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * 删除系统页面风格AJAX服务 输入参数：被删除的页面风格ID列表
	 * 
	 * @param _context
	 *            对应SERVICE_METHOD_DELETE
	 * @exception Throwable
	 */
	public void delete(MethodContext _context) throws Throwable {
		// The login user is read once and reused for every rights check in the loop.
		User loginUser = getLoginUser();
		String sPageStyleIds = _context.getObjectIds();
		PageStyles pageStyles = PageStyles.findByIds(loginUser, sPageStyleIds);
		HttpServletRequest hsRequest = _context.getServiceContext().getRequest();
		HttpSession hsSession = null;
		// A session exists only when the call came through an HTTP request; without one, progress
		// and error attributes are simply not recorded.
		if (hsRequest != null) {
			hsSession = hsRequest.getSession();
		}
		// Styles are checked and deleted one at a time, so a missing right on a later style throws
		// after earlier styles in the list were already deleted.
		for (int i = 0; i < pageStyles.size(); i++) {
			PageStyle pageStyle = (PageStyle) pageStyles.getAt(i);
			if (pageStyle != null) {
				boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 13);
				if (!bHasRight) {
					throw new WCMException("您没有权限删除风格【" + pageStyle.getStyleDesc() + "】，");
				}
				if (hsSession != null) {
					// Records which style is being deleted so the session shows the last style
					// touched if the delete fails.
					hsSession.setAttribute("currentPageStyle", "删除页面风格【" + pageStyle.getProperty("STYLEDESC") + "】，");
				}
				try {
					m_oPageStyleMgr.delete(loginUser, pageStyle);
				} catch (Exception e) {
					if (hsSession != null) {
						// The stack trace is stored for the client and the original exception is
						// still rethrown, so the caller sees the failure.
						hsSession.setAttribute("ErrorInfo", e.getStackTrace());
					}
					throw e;
				}
			}
		}
	}

	/**
	 * 查询页面风格AJAX服务方法。 框架调用时自动通过HTTP参数设置过滤条件。
	 * 
	 * @param _context
	 *            对应SERVICE_METHOD_QUERY
	 * @return 见PageStyles
	 * @exception Throwable
	 */
	public Object query(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		WCMFilter theWCMFilter = new WCMFilter(_context.getQueryFilter());
		PageStyles pageStyles = m_oPageStyleMgr.query(theWCMFilter);
		// Walks backwards so removeAt does not shift entries not yet visited; with three styles,
		// removing index 2 leaves indexes 0 and 1 unchanged.
		for (int i = pageStyles.size() - 1; i >= 0; i--) {
			PageStyle pageStyle = (PageStyle) pageStyles.getAt(i);
			if (pageStyle != null) {
				boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 4);
				// 判断是否有查询的权限，如果没有，则不返回
				if (!bHasRight) {// 没有查询权限，则排除，不返回
					// Styles failing right 4 are dropped from the returned collection instead of
					// causing an error.
					pageStyles.removeAt(i, false);
				}
			}
		}
		return pageStyles;
	}

	/**
	 * 保存页面风格AJAX服务方法。 输入参数：要保存的页面风格ID(后台取ObjectId字段)及风格属性。
	 * 
	 * @param _context
	 *            对应SERVICE_METHOD_SAVE
	 * @return 整数值（页面风格ID）
	 * @exception Throwable
	 */
	public int save(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = _context.getObjectId();
		// 判断页面风格是否存在
		PageStyle pageStyle = null;
		// A positive id means editing an existing style, which must exist; any other id builds a
		// new unsaved PageStyle.
		if (nPageStyleId > 0) {
			pageStyle = PageStyle.findById(nPageStyleId);
			if (pageStyle == null) {
				throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");
			}
		} else {
			pageStyle = new PageStyle();
		}
		// Editing is checked against right 12 and creating against right 11, matching the two
		// error messages below.
		int nRightIndex = (nPageStyleId > 0) ? (12) : (11);
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, nRightIndex);
		if (!bHasRight) {
			throw new WCMException("您没有权限" + ((nPageStyleId > 0) ? ("修改风格【" + pageStyle.getStyleDesc() + "】！") : "新建风格！"));
		}
		String[] pLogicFields = new String[] { "ObjectId" };
		if (nPageStyleId > 0) {
			// When editing, StyleName is added to the logic-field list passed to
			// setWCMObjectProperties alongside ObjectId.
			pLogicFields = new String[] { "ObjectId", "StyleName" };
		}
		pageStyle = (PageStyle) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _context, pageStyle, pLogicFields);
		m_oPageStyleMgr.save(getLoginUser(), pageStyle);
		// Setup runs only for an id of exactly 0, after the style has been saved; a negative id
		// takes the new-object branch above but skips this block.
		if (nPageStyleId == 0) {
			// 创建目录
			m_oStyleCenterMgr.createImgesDir(pageStyle);
			// 拷贝系统页面风格
			m_oStyleCenterMgr.copySystemStyle(loginUser, pageStyle);
			// 调整页面设置
			StyleItem oItem = new StyleItem();
			// Each new style gets one template_box_width item of 950px before its style file is
			// first generated.
			oItem.setClassName("template_box_width");
			oItem.setClassValue("950px");
			m_oStyleItemMgr.save(loginUser, pageStyle, oItem);
			// 生成文件
			m_oStyleCenterMgr.createStyleFile(getLoginUser(), pageStyle);
		}
		return pageStyle.getId();
	}

	/**
	 * 保存页面风格的基本样式项 输入参数：要保存的页面风格ID(后台取ObjectId字段)、样式项XML（StyleItemXML）。
	 * 
	 * @param _context
	 *            对应SERVICE_METHOD_SAVE
	 * @return 整数值（页面风格ID）
	 * @exception Throwable
	 */
	public int saveBaseStyle(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = _context.getObjectId();
		// 判断页面风格是否存在
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) {
			throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");
		}
		// 判断是否具有修改风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 12);
		if (!bHasRight) {// 不具有保存权限
			throw new WCMException("您没有权限修改风格【" + pageStyle.getStyleDesc() + "】！");
		}
		// 反序列化数据
		XMLToCMSObj xmlToCMSObj = new XMLToCMSObj(loginUser, new StyleItem());
		// Parses StyleItemXML into StyleItem objects; the object ids collected here decide which
		// stored items survive the next step.
		xmlToCMSObj.parse(_context.getValue("StyleItemXML"));
		// 删除不需要保存的风格对象
		m_oStyleItemMgr.deleteUnuseStyleItems(pageStyle, xmlToCMSObj.getObjectIds());

		// The flag stays true unless every item saved, so cancelUpdate runs only when the loop was
		// left by an exception.
		boolean bException = true;
		try {
			int nSize = xmlToCMSObj.getCMSObjs().length;
			for (int i = 0; i < nSize; i++) {
				StyleItem styleItem = (StyleItem) xmlToCMSObj.getCMSObjs()[i];
				if (styleItem != null) {
					m_oStyleItemMgr.save(loginUser, pageStyle, styleItem);
				}
			}
			bException = false;
		} finally {
			if (bException) {
				xmlToCMSObj.cancelUpdate();
			}
		}
		// Only a WCMException from file generation is logged; the saved items stay and the style
		// id is still returned.
		try {
			// 生成文件
			m_oStyleCenterMgr.createStyleFile(getLoginUser(), pageStyle);
		} catch (WCMException ex) {
			mLogger.error("自动生成样式文件出错：" + ex);
		}
		return pageStyle.getId();
	}

	/**
	 * 保存页面风格的自定义样式
	 * 
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public int saveCustomStyle(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = _context.getObjectId();
		String sCustomStyle = _context.getValue("CustomStyle");
		// 判断页面风格是否存在
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) {
			throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");
		}
		// 判断是否具有修改风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 12);
		if (!bHasRight) {// 不具有保存权限
			throw new WCMException("您没有权限修改风格【" + pageStyle.getStyleDesc() + "】！");
		}
		// The custom CSS text is stored on the style record first, so the regenerated file can
		// include it.
		pageStyle.setCustomStyle(sCustomStyle);
		m_oPageStyleMgr.save(getLoginUser(), pageStyle);
		try {
			// 生成文件
			m_oStyleCenterMgr.createStyleFile(getLoginUser(), pageStyle);
		} catch (WCMException ex) {
			mLogger.error("自动生成样式文件出错：" + ex);
		}
		return pageStyle.getId();
	}

	/**
	 * 保存样式的缩略图
	 * 
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public int saveStyleThumb(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = _context.getObjectId();
		String sStyleThumb = _context.getValue("StyleThumb");
		// 判断页面风格是否存在
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) {
			throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");
		}
		// 判断是否具有修改风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 12);
		if (!bHasRight) {// 不具有保存权限
			throw new WCMException("您没有权限修改风格【" + pageStyle.getStyleDesc() + "】！");
		}
		pageStyle.setStyleThumb(sStyleThumb);
		m_oPageStyleMgr.save(getLoginUser(), pageStyle);
		// The thumbnail is passed to the style-center manager only after the style record has been
		// saved with it; no style file is regenerated here.
		m_oStyleCenterMgr.saveStyleThumb(sStyleThumb);
		return pageStyle.getId();
	}

	/**
	 * 根据ID获取页面风格实例
	 * 
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public Object findById(MethodContext _context) throws Throwable {
		return PageStyle.findById(_context.getObjectId());
	}

	/**
	 * 根据ID列表获取页面风格集合
	 * 
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public Object findByIds(MethodContext _context) throws Throwable {
		return PageStyles.findByIds(getLoginUser(), _context.getObjectIds());
	}

	/**
	 * 导出被定制好的CSS文件
	 * 
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public String exportCssFile(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = _context.getObjectId();
		// 判断页面风格是否存在
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) {
			throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");
		}
		// 判断是否有导出页面风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 4);
		if (!bHasRight) {// 没有导出权限
			throw new WCMException("您没有权限导出风格【" + pageStyle.getStyleDesc() + "】！");
		}
		return m_oStyleCenterMgr.export(pageStyle);
	}

	/**
	 * 导出页面风格ZIP包
	 * 
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public String exportPageStyleZip(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		String sPageStyleIds = _context.getObjectIds();
		PageStyles pageStyles = PageStyles.findByIds(loginUser, sPageStyleIds);
		// 判断是否有导出页面风格的权限
		for (int i = pageStyles.size() - 1; i >= 0; i--) {
			PageStyle pageStyle = (PageStyle) pageStyles.getAt(i);
			if (pageStyle != null) {
				boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 4);
				if (!bHasRight) {// 不具查询权限，则不返回
					pageStyles.removeAt(i, false);
				}
			}
		}

		// A new exporter is obtained from the factory on each call rather than held in a field.
		PageStyleExporter pageStyleExporter = (PageStyleExporter) DreamFactory.createObjectById("PageStyleExporter");
		return pageStyleExporter.export(pageStyles, false);
	}

	/**
	 * 导入页面风格ZIP包，总是返回null
	 * 
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public String importPageStyleZip(MethodContext _context) throws Throwable {
		// 判断是否有新建页面风格的权限
		User loginUser = getLoginUser();
		// There is no target style yet, so the create right 11 is checked against a fresh
		// instance.
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, PageStyle.createNewInstance(), 11);
		if (!bHasRight) {// 不具备新建权限
			throw new WCMException(1002, "您没有新建风格的权限，不能导入风格");
		}
		// 有会话时异步执行页面风格的导入
		SpecialPageStyleImportThread sPageThread = new SpecialPageStyleImportThread(loginUser, _context);
		// With a session the import runs on a new thread and this method returns at once; results
		// then come only from session attributes.
		sPageThread.doExecute();
		return null;
	}

	/**
	 * 判断导入的风格文件包中是否存在与待导入的风格名称相同的风格
	 * 
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public String checkExistPageStyle(MethodContext _context) throws Throwable {
		String sPageStyleZipFile = _context.getValue("PageStyleZipFile");
		// Only checks for a supplied path; the name comparison itself is done by
		// PageStyleImporter.
		if (sPageStyleZipFile != null) {
			PageStyleImporter pageStyleImporter = (PageStyleImporter) DreamFactory.createObjectById("PageStyleImporter");
			return pageStyleImporter.checkPageStyleNameExists(sPageStyleZipFile);
		} else {
			throw new WCMException("要导入的文件为null!");
		}
	}

	/**
	 * 导入用户设计好的CSS文件
	 * 
	 * @param _context
	 * @throws Throwable
	 */
	public void importCssFile(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = _context.getObjectId();
		String sUploadCssFile = _context.getValue("UploadCssFile");
		// 判断页面风格是否存在
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) {
			throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");
		}
		// 判断是否具有修改风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 12);
		if (!bHasRight) {// 不具有保存权限
			throw new WCMException("您没有权限修改风格【" + pageStyle.getStyleDesc() + "】！");
		}
		// Uses the edit right 12, since importing replaces the style's CSS through the
		// style-center manager.
		m_oStyleCenterMgr.importCssFile(pageStyle, sUploadCssFile);
	}

	/**
	 * 根据设置的页面风格生成对应的风格文件
	 * 
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public String makeCssFile(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = _context.getObjectId();
		// 判断页面风格是否存在
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) {
			throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");
		}
		// 判断是否具有预览风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 14);
		if (!bHasRight) {// 不具有预览权限
			throw new WCMException("您没有权限预览风格【" + pageStyle.getStyleDesc() + "】！");
		}
		// Unlike the save methods, any failure here reaches the caller, and the manager's return
		// string is passed back as the result.
		return m_oStyleCenterMgr.createStyleFile(getLoginUser(), pageStyle);
	}

	/**
	 * 类似创建页面风格 1.获取源页面风格 2.新增页面风格 3.复制页面风格设置
	 * 
	 * @param _context
	 * @throws Throwable
	 */
	public int copy(MethodContext _context) throws Throwable {
		
		User loginUser = getLoginUser();
		
		// 获取传入的参数：源页面风格ID和复制风格名称
		int nSourcePageStyleId = _context.getValue("SourcePageStyleId", -1);
		String sStyleName = _context.getValue("StyleName");
		String sStyleDesc = _context.getValue("StyleDesc");
		
		// 判断源页面风格是否存在
		PageStyle sourcePageStyle = PageStyle.findById(nSourcePageStyleId);
		if (sourcePageStyle == null) {
			throw new WCMException("获取系统风格失败！PageStyleId=[" + nSourcePageStyleId + "]");
		}
		String sStyleThumb = sourcePageStyle.getStyleThumb();
		
		
		PageStyle targetPageStyle = new PageStyle();
		targetPageStyle.setStyleName(sStyleName);
		targetPageStyle.setStyleDesc(sStyleDesc);
		// The source thumbnail is carried over only when it is non-empty; the name and description
		// come from the request.
		if(!CMyString.isEmpty(sStyleThumb)){
			targetPageStyle.setStyleThumb(sStyleThumb);
		}
		// 判断是否具有创建页面风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, targetPageStyle, 11);
		if (!bHasRight) {// 不具有创建权限
			throw new WCMException("您没有权限类似创建风格【" + targetPageStyle.getStyleDesc() + "】！");
		}
		// The manager returns the stored copy, whose id is returned to the caller.
		targetPageStyle = m_oPageStyleMgr.copy(getLoginUser(), sourcePageStyle, targetPageStyle);
		return targetPageStyle.getId();
	}

	/**
	 * 校验风格名称是否重复
	 * 
	 * @param _context
	 * @return
	 * @throws WCMException
	 */
	public boolean checkStyleName(MethodContext _context) throws WCMException {
		String sStyleName = _context.getValue("StyleName");
		if (CMyString.isEmpty(sStyleName)) {
			throw new WCMException("必须传入参数风格名称【StyleName】！");
		}
		int nObjectId = _context.getObjectId();
		// The filter targets the XWCMPAGESTYLE table with PageStyleId as its field, and the method
		// answers true when the query's integer result is above zero.
		WCMFilter filter = new WCMFilter("XWCMPAGESTYLE", "", "", "PageStyleId");
		StringBuffer sWhereBuffer = new StringBuffer();
		sWhereBuffer.append("StyleName=?");
		// When editing, the style's own row is excluded so keeping an unchanged name is not a
		// duplicate; id 7 gives "StyleName=? and PageStyleId not in (7)".
		if (nObjectId > 0) {
			sWhereBuffer.append(" and PageStyleId not in (").append(nObjectId).append(")");
		}
		// The name is bound to the ? placeholder rather than concatenated; only the integer id is
		// appended to the where text.
		filter.addSearchValues(sStyleName);
		filter.setWhere(sWhereBuffer.toString());
		if (DBManager.getDBManager().sqlExecuteIntQuery(filter) > 0) {// 风格名称重复
			return true;
		}
		return false;
	}

	/**
	 * 校验风格中文名称是否重复
	 * 
	 * @param _context
	 * @return
	 * @throws WCMException
	 */
	public boolean checkStyleDesc(MethodContext _context) throws WCMException {
		String sStyleDesc = _context.getValue("StyleDesc");
		if (CMyString.isEmpty(sStyleDesc)) {
			throw new WCMException("必须传入参数风格名称【StyleDesc】！");
		}
		int nObjectId = _context.getObjectId();
		WCMFilter filter = new WCMFilter("XWCMPAGESTYLE", "", "", "PageStyleId");
		StringBuffer sWhereBuffer = new StringBuffer();
		sWhereBuffer.append("StyleDesc=?");
		if (nObjectId > 0) {
			sWhereBuffer.append(" and PageStyleId not in (").append(nObjectId).append(")");
		}
		filter.addSearchValues(sStyleDesc);
		filter.setWhere(sWhereBuffer.toString());
		if (DBManager.getDBManager().sqlExecuteIntQuery(filter) > 0) {// 风格中文名称重复
			return true;
		}
		return false;
	}

	/**
	 * 获取风格图片所在目录
	 * 
	 * @param _context
	 * @return
	 * @throws WCMException
	 */
	public String findStyleImageDir(MethodContext _context) throws WCMException {
		int nPageStyleId = _context.getObjectId();
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		// For an id of zero or below a missing style is not an error, and the null style is passed
		// on to the manager.
		if ((nPageStyleId > 0) && (pageStyle == null)) {
			throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");
		}
		return m_oStyleCenterMgr.findStyleImageDir(pageStyle);
	}

	/**
	 * 预览基本样式：根据页面风格生成样式内容
	 * 
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public String makePreviewCssContent(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		// 获取要预览风格的id
		int nPageStyleId = _context.getObjectId();
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) {
			throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");
		}
		// 判断是否具有预览风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 14);
		if (!bHasRight) {// 不具有预览权限
			throw new WCMException("您没有权限预览风格【" + pageStyle.getStyleDesc() + "】！");
		}

		// Returns generated base-style content from the page-style manager without writing a style
		// file.
		return m_oPageStyleMgr.makeBaseStyleContent(pageStyle);
	}

	/**
	 * 根据传入的样式项预览页面风格
	 * 
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public String previewStyle(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		// 获取要预览风格的id
		int nPageStyleId = _context.getObjectId();
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) {
			throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");
		}
		// 判断是否具有预览风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 14);
		if (!bHasRight) {// 不具有预览权限
			throw new WCMException("您没有权限预览风格【" + pageStyle.getStyleDesc() + "】！");
		}
		// 获取样式项参数
		// 反序列化数据
		XMLToCMSObj xmlToCMSObj = new XMLToCMSObj(loginUser, new StyleItem());
		xmlToCMSObj.parse(_context.getValue("StyleItemXML"));
		// 构建虚拟的StyleItems
		StyleItems styleItems = StyleItems.createNewInstance(loginUser);
		int nSize = xmlToCMSObj.getCMSObjs().length;
		for (int i = 0; i < nSize; i++) {
			StyleItem styleItem = (StyleItem) xmlToCMSObj.getCMSObjs()[i];
			if (styleItem != null) {
				// The parsed items are never saved, so each gets a placeholder id from its array
				// position (1, 2, 3...) and is marked as not new; a null entry leaves a gap in the
				// numbering.
				styleItem.setId(i + 1);
				styleItem.setAddMode(false);
				styleItem.setStyleObjId(nPageStyleId);
				// Ties each item to this style using the style id and a fixed object-type value
				// before the preview is built.
				styleItem.setStyleObjType(368170809);
				styleItems.addElement(styleItem);
			}
		}
		return m_oPageStyleMgr.previewStyle(pageStyle, styleItems);
	}

	/**
	 * 查询页面风格列表，不包括默认风格
	 * 
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public PageStyles queryPageStyles(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		// Unlike query, the filter here is fixed and ignores request parameters, apart from
		// excluding id 0.
		String sWhere = "PageStyleId!=0";// 默认风格（即PageStyleId为0的记录）排除
		WCMFilter theWCMFilter = new WCMFilter("", sWhere, "", "");
		PageStyles pageStyles = m_oPageStyleMgr.query(theWCMFilter);
		for (int i = pageStyles.size() - 1; i >= 0; i--) {
			PageStyle pageStyle = (PageStyle) pageStyles.getAt(i);
			if (pageStyle != null) {
				boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 4);
				if (!bHasRight) {// 不具查询权限，则排除不返回
					pageStyles.removeAt(i, false);
				}
			}
		}
		return pageStyles;
	}

	/**
	 * 保存非基本风格属性的页面风格信息
	 * 
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public int savePageOtherStyle(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = _context.getObjectId();
		// 判断页面风格是否存在
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) {
			throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");
		}
		// 判断是否具有修改风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 12);
		if (!bHasRight) {// 不具有保存权限
			throw new WCMException("您没有权限修改风格【" + pageStyle.getStyleDesc() + "】！");
		}
		// 反序列化数据
		XMLToCMSObj xmlToCMSObj = new XMLToCMSObj(loginUser, new StyleItem());
		xmlToCMSObj.parse(_context.getValue("StyleItemXML"));
		// 删除不需要保存的风格项对象
		m_oStyleItemMgr.deleteUnusePageOtherStyleItems(pageStyle, xmlToCMSObj.getObjectIds());
		boolean bException = true;
		try {
			int nSize = xmlToCMSObj.getCMSObjs().length;
			for (int i = 0; i < nSize; i++) {
				StyleItem styleItem = (StyleItem) xmlToCMSObj.getCMSObjs()[i];
				if (styleItem != null) {
					m_oStyleItemMgr.savePageOtherStyleItem(loginUser, pageStyle, styleItem);
				}
			}
			bException = false;
		} finally {
			if (bException) {
				xmlToCMSObj.cancelUpdate();
			}
		}
		try {
			// 生成文件
			m_oStyleCenterMgr.createStyleFile(getLoginUser(), pageStyle);
		} catch (WCMException ex) {
			mLogger.error("自动生成样式文件出错：" + ex);
		}
		return pageStyle.getId();
	}

	/**
	 * 查询已经上传的所有图片列表
	 * 
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public ArrayList queryUploadImageFileList(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		// 判断页面风格是否存在
		int nPageStyleId = _context.getObjectId();
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) {
			throw new WCMException("页面风格[PageStyleId=" + nPageStyleId + "]不存在！");
		}
		// 判断是否有预览页面风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 14);
		if (!bHasRight) {// 没有预览权限
			throw new WCMException("您没有权限查看属于风格【" + pageStyle.getStyleDesc() + "】的图片！");
		}
		// 获取过滤的扩展名
		String sFilterExts = _context.getValue("FilterExts");
		ArrayList resultList = new ArrayList();
		// A separate manager instance is built here instead of using m_oStyleCenterMgr; both come
		// from the same factory id.
		IStyleCenterMgr styleCenterMgr = (IStyleCenterMgr) DreamFactory.createObjectById("IStyleCenterMgr");
		String sStyleImagePath = styleCenterMgr.findStyleImageDir(pageStyle);
		// A null directory yields an empty list rather than an error.
		if (sStyleImagePath == null) {
			return resultList;
		}
		// 风格图片所在目录
		File uploadImageFolder = new File(sStyleImagePath);
		// File.listFiles returns null when the path is not a readable directory, handled by the
		// else branch.
		File[] fs = uploadImageFolder.listFiles();
		if (fs != null) {
			for (int i = 0; i < fs.length; i++) {
				File aFile = fs[i];
				if (aFile == null) {
					continue;
				}
				if (aFile.isDirectory()) {
					continue;
				}
				// Without FilterExts every plain file is returned; with it only files whose
				// extension is listed are kept.
				if (sFilterExts != null) {// 忽略过滤掉的扩展名文件
					if (ignoreFile(aFile, sFilterExts)) {
						continue;
					}
				}
				resultList.add(aFile);
			}
		} else {
			return resultList;
		}
		return resultList;
	}

	/**
	 * 判断文件是否需要过滤(通过扩展名判断)
	 * 
	 * @param _aFile
	 *            任意文件
	 * @param _sFilterExts
	 *            以逗号隔开的扩展名列表
	 * @return 返回true表示需要过滤掉，否则返回false
	 */
	private boolean ignoreFile(File _aFile, String _sFilterExts) {
		if ((_aFile == null) || (_sFilterExts == null)) {
			return true;
		}
		// Wrapping both sides in commas makes matching whole-entry only: with "png,gif", ".png"
		// matches ",png,gif," but ".pn" does not.
		_sFilterExts = "," + _sFilterExts + ",";
		String sFileName = _aFile.getName();
		// The extension starts after the first period, so "logo.min.png" yields "min.png", which a
		// filter of "png" does not contain, so the file is ignored.
		int nPeriodIndex = sFileName.indexOf(".");
		// Names with no period or ending in a period have no extension and are always filtered
		// out.
		if ((nPeriodIndex < 0) || sFileName.endsWith(".")) {
			return true;
		}
		String sFileExt = "," + sFileName.substring(nPeriodIndex + 1) + ",";
		// The match is case-sensitive, and an empty filter string becomes ",," and so matches no
		// extension.
		if (_sFilterExts.indexOf(sFileExt) < 0) {
			return true;
		}
		return false;
	}

	/**
	 * 删除已经上传的图片文件
	 * 
	 * @param _context
	 * @throws Throwable
	 */
	public void deleteUploadImages(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		// 判断页面风格是否存在
		int nPageStyleId = _context.getObjectId();
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) {
			throw new WCMException("页面风格[PageStyleId=" + nPageStyleId + "]不存在！");
		}
		// 判断是否有删除页面风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 13);
		if (!bHasRight) {// 没有删除权限
			throw new WCMException("您没有权限删除属于风格【" + pageStyle.getStyleDesc() + "】的图片！");
		}
		// 获取要删除文件名列表，多个文件之间以逗号隔开
		String sDeleteImgNames = _context.getValue("DeleteImgNames");
		IStyleCenterMgr styleCenterMgr = (IStyleCenterMgr) DreamFactory.createObjectById("IStyleCenterMgr");
		String sStyleImagePath = styleCenterMgr.findStyleImageDir(pageStyle);
		if (sStyleImagePath == null) {
			throw new WCMException("获取页面风格[Id=" + nPageStyleId + "]的上传文件路径为null！");
		}
		// 风格图片所在目录
		File uploadImageFolder = new File(sStyleImagePath);
		if ((uploadImageFolder == null) || !uploadImageFolder.exists()) {
			throw new WCMException("页面风格[Id=" + nPageStyleId + "]所对应的上传文件路径[" + sStyleImagePath + "]不存在！");
		}
		File[] fs = uploadImageFolder.listFiles();
		String sOneFileName = null;
		// Comma wrapping gives exact name matching: ",a.png,b.gif," contains ",b.gif," but not
		// ",a.pn,".
		sDeleteImgNames = "," + sDeleteImgNames + ",";
		for (int i = 0; i < fs.length; i++) {
			File aFile = fs[i];
			if (aFile == null) {
				continue;
			}
			if (aFile.isDirectory()) {
				continue;
			}
			sOneFileName = "," + aFile.getName() + ",";
			// Only plain files directly in the image directory whose full name is in the list are
			// deleted; subdirectories are skipped.
			if (sDeleteImgNames.indexOf(sOneFileName) >= 0) {// 文件在待删除列表中
				aFile.delete();
			}
		}
		return;
	}

	/**
	 * 专题风格导入的异步执行处理类
	 */
	private class SpecialPageStyleImportThread extends Thread {

		/** 方法调用的上下文 */
		private MethodContext methodContext = null;

		/** 执行导入操作的用户 */
		private User loginUser = null;

		/** 导入结果标识 */
		private int nSuccess = 0;

		/** 会话相关的 */
		private HttpSession m_oSession = null;

		/**
		 * 
		 * @param _currUser
		 *            执行导入的用户
		 * @param _methodContext
		 *            方法调用的上下文
		 */
		public SpecialPageStyleImportThread(User _currUser, MethodContext _methodContext) {
			methodContext = _methodContext;
			HttpServletRequest oRequest = _methodContext.getServiceContext().getRequest();
			if (oRequest != null) {
				// The session is captured here on the request thread, and its presence later
				// decides between asynchronous and synchronous execution.
				m_oSession = oRequest.getSession();
			}
			loginUser = _currUser;
		}

		/**
		 * 开启操作执行：有会话时异步执行，否则同步执行
		 */
		public void doExecute() {
			// start runs run on a new thread; without a session, run executes on the calling
			// thread and blocks until the import ends.
			if (m_oSession != null) {
				start();
			} else {
				mLogger.info("正在进行专题风格的初始化操作，初始化时间较长，请耐心等待...");
				run();
			}
		}

		/**
		 * 执行页面风格导入，并将结果写入会话
		 */
		@Override
		public void run() {
			User previousContextUser = null;
			try {
				try {
					// Any failure reading the current context user is ignored, leaving nothing to
					// restore in the finally block.
					previousContextUser = ContextHelper.getLoginUser();
				} catch (Exception e) {
				}
				// A new thread has no login context, so the importing user is installed before the
				// importer runs.
				ContextHelper.initContext(loginUser);
				if (m_oSession != null) {
					// isSuccess is reset to 0 first, so a client polling the session sees no stale
					// result from an earlier import.
					m_oSession.setAttribute("isSuccess", new Integer(nSuccess));
					m_oSession.setAttribute("currentPageStyle", "保存页面风格，");
					ContextHelper.setArg(5, m_oSession);
				}

				// 获取导入文件
				String sPageStyleZipFile = methodContext.getValue("PageStyleZipFile");
				// 获取导入模式
				int nImportMode = methodContext.getValue("ImportMode", 1);
				// 获取子风格导入模式
				int nSubStyleImportMode = methodContext.getValue("SubStyleImportMode", 1);
				if (sPageStyleZipFile == null) {
					throw new WCMException("要导入的文件为null!");
				}
				PageStyleImporter pageStyleImporter = new PageStyleImporter();
				Reports importReports = pageStyleImporter.importFromFile(sPageStyleZipFile, nImportMode, nSubStyleImportMode);
				if (importReports == null) {
					// Returning here still runs the finally block, so the context is cleared and
					// the previous user restored.
					return;
				}
				if (m_oSession != null) {
					ArrayList successList = importReports.getExtraData();
					if ((successList == null) || (successList.size() == 0)) {
						// 没有任何子风格导入成功
						m_oSession.setAttribute("isSuccess", new Integer(2));
						return;
					}
					StringBuffer sbSuccessResult = new StringBuffer();
					boolean bFirstAppend = true;
					// Joins the non-empty entries with commas; ["a", "", null, "b"] gives "a,b".
					for (int i = 0; i < successList.size(); i++) {
						String sOneResult = (String) successList.get(i);
						if ((sOneResult == null) || "".equals(sOneResult)) {
							continue;
						}
						if (!bFirstAppend) {
							sbSuccessResult.append(",");
						}
						sbSuccessResult.append(sOneResult);
						bFirstAppend = false;
					}
					// If every entry was empty, the method returns with isSuccess still 0.
					if (bFirstAppend) {
						// 没有任何子风格导入成功
						return;
					}
					m_oSession.setAttribute("SuccessInfo", sbSuccessResult.toString());
					nSuccess = 1;
					m_oSession.setAttribute("isSuccess", new Integer(nSuccess));
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (m_oSession != null) {
					// Only the exception message goes to the session here, unlike delete, which
					// stores the stack trace.
					m_oSession.setAttribute("ErrorInfo", e.getMessage());
				}
			} finally {
				// Clearing then restoring matters in the synchronous case, where this runs on the
				// request thread that owned the previous user.
				ContextHelper.clear();
				if (previousContextUser != null) {
					ContextHelper.setLoginUser(previousContextUser);
				}
			}
		}
	}

}
