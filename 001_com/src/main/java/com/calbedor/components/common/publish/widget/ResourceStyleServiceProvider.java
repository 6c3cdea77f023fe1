/*
 * Serves resource-style service calls: querying, saving, deleting, copying, previewing, checking
 * CSS flags and names, thumbnails, reset, and zip export and import. The constructor obtains three
 * managers from DreamFactory, and every call delegates persistence and file work to them. Most
 * methods follow one path: read parameters from the MethodContext, load the ResourceStyle or
 * PageStyle, check a right index through SpecialAuthServer.hasRight, then hand off to a manager.
 * Page style id 0 marks the system style, and saving a new style there fans copies out to every
 * page style. The copy call keeps its report in an instance field that setReportsTitle then reads.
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ResourceStyleServiceProvider implements IGlueServiceProvider
{
    /**
     * Only save writes to this logger, when regenerating a style file fails.
     */
    private static transient Logger mLogger = Logger.getLogger(PageStyleServiceProvider.class);
    /**
     * Created once in the constructor and used for saving, deleting, querying, copying and the
     * flag and name duplicate checks.
     */
    private IResourceStyleMgr m_oResourceStyleMgr = null;
    private IStyleItemMgr m_oStyleItemMgr =null;
    /**
     * Handles style files, previews, fan-out copies, thumbnails, reset and the flag or name usage
     * lookups.
     */
    private IStyleCenterMgr m_oStyleCenterMgr=null;
    /**
     * Replaced at the start of each copy call and read afterwards by setReportsTitle; it stays
     * null until the first copy.
     */
    private Reports m_copyReports;
    public static final int SYSTEMPAGESTYLEID = 0;	//系统风格模板id
    /**
     * In delete, exactly two same-named styles sorted by PageStyleId descending means the second
     * one is the only other copy; it is removed as well when it belongs to the system style.
     */
    public static final int PAGESTYLECOUNTONLY = 2;
    public ResourceStyleServiceProvider()
    {
    	// Each lookup is by string id and cast to its interface, so a registry entry of another
    	// type fails here with a ClassCastException.
    	m_oResourceStyleMgr=(IResourceStyleMgr)DreamFactory.createObjectById("IResourceStyleMgr");
    	m_oStyleItemMgr=(IStyleItemMgr)DreamFactory.createObjectById("IStyleItemMgr");
    	m_oStyleCenterMgr=(IStyleCenterMgr)DreamFactory.createObjectById("IStyleCenterMgr");
    }
	/**
	 * 获得当前登录用户
	 * @return User
	 */
	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
		
	}
	
	
	@Override
	public void delete(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		// The id list string goes straight to findByIds, which returns the styles this user can
		// load.
		String sResourceStyleIds = context.getObjectIds();
		ResourceStyles resourceStyles = ResourceStyles.findByIds(loginUser, sResourceStyleIds);

        HttpServletRequest oRequest = context.getServiceContext().getRequest();
        // The session is optional; with no request, the status and error attributes below are
        // simply not recorded.
        HttpSession hsSession = null;
        if(oRequest != null)
        {
            hsSession =oRequest.getSession();
        }
        
        // Styles are handled in order, and a missing right throws at once, so styles earlier in
        // the list have already been deleted when that happens.
        for (int i=0; i < resourceStyles.size(); i++ ){
        	ResourceStyle resourceStyle = (ResourceStyle)resourceStyles.getAt(i);
        	if(resourceStyle != null)
        	{
        		//权限控制
                boolean bHasRight = SpecialAuthServer.hasRight(loginUser, resourceStyle, 13);
                if (!bHasRight)
                {
                    throw new WCMException("您没有权限删除风格【" + resourceStyle.getStyleDesc() + "】！");
                }
                //判断是否为系统风格(id=0)
	            if(resourceStyle.getPageStyleId()==0){
	            	// A system style is marked private through the style center before its
	            	// same-named siblings are looked up.
	            	m_oStyleCenterMgr.setResourceStylePrivate(resourceStyle);
	            }
	                //根据风格名称查询同名的资源风格
	             String sResourceStyleName = resourceStyle.getStyleName();
                 // Ordering by PageStyleId descending puts the system copy, id 0, last. Example:
                 // the name exists under page style 5 and under 0, so the list is [5, 0], size 2,
                 // and index 1 has id 0, so the system copy is deleted too.
                 WCMFilter filter =new WCMFilter("","StyleName=?"," PageStyleId desc");
                 filter.addSearchValues(sResourceStyleName);
                 ResourceStyles currentResourceStyles = ResourceStyles.openWCMObjs(loginUser, filter);
                 //只剩一个同名的系统风格时，一并删除该系统风格
                 if((currentResourceStyles.size()== PAGESTYLECOUNTONLY) &&
                		 ((ResourceStyle)currentResourceStyles.getAt(1)).getPageStyleId()== SYSTEMPAGESTYLEID  ){
                     m_oResourceStyleMgr.delete(loginUser,(ResourceStyle)currentResourceStyles.getAt(1));  
                 }
                 
                
                //记录删除详情
                 if(hsSession != null)
                 {
                     // This attribute is overwritten on every pass, so after the loop only the
                     // last deleted style's description remains.
                     hsSession.setAttribute("currentPageStyle","删除资源风格【" + resourceStyle.getProperty("STYLEDESC") + "】，");
                 }
                 // A failed delete is caught, its stack trace is stored in the session under
                 // ErrorInfo, and the loop moves on to the next style; the caller gets no
                 // exception.
                 try 
                 {
                	 m_oResourceStyleMgr.delete(loginUser,resourceStyle);
                 } 
                 catch (Exception e) 
                 {
                      if(hsSession != null)
                     {
                             hsSession.setAttribute("ErrorInfo",e.getStackTrace());
                     }
                 }
        	}
        }
	}

	@Override
	public Object query(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		
        // PageStyleId defaults to -1, and only positive ids must resolve; for 0 or negative ids
        // the lookup result is passed to the manager as is.
        int nPageStyleId = context.getValue("PageStyleId", -1);
        PageStyle pageStyle = PageStyle.findById(nPageStyleId);
        if (nPageStyleId > 0 && pageStyle==null){
        	throw new WCMException("获取系统风格失败！PageStyleId=["+nPageStyleId+"]");
        }
	    WCMFilter extraFilter = new WCMFilter(context.getQueryFilter());
	    
	    ResourceStyles resourceStyles = m_oResourceStyleMgr.query(pageStyle, extraFilter);
	    //遍历查询出来的资源风格，去掉当前用户无权查看的
	    for( int i= resourceStyles.size()-1;i>=0;i--){
	    	ResourceStyle esourceStyle = (ResourceStyle)resourceStyles.getAt(i);
	    	if(esourceStyle!=null){
	    		//检查当前用户对该对象是否有查看权限
	    		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, esourceStyle, 4);
	    		if(!bHasRight){
	    			resourceStyles.removeAt(i, false);
	    		} 
	    	}
	    }		   
		// Returns the same result as queryResourceStyles, with the same filter and right 4 check.
		return resourceStyles;
	}

	@Override
	public int save(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		
		// A positive ObjectId means editing an existing style; 0 or less creates a new one.
		int nResourceStyleId = context.getObjectId();
		int nPageStyleId = context.getValue("PageStyleId", -1);
		
		ResourceStyle resourceStyle = null;
		if (nResourceStyleId > 0)
        {
			resourceStyle = ResourceStyle.findById(nResourceStyleId);
            if (resourceStyle == null)
            {
                throw new WCMException("获取资源可用风格失败！ResourceStyleId=[" + nResourceStyleId + "]");
            }
            
        }
        else
        {
        	resourceStyle = new ResourceStyle();
        }
		
		
		// An edit is checked against right 12 and a new style against right 11.
		int nRightIndex = nResourceStyleId > 0 ? 12
				: 11;
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, resourceStyle, nRightIndex);
        if (!bHasRight)
        {
            throw new WCMException("您没有权限"+(nResourceStyleId > 0 ? "修改" + "风格【" + resourceStyle.getStyleDesc() + "】！" : "新建风格！"));
        }
        // These fields are left out of the generic property copy; StyleItemXML is parsed
        // separately below.
        String[] pLogicFields = { "ObjectId", "StyleItemXML", "CopyToSystemResourceStyle" };
        resourceStyle = (ResourceStyle) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, context, resourceStyle, pLogicFields);
        // IsPrivate is set only when the id is exactly 0: page style 0 gives 0 and any other page
        // style gives 1, while a negative id creates a style without setting it.
        if (nResourceStyleId == 0)
        {
        	if(nPageStyleId==0){
        		resourceStyle.setIsPrivate(0);
        	}else{
        		resourceStyle.setIsPrivate(1);
        	}
  		}
        //判断当前页面风格下风格标识是否已经存在
        PageStyle oPageStyle = PageStyle.findById(nPageStyleId);
        String sCssFlag = resourceStyle.getPropertyAsString("CssFlag");
        // Both duplicate checks run before anything is saved, and either one throws with code
        // 1008, so a clash leaves the database untouched.
        if (!m_oResourceStyleMgr.checkCssFlag(oPageStyle,resourceStyle,sCssFlag))
        {
            throw new WCMException(1008,"在当前页面风格下已经存在风格标识为["+sCssFlag+"]的资源风格.");
        }
        //判断风格名称是否存在
        String sStyleName = resourceStyle.getPropertyAsString("StyleName");
        if (!m_oResourceStyleMgr.checkStyleName(oPageStyle,resourceStyle,sStyleName))
        {
        	throw new WCMException(1008,"在当前页面风格下已经存在风格名称为["+sStyleName+"]的资源风格.");
        }
        // The style is saved before its items, which are saved against it below.
        m_oResourceStyleMgr.save(loginUser, resourceStyle);
         //添加属性项内容
        XMLToCMSObj xmlToCMSObj = new XMLToCMSObj(loginUser, new StyleItem());
        xmlToCMSObj.parse(context.getValue("StyleItemXML"));
       
        // Items not named in the posted XML are deleted first, so the stored set ends up matching
        // the XML.
        m_oStyleItemMgr.deleteUnuseStyleItems(resourceStyle, xmlToCMSObj.getObjectIds());
        // The flag becomes false only after every item is saved; if any save throws, the finally
        // block calls cancelUpdate on the parsed objects and the exception still propagates.
        boolean bException = true;
        try 
        {
            int nSize = xmlToCMSObj.getCMSObjs().length;
            for (int i = 0; i < nSize; i++) 
            {
                StyleItem styleItem = (StyleItem) xmlToCMSObj.getCMSObjs()[i];
                if (styleItem != null)
    			{
                	m_oStyleItemMgr.save(loginUser, resourceStyle, styleItem);
    			}		
            }
            bException = false;
        } 
        finally 
        {
        	if (bException)
            {
                xmlToCMSObj.cancelUpdate();
            }
        }
        //判断资源风格是新建并且是 保存到其他页面情形
        if(nResourceStyleId==0&&nPageStyleId!=0){
			m_oResourceStyleMgr.copy(getLoginUser(), null, resourceStyle);	
		}
        /**
         * 新建资源风格，并且保存到系统风格的情形时，将所有已有的非系统页面风格都生成一份相同但非系统的资源风格
         */
        if (nPageStyleId == 0 && nResourceStyleId==0){
        	m_oStyleCenterMgr.copyToAllPageSylte(resourceStyle);
        }
        try
        {
           // The style file is regenerated only for a non-system page style; a WCMException is
           // logged and not rethrown, so the save still returns the id.
           if(nPageStyleId!=0){
        	   m_oStyleCenterMgr.createStyleFile(getLoginUser(), PageStyle.findById(nPageStyleId));
//自动生成样式文件
       		}
        }
        catch (WCMException ex)
        {
            mLogger.error("自动生成样式文件出错：" + ex);
        }
        return resourceStyle.getId() ;
	}
    /**
     * 保存资源风格缩略图
     * @param context
     * @return 资源风格Id
     * @throws Throwable
     */
    public int saveStyleThumb(MethodContext context) throws Throwable
    { 

        User loginUser = getLoginUser();
        int nResourceStyleId = context.getObjectId();
        // The thumbnail value is stored exactly as passed.
        String sStyleThumb = context.getValue("StyleThumb");
        ResourceStyle resourceStyle = ResourceStyle.findById(nResourceStyleId);
        if (resourceStyle == null)
        {
            throw new WCMException("获取资源可用风格失败！ResourceStyleId=[" + nResourceStyleId + "]");
        }
        
//      检查当前用户对该对象是否有修改权限
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, resourceStyle, 12);
        if (!bHasRight)
        {
            throw new WCMException("您没有权限修改风格【" + resourceStyle.getStyleDesc() + "】！");
        }
        
        //保存当前资源风格的缩略图
        resourceStyle.setStyleThumb(sStyleThumb);        
        m_oResourceStyleMgr.save(getLoginUser(), resourceStyle);
        
        m_oStyleCenterMgr.saveStyleThumb(sStyleThumb);
        //系统风格
        WCMFilter aFilter = new WCMFilter("", "PAGESTYLEID=0 AND CSSFLAG=?", "");
        aFilter.addSearchValues(resourceStyle.getCssFlag());
        ResourceStyles oResourceStyles = ResourceStyles.openWCMObjs(loginUser, aFilter);
        if (oResourceStyles.size() > 0)
        {
        	ResourceStyle oSysResourceStyle = (ResourceStyle) oResourceStyles.getAt(0);
        	oSysResourceStyle.setStyleThumb(sStyleThumb);
        	oSysResourceStyle.save(loginUser);
        }
        return resourceStyle.getId();
    }
	@Override
	public Object findById(MethodContext context) throws Throwable {
		return ResourceStyle.findById(context.getObjectId());
	}

	@Override
	public Object findByIds(MethodContext context) throws Throwable {
		return ResourceStyles.findByIds(getLoginUser(), context.getObjectIds());
	}
	
	/**
	 * 复制资源风格至指定页面风格
	 * @param context 封装有参数的对象：SourceResourceStyleId：被复制的资源风格；TargetPageStyleIds：目标页面风格（逗号分隔）；CopyMode:覆盖模式
	 * @throws Throwable
	 * @return 包含操作结果的报告字符串
	 */
	public String copy(MethodContext context) throws Throwable
	 {
		User loginUser = getLoginUser();
		
		// The default of -1 leads to a failed lookup and the exception below.
		int nSourceResourceStyleId = context.getValue("SourceResourceStyleId", -1);
		String sTargetPageStyleIds = context.getValue("TargetPageStyleIds");
		// CopyMode defaults to 1 and is passed unchanged to the manager.
		int nCopyMode = context.getValue("CopyMode", 1);
		ResourceStyle sourceResourceStyle = ResourceStyle.findById(nSourceResourceStyleId);
		//当复制的资源风格不存在时，错误！
		if (sourceResourceStyle == null){
			throw new WCMException("获取资源可用风格失败！SourceResourceStyleId=[" + nSourceResourceStyleId + "]");
        }
		
		// A fresh report is made per call; the manager adds an entry to it for each copy.
		m_copyReports = new Reports("");
		
		// Example: "3,0,7" gives [3, 0, 7]; 0 targets the system style, and ids 3 and 7 must
		// exist.
		int[] arId = CMyString.splitToInt(sTargetPageStyleIds, ",");
		int nCount = arId.length;
		int[] copyIds = new int[nCount];
		for (int i = 0; i < nCount; i++)
		{
			int nTargetPageStyleId = arId[i];
		    //判断目标页面风格是否为0（系统）或大于0的有效值
			PageStyle targetPageStyle = PageStyle.findById(nTargetPageStyleId);
			// Unknown positive target ids are skipped silently and never reach the report.
			if (nTargetPageStyleId > 0 && targetPageStyle == null)
			{
				continue;			
			}                       
			// Right 11 is checked on the source style for every target; if it fails, that target
			// is skipped without an error.
			boolean bHasRight = SpecialAuthServer.hasRight(loginUser, sourceResourceStyle, 11);
	        if (bHasRight)
	        {
	            ResourceStyle copyResourceStyle = m_oResourceStyleMgr.copy(getLoginUser(), targetPageStyle,sourceResourceStyle, nCopyMode, m_copyReports);
				
				try{
					// Only a real page style gets its style file rebuilt, and a failure there is
					// printed while copying continues with the next target.
					if(nTargetPageStyleId > 0&&targetPageStyle != null){
						m_oStyleCenterMgr.createStyleFile(getLoginUser(), targetPageStyle);
					}
					}catch (Exception e) {e.printStackTrace();}
				
	            if (copyResourceStyle == null){
	            	copyIds[i] = 0;
	            }else {copyIds[i] = copyResourceStyle.getId(); }     
	        } 
		}
		// The title counts only the successful entries, after all targets are processed.
		setReportsTitle();
		//返回包含操作状态的XML字符串
	    return m_copyReports.toJSONXML();
	 }

	public String makePreviewCssContent(MethodContext _context) throws Throwable 
	{
        User loginUser = getLoginUser();
        int nResourceStyleId=_context.getObjectId();
        ResourceStyle resourceStyle = ResourceStyle.findById(nResourceStyleId);
        if (resourceStyle == null)
        {
            throw new WCMException("获取资源可用风格失败！ResourceStyleId=[" + nResourceStyleId + "]");
        }
        // Right 14 gates previews here and in previewStyle.
        boolean bHasRight = SpecialAuthServer.hasRight(loginUser, resourceStyle, 14);
        if (!bHasRight)
        {
            throw new WCMException("您没有权限预览风格【" + resourceStyle.getStyleDesc() + "】！");
        }
		
		return m_oStyleCenterMgr.makePreviewCssContent(resourceStyle);
	}
	
	/**
	 * 判断风格标识是否可以使用
	 * @param _context
	 * @return
	 * @throws Throwable
	 */
	public boolean checkCssFlag(MethodContext _context) throws Throwable{
		
		int nPageStyleId = _context.getValue("PageStyleId", -1);
		String sCssFlag = _context.getValue("CssFlag");
		// For a new style no current id is passed, so the lookup gets -1 and its result goes to
		// the manager as is.
		int nCurrResourceStyleId = _context.getValue("CurrResourceStyleId", -1);
		
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
        if (nPageStyleId > 0 && pageStyle==null){
        	throw new WCMException("获取系统风格失败！PageStyleId=["+nPageStyleId+"]");
        }
        
        //获取当前资源风格
        ResourceStyle resourceStyle = ResourceStyle.findById(nCurrResourceStyleId);
        
        //去掉风格标识前面的“.”
        if(sCssFlag.startsWith(".")){
        	sCssFlag = sCssFlag.substring(1);
        }
		return m_oResourceStyleMgr.checkCssFlag(pageStyle,resourceStyle,sCssFlag);
	}
	/**
     * 查询页面风格下当前用户有权查看的资源风格.
     * @param context 方法调用的上下文.
     * @return 资源风格集合
     * @throws Throwable 指定的页面风格不存在时抛出异常
     */
	public ResourceStyles queryResourceStyles(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		
        // The PageStyleId handling, the filter and the backwards right 4 filtering match query.
        int nPageStyleId = context.getValue("PageStyleId", -1);
        PageStyle pageStyle = PageStyle.findById(nPageStyleId);
        if (nPageStyleId > 0 && pageStyle==null){
        	throw new WCMException("获取系统风格失败！PageStyleId=["+nPageStyleId+"]");
        }
	    WCMFilter extraFilter = new WCMFilter(context.getQueryFilter());
	    
	    ResourceStyles resourceStyles = m_oResourceStyleMgr.query(pageStyle, extraFilter);
	  //遍历查询出来的资源风格，去掉当前用户无权查看的
	    for( int i= resourceStyles.size()-1;i>=0;i--){
	    	ResourceStyle esourceStyle = (ResourceStyle)resourceStyles.getAt(i);
	    	if(esourceStyle!=null){
	    		//检查当前用户对该对象是否有查看权限
	    		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, esourceStyle, 4);
	    		if(!bHasRight){
	    			resourceStyles.removeAt(i, false);
	    		} 
	    	}
	    }		   
		return resourceStyles;
	}
    /**
     * 预览单个资源风格的效果
     */
	public String previewStyle(MethodContext _context) throws Throwable {
        User loginUser = getLoginUser();
        int nResourceStyleId=_context.getObjectId();
        String sCssFlag = _context.getValue("CssFlag");
        String sTemplateName = _context.getValue("Template");
        int nPageStyleId = _context.getValue("PageStyleId", -1);
        PageStyle pageStyle = PageStyle.findById(nPageStyleId);
        //资源风格存在时才检查预览权限
        ResourceStyle resourceStyle = ResourceStyle.findById(nResourceStyleId);
        // The permission check runs only for an existing style, so an unsaved new style can be
        // previewed without it.
        if (resourceStyle != null)
        {
		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, resourceStyle, 14);
        if (!bHasRight)
        {
            throw new WCMException("您没有权限预览风格【" + resourceStyle.getStyleDesc() + "】！");
        }
        }
		//如果是新建风格，就存在自定义的CSS风格
		String sCustomStyle = _context.getValue("CustomStyle");
		//将传入的属性项XML转换为属性项集合
		XMLToCMSObj xmlToCMSObj = new XMLToCMSObj(loginUser, new StyleItem());
        xmlToCMSObj.parse(_context.getValue("StyleItemXML"));
        StyleItems styleItems = StyleItems.createNewInstance(loginUser);
        int nSize = xmlToCMSObj.getCMSObjs().length;
        for (int i = 0; i < nSize; i++) 
        {
            StyleItem styleItem = (StyleItem) xmlToCMSObj.getCMSObjs()[i];
            if (styleItem != null)
			{
            	//防止因为重名出错,这里手动为styleItem指定一个id.
            	styleItem.setId(i + 1);
				styleItem.setAddMode(false);
				// The requested id is set even when no style with that id was found.
				styleItem.setStyleObjId(nResourceStyleId);
				styleItem.setStyleObjType(1004807208);
				styleItems.addElement(styleItem);
			}		
        }    
		
		// The style center builds the preview from the page style, flag, template name, the
		// temporary items and any custom CSS.
		return m_oStyleCenterMgr.previewStyle(pageStyle, sCssFlag, sTemplateName, styleItems, sCustomStyle);
	}
	/**
	 * 查看该风格标识被使用的情况
	 * @param _context 传入参数PageStyleId:页面风格id
	 * CssFlag风格标识
	 * CurrResourceStyleId：当前资源风格id，在编辑时传入。
	 * @return 使用该风格标识的风格信息
	 */
	public  HashMap findCssFlagUsedInfo(MethodContext _context)  throws Throwable 
	{
		
		int nPageStyleId = _context.getValue("PageStyleId", -1);
		String sCssFlag = _context.getValue("CssFlag");
		int nCurrResourceStyleId = _context.getValue("CurrResourceStyleId", -1);
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
        if (nPageStyleId > 0 && pageStyle==null)
        {
        	throw new WCMException("获取页面风格失败！PageStyleId=["+nPageStyleId+"]");
        }
        ResourceStyle resourceStyle = ResourceStyle.findById(nCurrResourceStyleId);
        // Unlike checkCssFlag, a positive current id that does not resolve throws here instead of
        // passing a missing style on.
        if (nCurrResourceStyleId > 0 && resourceStyle == null)
        {
            throw new WCMException("获取资源风格失败！ResourceStyleId=[" + nCurrResourceStyleId + "]");
        }        
       
        // One leading dot is removed so ".box" and "box" are looked up alike.
        if(sCssFlag.startsWith(".")){
        	sCssFlag = sCssFlag.substring(1);
        }
		HashMap hmStylesOfCssFlag = m_oStyleCenterMgr.findCssFlagUsedStyles(pageStyle,resourceStyle,sCssFlag);     	
		return hmStylesOfCssFlag;
	}
	/**
	 * 查看该风格名称被使用的情况
	 * @param _context
	 * @return 使用该风格名称的风格信息
	 */
	public  HashMap findStyleNameUsedInfo(MethodContext _context)  throws Throwable 
	{
	
		int nPageStyleId = _context.getValue("PageStyleId", -1);
		// The variable name says CssFlag, but it holds the StyleName parameter, and a leading dot
		// is stripped from it too.
		String sCssFlag = _context.getValue("StyleName");
		int nCurrResourceStyleId = _context.getValue("CurrResourceStyleId", -1);
		PageStyle pageStyle = PageStyle.findById(nPageStyleId);
        if (nPageStyleId > 0 && pageStyle==null)
        {
        	throw new WCMException("获取页面风格失败！PageStyleId=["+nPageStyleId+"]");
        }
        ResourceStyle resourceStyle = ResourceStyle.findById(nCurrResourceStyleId);
        if (nCurrResourceStyleId > 0 && resourceStyle == null)
        {
            throw new WCMException("获取资源风格失败！ResourceStyleId=[" + nCurrResourceStyleId + "]");
        }    
        
        //去掉前面的“.”
        if(sCssFlag.startsWith(".")){
        	sCssFlag = sCssFlag.substring(1);
        }
		HashMap hmStylesOfCssFlag = m_oStyleCenterMgr.findStyleNameUsedStyles(pageStyle,resourceStyle,sCssFlag);		
		return hmStylesOfCssFlag;
	}
	
	/**
	 * 校验所传入的CssFlag, StyleName在同一页面风格下有没有存在相同的，有就不能使用
	 * */
	public boolean checkCssFlagOrNameCanUse(MethodContext _context) throws WCMException
	{
		//获取页面风格
		int nPageStyleId = _context.getValue("PageStyleId", 0);
		PageStyle oPageStyle = PageStyle.findById(nPageStyleId);
		if (nPageStyleId>0&&oPageStyle==null){
			throw new WCMException("获取页面风格失败！PageStyleId=[" + nPageStyleId
					+ "]");
		}		
		String sCssFlag = _context.getValue("CssFlag");
		String sStyleName = _context.getValue("StyleName");
		
		// At least one of the two values must be given.
		if (CMyString.isEmpty(sCssFlag) && CMyString.isEmpty(sStyleName)){
			throw new WCMException("风格标识【CssFlag】和风格名称【StyleName】必须至少传入一个！");
		}
        //首先判断风格标识在目标页面风格或系统风格是否有相同的（即风格标识的重复性判断）
        HashMap hmStylesOfCssFlag = m_oStyleCenterMgr.findCssFlagUsedStyles(oPageStyle,null,sCssFlag);
        // The manager's map is read under the key ResourceStyles for both checks.
        ResourceStyles resourceStyles =(ResourceStyles) hmStylesOfCssFlag.get("ResourceStyles");
        if(resourceStyles.size()>0){
          return false;
        }else{       	
		//判断风格名称在目标页面风格或系统风格是否有相同的(即风格名称的重复性判断)
		HashMap hmStylesOfStyleName = m_oStyleCenterMgr.findStyleNameUsedStyles(oPageStyle,null,sStyleName);
		 resourceStyles =(ResourceStyles) hmStylesOfStyleName.get("ResourceStyles");
		if(resourceStyles.size()>0){
			 return false;
		}
        	
		}
		return true;
	}
	/**
	 * 恢复资源风格
	 * @param _oContext
	 * @throws Throwable
	 */
	public void resetResourceStyle(MethodContext _oContext) throws Throwable
	{
		User loginUser=getLoginUser();
        // A missing id defaults to 0 and is rejected by the check that follows.
        int nCurrResourceStyleId = _oContext.getValue("ResourceStyleId",0);
        if (nCurrResourceStyleId <= 0)
        {
            throw new WCMException("传入的ResourceStyleId[" + nCurrResourceStyleId + "]应该大于0！");
        }
        ResourceStyle oCurrResourceStyle = ResourceStyle.findById(nCurrResourceStyleId);
        if (oCurrResourceStyle == null)
        {
            throw new WCMException("获取资源风格[id：" + nCurrResourceStyleId + "]失败！");
        }
        // Resetting counts as an edit and needs right 12.
        boolean bHasRight = SpecialAuthServer.hasRight(loginUser, oCurrResourceStyle, 12);
        if (!bHasRight)
        {
            throw new WCMException("您没有权限修改风格【" + oCurrResourceStyle.getStyleDesc() + "】！");
        }
        m_oStyleCenterMgr.resetStyle(oCurrResourceStyle);	
        
	}

	/**
	 * 导出资源风格zip文件
	 * @param context
	 * @return
	 * @throws Throwable
	 */
	public String exportResourceStyleZip(MethodContext context) throws Throwable {
		User loginUser = getLoginUser();
		String sResourceStyleIds = context.getObjectIds();
		int nPageStyleId = context.getValue("PageStyleId", 0);
		ResourceStyles resourceStyles = ResourceStyles.findByIds(loginUser, sResourceStyleIds);

        // Styles without right 4 are dropped silently, walking backwards as in query, so the
        // export holds only what the user may view.
        for (int i=resourceStyles.size()-1; i >= 0; i--)
        {
        	ResourceStyle resourceStyle = (ResourceStyle)resourceStyles.getAt(i);
        	if(resourceStyle != null)
        	{
        		//检查当前用户对该对象是否有查看权限
        		boolean bHasRight = SpecialAuthServer.hasRight(loginUser, resourceStyle, 4);
				if(!bHasRight){
					resourceStyles.removeAt(i, false);
				}				
        	}
        }
        // A new exporter is obtained from DreamFactory on each call; the page style id defaults to
        // 0.
        ResourceStyleExporter resourceStyleExporter=(ResourceStyleExporter)DreamFactory.createObjectById("ResourceStyleExporter");
        return resourceStyleExporter.export(resourceStyles,nPageStyleId);
	}
	
	/**
	 * 导入资源风格zip文件
	 * @param context
	 * @return Reports
	 * @throws Throwable
	 */
	public Reports importResourceStyleZip(MethodContext context) throws Throwable {
		String sResourceStyleZipFile = context.getValue("ResourceStyleZipFile");
		// Only a missing parameter is rejected here; the importer handles the file contents.
		if(sResourceStyleZipFile==null){
			throw new WCMException("要导入的文件为null!");
		}
		// The page style defaults to the system style and the import mode to 1.
		int nPageStyleId = context.getValue("PageStyleId",SYSTEMPAGESTYLEID);
		int nImportMode = context.getValue("ImportMode",1);
				
		ResourceStyleImporter resourceStyleImporter = (ResourceStyleImporter)DreamFactory.createObjectById("ResourceStyleImporter");
		Reports importReports = resourceStyleImporter.importFromFile(sResourceStyleZipFile,nImportMode,nPageStyleId);
		return importReports;
	}
	private void setReportsTitle() 
    {
        // Reads the field filled by the latest copy call, so it must run after that call's loop.
        int nSuccessed = m_copyReports.getSucessedReporter().size();
        // The single count fills the {0} placeholder. Example: 3 successes give the title 共处理3个风格.
        m_copyReports.setTitle(CMyString.format("共处理{0}个风格", new int[] { nSuccessed }));
         
    }
}
