/*
 * Serves the content style operations that callers reach through a MethodContext. Each public
 * method reads its parameters from the context, looks up the ContentStyle and PageStyle records,
 * checks the login user's right on the style through SpecialAuthServer, and hands persistence to
 * the three managers built in the constructor. Page style id 0 (SYSTEMPAGESTYLEID) marks the
 * system styles and changes how saving, deleting and copying spread changes to related records.
 * The copy operation stores its report in the instance field m_copyReports, which setReportsTitle
 * reads afterwards, so those two must run in that order within one call.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.ajaxservice.xmlconvertors.XMLToCMSObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 内容可用风格服务提供类
 */
public class ContentStyleServiceProvider implements IContentStyleServiceProvider
{
	/*
	 * 日志打印对象
	 */
	private static transient Logger mLogger = Logger.getLogger(PageStyleServiceProvider.class);
	
	/*
	 * 内容可用风格对象管理器
	 */
	private IContentStyleMgr m_oContentStyleMgr = null;
	/*
	 * 风格信息对象管理器
	 */
	private IStyleItemMgr m_oStyleItemMgr = null;
	/*
	 * 风格中心管理器
	 */
	private IStyleCenterMgr m_oStyleCenterMgr = null;
	
	/*
	 * 复制结果报告对象
	 */
	private Reports m_copyReports;
	/**
	 * 系统默认的风格id
	 */
	public static final int SYSTEMPAGESTYLEID = 0;

	public static final int PAGESTYLECOUNTONLY = 2;
	
	/**
	 * 构造器
	 */
	public ContentStyleServiceProvider()
	{

		// Each manager is looked up by id from DreamFactory and cast at once, so a configured
		// object that does not implement the interface fails here, at construction.
		m_oContentStyleMgr = (IContentStyleMgr)DreamFactory.createObjectById("IContentStyleMgr");
		m_oStyleItemMgr = (IStyleItemMgr)DreamFactory.createObjectById("IStyleItemMgr");
		m_oStyleCenterMgr = (IStyleCenterMgr)DreamFactory.createObjectById("IStyleCenterMgr");

	}
	
	/*
     * 获取当前登录用户
     */
    private User getLoginUser()
    {
        return ContextHelper.getLoginUser();
    }
    
	
	/**
	 * 删除内容可用风格对象
	 * 
	 * @param context
	 *            操作上下文对象
	 * @throws Throwable
	 *             出错异常引发，应该由上下文处理异常对象
	 */
	public void delete(MethodContext context) throws Throwable
	{
		User loginUser = getLoginUser();
		// The id list comes straight from the context; the loop below skips null entries rather
		// than failing on them.
		ContentStyles contentStyles = ContentStyles.findByIds(loginUser,
				context.getObjectIds());
		ContentStyle contentStyle = null;

		for (int i = 0; i < contentStyles.size(); i++) {
			contentStyle = (ContentStyle) contentStyles.getAt(i);
			if (contentStyle == null) {
				continue;
			}

			// 删除时权限校验
			if (!SpecialAuthServer.hasRight(loginUser, contentStyle,
					13)) {
				// Styles earlier in the list have already been deleted when this throws, because
				// each style is deleted inside its own iteration rather than after every check
				// passes.
				throw new WCMException("您没有权限删除风格【"
						+ contentStyle.getStyleDesc() + "】！");
			}

			// A style owned by the system page style is passed to setResoruceStylePrivate before
			// it is deleted.
			if (contentStyle.getPageStyleId() == SYSTEMPAGESTYLEID) {
				m_oStyleCenterMgr
						.setResoruceStylePrivate(contentStyle);
			}

			// 同时删除系统风格下的同名风格
			String styleName = contentStyle.getStyleName();
			// Sorting by PageStyleId descending puts the lowest page style id last; with two
			// matches such as page styles 5 and 0 the list is [5, 0], so getAt(1) is the system
			// one. With one match, or three or more, no extra record is deleted.
			WCMFilter filter = new WCMFilter("",
					"StyleName=?" , " PageStyleId desc");
			filter.addSearchValues(styleName);
			ContentStyles contentStyles2 = ContentStyles.openWCMObjs(
					loginUser, filter);
			if (contentStyles2.size() == 2) {
				ContentStyle contentStyle2 = (ContentStyle) contentStyles2
						.getAt(1);
				if (contentStyle2.getPageStyleId() == SYSTEMPAGESTYLEID) {
					m_oContentStyleMgr.delete(loginUser, contentStyle2);
				}
			}
			m_oContentStyleMgr.delete(loginUser, contentStyle);
		}
	}

	/**
	 * 查询内容风格集合
	 * 
	 * @param context
	 *            操作上下文对象
	 * @return 查询结果
	 * @throws Throwable
	 *             出错异常引发，应该由上下文处理异常对象
	 */
	public Object query(MethodContext context) throws Throwable
	{
	    //获取当前登录用户
        User loginUser = getLoginUser();
        
        // 查询页面风格
		int pageStyleId = context.getValue("PageStyleId", -1);
		// Only a positive id that resolves to nothing is an error; for 0 or a missing parameter
		// (default -1) the lookup result, which may be null, is passed to the manager as is.
		PageStyle pageStyle = PageStyle.findById(pageStyleId);
		if (pageStyleId > 0 && pageStyle == null) {
			throw new WCMException("获取系统风格失败！PageStyleId=[" + pageStyleId + "]");
		}

		WCMFilter filter = new WCMFilter(context.getQueryFilter());
		ContentStyles contentStyles = m_oContentStyleMgr.query(pageStyle,
				filter);
		
		//过滤没有查看权限的对象
		ContentStyle oContentStyle = null;
		// Walking from the end keeps the indexes still to be visited valid when removeAt shifts
		// the later entries down.
		for (int i = contentStyles.size()-1; i >=0 ; i--)
		{
		    oContentStyle = (ContentStyle)contentStyles.getAt(i);
		    if (oContentStyle == null)
		    {
		        continue;
		    }
		    if (!SpecialAuthServer.hasRight(loginUser, oContentStyle, 4))
		    {
		        contentStyles.removeAt(i, false);
		    }
		}
		return contentStyles;
	}

	/**
	 * 保存内容可用风格
	 * 
	 * @param context
	 *            操作上下文对象
	 * @return 内容可用风格ID
	 * @throws Throwable
	 *             出错异常引发，应该由上下文处理异常对象
	 */
	public int save(MethodContext context) throws Throwable
	{
	    //获取当前登录用户
        User loginUser = getLoginUser();
        
        // 获取参数
		int contentStyleId = context.getObjectId();
		// A missing PageStyleId gives -1, which is neither the system id nor a real page style.
		int pageStyleId = context.getValue("PageStyleId", -1);

		// 如果ContentStyleId大于0则表示是更新风格，此时根据风格Id获取风格对象
		ContentStyle contentStyle = null;
		// A positive object id means update and must resolve to an existing style; otherwise a new
		// unsaved style is built.
		if (contentStyleId > 0) {
			contentStyle = ContentStyle.findById(contentStyleId);
			if (contentStyle == null) {
				throw new WCMException("获取内容可用风格失败！ContentStyleId=["
						+ contentStyleId + "]");
			}
		} else {
			contentStyle = new ContentStyle();
		}
		
        //操作权限判断
        if (!SpecialAuthServer.hasRight(loginUser, contentStyle, (contentStyleId > 0) ? 12 : 11))
        {
            // Update and create are checked against different right codes, and only the update
            // message can name the style.
            throw new WCMException("您没有权限" + ((contentStyleId > 0) ? "修改风格【" + contentStyle.getStyleDesc() + "】！" : "新建风格！"));
        }
        
        // 设置内容可用风格插入的对象
		contentStyle = (ContentStyle) WCMAJAXServiceHelper
				.setWCMObjectProperties(loginUser, context, contentStyle,
						new String[] { "ObjectId", "StyleItemXML" });

		// 新建时设置风格是否私有
		if (contentStyleId == 0) {
			// Only a new style (id 0) gets its private flag set: public under the system page
			// style, private under any other.
			if (pageStyleId == SYSTEMPAGESTYLEID) {
				contentStyle.setIsPrivate(0);
			} else {
				// 非系统风格下新增的风格是私有风格
				contentStyle.setIsPrivate(1);
			}
		}

		// 判断风格标识是否重复
		PageStyle pageStyle = PageStyle.findById(pageStyleId);
		// Both duplicate checks run after the submitted properties are applied, so they test the
		// new values; either failure throws code 1008 before anything is saved.
		String cssFlag = contentStyle.getPropertyAsString("CssFlag");
		if (!m_oContentStyleMgr.checkCssFlag(pageStyle, contentStyle,
				cssFlag)) {
			throw new WCMException(
					1008,
					"在当前页面风格下已经存在风格标识为[" + cssFlag + "]的内容风格.");
		}

		// 判断风格名称是否重复
		String styleName = contentStyle.getPropertyAsString("StyleName");
		if (!m_oContentStyleMgr.checkStyleName(pageStyle,
				contentStyle, styleName)) {
			throw new WCMException(
					1008,
					"在当前页面风格下已经存在风格名称为[" + styleName + "]的内容风格.");
		}

		// 更新风格记录
		m_oContentStyleMgr.save(loginUser, contentStyle);

		// 解析样式信息
		XMLToCMSObj xmlToCms = new XMLToCMSObj(loginUser, new StyleItem());
		// The parsed items' ids are handed to deleteUnuseStyleItems next, so stored items whose
		// ids are not in the submitted XML are removed before the submitted ones are saved.
		xmlToCms.parse(context.getValue("StyleItemXML"));

		// 删除此可用风格对应的除去上传的id外的其他样式列表
		m_oStyleItemMgr.deleteUnuseStyleItems(contentStyle,
				xmlToCms.getObjectIds());

		// 保存样式
		boolean cancel = true;
		// cancel becomes false only after every item has saved; if any save throws, the finally
		// block calls cancelUpdate on the parser and the exception still propagates.
		try {
			int size = xmlToCms.getCMSObjs().length;
			for (int i = 0; i < size; i++) {
				StyleItem smTmp = (StyleItem) xmlToCms.getCMSObjs()[i];
				if (smTmp != null) {
					m_oStyleItemMgr.save(loginUser, contentStyle,
							smTmp);
				}
			}
			cancel = false;
		} finally {
			if (cancel) {
				xmlToCms.cancelUpdate();
			}
		}

		// A newly created style under a non-system page style is also copied through the manager
		// with a null page style; an update does not copy.
		if (contentStyleId == 0 && pageStyleId != SYSTEMPAGESTYLEID) {
			m_oContentStyleMgr.copy(getLoginUser(), null, contentStyle);
		}
		// 复制到所有的页面风格下

		if (pageStyleId == SYSTEMPAGESTYLEID && contentStyleId == 0) {
			// A newly created system style is copied to every page style; updates of system styles
			// are not spread this way.
			this.m_oStyleCenterMgr.copyToAllPageSylte(contentStyle);
		}

		// 自动生成样式文件
		// 当风格更新的时候重新生成这个区域对应的样式
		// 但系统风格不生成样式
		try {
			// Only non-system page styles get a regenerated style file. A WCMException here is
			// logged and swallowed so the save still returns the id; other exceptions propagate.
			if (pageStyleId != SYSTEMPAGESTYLEID) {
				m_oStyleCenterMgr.createStyleFile(getLoginUser(),
						PageStyle.findById(pageStyleId));
			}
		} catch (WCMException e) {
			mLogger.error("自动生成样式文件出错：" + e);
		}

		return contentStyle.getId();
	}

	/**
	 * 更新内容风格的风格缩略图
	 * 
	 * @param context
	 *            操作上下文对象
	 * @return 内容可用风格ID
	 * @throws Throwable
	 *             出错异常引发，应该由上下文处理异常对象
	 */
	public int saveStyleThumb(MethodContext context) throws Throwable
	{
	    //获取当前登录用户
        User loginUser = getLoginUser();
        
        // 获取内容风格
		int contentStyleId = context.getObjectId();
		// The thumbnail value is taken as given, with no empty or null check, and is written to
		// the style, the style center and the system copy.
		String thumb = context.getValue("StyleThumb");
		ContentStyle contentStyle = ContentStyle.findById(contentStyleId);
		if (contentStyle == null)
		{
			throw new WCMException("获取内容可用风格失败！ContentStyle=[" + contentStyleId
					+ "]");
		}
		
        //操作权限判断
        if (!SpecialAuthServer.hasRight(loginUser, contentStyle, 12))
        {
            throw new WCMException("您没有权限修改风格【" + contentStyle.getStyleDesc() + "】！");
        }
        

		contentStyle.setStyleThumb(thumb);
		m_oContentStyleMgr.save(getLoginUser(), contentStyle);

		// Also hands the thumbnail to the style center manager after the style itself is saved.
		m_oStyleCenterMgr.saveStyleThumb(thumb);

		// 更新了风格的缩略图后把缩略图也更新到系统风格下
		WCMFilter filter = new WCMFilter("",
				"PAGESTYLEID=0 AND CSSFLAG=?" , "");
		// Matches system styles (PageStyleId 0) with the same CssFlag; only the first match
		// receives the thumbnail.
		filter.addSearchValues(contentStyle.getCssFlag());
		ContentStyles contentStyles = ContentStyles.openWCMObjs(loginUser, filter);
		if (contentStyles.size() > 0)
		{
			ContentStyle contentStyle0 = (ContentStyle) contentStyles.getAt(0);
			contentStyle0.setStyleThumb(thumb);
			contentStyle0.save(getLoginUser());
		}

		return contentStyle.getId();
	}

	/**
	 * 根据Id获取内容可用风格对象
	 * 
	 * @param context
	 *            操作上下文对象
	 * @return 内容可用风格对象
	 * @throws Throwable
	 *             出错异常引发，应该由上下文处理异常对象
	 */
	public Object findById(MethodContext context) throws Throwable
	{

		// No right check here, and the result is null when the id does not resolve.
		return ContentStyle.findById(context.getObjectId());
	}

	/**
	 * 根据Id集合获取内容可用风格对象集合
	 * 
	 * @param context
	 *            操作上下文对象
	 * @return 内容可用风格对象集合
	 * @throws Throwable
	 *             出错异常引发，应该由上下文处理异常对象
	 */
	public Object findByIds(MethodContext context) throws Throwable
	{

		return ContentStyles.findByIds(getLoginUser(), context.getObjectIds());
	}

	/**
	 * 复制内容可用风格
	 * 
	 * @param context
	 *            操作上下文对象
	 * @return 复制结果报告
	 * @throws Throwable
	 *             出错异常引发，应该由上下文处理异常对象
	 */
	public String copy(MethodContext context) throws Throwable
	{

		User loginUser = getLoginUser();
		// A missing source id gives -1, which fails the lookup below and raises an error before
		// any report is created.
		int sourceContentStyleId = context.getValue("SourceContentStyleId", -1);

		String targetPageStyleIds = context.getValue("TargetPageStyleIds");
		// CopyMode defaults to 1 and is passed through to the manager unchanged.
		int copyMode = context.getValue("CopyMode", 1);

		ContentStyle sourceStyle = ContentStyle
				.findById(sourceContentStyleId);
		if (sourceStyle == null)
		{
			throw new WCMException(
					"获取内容可用风格失败！SourceContentStyleId=["
							+ sourceContentStyleId + "]");
		}
		// A fresh report per call; setReportsTitle and the return value read this field, so it
		// must be set before the loop.
		m_copyReports = new Reports("");

		// Targets are a comma-separated id list, e.g. "3,0,7" gives {3, 0, 7}, processed in that
		// order.
		int[] targetPageStyleIdArray = CMyString.splitToInt(targetPageStyleIds, ",");

		int[] contentStyleIds = new int[targetPageStyleIdArray.length];
		for (int i = 0; i < contentStyleIds.length; i++)
		{
			// 复制时页面风格如果不存在不做处理
			int pageStyleId = targetPageStyleIdArray[i];
			PageStyle pageStyle = PageStyle.findById(pageStyleId);

			// 目标页面风格Id大于0时需判断目标风格是否存在
			if (pageStyleId > SYSTEMPAGESTYLEID && null == pageStyle)
			{
				continue;
			}
			
			//复制风格判断权限
	        if (!SpecialAuthServer.hasRight(loginUser, sourceStyle, 11))
	        {
	            continue;
	        }

			// The manager records the outcome of each copy in m_copyReports.
			ContentStyle ccontentStyle = m_oContentStyleMgr.copy(
					getLoginUser(), pageStyle, sourceStyle, copyMode,
					m_copyReports);

			// 自动生成样式文件
			// 当风格更新的时候重新生成这个区域对应的样式
			// 但系统风格不生成样式
			try
			{
				// A style file is regenerated only for an existing non-system target; any
				// exception is printed and the loop moves on to the next target.
				if (pageStyleId > SYSTEMPAGESTYLEID && null != pageStyle)
				{
					m_oStyleCenterMgr.createStyleFile(getLoginUser(),
							pageStyle);
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}

			if (ccontentStyle == null)
			{
				// A null copy result is recorded as id 0 for this target position.
				contentStyleIds[i] = 0;
				continue;
			}

			contentStyleIds[i] = ccontentStyle.getId();
		}

		// The title counts only the successful entries of this call's report.
		setReportsTitle();
		
		return this.m_copyReports.toJSONXML();
	}

	/**
	 * 检测风格标识是否可用
	 * 
	 * @param context
	 *            操作上下文对象
	 * @return 风格标识是否可用
	 * @throws Throwable
	 *             出错异常引发，应该由上下文处理异常对象
	 */
	public boolean checkCssFlag(MethodContext context) throws Throwable
	{

		// 查询页面风格
		int pageStyleId = context.getValue("PageStyleId", -1);
		String cssFlag = context.getValue("CssFlag");
		// A missing current id gives -1, so the lookup yields no style, as for a style not yet
		// saved, and that result goes to the manager.
		int currContentStyleId = context.getValue("CurrContentStyleId", -1);

		PageStyle pageStyle = PageStyle.findById(pageStyleId);
		if (pageStyleId > 0 && pageStyle == null)
		{
			throw new WCMException("获取系统风格失败！PageStyleId=[" + pageStyleId + "]");
		}

		ContentStyle currContentStyle = ContentStyle
				.findById(currContentStyleId);
		// One leading dot is dropped, so ".title" is checked as "title"; CssFlag must be supplied,
		// since startsWith on null throws NullPointerException.
		if (cssFlag.startsWith("."))
		{
			cssFlag = cssFlag.substring(1);
		}
		return m_oContentStyleMgr.checkCssFlag(pageStyle,
				currContentStyle, cssFlag);
	}

	/**
	 * 根据内容风格获取预览样式内容
	 * 
	 * @param context
	 *            操作上下文对象
	 * @return 样式内容
	 * @throws Throwable
	 *             出错异常引发，应该由上下文处理异常对象
	 */
	public String makePreviewCssContent(MethodContext context) throws Throwable
	{
	    //获取当前登录用户
        User loginUser = getLoginUser();
        
		// 获取内容风格
		int contentStyleId = context.getObjectId();

		ContentStyle style = ContentStyle.findById(contentStyleId);
		if (style == null)
		{
			throw new WCMException("获取资源可用风格失败！ContentStyleId=[" + contentStyleId
					+ "]");
		}
		
        //操作权限判断
        if (!SpecialAuthServer.hasRight(loginUser, style, 14))
        {
            throw new WCMException("您没有权限预览风格【" + style.getStyleDesc() + "】！");
        }

		return m_oStyleCenterMgr.makePreviewCssContent(style);
	}

	/**
	 * 查询内容风格集合
	 * 
	 * @param context
	 *            操作上下文对象
	 * @return 查询结果
	 * @throws Throwable
	 *             出错异常引发，应该由上下文处理异常对象
	 */
	public ContentStyles queryContentStyles(MethodContext context) throws Throwable
	{
	    //获取当前登录用户
        User loginUser = getLoginUser();
        
		// 查询页面风格
		int pageStyleId = context.getValue("PageStyleId", -1);
		// Same lookup, page style check and view filtering as query, but typed as ContentStyles.
		PageStyle pageStyle = PageStyle.findById(pageStyleId);
		if (pageStyleId > 0 && pageStyle == null) {
			throw new WCMException("获取系统风格失败！PageStyleId=[" + pageStyleId + "]");
		}

		// 查询内容风格
		WCMFilter filter = new WCMFilter(context.getQueryFilter());

		ContentStyles contentStyles = m_oContentStyleMgr.query(pageStyle,
				filter);
		//过滤没有查看权限的对象
        ContentStyle oContentStyle = null;
        for (int i = contentStyles.size()-1; i >= 0; i--)
        {
            oContentStyle = (ContentStyle)contentStyles.getAt(i);
            if (oContentStyle == null)
            {
                continue;
            }
            if (!SpecialAuthServer.hasRight(loginUser, oContentStyle, 4))
            {
                contentStyles.removeAt(i, false);
            }
        }
        return contentStyles;
	}

	/**
	 * 获取预览样式
	 * 
	 * @param context
	 *            操作上下文对象
	 * @return 样式内容
	 * @throws Throwable
	 *             出错异常引发，应该由上下文处理异常对象
	 */
	public String previewStyle(MethodContext context) throws Throwable
	{
	    //获取当前登录用户
        User loginUser = getLoginUser();
        
		// 获取参数
		int contentStyleId = context.getObjectId();
		String cssFlag = context.getValue("CssFlag");
		String template = context.getValue("Template");
		// The page style id is not validated here; an unresolved id passes the lookup result
		// straight to previewStyle.
		PageStyle pageStyle = PageStyle.findById(context
				.getValue("PageStyleId", -1));

		ContentStyle style = ContentStyle.findById(contentStyleId);
		// An id that does not resolve skips the right check, so unsaved style data can still be
		// previewed.
		if (style != null)
		{
		    //操作权限判断
	        if (!SpecialAuthServer.hasRight(loginUser, style, 14))
	        {
	            throw new WCMException("您没有权限预览风格【" + style.getStyleDesc() + "】！");
	        }
		}

		String customStyle = context.getValue("CustomStyle");
		// 创建StyleItems对象
		XMLToCMSObj xmlToCms = new XMLToCMSObj(loginUser,
				new StyleItem());

		// 解析样式
		xmlToCms.parse(context.getValue("StyleItemXML"));
		StyleItems styleItems = StyleItems.createNewInstance(loginUser);

		// 添加样式
		int size = xmlToCms.getCMSObjs().length;
		for (int i = 0; i < size; i++)
		{
			StyleItem tmp = (StyleItem) xmlToCms.getCMSObjs()[i];
			if (tmp != null)
			{
				// 作为预览用的样式数据，设置临时Id及所属的内容风格
				tmp.setId(i + 1);
				tmp.setAddMode(false);
				tmp.setStyleObjId(contentStyleId);
				tmp.setStyleObjType(ContentStyle.OBJ_TYPE);
				styleItems.addElement(tmp);
			}
		}

		// Builds the preview from the submitted items only; stored items of the style are not
		// loaded here.
		return this.m_oStyleCenterMgr.previewStyle(pageStyle, cssFlag,
				template, styleItems, customStyle);
	}

	/**
	 * 找到使用了此风格标识的风格对象
	 * 
	 * @param context
	 *            操作上下文对象
	 * @return 使用了此风格标识的风格对象
	 * @throws Throwable
	 *             出错异常引发，应该由上下文处理异常对象
	 */
	public HashMap findCssFlagUsedInfo(MethodContext context) throws Throwable
	{
		// 查询页面风格
		int pageStyleId = context.getValue("PageStyleId", -1);
		String cssFlag = context.getValue("CssFlag");
		int currContentStyleId = context.getValue("CurrContentStyleId", -1);

		PageStyle pageStyle = PageStyle.findById(pageStyleId);
		if (pageStyleId > 0 && pageStyle == null)
		{
			throw new WCMException("获取系统风格失败！PageStyleId=[" + pageStyleId + "]");
		}

		ContentStyle currContentStyle = ContentStyle
				.findById(currContentStyleId);
		// Unlike checkCssFlag, a positive current id that resolves to nothing is an error here.
		if (currContentStyleId > 0 && currContentStyle == null)
		{
			throw new WCMException(
					"获取资源内容失败！ContentStyleId=["
							+ currContentStyleId + "]");
		}

		// Same dot stripping as checkCssFlag, so ".title" and "title" find the same styles.
		if (cssFlag.startsWith("."))
		{
			cssFlag = cssFlag.substring(1);
		}

		return this.m_oStyleCenterMgr.findCssFlagUsedStyles(pageStyle,
				currContentStyle, cssFlag);
	}

	/**
	 * 找到使用了此风格名称的风格对象
	 * 
	 * @param context
	 *            操作上下文对象
	 * @return 使用了此风格名称的风格对象
	 * @throws Throwable
	 *             出错异常引发，应该由上下文处理异常对象
	 */
	public HashMap findStyleNameUsedInfo(MethodContext context)
			throws Throwable
	{
		// 查询页面风格
		int pageStyleId = context.getValue("PageStyleId", -1);

		String styleName = context.getValue("StyleName");
		int currResourceStyleId = context.getValue("CurrContentStyleId", -1);

		PageStyle pageStyle = PageStyle.findById(pageStyleId);
		if (pageStyleId > 0 && pageStyle == null)
		{
			throw new WCMException("获取页面风格失败！PageStyleId=[" + pageStyleId + "]");
		}

		ContentStyle currResourceStyle = ContentStyle
				.findById(currResourceStyleId);
		// A positive current id must resolve; 0 or a missing parameter means there is no current
		// style to exclude.
		if (currResourceStyleId > 0 && currResourceStyle == null)
		{
			throw new WCMException(
					"获取内容风格失败！ResourceStyleId=[" + currResourceStyleId + "]");
		}

		// The leading dot is stripped from the style name too, the same way as from a style flag.
		if (styleName.startsWith("."))
		{
			styleName = styleName.substring(1);
		}

		return this.m_oStyleCenterMgr.findStyleNameUsedStyles(pageStyle,
				currResourceStyle, styleName);
	}

	/**
	 * 检查风格标识或者风格名称是否可用
	 * 
	 * @param context
	 *            操作上下文对象
	 * @return 风格标识或者名称是否可用
	 * @throws WCMException
	 *             出错异常引发，应该由上下文处理异常对象
	 */
	public boolean checkCssFlagOrNameCanUse(MethodContext context)
			throws WCMException
	{
		// 查询页面风格
		int pageStyleId = context.getValue("PageStyleId", 0);

		// Here a missing PageStyleId defaults to 0, the system id, not -1 as in the other methods.
		PageStyle pageStyle = PageStyle.findById(pageStyleId);
		if (pageStyleId > 0 && pageStyle == null)
		{
			throw new WCMException("获取页面风格失败！PageStyleId=[" + pageStyleId + "]");
		}

		String cssFlag = context.getValue("CssFlag");
		String styleName = context.getValue("StyleName");

		// 风格标识与风格名称不能同时为空
		if (CMyString.isEmpty(cssFlag) && CMyString.isEmpty(styleName))
		{
			throw new WCMException("风格标识【CssFlag】和风格名称【StyleName】必须至少传入一个！");
		}

		// 搜索风格列表是否存在相同风格标识
		HashMap hashMap = this.m_oStyleCenterMgr.findCssFlagUsedStyles(
				pageStyle, null, cssFlag);

		// The result map is read under the key "ContentStyles"; any hit makes the answer false
		// before the name is searched.
		ContentStyles contentStyles = (ContentStyles) hashMap.get("ContentStyles");
		if (contentStyles.size() > 0)
		{
			return false;
		}

		// 搜索风格列表是否存在相同风格名称
		HashMap hashMap2 = this.m_oStyleCenterMgr.findStyleNameUsedStyles(
				pageStyle, null, styleName);

		ContentStyles contentStyles2 = (ContentStyles) hashMap2.get("ContentStyles");
		if (contentStyles2.size() > 0)
		{
			return false;
		}

		// True only when neither the flag search nor the name search found any content style.
		return true;
	}

	/**
	 * 重置内容风格
	 * 
	 * @param context
	 *            操作上下文对象
	 * @throws Throwable
	 *             出错异常引发，应该由上下文处理异常对象
	 */
	public void resetContentStyle(MethodContext context) throws Throwable
	{
	    //获取当前登录用户
        User loginUser = getLoginUser();
        
		// 找到相应的内容风格
		int contentStyleId = context.getValue("ContentStyleId", 0);

		// Ids of 0 or less are rejected before any lookup, so a missing ContentStyleId (default 0)
		// fails with this message.
		if (contentStyleId <= 0)
		{
			throw new WCMException("传入的ContentStyleId[" + contentStyleId
					+ "]应该大于0！");
		}

		ContentStyle contentStyle = ContentStyle.findById(contentStyleId);
		if (contentStyle == null)
		{
			throw new WCMException("获取内容风格[id：" + contentStyleId + "]失败！");
		}
		
        //操作权限判断
        if (!SpecialAuthServer.hasRight(loginUser, contentStyle, 12))
        {
            throw new WCMException("您没有权限修改风格【" + contentStyle.getStyleDesc() + "】！");
        }
		
		// 重置内容风格
		this.m_oStyleCenterMgr.resetStyle(contentStyle);

	}
	
	/*
	 * 导出可用风格对象列表
	 * @see com.calbedor.components.common.publish.widget.IContentStyleServiceProvider#exportContentStyleZip(com.calbedor.webframework.context.MethodContext)
	 */
	public String exportContentStyleZip(MethodContext methodContext)
			throws Throwable {
	    //获取当前登录用户
        User loginUser = getLoginUser();
        
		// 获取参数
		String contentStyleIdsStr = methodContext.getObjectIds();
		//页面风格ID
		int pageStyleId = methodContext.getValue("PageStyleId", 0);
		
		// The ids are resolved for the login user, then styles the user cannot view are removed
		// before export.
		ContentStyles contentStyles = ContentStyles.findByIds(loginUser, contentStyleIdsStr);
		
		//过滤没有查看权限的对象
        ContentStyle oContentStyle = null;
        // Backward walk, as in query, so removals do not shift entries still to be checked.
        for (int i = contentStyles.size()-1; i >=0 ; i--)
        {
            oContentStyle = (ContentStyle)contentStyles.getAt(i);
            if (oContentStyle == null)
            {
                continue;
            }
            if (!SpecialAuthServer.hasRight(loginUser, oContentStyle, 4))
            {
                contentStyles.removeAt(i, false);
            }
        }
        
		ContentStyleExporter exporter = (ContentStyleExporter) DreamFactory
				.createObjectById("ContentStyleExporter");
		// The exporter writes the filtered styles for the given page style and returns the file
		// path it produced.
		String exportFilePath = exporter.export(contentStyles, pageStyleId);

		return exportFilePath;
	}

	/*
	 * 导入可用风格对象
	 * @see com.calbedor.components.common.publish.widget.IContentStyleServiceProvider#importContentStyleZip(com.calbedor.webframework.context.MethodContext)
	 */
	public Reports importContentStyleZip(MethodContext methodContext)
			throws Throwable {
		// 获取参数
		String importFile = methodContext.getValue("ContentStyleZipFile");
		// Only a missing file value is rejected here; all further checks on the file are left to
		// the importer.
		if (importFile==null) {
			throw new WCMException("要导入的文件为null!");
		}
		int importMode = methodContext.getValue("ImportMode", 1);
		//页面风格ID
		int pageStyleId = methodContext.getValue("PageStyleId", 0);
		
		ContentStyleImporter importer = (ContentStyleImporter) DreamFactory
				.createObjectById("ContentStyleImporter");

		// ImportMode defaults to 1 and PageStyleId to 0; the importer's report is returned
		// unchanged.
		return importer.importFromFile(importFile, importMode, pageStyleId);
	}
    
    /**
     * @Method: 设置报告标题内容
     * @Return: void
     */
    private void setReportsTitle()
    {
        // Counts the successful entries of the current copy report, e.g. 3 successes give the
        // title "共处理3个风格."; m_copyReports must already be set by copy.
        int iSize = m_copyReports.getSucessedReporter().size();
        m_copyReports.setTitle(CMyString.format("共处理{0}个风格.", new int[] { iSize }));
    }
}
