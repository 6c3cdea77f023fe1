/*
 * Serves page style requests. Most methods read an id or values from the MethodContext, load the
 * style through PageStyle.findById or PageStyles.findByIds, and call SpecialAuthServer.hasRight
 * with a numeric right index before passing work to one of three managers built once in the
 * constructor, or before working on image files directly. Saving style items parses StyleItem XML,
 * deletes stored items that are missing from the parsed set, saves the rest, and then rebuilds the
 * style file, only logging a WCMException from that last step. Deletes and imports report progress
 * and errors through the HttpSession attributes "currentPageStyle", "ErrorInfo", "isSuccess" and
 * "SuccessInfo" whenever the request has a session. Zip imports run in the inner thread class, in
 * the background when a session exists and inline otherwise.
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
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.webframework.context.MethodContext;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 页面风格 Service Provider
 */
public class PageStyleServiceProvider implements
		IPageStyleServiceProvider
{
	/**
	 * Written to only when rebuilding a style file fails after a save and when an import runs
	 * without a session.
	 */
	private static transient Logger mLogger = Logger.getLogger(PageStyleServiceProvider.class);
	
	/**
	 * The three manager fields are set once in the constructor and never reassigned, so every call
	 * on this instance shares the same manager objects.
	 */
	private IPageStyleMgr m_oPageStyleMgr = null;
	private IStyleCenterMgr m_oStyleCenterMgr = null;
	private IStyleItemMgr m_oStyleItemMgr = null;
	public PageStyleServiceProvider()	{
		// Each manager is looked up by a string id, and the result is cast. If an id maps to an
		// object of another type, construction fails with a ClassCastException.
		m_oPageStyleMgr = (IPageStyleMgr) DreamFactory.createObjectById("IPageStyleMgr");
		m_oStyleCenterMgr = (IStyleCenterMgr) DreamFactory.createObjectById("IStyleCenterMgr");
		m_oStyleItemMgr = (IStyleItemMgr) DreamFactory.createObjectById("IStyleItemMgr");		
	}

	/**
	 * 获取当前的登陆用户
	 * @return 当前用户
	 */
	private User getLoginUser()
	{
		// Every public method gets its user from here. The import thread is the exception: it is
		// handed the user when it is built and binds that user to its own context in run.
		return ContextHelper.getLoginUser();
	}

	@Override
	public void delete(MethodContext context) throws Throwable {
		// Rights are checked one style at a time inside the loop. If a style is refused, the
		// exception stops the loop, and any styles earlier in the id list are already deleted.
		User loginUser = getLoginUser();
		String sPageStyleIds = context.getObjectIds();
		PageStyles pageStyles = PageStyles.findByIds(loginUser, sPageStyleIds);

		HttpServletRequest hsRequest = context.getServiceContext().getRequest();
		HttpSession hsSession = null;
		// The request can be null when there is no HTTP call behind the context. In that case no
		// progress or error is written anywhere.
		if(hsRequest != null){
			hsSession = hsRequest.getSession();
		} 
		
		for (int i = 0; i < pageStyles.size(); i++) {
			PageStyle pageStyle = (PageStyle) pageStyles.getAt(i);
			if (pageStyle != null) {
				// 判断是否具有权限
				boolean bHasRight = SpecialAuthServer.hasRight(loginUser,
						pageStyle, 13);
				if (!bHasRight) {
					throw new WCMException("您没有权限删除风格【"
							+ pageStyle.getStyleDesc() + "】，");
				}
				//添加进度展示
				if(hsSession != null){
					// Each style overwrites this attribute, so the session only ever holds the
					// style currently being deleted.
					hsSession.setAttribute("currentPageStyle", "删除页面风格【" + pageStyle.getProperty("STYLEDESC") + "】，");
				}
				// A failing delete does not stop the loop and is not rethrown. Its stack trace
				// array replaces any earlier "ErrorInfo" value, so only the last failure is kept.
				try {
					m_oPageStyleMgr.delete(loginUser, pageStyle);
				} catch (Exception e) {
					if(hsSession != null){
						hsSession.setAttribute("ErrorInfo", e.getStackTrace());
					} 
				}
			}
		}
	}

	@Override
	public Object query(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		WCMFilter extraFilter = new WCMFilter(context.getQueryFilter());
		PageStyles pageStyles = m_oPageStyleMgr.query(extraFilter);

		// The loop runs from the end so that removeAt does not shift entries it has not reached
		// yet. For example, with three styles, removing index 2 leaves indexes 0 and 1 in place
		// for the next steps.
		for (int i = pageStyles.size() - 1; i >= 0; i--) {
			PageStyle pageStyle = (PageStyle) pageStyles.getAt(i);
			if (pageStyle != null) {
				// 判断是否具有权限
				boolean bHasRight = SpecialAuthServer.hasRight(loginUser,
						pageStyle,
						4);
				if (!bHasRight) {
					// 如果没有权限，则从结果集中删除该风格对象
					pageStyles.removeAt(i, false);
				}
			}
		}

		return pageStyles;
	}

	@Override
	public int save(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = context.getObjectId();
		PageStyle pageStyle = null; 
		// A positive id edits an existing style, and the lookup must succeed. An id of 0 or below
		// builds a new PageStyle in memory.
		if (nPageStyleId > 0) {
			pageStyle = PageStyle.findById(nPageStyleId);
			if (pageStyle == null) { throw new WCMException( "获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");}
		} else {
			pageStyle = new PageStyle();
		}
		
		// 修改已有风格与新建风格使用不同的权限位
		int nRightIndex = (nPageStyleId > 0?12:11); 

		// 判断是否具有权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, nRightIndex);
		// The message uses the same positive-id test as the right index, so it names the style on
		// edit and reports a refused creation otherwise.
		if (!bHasRight) {
			throw new WCMException("您没有权限" + (nPageStyleId > 0?("修改风格【" + pageStyle.getStyleDesc() + "】！"):"新建风格！"));
		} 
		
		// The array goes to setWCMObjectProperties as the logic fields. A new style lists only
		// ObjectId, so a StyleName taken from the request is applied. An edit also lists
		// StyleName.
		String[] pLogicFields = {"ObjectId"};
		if(nPageStyleId > 0){
			// 修改已有风格时，风格名称不从请求中设置
			pLogicFields = new String[]{"ObjectId", "StyleName"};
		}
		// The request values are copied onto the loaded or new object before it is saved. After
		// the save, getId returns the id that was stored.
		pageStyle = (PageStyle) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, context, pageStyle, pLogicFields);
		m_oPageStyleMgr.save(getLoginUser(), pageStyle);

		// Only an id of exactly 0 runs this setup block. A negative id also builds a new style
		// above, but it skips the folder, the image copy, the default width item and the style
		// file.
		if (nPageStyleId == 0)
		{
			// 创建样式图片文件夹结构、复制系统风格图片
			m_oStyleCenterMgr.createImgesDir(pageStyle);
			// The image folder is created before the system style is copied in. The style file is
			// built last, after the default width item "template_box_width" = "950px" has been
			// saved.
			m_oStyleCenterMgr.copySystemStyle(loginUser, pageStyle);
			// 页面宽度默认值是950px
			StyleItem oItem = new StyleItem();
			oItem.setClassName("template_box_width");
			oItem.setClassValue("950px");
			m_oStyleItemMgr.save(loginUser, pageStyle, oItem);
			// 创建风格样式文件
			m_oStyleCenterMgr.createStyleFile(getLoginUser(), pageStyle);
		}

		return pageStyle.getId();
	}

	/**
	 * 保存风格项
	 * 
	 * @param context
	 *            请求上下文，StyleItemXML为风格项集合（XML)
	 * @return 风格对象ID
	 */
	public int saveBaseStyle(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = context.getObjectId();
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) { throw new WCMException( "获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");}
		
		// 判断是否有修改风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 12);
		if (!bHasRight) {
			throw new WCMException("您没有权限修改风格【" + pageStyle.getStyleDesc() + "】！");
		} 
		
		// The parser turns the StyleItemXML value into StyleItem objects. getObjectIds gives the
		// ids of the submitted items, and those decide which stored items survive.
		XMLToCMSObj xmlToCMSObj = new XMLToCMSObj(loginUser, new StyleItem());
		xmlToCMSObj.parse(context.getValue("StyleItemXML"));
		// 清理无用的样式项
		m_oStyleItemMgr.deleteUnuseStyleItems(pageStyle, xmlToCMSObj.getObjectIds());
		// The flag is cleared only after every item has saved. Any exception, checked or not,
		// leads the finally block to call cancelUpdate, and the exception still propagates to the
		// caller.
		boolean bException = true;
		try {
			int nSize = xmlToCMSObj.getCMSObjs().length;
			for (int i = 0; i < nSize; i++){
				StyleItem styleItem = (StyleItem) xmlToCMSObj.getCMSObjs()[i];
				if (styleItem != null) {
					m_oStyleItemMgr.save(loginUser, pageStyle, styleItem);
				}
			}
			bException = false;
		} finally {
			if (bException) {
				// 如果中途出现异常则取消更新
				xmlToCMSObj.cancelUpdate();
			}
		}
		
		// Only a WCMException from rebuilding the file is logged and swallowed, leaving the saved
		// items in place. Other exception types still propagate.
		try{
			// 创建风格样式文件
			m_oStyleCenterMgr.createStyleFile(getLoginUser(), pageStyle);
		}catch(WCMException ex){
			mLogger.error("自动生成样式文件出错："+ex);
		}

		return pageStyle.getId();
	}

	/**
	 * 保存自定义风格
	 * 
	 * @param context
	 *            请求上下文，CustomStyle为自定义风格内容
	 * @return 风格对象ID
	 */
	public int saveCustomStyle(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = context.getObjectId();
		String sCustomStyle = context.getValue("CustomStyle");
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) { throw new WCMException( "获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");}
		
		// 判断是否有修改风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 12);
		if (!bHasRight) {
			throw new WCMException("您没有权限修改风格【" + pageStyle.getStyleDesc() + "】！");
		} 

		// The CustomStyle value is stored as received, then the style record is saved and the
		// style file is rebuilt.
		pageStyle.setCustomStyle(sCustomStyle);
		m_oPageStyleMgr.save(getLoginUser(), pageStyle);

		try{
			// 创建风格样式文件
			m_oStyleCenterMgr.createStyleFile(getLoginUser(), pageStyle);
		}catch(WCMException ex){
			mLogger.error("自动生成样式文件出错："+ex);
		}

		return pageStyle.getId();
	}

	/**
	 * 保存风格缩略图
	 * 
	 * @param context
	 *            请求上下文，StyleThumb为缩略图
	 * @return 风格对象ID
	 */
	public int saveStyleThumb(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = context.getObjectId();
		String sStyleThumb = context.getValue("StyleThumb");
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) { throw new WCMException( "获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");}
		
		// 判断是否有修改风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 12);
		if (!bHasRight) {
			throw new WCMException("您没有权限修改风格【" + pageStyle.getStyleDesc() + "】！");
		} 

		pageStyle.setStyleThumb(sStyleThumb);
		m_oPageStyleMgr.save(getLoginUser(), pageStyle);

		// The thumb value is handed on after the style record is saved. A failure here propagates,
		// and the record is already saved by then.
		m_oStyleCenterMgr.saveStyleThumb(sStyleThumb);

		return pageStyle.getId();
	}

	@Override
	public Object findById(MethodContext context) throws Throwable {
		// Neither lookup checks rights, unlike the export and modify paths.
		return PageStyle.findById(context.getObjectId());
	}

	@Override
	public Object findByIds(MethodContext context) throws Throwable {
		return PageStyles.findByIds(getLoginUser(), context.getObjectIds());
	}
	/**
	 * 导出指定风格的Css样式文件
	 * @param context
	 * @return
	 * @throws Throwable 
	 */
	@Override
	public String exportCssFile(MethodContext context) throws Throwable{
		User loginUser = getLoginUser();
		int nPageStyleId = context.getObjectId();
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) { throw new WCMException( "获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");}
		
		// 判断是否有导出风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 4);
		if (!bHasRight) {
			throw new WCMException("您没有权限导出风格【" + pageStyle.getStyleDesc() + "】！");
		} 
		return m_oStyleCenterMgr.export(pageStyle);
	}
	/**
	 * 导出风格为ZIP包
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public String exportPageStyleZip(MethodContext context) throws Throwable{
		User loginUser = getLoginUser();
		String sPageStyleIds = context.getObjectIds();
		// 查询风格列表
		PageStyles pageStyles = PageStyles.findByIds(loginUser, sPageStyleIds);
		
		// Unlike delete, a style the user has no right to is silently dropped from the export
		// rather than causing an exception.
		for (int i = pageStyles.size() - 1; i >= 0; i--) {
			PageStyle pageStyle = (PageStyle) pageStyles.getAt(i);
			if (pageStyle != null) {
				// 判断是否具有权限
				boolean bHasRight = SpecialAuthServer.hasRight(loginUser,
						pageStyle,
						4);
				if (!bHasRight) {
					// 如果没有权限，则从结果集中删除该风格对象
					pageStyles.removeAt(i, false);
				}
			}
		}
		
		// A new exporter is created from the factory for every call.
		PageStyleExporter pageStyleExporter = (PageStyleExporter) DreamFactory.createObjectById("PageStyleExporter");
		return pageStyleExporter.export(pageStyles,false);
		
	}
	/**
	 * 导入风格Zip包
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public String importPageStyleZip(MethodContext context) throws Throwable{
		User loginUser = getLoginUser();
		// 判断是否有新建风格权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, 
				PageStyle.createNewInstance(), 
				11);
		if (!bHasRight)
			throw new WCMException(1002,
					"您没有新建风格的权限，不能导入风格");		
		// The method always returns null. With a session, the import runs in the background and
		// its outcome is read from session attributes. Without one, the import finishes before
		// this method returns.
		SpecialPageStyleImportThread sPageThread = new PageStyleServiceProvider.SpecialPageStyleImportThread(loginUser,context);
		sPageThread.doExecute();
		return null;
	}
	
	public String checkExistPageStyle(MethodContext context) throws Throwable {
		// No right is checked here. Only a missing PageStyleZipFile value is rejected before the
		// importer checks for existing style names.
		String sPageStyleZipFile = (String)context.getValue("PageStyleZipFile");
		if (sPageStyleZipFile == null) { throw new WCMException( "要导入的文件为null!");}
		PageStyleImporter pageStyleImporter = (PageStyleImporter) DreamFactory.createObjectById("PageStyleImporter");
		return pageStyleImporter.checkPageStyleNameExists(sPageStyleZipFile);
	   
	}
	/**
	 * 导入指定风格的Css样式文件
	 * @param context
	 * @throws Throwable 
	 */
	public void importCssFile(MethodContext context) throws Throwable {
		int nPageStyleId = context.getObjectId(); 
		String sUploadCssFile = context.getValue("UploadCssFile");
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) { throw new WCMException( "获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");}
		
		// 判断是否有修改风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(getLoginUser(), pageStyle, 12);
		if (!bHasRight) {
			throw new WCMException("您没有权限修改风格【" + pageStyle.getStyleDesc() + "】！");
		} 
		
		// The right is checked with a fresh getLoginUser call before the manager imports the
		// UploadCssFile value into this style.
		m_oStyleCenterMgr.importCssFile(pageStyle, sUploadCssFile);
	}
	
	/**
	 * 生成并输出指定风格的Css样式文件
	 * @return String
	 */
	@Override
	public String makeCssFile(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = context.getObjectId();
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) { throw new WCMException( "获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");}
		
		// 判断是否有预览风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 14);
		if (!bHasRight) {
			throw new WCMException("您没有权限预览风格【" + pageStyle.getStyleDesc() + "】！");
		} 
		
		// Returns whatever createStyleFile returns. Here a WCMException propagates to the caller
		// instead of being logged as in the save methods.
		return m_oStyleCenterMgr.createStyleFile(getLoginUser(), pageStyle);
	}

	/**
	 * AJAX控制类，复制风格处理
	 * @param context
	 * @return
	 * @throws Throwable 
	 */
	@Override
	public int copy(MethodContext context) throws Throwable {
		// 获取当前登陆用户对象
		User loginUser = getLoginUser();
		// Defaults to -1 when SourcePageStyleId is absent, and -1 is then passed to findById like
		// any other id.
		int nSourcePageStyleId = context.getValue("SourcePageStyleId", -1);
		String sStyleName = context.getValue("StyleName");
		String sStyleDesc = context.getValue("StyleDesc");
		PageStyle sourcePageStyle = PageStyle.findById(nSourcePageStyleId);
		if (sourcePageStyle == null) { throw new WCMException( "获取系统风格失败！PageStyleId=[" + nSourcePageStyleId + "]");}
		String sStyleThumb = sourcePageStyle.getStyleThumb();
		
		PageStyle targetPageStyle = new PageStyle();
		targetPageStyle.setStyleName(sStyleName);
		targetPageStyle.setStyleDesc(sStyleDesc);
		// The source thumb is carried over only when it is non-empty. Name and description always
		// come from the request.
		if(!CMyString.isEmpty(sStyleThumb)){
			targetPageStyle.setStyleThumb(sStyleThumb);
		}

		// 判断是否有【新建风格】的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser,
				targetPageStyle,
				11);
		if (!bHasRight) {
			throw new WCMException("您没有权限类似创建风格【" + targetPageStyle.getStyleDesc() + "】！");
		} 
		targetPageStyle = m_oPageStyleMgr.copy(getLoginUser(), sourcePageStyle, targetPageStyle);
		return targetPageStyle.getId();
	}

	/**
	 * 检测风格名称是否重复
	 * 
	 * @param context
	 *            请求上下文，StyleName为风格名称
	 * @return true-重复，false-不重复
	 * @throws WCMException
	 */
	public boolean checkStyleName(MethodContext context) throws WCMException{
		String sStyleName = context.getValue("StyleName");
		if(CMyString.isEmpty(sStyleName)){
			throw new WCMException("必须传入参数风格名称【StyleName】！");
		}		
		int nObjectId = context.getObjectId();

		// Counts rows of XWCMPAGESTYLE that match the where clause built below. StyleName is bound
		// as a search value rather than written into the SQL text.
		WCMFilter filter = new WCMFilter("XWCMPAGESTYLE", "", "", "PageStyleId");
		StringBuffer sWhereBuffer = new StringBuffer();
		sWhereBuffer.append("StyleName=?");
		// When editing, the style's own row is excluded so that keeping an unchanged name is not
		// reported as a duplicate. For id 7 the clause becomes "StyleName=? and PageStyleId not in
		// (7)".
		if (nObjectId > 0) {
			sWhereBuffer.append(" and PageStyleId not in (" + nObjectId
					+ ")");
		}
		filter.addSearchValues(sStyleName);
		filter.setWhere(sWhereBuffer.toString());

		// Returns true as soon as any other row matches. No right is checked in either name or
		// description check.
		return DBManager.getDBManager().sqlExecuteIntQuery(filter) > 0;
	}

	/**
	 * 检测风格描述是否重复
	 * 
	 * @param context
	 *            请求上下文，StyleDesc为风格描述
	 * @return true-重复，false-不重复
	 * @throws WCMException
	 */
	public boolean checkStyleDesc(MethodContext context) throws WCMException{
		String sStyleDesc = context.getValue("StyleDesc");
		if(CMyString.isEmpty(sStyleDesc)){
			throw new WCMException("必须传入参数风格名称【StyleDesc】！");
		}		
		
		int nObjectId = context.getObjectId();

		WCMFilter filter = new WCMFilter("XWCMPAGESTYLE", "", "", "PageStyleId");
		StringBuffer sWhereBuffer = new StringBuffer();
		sWhereBuffer.append("StyleDesc=?");
		if (nObjectId > 0) {
			sWhereBuffer.append(" and PageStyleId not in (" + nObjectId
					+ ")");
		}
		filter.addSearchValues(sStyleDesc);
		filter.setWhere(sWhereBuffer.toString());

		return DBManager.getDBManager().sqlExecuteIntQuery(filter) > 0;
	} 

	/**
	 * 根据风格对象，查找风格图片路径
	 * 
	 * @param context
	 *            请求上下文，ObjectId为页面风格ID
	 * @return 风格路径
	 * @throws WCMException
	 */
	public String findStyleImageDir(MethodContext context) throws WCMException{
		int nPageStyleId =context.getObjectId();
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		// A missing style raises only when the id is positive. An id of 0 or below passes a null
		// style on to findStyleImageDir.
		if (nPageStyleId > 0 && pageStyle == null){ throw new WCMException( "获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");}
		return m_oStyleCenterMgr.findStyleImageDir(pageStyle);
	} 

	/**
	 * 生成当前风格，基础风格（不包括子风格）样式清单的CSS代码
	 * @param context
	 * @return
	 * @throws Throwable 
	 */
	public String makePreviewCssContent(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = context.getObjectId();
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) { throw new WCMException( "获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");}
		// 判断是否有预览风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 14);
		if (!bHasRight) {
			throw new WCMException("您没有权限预览风格【" + pageStyle.getStyleDesc() + "】！");
		} 
		// Builds the base style CSS text (without sub styles, per the method comment) through the
		// page style manager instead of writing a style file.
		return m_oPageStyleMgr.makeBaseStyleContent(pageStyle);
	}

	/**
	 * 预览风格（真实路径）
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public String previewStyle(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = context.getObjectId();
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) { throw new WCMException( "获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");}
		// 判断是否有预览风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 14);
		if (!bHasRight) {
			throw new WCMException("您没有权限预览风格【" + pageStyle.getStyleDesc() + "】！");
		} 
		
		// 取得临时风格样式项清单
		XMLToCMSObj xmlToCMSObj = new XMLToCMSObj(loginUser, new StyleItem());
		xmlToCMSObj.parse(context.getValue("StyleItemXML"));
		StyleItems styleItems = StyleItems.createNewInstance(loginUser);
		int nSize = xmlToCMSObj.getCMSObjs().length;
		for (int i = 0; i < nSize; i++){
			StyleItem styleItem = (StyleItem) xmlToCMSObj.getCMSObjs()[i];
			if (styleItem != null) {
				// 设置临时ID
				styleItem.setId(i+1);
				styleItem.setAddMode(false);	//设置为非新增
				// 与父风格ID一致
				styleItem.setStyleObjId(nPageStyleId);
				// Each item is tagged with the fixed type value used here, alongside the owning
				// style id set just above.
				styleItem.setStyleObjType(368170809); 
				styleItems.addElement(styleItem);
			}
		}
		
		return m_oPageStyleMgr.previewStyle(pageStyle, styleItems);
	}
   
	/**
	 * 查询当前用户有权限的页面风格
	 * 
	 * @param _context
	 * @return
	 * @throws Throwable 
	 */
	public PageStyles queryPageStyles(MethodContext _context) throws Throwable{
		User loginUser = getLoginUser();
		
		// The filter excludes the row with PageStyleId 0. The backward loop below then drops any
		// style that is refused right index 4.
		String sWhere = "PageStyleId!=0";
		// 1.设定查询条件
		WCMFilter filter = new WCMFilter("",sWhere,"","");

		// 2.执行查询方法
		PageStyles pageStyles = m_oPageStyleMgr.query(filter);

		// 3.查询结果过滤
		// 在列表排列中，删除当前用户没有权限的对象
		for (int i = pageStyles.size() - 1; i >= 0; i--) {
			PageStyle pageStyle = (PageStyle) pageStyles.getAt(i);
			if (pageStyle != null) {
				// 判断是否具有权限
				boolean bHasRight = SpecialAuthServer.hasRight(loginUser,
						pageStyle,
						4);
				if (!bHasRight) {
					// 如果没有权限，则从结果集中删除该风格对象
					pageStyles.removeAt(i, false);
				}
			}
		}

		// 4.返回过滤后的风格集合对象
		return pageStyles;
	}


	/**
	 * 保存 栏目/服务号/组件/表单 风格项
	 * 
	 */
	public int savePageOtherStyle(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = context.getObjectId();
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if (pageStyle == null) { throw new WCMException( "获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");}
		
		// 判断是否有修改风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 12);
		if (!bHasRight) {
			throw new WCMException("您没有权限修改风格【" + pageStyle.getStyleDesc() + "】！");
		} 
		
		XMLToCMSObj xmlToCMSObj = new XMLToCMSObj(loginUser, new StyleItem());
		xmlToCMSObj.parse(context.getValue("StyleItemXML"));
		// 清理无用的样式项
		m_oStyleItemMgr.deleteUnusePageOtherStyleItems(pageStyle, xmlToCMSObj.getObjectIds());
		boolean bException = true;
		try {
			int nSize = xmlToCMSObj.getCMSObjs().length;
			for (int i = 0; i < nSize; i++){
				StyleItem styleItem = (StyleItem) xmlToCMSObj.getCMSObjs()[i];
				if (styleItem != null) {
					m_oStyleItemMgr.savePageOtherStyleItem(loginUser, pageStyle, styleItem);
				}
			}
			bException = false;
		} finally {
			if (bException) {
				// 如果中途出现异常则取消更新
				xmlToCMSObj.cancelUpdate();
			}
		}
		
		try{
			// 创建风格样式文件
			m_oStyleCenterMgr.createStyleFile(getLoginUser(), pageStyle);
		}catch(WCMException ex){
			mLogger.error("自动生成样式文件出错："+ex);
		}

		return pageStyle.getId();
	}
	
	/**
	 * 查询风格对应的上传图片文件列表
	 * 
	 * @param _context
	 * @return
	 * @throws Throwable 
	 */
	public ArrayList queryUploadImageFileList(MethodContext _context) throws Throwable{
		User loginUser = getLoginUser();
		int nPageStyleId = _context.getObjectId();
		
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if(pageStyle == null ){
			throw new WCMException("页面风格[PageStyleId="+nPageStyleId+"]不存在！");
		}
		// 判断是否有预览风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle, 14);
			if (!bHasRight) {
			throw new WCMException("您没有权限查看属于风格【" + pageStyle.getStyleDesc() + "】的图片！");
		}
		
		// FilterExts is optional. When it is null, every non-directory file in the folder is
		// returned.
		String sFilterExts = _context.getValue("FilterExts");
		
		ArrayList resultList = new ArrayList();
		// 获取风格对应的上传图片文件路径
		IStyleCenterMgr styleCenterMgr = (IStyleCenterMgr) DreamFactory
		.createObjectById("IStyleCenterMgr");
		
		String sStyleImagePath = styleCenterMgr.findStyleImageDir(pageStyle);
		// Without an image folder path the result is an empty list, not an error.
		if(sStyleImagePath == null ){
			return resultList;
		}
		// 获取风格对应的上传图片文件夹对象
		FileStore uploadImageFolder = new FileService(sStyleImagePath);
		if(uploadImageFolder == null){
			return resultList ;
		}
		// 获取风格对应的上传图片文件列表
		FileStore[] fs = uploadImageFolder.listFiles();
		if(fs != null){
			for (int i = 0; i < fs.length; i++) {
				FileStore aFile = fs[i];
				if(aFile != null && !aFile.isDirectory()){
					// A file is kept when there is no filter, or when ignoreFile finds its
					// extension in the filter list.
					if(sFilterExts == null || !ignoreFile(aFile,sFilterExts)){
						resultList.add(aFile);
					}
				}
			}
		}
		return resultList;
	}
	
	/**
	 * 根据过滤的扩展名，判断某个文件是否需要过滤
	 * 
	 * @param _aFile
	 *            指定的文件对象
	 * @param _sFilterExts
	 *            以","分隔的文件扩展名们
	 * 
	 * @return boolean 该文件对象是否需要过滤
	 */
	private boolean ignoreFile(FileStore _aFile, String _sFilterExts) {
		// A null file or null filter counts as filtered out.
		if (_aFile == null || _sFilterExts == null) { return true;}
		// Both sides are wrapped in commas so that only a whole entry matches. For filter
		// "png,gif" and file "a.png", ",png," is found in ",png,gif,", so the file is kept, while
		// "a.pn" is filtered.
		_sFilterExts = "," + _sFilterExts + ",";
		String sFileName = _aFile.getName();
		// 确定文件扩展名
		int nPeriodIndex = sFileName.indexOf(".");
		// A name with no dot, or one that ends with a dot, has no extension and is filtered.
		if (nPeriodIndex >= 0 && !sFileName.endsWith(".")) {
			String sFileExt = sFileName.substring(nPeriodIndex + 1);
			sFileExt = "," + sFileExt + ",";
			if (_sFilterExts.indexOf(sFileExt) < 0)
				return true; // 该文件不匹配，需要过滤
		} else
			return true; // 没有文件扩展名，需要过滤
		return false;
	}

	/**
	 * 删除上传图片
	 */
	public void deleteUploadImages(MethodContext _context) throws Throwable {
		User loginUser = getLoginUser();
		int nPageStyleId = _context.getObjectId();
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
		if(pageStyle == null ){
			throw new WCMException("页面风格[PageStyleId="+nPageStyleId+"]不存在！");
		}
		
		// 判断是否有删除风格的权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, pageStyle,
				13);
		if (!bHasRight) {
			throw new WCMException("您没有权限删除属于风格【" + pageStyle.getStyleDesc()
					+ "】的图片！");
		}
		// This is a comma-separated list of exact file names. A null value becomes the text
		// ",null," after the wrapping below.
		String sDeleteImgNames = _context.getValue("DeleteImgNames");
		
		// 获取风格对应的上传图片文件路径
		IStyleCenterMgr styleCenterMgr = (IStyleCenterMgr) DreamFactory
				.createObjectById("IStyleCenterMgr");
		String sStyleImagePath = styleCenterMgr.findStyleImageDir(pageStyle);
		if(sStyleImagePath == null ){
			throw new WCMException("获取页面风格[Id="+nPageStyleId+"]的上传文件路径为null！");
		}
		// 获取风格对应的上传图片文件夹对象
		FileStore uploadImageFolder = new FileService(sStyleImagePath);
		// Unlike the listing method, a missing path or folder here raises an error instead of
		// returning quietly.
		if(uploadImageFolder == null || !uploadImageFolder.exists()){
			throw new WCMException("页面风格[Id="+nPageStyleId+"]所对应的上传文件路径[" + sStyleImagePath +"]不存在！");
		}
		// 获取风格对应的上传图片文件列表
		FileStore[] fs = uploadImageFolder.listFiles();
		String sOneFileName = null;
		// Names are wrapped in commas before matching. For "a.png,b.gif", the file "a.png" matches
		// as ",a.png,". A name written with a space after a comma would not match.
		sDeleteImgNames = ","+sDeleteImgNames+",";
		for (int i = 0; i < fs.length; i++) {
			FileStore aFile = fs[i];
			if(aFile != null && !aFile.isDirectory()){
				sOneFileName = ","+aFile.getName()+",";
				if(sDeleteImgNames.indexOf(sOneFileName) >= 0){
					// 此文件需要删除
					aFile.delete();
				}
			}
		}		
	}
 
	/**
	 * 专题风格初始化导入类；有会话时在新线程中导入，否则同步导入
	 */
	private class SpecialPageStyleImportThread extends Thread{
		
		/**
		 * The context, user and session are captured on the calling thread, and run reads only
		 * these fields.
		 */
		private MethodContext methodContext = null;
		private User loginUser = null;
		/**
		 * Stays 0 until at least one non-empty success string comes back from the importer.
		 */
		private int nSuccess = 0;
		private HttpSession m_oSession = null;
		
		public SpecialPageStyleImportThread(User _currUser,MethodContext _methodContext){
			methodContext = _methodContext;
			// The session is taken from the request here, in the constructor, and its presence
			// decides in doExecute whether the import runs on a new thread.
			HttpServletRequest oRequest = _methodContext.getServiceContext().getRequest();
			if (oRequest != null) {
				m_oSession = oRequest.getSession();
			}
			this.loginUser = _currUser;
		}
		
		/**
		 * With a session, start runs run on a new thread and this method returns at once. Without
		 * one, run executes inline on the caller's thread.
		 */
		public void doExecute() {
			if (m_oSession != null) {
				this.start();
				return;
			}
			mLogger.info("正在进行专题风格的初始化操作，初始化时间较长，请耐心等待...");
			this.run();
		}
		
		@Override
		public void run(){
			
			// The current context user is saved so it can be restored afterwards. A failed lookup
			// is ignored and leaves the value null.
			User previousContextUser = null;
			try {
				try {
					previousContextUser = ContextHelper.getLoginUser();
				} catch (Exception e) {
				}
				// Binds the captured user to this thread's context so that the importer sees it as
				// the login user.
				ContextHelper.initContext(loginUser);
				
				// "isSuccess" is reset to 0 before the import, so a poller sees failure unless
				// success is written at the end.
				if (m_oSession !=  null) {
					// 初始化导入状态
					m_oSession.setAttribute("isSuccess", new Integer(nSuccess));
					// 保存页面风格
					m_oSession.setAttribute("currentPageStyle","保存页面风格，");
					ContextHelper.setArg(5,m_oSession);
				}
				
				String sPageStyleZipFile = (String)methodContext.getValue("PageStyleZipFile");
				// Both import modes default to 1 when absent from the context.
				int  nImportMode = methodContext.getValue("ImportMode",1);
				int  nSubStyleImportMode = methodContext.getValue("SubStyleImportMode",1);
				// This check sits inside the try, so a missing file ends up as "ErrorInfo" in the
				// session rather than reaching the caller.
				if (sPageStyleZipFile == null) { throw new WCMException( "要导入的文件为null!");}
				PageStyleImporter pageStyleImporter = (PageStyleImporter) DreamFactory.createObjectById("PageStyleImporter");
		        
				Reports importReports = pageStyleImporter.importFromFile(sPageStyleZipFile,nImportMode,nSubStyleImportMode);
				
				// The early returns still pass through the finally block, so the context is
				// cleared and the previous user restored.
				if(importReports == null)	return;
				if(m_oSession == null)	return;
				ArrayList successList = importReports.getExtraData();
				if (successList == null || successList.size() == 0)	return;
				// Joins the non-empty results with commas. For example, ["a", "", "b"] gives
				// "a,b".
				StringBuffer sbSuccessResult = new StringBuffer();
				boolean bFirstAppend = true;
				for (int i = 0; i < successList.size(); i++) {
					String sOneResult = (String)successList.get(i);
					if(sOneResult != null && !"".equals(sOneResult)){
						if(!(bFirstAppend)){
							sbSuccessResult.append(",");
						}
						sbSuccessResult.append(sOneResult);
						bFirstAppend = false;
					}
				}
				// bFirstAppend is false only if something was appended, so "isSuccess" becomes 1
				// only when at least one result was reported.
				if (!bFirstAppend) {
					m_oSession.setAttribute("SuccessInfo", sbSuccessResult.toString());
					// 保存成功
					nSuccess = 1;
					m_oSession.setAttribute("isSuccess", new Integer(nSuccess));
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(m_oSession != null){
					m_oSession.setAttribute("ErrorInfo", e.getMessage());
				} 
			}finally{
				// The context is cleared after every run. A previous user is put back when one was
				// found, so an inline run leaves the caller's context user in place.
				ContextHelper.clear();
				if (previousContextUser != null) {
					ContextHelper.setLoginUser(previousContextUser);
				}
			}
		}

	}
}
