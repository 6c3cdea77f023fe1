/*
 * Serves remote calls for content styles. Each public method reads its parameters from a
 * MethodContext and resolves the logged-in user. It loads ContentStyle and PageStyle records,
 * checks a numbered right through SpecialAuthServer, and passes the work to one of three managers
 * built in the constructor. Deleting, saving and changing a thumbnail also update the matching
 * system style (page style id 0) so it matches the page-level one. Saving writes the root style
 * first, then replaces its style items parsed from XML, then copies a new style to other page
 * styles and regenerates the style file. Copy collects results in a Reports field that
 * setReportsTitle reads afterwards, so those two run in that order within one call.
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * The instance fields are the three managers and the copy report; the managers are built once in
 * the constructor and shared by every method that uses them.
 */
public class ContentStyleServiceProvider implements IContentStyleServiceProvider
{
    private static transient Logger mLogger = Logger.getLogger(PageStyleServiceProvider.class);
    private IContentStyleMgr m_oContentStyleMgr = null;
    private IStyleItemMgr m_oStyleItemMgr = null;
    private IStyleCenterMgr m_oStyleCenterMgr = null;
    /**
     * Report of the latest copy call; each copy call replaces it at its start, and setReportsTitle
     * reads it at its end.
     */
    private Reports m_copyReports;
    /**
     * Page style id that marks a system style; delete compares against it, while save and
     * saveStyleThumb use the literal 0 for the same id.
     */
    public static final int SYSTEMPAGESTYLEID = 0;
    /**
     * Number of same-named styles at which delete treats the last entry as a leftover system copy
     * and removes it.
     */
    public static final int PAGESTYLECOUNTONLY = 2;
    
    public ContentStyleServiceProvider()
    {
        // Managers are looked up by id from DreamFactory; every service method below that
        // delegates work assumes these three are set.
        m_oContentStyleMgr = (IContentStyleMgr) DreamFactory.createObjectById("IContentStyleMgr");
        m_oStyleItemMgr = (IStyleItemMgr) DreamFactory.createObjectById("IStyleItemMgr");
        m_oStyleCenterMgr = (IStyleCenterMgr) DreamFactory.createObjectById("IStyleCenterMgr");
    }

    /**
     * 获取当前用户对象
     */
    private User getLoginUser()
    {
        return ContextHelper.getLoginUser();
    }

    //=================
    // 服务方法
    //=================

    /**
     * @interface delete 功能：删除内容风格 参数：ObjectIds 格式：<ObjectIds> <ObjectId
     *            _Values="ID" /> ... </ObjectIds> 返回：无
     */
    @Override
    @SuppressWarnings("unchecked")
    public void delete(MethodContext context) throws Throwable
    {
        // 当前的用户
        User loginUser = getLoginUser();
        // 取得IDS
        String sContentStyleIds = context.getObjectIds();
        // 根据IDs拼装对象数组
        ContentStyles contentStyles = ContentStyles.findByIds(loginUser, sContentStyleIds);
        // The session is optional: without a request no status message or error info is stored,
        // but deletion still runs.
        HttpServletRequest oRequest = context.getServiceContext().getRequest();
        HttpSession hsSession = null;
        if (oRequest != null)
        {
            hsSession = oRequest.getSession();
        }

        // Styles are deleted one at a time, so when a later style fails its right check, the
        // styles before it are already deleted and the exception ends the loop.
        for (int i = 0; i < contentStyles.size(); i++)
        {
            ContentStyle contentStyle = (ContentStyle) contentStyles.getAt(i);
            if (null == contentStyle)
                continue;

            // Right 13 must be held for each style; a missing right stops the whole call rather
            // than skipping that style.
            boolean bHasRight = SpecialAuthServer.hasRight(loginUser, contentStyle, 13);
            if (!bHasRight)
            {
                throw new WCMException("您没有权限删除风格【" + contentStyle.getStyleDesc() + "】！");
            }

            // 当样式为资源样式时，删除该样式的同时将所有使用该样式的内容改为独有风格。
            if (contentStyle.getPageStyleId() == SYSTEMPAGESTYLEID)
            {
                // 更新资源对象的使用的风格id为其静态风格id，并将自身ispublic状态改为私有。
                m_oStyleCenterMgr.setResoruceStylePrivate(contentStyle);
            }

            // 当样式为系统内容样式，删除Other中的该样式，避免出现幽灵样式。
            String sContentStyleName = contentStyle.getStyleName();
            // Finds every style that shares this name, highest PageStyleId first, so a system copy
            // with id 0 sorts last. Example: the same name on page styles 17 and 0 gives [17, 0];
            // the count equals PAGESTYLECOUNTONLY and entry 1 has id 0, so that system copy is
            // deleted before the style itself.
            WCMFilter filter = new WCMFilter("", "StyleName=?", " PageStyleId desc");
            filter.addSearchValues(sContentStyleName);
            ContentStyles currentConentStyles = ContentStyles.openWCMObjs(loginUser, filter);
            if (currentConentStyles.size() == PAGESTYLECOUNTONLY && ((ContentStyle) currentConentStyles.getAt(1)).getPageStyleId() == SYSTEMPAGESTYLEID)
            {
                // 删除other中的系统样式的静态风格。
                m_oContentStyleMgr.delete(loginUser, (ContentStyle) currentConentStyles.getAt(1));
            }

            // 设置当前页面风格信息，在底部状态栏显示
            if (hsSession != null)
            {
                // The message is stored before the delete, so it is set even when the delete then
                // fails.
                hsSession.setAttribute("currentPageStyle", "删除内容风格【" + contentStyle.getProperty("STYLENAME") + "】，");
            }

            // 删除风格
            try
            {
                m_oContentStyleMgr.delete(loginUser, contentStyle);
            }
            catch (Exception e)
            {
                if (hsSession != null)
                {
                    // On failure the stack trace array is kept in the session under ErrorInfo and
                    // the same exception is rethrown, so the caller still receives it.
                    hsSession.setAttribute("ErrorInfo", e.getStackTrace());
                }
                throw e;
            }

        }
    }
    /**
     * @interface query 功能：检索内容风格列表。 参数：无 返回：内容风格列表。
     *            格式：<ContentStyles> <ContentStyle CssFlag="“STYLE_251” "
     *            IsPublic="“0”" PageStyleId="“17”" StyleName="“修改标题”"
     *            StyleThumb="“/wcm/xxt_/cms_/content_/7/1/2/0/7/70120_1.jpg”"
     *            CssContent = "#STYLE_251 {}" /> </ContentStyles>
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object query(MethodContext context) throws Throwable
    {
        // 当前的用户
        User loginUser = getLoginUser();
        // A missing PageStyleId reads as -1; only a positive id that resolves to nothing is an
        // error, so zero or negative ids reach the manager with whatever findById returned.
        int nPageStyleId = context.getValue("PageStyleId", -1);
        PageStyle pageStyle = PageStyle.findById(nPageStyleId);
        if (nPageStyleId > 0 && pageStyle == null)
            throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");

        // 只用服务方法提供者中获取内容风格，并在MGR中设置过滤条件
        WCMFilter extraFilter = new WCMFilter(context.getQueryFilter());
        // The manager applies the page style and the caller's query filter; rights are checked
        // afterwards on its result.
        ContentStyles contentStyles = m_oContentStyleMgr.query(pageStyle, extraFilter);
        // 只返回满足权限的风格，不满足权限的去除出ArrayList集合
        for (int i = contentStyles.size() - 1; i >= 0; i--)
        {
            // The list is walked from the end so that removeAt does not shift entries still to be
            // visited; with 3 items, removing index 2 leaves indexes 0 and 1 in place. Null
            // entries stay in the list.
            ContentStyle contentStyle = (ContentStyle) contentStyles.getAt(i);
            if (null == contentStyle)
                continue;
            // 查看
            boolean bHasRight = SpecialAuthServer.hasRight(loginUser, contentStyle, 4);
            if (!bHasRight)
            {
                contentStyles.removeAt(i, false);
            }
        }
        return contentStyles;

    }
    /**
     * @interface save 功能：保存样式 参数：StyleItems与样式信息 返回：样式的id
     */
    @Override
    public int save(MethodContext context) throws Throwable
    {
        // 当前的用户
        User loginUser = getLoginUser();

        // An object id above zero edits an existing style; zero or below builds a new one.
        int nContentStyleId = context.getObjectId();
        int nPageStyleId = context.getValue("PageStyleId", -1);

        ContentStyle contentStyle = null;
        if (nContentStyleId > 0)
        {
            contentStyle = ContentStyle.findById(nContentStyleId);
            if (contentStyle == null)
                throw new WCMException("获取内容可用风格失败！ContentStyleId=[" + nContentStyleId + "]");

        }
        else
        {
            contentStyle = new ContentStyle(); // 新建风格
        }

        // 权限验证
        int nRightIndex = (nContentStyleId > 0) ? 12 : 11;
        // Right 12 is checked for an existing style and 11 for a new one, against the loaded or
        // freshly built object.
        boolean bHasRight = SpecialAuthServer.hasRight(loginUser, contentStyle, nRightIndex);
        if (!bHasRight)
        {
            throw new WCMException("您没有权限" + ((nContentStyleId > 0) ? "修改风格【" + contentStyle.getStyleDesc() + "】" : "新建风格") + "！");
        }
                
        // 设置属性
        String[] pLogicFields = { "ObjectId", "StyleItemXML" };
        // Copies request fields onto the style, except ObjectId and StyleItemXML, which the code
        // below handles itself.
        contentStyle = (ContentStyle) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, context, contentStyle, pLogicFields);
        // Visibility is set only for a new style whose id is exactly 0: page style 0 gives
        // IsPrivate 0, and any other value, including the default -1, gives 1.
        if (nContentStyleId == 0)
        {
            if (nPageStyleId == 0)
            {
                contentStyle.setIsPrivate(0);
            }
            else
            {
                contentStyle.setIsPrivate(1);
            }
        }

        // 重复性检测
        PageStyle oPageStyle = PageStyle.findById(nPageStyleId);
        // Both uniqueness checks, each failing with code 1008, run before the style or its items
        // are saved.
        String sCssFlag = contentStyle.getPropertyAsString("CssFlag");
        if (!m_oContentStyleMgr.checkCssFlag(oPageStyle, contentStyle, sCssFlag))
            throw new WCMException(1008, "在当前页面风格下已经存在风格标识为[" + sCssFlag + "]的内容风格.");        
        String sStyleName = contentStyle.getPropertyAsString("StyleName");
        if (!m_oContentStyleMgr.checkStyleName(oPageStyle, contentStyle, sStyleName))
            throw new WCMException(1008, "在当前页面风格下已经存在风格名称为[" + sStyleName + "]的内容风格.");

        // 保存根风格
        m_oContentStyleMgr.save(loginUser, contentStyle);

        // 将XML在DOM树结点转换为StyleItem，并保存
        XMLToCMSObj xmlToCMSObj = new XMLToCMSObj(loginUser, new StyleItem());
        // Style items come from the StyleItemXML parameter. Stored items whose ids are not among
        // the parsed ones are removed first, then each parsed item is saved against the style
        // saved above.
        xmlToCMSObj.parse(context.getValue("StyleItemXML"));
        m_oStyleItemMgr.deleteUnuseStyleItems(contentStyle, xmlToCMSObj.getObjectIds());

        // The flag stays true unless every item is saved; the finally block then calls
        // cancelUpdate on the parser, and the exception still propagates.
        boolean bException = true;
        try
        {
            int nSize = xmlToCMSObj.getCMSObjs().length;
            for (int i = 0; i < nSize; i++)
            {
                StyleItem styleItem = (StyleItem) xmlToCMSObj.getCMSObjs()[i];
                if (styleItem != null)
                    m_oStyleItemMgr.save(loginUser, contentStyle, styleItem);
            }
            bException = false;
        }
        finally
        {
            if (bException)
                xmlToCMSObj.cancelUpdate();
        }

        // 当样式为新建样式时，复制为其他页面风格的子样式。
        if (nContentStyleId == 0 && nPageStyleId != 0)
        {
            // A new page-level style is copied with a null target page style, and a new system
            // style is copied to every page style; an existing style is neither copied nor spread.
            m_oContentStyleMgr.copy(getLoginUser(), null, contentStyle);
        }

        // 新建系统风格, 同时需要更新other的内容风格。
        if (nPageStyleId == 0 && nContentStyleId == 0)
            m_oStyleCenterMgr.copyToAllPageSylte(contentStyle);

        // Only a WCMException from style file generation is logged and swallowed; the style is
        // already saved, so its id is still returned.
        try
        {
            if (nPageStyleId != 0)
            {
                m_oStyleCenterMgr.createStyleFile(getLoginUser(), PageStyle.findById(nPageStyleId));
            }
        }
        catch (WCMException ex)
        {
            mLogger.error("自动生成样式文件出错：" + ex);
        }

        return contentStyle.getId();

    }

    /**
     * @interface saveStyleThumb 功能：保存样式图片 参数：ContentStyleId、StyleThumb 返回：风格的ID。
     */
    public int saveStyleThumb(MethodContext context) throws Throwable
    {
        // 当前的用户
        User loginUser = getLoginUser();

        int nContentStyleId = context.getObjectId();      
        String sStyleThumb = context.getValue("StyleThumb");

        ContentStyle contentStyle = ContentStyle.findById(nContentStyleId);
        if (contentStyle == null)
            throw new WCMException("获取内容可用风格失败！ContentStyle=[" + nContentStyleId + "]");
        // 权限验证
        boolean bHasRight = SpecialAuthServer.hasRight(loginUser, contentStyle, 12);
        if (!bHasRight)
        {
            throw new WCMException("您没有权限修改风格【" + contentStyle.getStyleDesc() + "】！");
        }
        // The thumbnail is stored on this style and also passed to the style center manager before
        // the matching system style is updated.
        contentStyle.setStyleThumb(sStyleThumb);
        m_oContentStyleMgr.save(getLoginUser(), contentStyle);
        m_oStyleCenterMgr.saveStyleThumb(sStyleThumb);
        // 修改普通风格，同时修改系统风格
        WCMFilter aFilter = new WCMFilter("", "PAGESTYLEID=0 AND CSSFLAG=?", "");
        // Looks up system styles (page style id 0) with this style's CssFlag; only the first match
        // receives the new thumbnail and is saved.
        aFilter.addSearchValues(contentStyle.getCssFlag());
        ContentStyles oContentStyles = ContentStyles.openWCMObjs(loginUser, aFilter);
        if (oContentStyles.size() > 0)
        {
            ContentStyle oSysContentStyle = (ContentStyle) oContentStyles.getAt(0);
            oSysContentStyle.setStyleThumb(sStyleThumb);
            oSysContentStyle.save(getLoginUser());
        }
        // 返回风格的id
        return contentStyle.getId();
    }

    /**
     * @interface findById
     * 功能：通过id找到内容风格参数：内容风格Id 返回：内容风格
     * 格式：<ContentStyle obj [其他的属性...]/>
     */
    @Override
    public Object findById(MethodContext context) throws Throwable
    {
        // Returns null when no style has the id; no right is checked here.
        ContentStyle contentStyle = ContentStyle.findById(context.getObjectId());
        return contentStyle;
    }

    /**
     * @interface findByIds 功能：通过ids找到内容风格 参数：内容风格Ids 返回：内容风格
     *            格式：<ContentStyles> <ContentStyle obj [其他的属性...]/>
     *            </ContentStyles>
     */
    @Override
    public Object findByIds(MethodContext context) throws Throwable
    {
        // No right check is applied to the styles found.
        ContentStyles contentStyles = ContentStyles.findByIds(getLoginUser(), context.getObjectIds());
        return contentStyles;
    }

    /**
     * @interface copy 功能：复制内容风格到页面风格下 目标参数：内容风格Id、页面风格Ids、复制方式
     *            返回：Reports对象的JSONXML格式的字符串
     */
    @Override
    public String copy(MethodContext context) throws Throwable
    {
        // 当前的用户
        User loginUser = getLoginUser();

        // A missing source id reads as -1 and a missing CopyMode as 1; the mode goes unchanged to
        // the manager.
        int nSourceContentStyleId = context.getValue("SourceContentStyleId", -1);
        String sTargetPageStyleIds = context.getValue("TargetPageStyleIds");

        int nCopyMode = context.getValue("CopyMode", 1);

        ContentStyle sourceContentStyle = ContentStyle.findById(nSourceContentStyleId);
        if (sourceContentStyle == null)
            throw new WCMException("获取内容可用风格失败！SourceContentStyleId=[" + nSourceContentStyleId + "]");

        // A fresh report for each call; the manager records into it and setReportsTitle counts its
        // successes at the end.
        m_copyReports = new Reports("");
        // Target ids are split on commas, for example "3,8" gives [3, 8] and two iterations.
        int[] arId = CMyString.splitToInt(sTargetPageStyleIds, ",");
        int nCount = arId.length;
        int[] copyIds = new int[nCount];
        for (int i = 0; i < nCount; i++)
        {
            int nTargetPageStyleId = arId[i];
            PageStyle targetPageStyle = PageStyle.findById(nTargetPageStyleId);
            // A positive target id with no page style is skipped silently; an id of 0 or below
            // goes on with whatever findById returned, and no style file is generated for it.
            if (nTargetPageStyleId > 0 && targetPageStyle == null)
                continue;
            // 权限验证
            boolean bHasRight = SpecialAuthServer.hasRight(loginUser, sourceContentStyle, 11);
            // Right 11 is checked on the source style, so it gives the same answer for every
            // target; without it each target is skipped with no error.
            if (!bHasRight)
            {
                continue;
            }

            ContentStyle copyContentStyle = m_oContentStyleMgr.copy(getLoginUser(), targetPageStyle, sourceContentStyle, nCopyMode, m_copyReports);

            try{
                // Any failure while generating the target's style file is printed and ignored, so
                // the copy already made stays.
                if(nTargetPageStyleId > 0 && targetPageStyle != null){
                    m_oStyleCenterMgr.createStyleFile(getLoginUser(), targetPageStyle);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            // copyIds holds 0 for a null copy or a skipped target and the new id otherwise, one
            // slot per target in input order.
            if (copyContentStyle == null)
                copyIds[i] = 0;
            else
                copyIds[i] = copyContentStyle.getId();
        }

        // The title is set after the loop so it counts every target; the report is returned as
        // JSON XML text.
        setReportsTitle();
        return this.m_copyReports.toJSONXML();
    }

    /**
     * @interface checkCssFlag 功能：检查资源风格标识是否已存在 参数：页面风格ID、风格标识、当前编辑的风格Id
     *            返回：true表示可以使用；false表示不支持使用
     */
    public boolean checkCssFlag(MethodContext _context) throws Throwable
    {
        // PageStyleId and CurrContentStyleId default to -1; a current style id that matches
        // nothing is not an error here, and the null style goes to the manager.
        int nPageStyleId = _context.getValue("PageStyleId", -1);
        String sCssFlag = _context.getValue("CssFlag");
        int nCurrContentStyleId = _context.getValue("CurrContentStyleId", -1);
        PageStyle pageStyle = PageStyle.findById(nPageStyleId);
        if (nPageStyleId > 0 && pageStyle == null)
            throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");

        ContentStyle contentStyle = ContentStyle.findById(nCurrContentStyleId);
        // One leading dot is dropped, so ".title" and "title" are checked alike.
        if (sCssFlag.startsWith("."))
            sCssFlag = sCssFlag.substring(1);
        return m_oContentStyleMgr.checkCssFlag(pageStyle, contentStyle, sCssFlag);
    }

    /**
     * @interface makePreviewCssContent 功能：预览内容风格 参数：ContentStyleId 返回：String css样式内容
     */
    public String makePreviewCssContent(MethodContext _context) throws Throwable
    {
        // 当前的用户
        User loginUser = getLoginUser();
        int nContentStyleId = _context.getObjectId();
        ContentStyle contentStyle = ContentStyle.findById(nContentStyleId);
        // A missing style is an error here, whereas previewStyle allows it; right 14 is then
        // required before the stored style's CSS is built.
        if (contentStyle == null)
            throw new WCMException("获取资源可用风格失败！ContentStyleId=[" + nContentStyleId + "]");
        // 验证权限
        boolean bHasRight = SpecialAuthServer.hasRight(loginUser, contentStyle, 14);
        if (!bHasRight)
        {
            throw new WCMException("您没有权限预览风格【" + contentStyle.getStyleDesc() + "】！");
        }
        return m_oStyleCenterMgr.makePreviewCssContent(contentStyle);
    }
    
    /**
     * @interface queryContentStyles 功能：根据页面风格id查询内容风格列表 参数：页面风格Id 返回：内容风格列表
     *            格式：<ContentStyles> <ContentStyle
     *            obj [其他的属性...]/> </ContentStyles>
     */
    public ContentStyles queryContentStyles(MethodContext context) throws Throwable
    {
        // 当前的用户
        User loginUser = getLoginUser();

        // Same steps as query: an unknown positive page style id fails, the manager filters, then
        // entries lacking right 4 are removed from the end backwards. Only the return type
        // differs.
        int nPageStyleId = context.getValue("PageStyleId", -1);
        PageStyle pageStyle = PageStyle.findById(nPageStyleId);
        if (nPageStyleId > 0 && pageStyle == null)
            throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");

        // 只用服务方法提供者中获取内容风格，并在MGR中设置过滤条件
        WCMFilter extraFilter = new WCMFilter(context.getQueryFilter());
        ContentStyles contentStyles = m_oContentStyleMgr.query(pageStyle, extraFilter);
        // 只返回满足权限的风格，不满足权限的去除出ArrayList集合
        for (int i = contentStyles.size() - 1; i >= 0; i--)
        {
            ContentStyle contentStyle = (ContentStyle) contentStyles.getAt(i);
            if (null == contentStyle)
                continue;
            // 查看
            boolean bHasRight = SpecialAuthServer.hasRight(loginUser, contentStyle, 4);
            if (!bHasRight)
            {
                contentStyles.removeAt(i, false);
            }
        }
        return contentStyles;

    }
    /**
     * @interface previewStyle 功能：预览风格 参数：PageStyleId、StyleItems 返回：String css样式内容
     */
    public String previewStyle(MethodContext _context) throws Throwable
    {
        // 当前的用户
        User loginUser = getLoginUser();

        // Previews unsaved edits: the style id is optional, and when no style matches it no right
        // check runs and the preview is still built.
        int nContentStyleId = _context.getObjectId();
        String sCssFlag = _context.getValue("CssFlag");
        String sTemplateName = _context.getValue("Template");
        int nPageStyleId = _context.getValue("PageStyleId", -1);
        
        PageStyle pageStyle = PageStyle.findById(nPageStyleId);
        ContentStyle contentStyle = ContentStyle.findById(nContentStyleId);
        
        if (contentStyle != null)
        {
            // 验证权限            
            boolean bHasRight = SpecialAuthServer.hasRight(loginUser, contentStyle, 14);
            if (!bHasRight)
            {
                throw new WCMException("您没有权限预览风格【" + contentStyle.getStyleDesc() + "】！");
            }
        }
        
        String sCustomStyle = _context.getValue("CustomStyle");
        XMLToCMSObj xmlToCMSObj = new XMLToCMSObj(loginUser, new StyleItem());
        xmlToCMSObj.parse(_context.getValue("StyleItemXML"));
        StyleItems styleItems = StyleItems.createNewInstance(loginUser);
        // Each non-null parsed item gets id i+1 from its position, so gaps stay where nulls were:
        // items at positions 0 and 2 get ids 1 and 3. They have add mode set to false, carry the
        // content style id and a fixed object type, and reach the manager without being saved.
        int nSize = xmlToCMSObj.getCMSObjs().length;
        for (int i = 0; i < nSize; i++)
        {
            StyleItem styleItem = (StyleItem) xmlToCMSObj.getCMSObjs()[i];
            if (styleItem != null)
            {
                styleItem.setId(i+1);
                styleItem.setAddMode(false);
                styleItem.setStyleObjId(nContentStyleId);
                styleItem.setStyleObjType(1791765043);
                styleItems.addElement(styleItem);
            }
        }   
        
        return m_oStyleCenterMgr.previewStyle(pageStyle, sCssFlag, sTemplateName, styleItems, sCustomStyle);
    }
    
    /**
     * @interface findCssFlagUsedInfo 功能：查找风格标识被使用过的风格对象
     *            参数：页面风格ID、风格标识、当前编辑的风格Id 返回：HashMap对象
     */
    public HashMap findCssFlagUsedInfo(MethodContext _context) throws Throwable
    {
        // Unlike checkCssFlag, both ids are validated here: a positive id that resolves to nothing
        // fails. The flag loses one leading dot before the lookup, and the manager's map is
        // returned as it is.
        int nPageStyleId = _context.getValue("PageStyleId", -1);
        String sCssFlag = _context.getValue("CssFlag");
        int nCurrContentStyleId = _context.getValue("CurrContentStyleId", -1);

        PageStyle pageStyle = PageStyle.findById(nPageStyleId);
        if (nPageStyleId > 0 && pageStyle == null)
            throw new WCMException("获取系统风格失败！PageStyleId=[" + nPageStyleId + "]");

        ContentStyle contentStyle = ContentStyle.findById(nCurrContentStyleId);
        if (nCurrContentStyleId > 0 && contentStyle == null)
            throw new WCMException("获取资源内容失败！ContentStyleId=[" + nCurrContentStyleId + "]");

        if (sCssFlag.startsWith("."))
            sCssFlag = sCssFlag.substring(1);
        HashMap hmStylesOfCssFlag = m_oStyleCenterMgr.findCssFlagUsedStyles(pageStyle, contentStyle, sCssFlag);
        return hmStylesOfCssFlag;
    }
    
    /**
     * @interface findStyleNameUsedInfo 功能：查找风格名称被使用过的风格对象
     *            参数：页面风格ID、风格名称、当前编辑的风格Id 返回：HashMap对象
     */
    public HashMap findStyleNameUsedInfo(MethodContext _context) throws Throwable
    {
        // The StyleName value is held in sCssFlag and also loses one leading dot, for example
        // ".Title" becomes "Title", before the name lookup.
        int nPageStyleId = _context.getValue("PageStyleId", -1);
        String sCssFlag = _context.getValue("StyleName");
        int nCurrContentStyleId = _context.getValue("CurrContentStyleId", -1);

        PageStyle pageStyle = PageStyle.findById(nPageStyleId);
        if (nPageStyleId > 0 && pageStyle == null)
            throw new WCMException("获取页面风格失败！PageStyleId=[" + nPageStyleId + "]");

        ContentStyle contentStyle = ContentStyle.findById(nCurrContentStyleId);
        if (nCurrContentStyleId > 0 && contentStyle == null)
            throw new WCMException("获取内容风格失败！ResourceStyleId=[" + nCurrContentStyleId + "]");

        if (sCssFlag.startsWith("."))
            sCssFlag = sCssFlag.substring(1);
        HashMap hmStylesOfCssFlag = m_oStyleCenterMgr.findStyleNameUsedStyles(pageStyle, contentStyle, sCssFlag);
        return hmStylesOfCssFlag;
    }


    public boolean checkCssFlagOrNameCanUse(MethodContext _context) throws WCMException
    {
        // Here PageStyleId defaults to 0 rather than -1.
        int nPageStyleId = _context.getValue("PageStyleId", 0);
        PageStyle oPageStyle = PageStyle.findById(nPageStyleId);
        if (nPageStyleId > 0 && oPageStyle == null)
            throw new WCMException("获取页面风格失败！PageStyleId=[" + nPageStyleId + "]");

        String sCssFlag = _context.getValue("CssFlag");
        String sStyleName = _context.getValue("StyleName");

        // At least one of flag and name must be non-empty, yet both lookups still run with
        // whatever values were given.
        if (CMyString.isEmpty(sCssFlag) && CMyString.isEmpty(sStyleName))
            throw new WCMException("风格标识【CssFlag】和风格名称【StyleName】必须至少传入一个！");

        // Any style in the ContentStyles entry of either map makes the answer false; a flag
        // already in use returns false before the name is looked up.
        HashMap hmStylesOfCssFlag = m_oStyleCenterMgr.findCssFlagUsedStyles(oPageStyle, null,
                sCssFlag);
        ContentStyles contentStyles = (ContentStyles) hmStylesOfCssFlag.get("ContentStyles");
        if (contentStyles.size() > 0)
        {
            return false;
        }

        HashMap hmStylesOfStyleName = m_oStyleCenterMgr.findStyleNameUsedStyles(oPageStyle, null,
                sStyleName);
        contentStyles = (ContentStyles) hmStylesOfStyleName.get("ContentStyles");
        if (contentStyles.size() > 0)
        {
            return false;
        }

        return true;
    }


    public void resetContentStyle(MethodContext _oContext) throws Throwable
    {
        // 当前的用户
        User loginUser = getLoginUser();

        // Defaults to 0, which fails the check just below, so a missing id is rejected before any
        // lookup.
        int nCurrContentStyleId = _oContext.getValue("ContentStyleId", 0);

        if (nCurrContentStyleId <= 0)
            throw new WCMException("传入的ContentStyleId[" + nCurrContentStyleId + "]应该大于0！");
        ContentStyle oCurrContentStyle = ContentStyle.findById(nCurrContentStyleId);
        if (oCurrContentStyle == null)
            throw new WCMException("获取内容风格[id：" + nCurrContentStyleId + "]失败！");
        
        //权限验证
        boolean bHasRight = SpecialAuthServer.hasRight(loginUser, oCurrContentStyle, 12);
        if (!bHasRight)
        {
            throw new WCMException("您没有权限修改风格【" + oCurrContentStyle.getStyleDesc() + "】！");
        }

        // Right 12 is the same right that save requires to edit an existing style; the reset is
        // done by the style center manager.
        m_oStyleCenterMgr.resetStyle(oCurrContentStyle);
    }


    /**
     * @interface exportContentStyleZip 功能：导出内容风格包
     *            参数： 内容风格Ids、页面风格Id 返回：导出的文件
     */
    public String exportContentStyleZip(MethodContext context) throws Throwable
    {
        // 当前的用户
        User loginUser = getLoginUser();

        // 取得IDS
        String sContentStyleIds = context.getObjectIds();
        // PageStyleId defaults to 0 and goes to the exporter unchanged.
        int nPageStyleId = context.getValue("PageStyleId", 0);
        // 根据IDs拼装对象数组
        ContentStyles contentStyles = ContentStyles.findByIds(loginUser, sContentStyleIds);

        // 根据权限去掉没有相应权限的对象
        for (int i = contentStyles.size() - 1; i >= 0; i--)
        {
            // Styles lacking right 4 are dropped silently instead of failing the export; walking
            // backwards keeps removals from shifting entries not yet visited.
            ContentStyle contentStyle = (ContentStyle) contentStyles.getAt(i);
            if (null == contentStyle)
                continue;
            boolean bHasRight = SpecialAuthServer.hasRight(loginUser, contentStyle, 4);
            if (!bHasRight)
            {
                contentStyles.removeAt(i, false);
            }
        }
        
        // The exporter is fetched on each call, and the string it returns is the service result.
        ContentStyleExporter contentStyleExporter = (ContentStyleExporter) DreamFactory.createObjectById("ContentStyleExporter");
        return contentStyleExporter.export(contentStyles, nPageStyleId);
    }

    /**
     * @interface importContentStyleZip 功能：导入内容风格包
     *            参数：ContentStyleZipFile、ImportMode、PageStyleId 返回：导入的Report对象
     */
    public Reports importContentStyleZip(MethodContext context) throws Throwable
    {
        String sContentStyleZipFile = context.getValue("ContentStyleZipFile");
        // Only a null file name is rejected; an empty one still reaches the importer.
        if (sContentStyleZipFile == null)
        {
            throw new WCMException("要导入的文件为null!");
        }
        // 导入方式
        int nImportMode = context.getValue("ImportMode", 1);
        // ImportMode defaults to 1 and PageStyleId to 0; both go unchanged to the importer, whose
        // Reports is the result.
        int nPageStyleId = context.getValue("PageStyleId", 0);
        ContentStyleImporter contentStyleImporter = (ContentStyleImporter) DreamFactory
                .createObjectById("ContentStyleImporter");
        Reports importReports = contentStyleImporter.importFromFile(sContentStyleZipFile, nImportMode, nPageStyleId);
        return importReports;
    }
    
    /**
     * 获取处理的个数，设置Reports的title
     */
    private void setReportsTitle()
    {
        // Counts the successful entries of the current copy report, so it needs m_copyReports set
        // by copy; for example, 3 successes give the title "共处理3个风格.".
        int nSuccessed = m_copyReports.getSucessedReporter().size();
        m_copyReports.setTitle(CMyString.format("共处理{0}个风格.", new int[] { nSuccessed }));
    }
}
