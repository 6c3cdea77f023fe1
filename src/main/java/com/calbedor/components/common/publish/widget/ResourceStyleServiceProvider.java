/*
 * Serves the resource-style actions called through a MethodContext. Each action reads its
 * parameters from the context, loads styles or page styles, checks the login user's rights through
 * SpecialAuthServer, and passes the work to three managers created by DreamFactory when the
 * provider is built. Page style id 0 (SYSTEMPAGESTYLEID) is treated as the system page style, so
 * deleting, saving and changing thumbnails also sync or copy between system styles and custom page
 * styles. Listing actions take out styles the user may not see, walking from the end of the list.
 * copy builds a report in a shared field, and setReportsTitle then reads that field.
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
import com.calbedor.webframework.provider.IGlueServiceProvider;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class ResourceStyleServiceProvider implements IGlueServiceProvider
{
	private static transient Logger mLogger = Logger.getLogger(PageStyleServiceProvider.class);
	
	/**
	 * Each provider instance looks up its own managers in the constructor, and every action below
	 * uses these fields.
	 */
	private IResourceStyleMgr m_oResourceStyleMgr = null;
	private IStyleItemMgr m_oStyleItemMgr = null;
	private IStyleCenterMgr m_oStyleCenterMgr = null;

	/**
	 * Page styles are compared with this value, and the checks written as "> 0" below depend on it
	 * being 0: ids of 0 or less skip the page-style existence check.
	 */
	public static final int SYSTEMPAGESTYLEID = 0;
	/**
	 * Used only in delete, where it tests whether exactly two styles share a style name.
	 */
	public static final int PAGESTYLECOUNTONLY = 2;

	public ResourceStyleServiceProvider()
	{
		m_oResourceStyleMgr = (IResourceStyleMgr)DreamFactory.createObjectById("IResourceStyleMgr");
		m_oStyleItemMgr = (IStyleItemMgr)DreamFactory.createObjectById("IStyleItemMgr");
		m_oStyleCenterMgr = (IStyleCenterMgr)DreamFactory.createObjectById("IStyleCenterMgr");
	}
	
	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}

	/**
	 * 删除资源风格
	 */
	public void delete(MethodContext context) throws Throwable 
	{
		User loginUser = getLoginUser();
		String aryObjectIds = context.getObjectIds();
		// Styles are deleted one at a time. If the right check fails for a later style, the method
		// throws, and any styles earlier in the list stay deleted.
		ResourceStyles resourceStyles = ResourceStyles.findByIds(loginUser,aryObjectIds);
		for(int i=0;i<resourceStyles.size();i++)
		{
			ResourceStyle resourceStyle = (ResourceStyle) resourceStyles.getAt(i);
			if(resourceStyle != null)
			{
				// Right code 13 is the one this method checks before deleting. A failure aborts
				// with an error that names the style's description.
				if(!SpecialAuthServer.hasRight(loginUser,resourceStyle, 13))
				{
					throw new WCMException("您没有权限删除风格【"+resourceStyle.getStyleDesc()+"】！");
				}
				// A style under the system page style is handed to setResourceStylePrivate before
				// its record is deleted.
				if(resourceStyle.getPageStyleId()==SYSTEMPAGESTYLEID)
				{
					m_oStyleCenterMgr.setResourceStylePrivate(resourceStyle);
				}
				String sSQL = "StyleName=?";
				String stylename = resourceStyle.getStyleName();
				// Sorting by PageStyleId descending puts a system copy (id 0) after custom ones.
				// For example, rows with page styles 5 and 0 come back as [5, 0], so index 1 is
				// the system row.
				WCMFilter wcmfilter = new WCMFilter("", sSQL, " PageStyleId desc");
				wcmfilter.addSearchValues(stylename);
				ResourceStyles resourcestyles = ResourceStyles.openWCMObjs(loginUser,wcmfilter);
				// When exactly two styles carry this name and the second one is the system style,
				// that system record is deleted as well, before the current style is deleted.
				if(resourcestyles.size()==PAGESTYLECOUNTONLY&&((ResourceStyle)resourcestyles.getAt(1)).getPageStyleId()==SYSTEMPAGESTYLEID) //只有系统的和当前风格，则删除系统风格
					m_oResourceStyleMgr.delete(loginUser,(ResourceStyle)resourcestyles.getAt(1)); //删除数据库中的风格记录
				m_oResourceStyleMgr.delete(loginUser,resourceStyle);
			}
		}
		return;
	}

	/**
	 * 按条件取所有可用的风格（包括系统和用户）
	 */
	public Object query(MethodContext context) throws Throwable 
	{
		User loginUser = getLoginUser();
		// The default of -1 applies when the parameter is absent. The check below throws only for
		// a positive id with no page style, so 0 or -1 reaches the manager with whatever findById
		// returned, possibly null.
		int iPageStyleId = context.getValue("PageStyleId",-1);
		PageStyle pageStyle = PageStyle.findById(iPageStyleId);
		if(iPageStyleId >SYSTEMPAGESTYLEID && pageStyle == null)
		{
			throw new WCMException("获取系统风格失败！PageStyleId=["+iPageStyleId+"]");
		}
		
		WCMFilter filter = new WCMFilter(context.getQueryFilter());

		ResourceStyles oResourceStyles = m_oResourceStyleMgr.query(pageStyle, filter);
		
		//去除无权限风格
        for(int i = oResourceStyles.size()-1;i>=0;i--)
        {
            // The loop runs from the last index down, so removeAt shifts only entries already
            // checked. Null entries are kept, and styles failing right 4 are dropped.
            ResourceStyle resourceStyle = (ResourceStyle)oResourceStyles.getAt(i);
            if(resourceStyle!=null)
            {
                if(!SpecialAuthServer.hasRight(loginUser,resourceStyle, 4))
                {
                    oResourceStyles.removeAt(i,false);
                }
            }
        }
        
		return oResourceStyles;	
	}
	
	/**
	 * 保存风格
	 */
	public int save(MethodContext context) throws Throwable 
	{
		User loginUser = getLoginUser();
		// An object id above 0 means editing an existing style, and anything else builds a new
		// one. The right checked below is 12 for editing and 11 for creating.
		int iResourceStyleId = context.getObjectId();
		int iPageStyleId = context.getValue("PageStyleId",-1);

    	ResourceStyle oResStyle = null;
		if(iResourceStyleId > 0)
		{
			// 检查风格
			oResStyle = ResourceStyle.findById(iResourceStyleId);
			if(oResStyle == null)
			{
				throw new WCMException("获取资源可用风格失败！ResourceStyleId=["+iResourceStyleId+"]");
			}
		}else{
			oResStyle = new ResourceStyle();
		}
			
		if(!SpecialAuthServer.hasRight(loginUser,oResStyle, (iResourceStyleId > 0 ? 12 : 11)))
		{
			throw new WCMException("您没有权限"+(iResourceStyleId>0?"修改风格【"+oResStyle.getStyleDesc()+"】！" : "新建风格！"));
		}

		//从请求中获得属性值，创建资源风格对象
		oResStyle = (ResourceStyle)WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, context,oResStyle,new String[]{"ObjectId","StyleItemXML" ,"CopyToSystemResourceStyle"});
		// Only an id of exactly 0 sets the private flag. PageStyleId 0 gives IsPrivate 0, and any
		// other value, including the default -1, gives 1.
		if(iResourceStyleId == 0)
		{
			if(iPageStyleId == 0)
			{
				oResStyle.setIsPrivate(0);
			}else{
				oResStyle.setIsPrivate(1);
			}
		}

		//查询该风格页面是不是已经存在该风格标识的资源风格。


		PageStyle pageStyle = PageStyle.findById(iPageStyleId);//查找当前对应的风格页面的风格
		
		// Both uniqueness checks run before the style is saved, so a duplicate CSS flag or name
		// throws error 1008 and this method writes nothing.
		String CssFlag = oResStyle.getPropertyAsString("CssFlag");
		if(!m_oResourceStyleMgr.checkCssFlag(pageStyle,oResStyle,CssFlag)){
			throw new WCMException(1008,"在当前页面风格下已经存在风格标识为["+CssFlag+"]的资源风格.");
		}	
		//查询该风格页面是不是已经存在该风格名称的资源风格。
		String StyleName = oResStyle.getPropertyAsString("StyleName");
		if(!m_oResourceStyleMgr.checkStyleName(pageStyle,oResStyle,StyleName)){
			throw new WCMException(1008,"在当前页面风格下已经存在风格名称为["+StyleName+"]的资源风格.");
		}

		// The style is saved first, then its items are synced from the StyleItemXML parameter.
		m_oResourceStyleMgr.save(loginUser, oResStyle);
		
		XMLToCMSObj otc = new XMLToCMSObj(loginUser, new StyleItem());
		// The ids of the parsed items go to deleteUnuseStyleItems, which removes this style's
		// items that are not in that list. The remaining parsed items are then saved one by one.
		otc.parse(context.getValue("StyleItemXML"));
		
		// 清除已经不存在的样式项记录
		m_oStyleItemMgr.deleteUnuseStyleItems(oResStyle,otc.getObjectIds());		

		// The flag stays true if any item save throws, so finally calls cancelUpdate on the
		// parser. The exception still propagates to the caller.
		boolean bCancelUpdate = true;
		try
		{
			int iSize = otc.getCMSObjs().length;
			for(int i = 0; i < iSize; i++)
			{
				StyleItem objStyleItem = (StyleItem)(otc.getCMSObjs()[i]);
				if (objStyleItem != null)
				{
					m_oStyleItemMgr.save(loginUser,oResStyle, objStyleItem);
				}
			}
			bCancelUpdate = false;
		}finally{
			if(bCancelUpdate)
			{
				otc.cancelUpdate();
			}
		}
					
		//新建风格的情况下，将自定义风格复制一份给其他自定义风格。
		if(iResourceStyleId == 0 && iPageStyleId != 0){
			// A new style under a custom page style is passed to the manager's copy with a null
			// target.
			m_oResourceStyleMgr.copy(getLoginUser(),null,oResStyle);
		}
		//新建系统风格，拷贝到所有的自定义风格
		if(iPageStyleId == 0 &&iResourceStyleId == 0)
		{
			// A new system style (page style 0) is copied to every custom page style.
			m_oStyleCenterMgr.copyToAllPageSylte(oResStyle);
		}
		//重新生成自定义页面风格的样式文件
		try{
			// The style file is regenerated only for a custom page style. A WCMException here is
			// logged and not rethrown, so save still returns the id.
			if(iPageStyleId != 0)
			{
				PageStyle pageStyle1 = PageStyle.findById(iPageStyleId);//查找当前对应的风格页面的风格	
				m_oStyleCenterMgr.createStyleFile(getLoginUser(),pageStyle1);
			}
		}catch(WCMException exp){
			mLogger.error("自动生成样式文件出错："+exp);
		}

		return oResStyle.getId();
	}
	
	/**
	 * 保存风格缩略图
	 */
	public int saveStyleThumb(MethodContext context) throws Throwable 
	{
		User loginUser = getLoginUser();
		int iResourceStyleId = context.getObjectId();
		String sStyleThumb = context.getValue("StyleThumb");
		
		// 检查风格
		ResourceStyle objResourceStyle = ResourceStyle.findById(iResourceStyleId);
		if(objResourceStyle == null)
		{
			throw new WCMException("获取资源可用风格失败！ResourceStyleId=["+iResourceStyleId+"]");
		}

		// Right 12 is the right that save checks when editing, and it is reused here.
		if (!SpecialAuthServer.hasRight(loginUser,objResourceStyle, 12))
		{
			throw new WCMException("您没有权限修改风格【"+objResourceStyle.getStyleDesc()+"】！");
		}
			
		objResourceStyle.setStyleThumb(sStyleThumb);
		m_oResourceStyleMgr.save(getLoginUser(), objResourceStyle);
		
		// 同步对应的系统风格缩略图
		m_oStyleCenterMgr.saveStyleThumb(sStyleThumb);

		//同步系统风格（PageStyleId=0）下风格标识相同的风格
		WCMFilter objFilter = new WCMFilter("", "PAGESTYLEID=0 AND CSSFLAG=?", "");
		// After the style itself and the manager's thumbnail sync, the system-page-style style
		// with the same CSS flag gets the same thumbnail. Only the first match is updated, and
		// nothing happens when there is none.
		objFilter.addSearchValues(objResourceStyle.getCssFlag());
		ResourceStyles  objResourceStyles = ResourceStyles.openWCMObjs( loginUser, objFilter);
		if(objResourceStyles.size()>0)
		{
	       	ResourceStyle objResStyle = (ResourceStyle)objResourceStyles.getAt(0);
	       	objResStyle.setStyleThumb(sStyleThumb);
	       	objResStyle.save(loginUser);
		}					
		return objResourceStyle.getId();
	}

	/**
	 * 按Id取风格
	 */
	public Object findById(MethodContext context) throws Throwable 
	{
		ResourceStyle objResourceStyle = ResourceStyle.findById(context.getObjectId());
		// A missing style is returned as null without a right check. Only an existing style the
		// user may not view (right 4) raises an error.
		if(objResourceStyle != null && !SpecialAuthServer.hasRight(getLoginUser(),objResourceStyle, 4))
		{
			throw new WCMException("您没有权限查看风格【"+objResourceStyle.getStyleDesc()+"】！");
		}
		return objResourceStyle;
	}

	/**
	 * 按Id取所有可用的风格（包括系统和用户）
	 */
	public Object findByIds(MethodContext context) throws Throwable 
	{
		User loginUser = getLoginUser();
		ResourceStyles oResourceStyles = ResourceStyles.findByIds(loginUser,context.getObjectIds());
		//去除无权限风格
		for(int i = oResourceStyles.size()-1;i>=0;i--)
		{
			ResourceStyle resourceStyle = (ResourceStyle)oResourceStyles.getAt(i);
			// As in query, entries are removed from the end so the remaining indexes stay valid,
			// and null entries are kept.
			if(resourceStyle!=null && !SpecialAuthServer.hasRight(loginUser,resourceStyle, 4))
			{
				oResourceStyles.removeAt(i,false);
			}
		}
		return oResourceStyles;
	}

	/**
	 * 复制资源风格
	 * @param context 方法上下文
	 * @return String 以JSONXML格式字符串返回一个报告对象Reports
	 */
	private Reports m_copyReports;
	
	/**
	 * Copies one source style to each page style id in TargetPageStyleIds. The outcome is recorded
	 * in m_copyReports, which this call replaces and which setReportsTitle then reads.
	 */
	public String copy(MethodContext context) throws Throwable 
	{
		User loginUser = getLoginUser();
		// A missing source id defaults to -1, which findById is expected not to resolve, so the
		// method fails with the error below. CopyMode defaults to 1 and is passed straight to the
		// manager.
		int iSrcResourceStyleId = context.getValue("SourceResourceStyleId",-1);
		String sTargetPageStyleIds = context.getValue("TargetPageStyleIds");
		int iCopyMode = context.getValue("CopyMode",1);
		
		// 检查源风格
		ResourceStyle objSrcResourceStyle = ResourceStyle.findById(iSrcResourceStyleId);
		if(objSrcResourceStyle == null)
		{
			throw new WCMException("获取资源可用风格失败！SourceResourceStyleId=["+iSrcResourceStyleId+"]");
		}

		// A new report is created for every call, so results from earlier copies are not carried
		// over.
		m_copyReports = new Reports("");
		// 准备目标风格页面风格
		int[] aryTargetPageStyleIds = CMyString.splitToInt(sTargetPageStyleIds, ",");
		// 目标风格页面风格对应复制风格Id
		int[] aryResourceStyleIds = new int[aryTargetPageStyleIds.length];
		for(int i=0, il=aryTargetPageStyleIds.length; i<il; i++)
		{
			int iTargetPageStyleId = aryTargetPageStyleIds[i];
			
			// 检查目标风格
			PageStyle objTargetPageStyle = PageStyle.findById(iTargetPageStyleId);
			// Unknown positive target ids are skipped silently. A target id of 0 or less passes
			// with a null page style, and the manager receives that null as the target.
			if(iTargetPageStyleId > 0 && objTargetPageStyle == null)
			{
				continue;
			}
			
			// 是否有复制的权利（新建）
			if(!SpecialAuthServer.hasRight(loginUser,objSrcResourceStyle,11))
			{
				// The right is checked on the source style and does not depend on the target, so a
				// user lacking right 11 has every target skipped and gets a report with no
				// entries.
				continue;
			}
			
			ResourceStyle objNewResStyle = m_oResourceStyleMgr.copy(getLoginUser(),objTargetPageStyle, objSrcResourceStyle,iCopyMode,m_copyReports);


			try{
				// The style file is rebuilt only for an existing custom target. Any exception is
				// printed and the loop goes on to the next target.
				if(iTargetPageStyleId > 0 && objTargetPageStyle != null)
				{
					m_oStyleCenterMgr.createStyleFile(getLoginUser(),objTargetPageStyle);

				}
			}catch(Exception exp)
			{
				exp.printStackTrace();
			}

			if(objNewResStyle == null)
			{
				aryResourceStyleIds[i] = 0;
			}else{
				aryResourceStyleIds[i] = objNewResStyle.getId();
			}
		}
		
		//设置信息头
		setReportsTitle();
		
		// The caller receives the whole report, serialized by toJSONXML, rather than the new ids.
		return m_copyReports.toJSONXML();
	}
	
	public String makePreviewCssContent(MethodContext context) throws Throwable 
	{
		User loginUser = getLoginUser();
		int iResourceStyleId = context.getObjectId();

	    // 检查风格
        ResourceStyle objResourceStyle = ResourceStyle.findById(iResourceStyleId);
        if(objResourceStyle == null)
        {
            throw new WCMException("获取资源可用风格失败！ResourceStyleId=["+iResourceStyleId+"]");
        }
        
        // Previewing needs right 14, and the CSS text comes from the style center manager.
        if(!SpecialAuthServer.hasRight(loginUser,objResourceStyle,14))
        {
            throw new WCMException("您没有权限预览风格【"+objResourceStyle.getStyleDesc()+"】！");
        }

		return m_oStyleCenterMgr.makePreviewCssContent(objResourceStyle);
	}

	/**
	 * 检查风格标识是否重复
	 * 
	 * @return boolean 风格标识可用时返回true
	 * @throws Throwable 抛出后台前台应该知道的异常
	 */
	public boolean checkCssFlag(MethodContext context) throws Throwable 
	{
		int iPageStyleId = context.getValue("PageStyleId",-1);
		String sCssFlag = context.getValue("CssFlag");
		int iCurrResourceStyleId = context.getValue("CurrResourceStyleId",-1);

		// 检查当前风格页面
		PageStyle objPageStyle = PageStyle.findById(iPageStyleId);
		if(iPageStyleId > 0 && objPageStyle == null)
		{
			throw new WCMException("获取系统风格失败！PageStyleId=["+iPageStyleId+"]");
		}

		// 检查当前资源风格
		ResourceStyle objCurrResourceStyle = ResourceStyle.findById(iCurrResourceStyleId);
		// Only one leading dot is removed, so ".box" becomes "box" and "..box" becomes ".box".
		if(sCssFlag.startsWith("."))
		{
			sCssFlag = sCssFlag.substring(1);
		}

		// The current style can be null here because, unlike findCssFlagUsedInfo, this method does
		// not check that CurrResourceStyleId exists.
		return m_oResourceStyleMgr.checkCssFlag(objPageStyle, objCurrResourceStyle, sCssFlag);
	}
	
	/**
	 * 按条件取所有可用的风格（包括系统和用户）
	 */
	public ResourceStyles queryResourceStyles(MethodContext context) throws Throwable 
	{
		User loginUser = getLoginUser();
		int iPageStyleId = context.getValue("PageStyleId",-1);
		PageStyle pageStyle = PageStyle.findById(iPageStyleId);
		if(iPageStyleId > SYSTEMPAGESTYLEID && pageStyle == null)
		{
			throw new WCMException("获取系统风格失败！PageStyleId=["+iPageStyleId+"]");
		}
		
		WCMFilter filter = new WCMFilter(context.getQueryFilter());
		// Works the same way as query: positive page style ids must exist, then styles failing
		// right 4 are removed from the end of the list.
		ResourceStyles oResourceStyles = m_oResourceStyleMgr.query(pageStyle,filter);

		//去除无权限风格
		for(int i = oResourceStyles.size()-1;i>=0;i--)
		{
			ResourceStyle resourceStyle = (ResourceStyle)oResourceStyles.getAt(i);
			if(resourceStyle!=null)
			{
				if(!SpecialAuthServer.hasRight(loginUser,resourceStyle, 4))
				{
					oResourceStyles.removeAt(i,false);
				}
			}
		}
        
		return oResourceStyles;

	}
	
	/**
	 * 预览风格
	 * @param context MethodContext
	 * @return String 预览结果
	 * @throws Throwable
	 */
	public String previewStyle(MethodContext context) throws Throwable 
	{
        User loginUser = getLoginUser();
        int iResourceStyleId = context.getObjectId();
        String sCssFlag = context.getValue("CssFlag");
        String sTemplate = context.getValue("Template");
        // The page style is not checked. An unknown or missing id passes whatever findById returns
        // straight to the preview.
        PageStyle objPageStyle = PageStyle.findById(context.getValue("PageStyleId",-1));
        
        
        ResourceStyle objResourceStyle = ResourceStyle.findById(iResourceStyleId);
        // A missing style does not block the preview. Only an existing style without right 14
        // throws.
        if(objResourceStyle!=null && !SpecialAuthServer.hasRight(loginUser,objResourceStyle,14))
        {
            throw new WCMException("您没有权限预览风格【"+objResourceStyle.getStyleDesc()+"】！");
        }
        String sCustomStyle = context.getValue("CustomStyle");
		// 处理新增风格项
		XMLToCMSObj otc = new XMLToCMSObj(loginUser, new StyleItem());
		otc.parse(context.getValue("StyleItemXML"));
		
		StyleItems objStyleItems = StyleItems.createNewInstance(loginUser);
		int iSize = otc.getCMSObjs().length;
		for(int i = 0; i < iSize; i++)
		{
			StyleItem objStyleItem = (StyleItem)(otc.getCMSObjs()[i]);
			if (objStyleItem != null)
			{
				// Items are built in memory only and are not saved. Each one gets a sequential id
				// starting at 1 and is linked to the requested style id and type, so the preview
				// can treat them as existing items.
				objStyleItem.setId(i+1);
				objStyleItem.setAddMode(false);
				objStyleItem.setStyleObjId(iResourceStyleId);
				objStyleItem.setStyleObjType(ResourceStyle.OBJ_TYPE);
				objStyleItems.addElement(objStyleItem);
			}
		}
        return m_oStyleCenterMgr.previewStyle(objPageStyle, sCssFlag, sTemplate, objStyleItems, sCustomStyle);
	}
	
	/**
	 * 查找风格标识是否重复的风格列表
	 * 
	 * @param context MethodContext
	 * @return HashMap 使用该风格标识的风格信息
	 * @throws Throwable 抛出后台前台应该知道的异常
	 */
	public HashMap findCssFlagUsedInfo(MethodContext context) throws Throwable 
	{
		int iPageStyleId = context.getValue("PageStyleId",-1);
		String sCssFlag = context.getValue("CssFlag");
		int iCurrResourceStyleId = context.getValue("CurrResourceStyleId",-1);

		PageStyle objPageStyle = PageStyle.findById(iPageStyleId);
		// As elsewhere, only positive ids must resolve. An id of 0 or less goes on with the lookup
		// result.
		if(iPageStyleId > 0 && objPageStyle == null)
		{
			throw new WCMException("获取页面风格失败！PageStyleId=["+iPageStyleId+"]");
		}

		ResourceStyle objCurrResourceStyle = ResourceStyle.findById(iCurrResourceStyleId);
		if(iCurrResourceStyleId > 0 && objCurrResourceStyle == null)
		{
			throw new WCMException("获取资源风格失败！ResourceStyleId=["+iCurrResourceStyleId+"]");
		}
		
		// A leading dot is dropped before the lookup, so ".title" and "title" are treated as the
		// same flag.
		if(sCssFlag.startsWith("."))
		{
			sCssFlag = sCssFlag.substring(1);
		}

		return m_oStyleCenterMgr.findCssFlagUsedStyles(objPageStyle ,objCurrResourceStyle ,sCssFlag);
	}
	
	/**
	 * 查找风格名称是否重复的风格列表
	 * 
	 * @param context MethodContext
	 * @return HashMap 使用该风格名称的风格信息
	 * @throws Throwable 抛出后台前台应该知道的异常
	 */
	public HashMap findStyleNameUsedInfo(MethodContext context) throws Throwable 
	{
		int iPageStyleId = context.getValue("PageStyleId",-1);
		String sStyleName = context.getValue("StyleName");
		int iCurrResourceStyleId = context.getValue("CurrResourceStyleId",-1);

		PageStyle objPageStyle = PageStyle.findById(iPageStyleId);
		if(iPageStyleId > 0 && objPageStyle == null)
		{
			throw new WCMException("获取页面风格失败！PageStyleId=["+iPageStyleId+"]");
		}

		ResourceStyle objCurrResourceStyle = ResourceStyle.findById(iCurrResourceStyleId);
		if(iCurrResourceStyleId > 0 && objCurrResourceStyle == null)
		{
			throw new WCMException("获取资源风格失败！ResourceStyleId=["+iCurrResourceStyleId+"]");
		}
		
		// The name is trimmed the same way as a CSS flag, so a single leading dot is removed.
		if(sStyleName.startsWith("."))
		{
			sStyleName = sStyleName.substring(1);
		}

		return m_oStyleCenterMgr.findStyleNameUsedStyles(objPageStyle ,objCurrResourceStyle , sStyleName);
	}
	
	/**
	 * 查找风格标识、风格名称是否可以使用
	 * 
	 * @param context MethodContext
	 * @return boolean
	 */
	public boolean checkCssFlagOrNameCanUse(MethodContext context) throws WCMException
	{
		// The default here is 0, not -1, so a missing PageStyleId is looked up as the system page
		// style.
		int iPageStyleId = context.getValue("PageStyleId",0);
		PageStyle objPageStyle = PageStyle.findById(iPageStyleId);
		if(iPageStyleId > 0 && objPageStyle == null)
		{
			throw new WCMException("获取页面风格失败！PageStyleId=["+iPageStyleId+"]");
		}
		String sCssFlag = context.getValue("CssFlag");
		String sStyleName = context.getValue("StyleName");

		// At least one of the two values must be non-empty. Both are still passed to the lookups
		// even when one is empty.
		if(CMyString.isEmpty(sCssFlag) && CMyString.isEmpty(sStyleName))
		{
			throw new WCMException("风格标识【CssFlag】和风格名称【StyleName】必须至少传入一个！");
		}

		// No current style is given, so no style is set aside as the one being edited. The map's
		// "ResourceStyles" entry holds the matches, and any match means the flag is taken. In that
		// case the name is not checked.
		HashMap objCssFlagUsedInfos = m_oStyleCenterMgr.findCssFlagUsedStyles(objPageStyle, null, sCssFlag);
		ResourceStyles objResourceStyles = (ResourceStyles) objCssFlagUsedInfos.get("ResourceStyles");
		if(objResourceStyles.size() > 0)
		{
			return false;
		}

		HashMap objStyleNameUsedInfos = m_oStyleCenterMgr.findStyleNameUsedStyles(objPageStyle, null, sStyleName);
		objResourceStyles = (ResourceStyles) objStyleNameUsedInfos.get("ResourceStyles");
		if(objResourceStyles.size() > 0)
		{
			return false;
		}

		return true;
	}
	
	/**
	 * 恢复资源风格
	 * 
	 * @param context MethodContext
	 * @throws Throwable
	 */
	public void resetResourceStyle(MethodContext context)throws Throwable
	{
		User loginUser = getLoginUser();
		// A missing ResourceStyleId defaults to 0, which the check below rejects before any
		// lookup.
		int iResourceStyleId = context.getValue("ResourceStyleId",0);
		if(iResourceStyleId<=0)
		{
			throw new WCMException("传入的ResourceStyleId["+iResourceStyleId+"]应该大于0！");
		}
		ResourceStyle objResourceStyle = ResourceStyle.findById(iResourceStyleId);
		if(objResourceStyle ==null)
		{
			throw new WCMException("获取资源风格[id："+iResourceStyleId+"]失败！");
		}
		
		// Resetting needs the same right 12 as editing.
		if (!SpecialAuthServer.hasRight(loginUser,objResourceStyle, 12))
		{
			throw new WCMException("您没有权限修改风格【"+objResourceStyle.getStyleDesc()+"】！");
		}
		m_oStyleCenterMgr.resetStyle(objResourceStyle);
	}
	
	public String exportResourceStyleZip(MethodContext context) throws Throwable
	{
		/* 获得参数  */
	    User loginUser = getLoginUser();
	    String sObjectIds = context.getObjectIds();
	    int pageStyleId = context.getValue("PageStyleId", 0);
	    
	    /* 检查权限 */
	    ResourceStyles oResourceStyles = ResourceStyles.findByIds(loginUser,sObjectIds);
        //去除无权限风格
        for(int i = oResourceStyles.size()-1;i>=0;i--)
        {
            ResourceStyle resourceStyle = (ResourceStyle)oResourceStyles.getAt(i);
            
            // Null entries are left in the list and reach the exporter. Only existing styles
            // without right 4 are removed.
            if(resourceStyle==null)
                continue;
            else if(!SpecialAuthServer.hasRight(loginUser,resourceStyle, 4))                {
                oResourceStyles.removeAt(i,false);
            }
        }
        
        ResourceStyleExporter exporter = (ResourceStyleExporter) DreamFactory.createObjectById("ResourceStyleExporter");
	    return exporter.export(oResourceStyles, pageStyleId);
	}
	
	/**
	 * 导入风格信息或者资源风格的Zip包
	 */
	public Reports importResourceStyleZip(MethodContext context) throws Throwable
	{
		/* 获得要导入的Zip文件 */
		String zipFilePath = context.getValue("ResourceStyleZipFile");
		// Only a null path is rejected. Checking the file itself is left to the importer.
		if ( zipFilePath  == null )
		{
			throw new WCMException("要导入的文件为null!");
		}
		
		int pageStyleId = context.getValue("PageStyleId", 0);
		// ImportMode defaults to 1 and is passed to the importer as its copy mode, along with the
		// target page style id.
		int copyMode = context.getValue("ImportMode", 1);
		ResourceStyleImporter importer = (ResourceStyleImporter) DreamFactory.createObjectById("ResourceStyleImporter");
	    return importer.importFromFile(zipFilePath, copyMode, pageStyleId);
	}
	
    /**
     * Reads the report that copy just built, so it must run after m_copyReports is set.
     */
    private void setReportsTitle()
    {
        int iSuccSize=m_copyReports.getSucessedReporter().size();
        // The number of successful entries fills the {0} placeholder. For example, three
        // successful copies give a title reporting 3 styles.
        m_copyReports.setTitle(CMyString.format("共处理{0}个风格",new int[]{iSuccSize}));
    }
}
