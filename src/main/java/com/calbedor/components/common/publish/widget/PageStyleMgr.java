/*
 * Manages page styles and the per-style CSS file named after each style's StyleName in the style
 * CSS directory. The save method rejects a duplicate StyleName or StyleDesc, then inserts or
 * updates the record. The copy method saves a new style, clones the source's style items, resource
 * styles and content styles into it, and copies the CSS file. Deletion removes dependents first,
 * then the record (unless only its infos are cleared), then the CSS file. The CSS builders read a
 * template file and fill it through StyleHelper.makeCSSContent with style items, using the three
 * sub-managers the constructor fetches once.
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
 * 页面风格管理对象
 */
public class PageStyleMgr implements IPageStyleMgr
{
    /**
     * Used only to log a failed CSS file copy in copy.
     */
    private static Logger s_logger = Logger.getLogger(PageStyleMgr.class);

	private IStyleItemMgr m_oStyleItemMgr = null;
	private IResourceStyleMgr m_oResourceStyleMgr = null;
	private IContentStyleMgr m_oContentStyleMgr = null;
	
	public PageStyleMgr()
	{
		// The casts require the factory to return these concrete classes; any other implementation
		// throws ClassCastException here.
		this.m_oStyleItemMgr = (StyleItemMgr)DreamFactory.createObjectById("IStyleItemMgr");
		this.m_oResourceStyleMgr = (ResourceStyleMgr)DreamFactory.createObjectById("IResourceStyleMgr");
		this.m_oContentStyleMgr = (ContentStyleMgr)DreamFactory.createObjectById("IContentStyleMgr");
	}
	

	private User getLoginUser()
	{
        return ContextHelper.getLoginUser();
	}
	/**拷贝页面风格
	 * @throws WCMException */
	public PageStyle copy(User user,PageStyle srcPageStyle,PageStyle newPageStyle) throws WCMException
	{
		// The save call below runs the uniqueness checks, so newPageStyle needs a StyleName and
		// StyleDesc that no stored style uses, or WCMException 1008 is thrown before anything is
		// copied.
		newPageStyle.setSrcPageStyleId(srcPageStyle.getId());
		//set customStyle
		newPageStyle.setCustomStyle(srcPageStyle.getCustomStyle());
		this.save(user, newPageStyle);
		
		//第一步复制样式项
		StyleItems styleItems = this.m_oStyleItemMgr.queryStyleItems(srcPageStyle,null);
		for(int i =0; i<styleItems.size(); i++)
		{
			StyleItem styleItem = (StyleItem)styleItems.getAt(i);
			if( styleItem == null )
				continue;
			StyleItem newStyleItem=(StyleItem)styleItem.cloneToNewObj();
            this.m_oStyleItemMgr.save(user, newPageStyle, newStyleItem);
		}
		
		//第二步复制资源风格
		ResourceStyles resouceStyles = this.m_oResourceStyleMgr.query(srcPageStyle,null);
		for(int i =0;i<resouceStyles.size();i++)
		{
			ResourceStyle resouceStyle = (ResourceStyle)resouceStyles.getAt(i);
			if( resouceStyle == null )
				continue;
			// The resource style manager does the cloning itself, given the target page style.
			this.m_oResourceStyleMgr.copy(user, newPageStyle, resouceStyle);
		}
		
		//第三步复制内容风格
		ContentStyles contentStyles = this.m_oContentStyleMgr.query(srcPageStyle,null);
		for(int i=0;i<contentStyles.size();i++)
		{
			ContentStyle contentStyle = (ContentStyle)contentStyles.getAt(i);
			if( contentStyle == null )
				continue;
			this.m_oContentStyleMgr.copy(user, newPageStyle, contentStyle);
		}

		// CSS files are named after StyleName, e.g. a source named blue maps to blue.css in the
		// style CSS directory.
		final String styleName = srcPageStyle.getStyleName();
        String styleCssDir = StylePathHelper.getStyleCssDir();
        // Creates the directory and any missing parents so the copy below has a target folder.
        if (!CMyFile.fileExists(styleCssDir))
            CMyFile.makeDir(styleCssDir, true);

        // 复制源css文件到目标css文件
        String filePath = styleCssDir + styleName + ".css";
		String newFilePath = styleCssDir + newPageStyle.getStyleName() + ".css";
        // A failed file copy is logged and swallowed: the database copy stays and newPageStyle is
        // still returned, without its own CSS file.
        try
		{
			CMyFile.copyFile(filePath,newFilePath);
		}
		catch (CMyException e)
		{
            s_logger.error(e);
			e.printStackTrace();
		}
		return newPageStyle;
	}
	
	/**
	 * 删除页面风格
	 * @throws WCMException 
	 * 
	 */
	public void delete(User user,PageStyle pageStyle) throws WCMException
	{
		// Dependents go first and the record after; if a dependent delete throws, the record and
		// CSS file remain.
		if( pageStyle == null )
			return;
		//删除引用关系
		deleteResourceStyleOfPageStyle(pageStyle,user);
		this.deleteContentStyleOfPageStyle(pageStyle,user);
		this.m_oStyleItemMgr.delete(user,pageStyle);
		
		// The CSS file is removed after the record, using the style name still held by the
		// in-memory object.
		pageStyle.delete(user);
		
		// 删除页面风格样式文件
		deletePageStyleCssFile(pageStyle);
	}
	
	
	/**
	 * 删除页面风格信息，但是不从数据库删除这条页面风格对象
	 * @param pageStyle
	 * @throws WCMException 
	 */
	public void deletePageStyleInfos(User user,PageStyle pageStyle) throws WCMException
	{
		// Same steps as delete except the record row itself is kept.
		if( pageStyle == null )
			return;
		//删除引用关系
		deleteResourceStyleOfPageStyle(pageStyle,user);
		this.deleteContentStyleOfPageStyle(pageStyle,user);
		this.m_oStyleItemMgr.delete(user,pageStyle);
		
		// 删除页面风格样式文件
		deletePageStyleCssFile(pageStyle);
	}
	
	public PageStyles query(WCMFilter searchCondition) throws WCMException
	{
		// The base filter always excludes PageStyleId 0 and is merged with any caller filter; the
		// query runs as the context login user.
		WCMFilter insCondition = new WCMFilter("","PageStyleId!=?","");
		insCondition.addSearchValues(0);
		if(searchCondition != null)
			insCondition.mergeWith(searchCondition);
		return PageStyles.openWCMObjs(getLoginUser(),insCondition);
	}

	public PageStyle save(User user,PageStyle pageStyle) throws WCMException
	{
		if( pageStyle == null )
			throw new WCMException("要保存的对象为空!PageStyle=["+ pageStyle + "]");
			
		// In add mode the current properties are read; otherwise the pending new values, i.e. what
		// the update would write. These strings only feed the error messages.
		String styleName = pageStyle.isAddMode() ? pageStyle.getPropertyAsString("StyleName"):pageStyle.getNewPropertyAsString("StyleName");
		String styleDesc = pageStyle.isAddMode() ? pageStyle.getPropertyAsString("StyleDesc"):pageStyle.getNewPropertyAsString("StyleDesc");

		// StyleName is checked before StyleDesc, and both conflicts use error code 1008.
		if( checkStyleName(pageStyle) )
			throw new WCMException(1008,"已经存在英文名称为[" + styleName +"]的页面风格.");

		if( checkStyleDesc(pageStyle) )
			throw new WCMException(1008,"已经存在显示名称为[" + styleDesc +"]的页面风格.");
		
		if( pageStyle.isAddMode() )
			pageStyle.insert(user);
		else
			pageStyle.update(user);
		return pageStyle;
	}
	
	
	/**
	 * 生成默认PageStyle的CSS内容
	 * @return
	 * @throws WCMException 
	 */
	public String makeBaseStyleContent( PageStyle pageStyle ) throws WCMException
	{
        // 没有CSS模版的话，就使用默认的css模板
		String defaultCSSTemplateName = "body_template_1.css";
		
        // A null pageStyle or a null or empty template falls back to body_template_1.css.
        String csstemplateName = pageStyle == null ? defaultCSSTemplateName : pageStyle.getTemplate();
		if( csstemplateName == null || csstemplateName.equals("") )
			csstemplateName = defaultCSSTemplateName;
		
		String filePath = StyleHelper.getCssTemplateFilePath() + csstemplateName;
		String css = "";
		// A read exception is only printed, leaving css as "", so the empty-content exception
		// below is thrown instead of the failure one.
		try 
		{
			css = CMyFile.readFile(filePath, "UTF-8");
        }
        catch ( CMyException e)
		{
			e.printStackTrace();
		}
		if( css == null )
			throw new WCMException("获取模板失败！"+csstemplateName );
		if( css.trim().equals("") )
			throw new WCMException("获取模板内容为空！"+csstemplateName);
		
		//根据样式组装CSS色彩内容
		StyleItems styleItems = this.m_oStyleItemMgr.queryStyleItems(pageStyle,null);
		// Fills the template with the stored style items of this page style.
		css = StyleHelper.makeCSSContent("",css,styleItems);
		return css;
	}
	
	/**
	 * 生成默认PageStyle的CSS内容-生成其他版块的css代码
	 * @return
	 * @throws WCMException 
	 */
	public String makePageOtherStyleContent( PageStyle pageStyle ) throws WCMException
	{
		// Always uses other_template_1.css, whatever template the page style names, and fills it
		// from queryPageOtherStyleItems instead.
		String csstemplateName = "other_template_1.css";
		
		String filePath = StyleHelper.getCssTemplateFilePath() + csstemplateName;
		String css = "";
		try 
		{
			css = CMyFile.readFile(filePath, "UTF-8");
        }
        catch ( CMyException e)
		{
			e.printStackTrace();
		}
		if( css == null )
			throw new WCMException("获取模板失败！"+csstemplateName);
		if( css.trim().equals("") )
			throw new WCMException("获取模板内容为空！"+csstemplateName);
		
		// 根据样式组装CSS色彩内容
		StyleItems styleItems = this.m_oStyleItemMgr.queryPageOtherStyleItems(pageStyle,null);
		css = StyleHelper.makeCSSContent("",css,styleItems);
		return css;
	}

	/**
	 * Builds CSS like makeBaseStyleContent but from the caller's styleItems instead of stored
	 * ones, and stores nothing.
	 */
	public String previewStyle(PageStyle pageStyle, StyleItems styleItems) throws WCMException
	{
        // 没有CSS模版的话，就使用默认的css模板
		String defaultCSSTemplateName = "body_template_1.css";
		
        String csstemplateName = pageStyle == null ? defaultCSSTemplateName : pageStyle.getTemplate();
		if( csstemplateName == null || csstemplateName.equals("") )
			csstemplateName = defaultCSSTemplateName;
		
		String filePath = StyleHelper.getCssTemplateFilePath() + csstemplateName ;
		String css = "";
		try 
		{
			css = CMyFile.readFile(filePath, "UTF-8");
        }
        catch ( CMyException e)
		{
			e.printStackTrace();
		}
		if( css == null )
			throw new WCMException("获取模板失败！"+csstemplateName);
		if( css.trim().equals("") )
			throw new WCMException("获取模板内容为空！"+csstemplateName);
		
		//根据样式组装CSS色彩内容
		css = StyleHelper.makeCSSContent("",css,styleItems);
		return css;
	}
	
	
	/**
	 *  根据页面风格删除资源风格
	 * @param pageStyle
	 * @param user
	 * @throws WCMException 
	 */
	private void deleteResourceStyleOfPageStyle(PageStyle pageStyle,User user ) throws WCMException
	{
		if( pageStyle == null )
			return;
		// Each resource style is deleted one at a time; null entries are skipped.
		ResourceStyles resourceStyles = this.m_oResourceStyleMgr.getResourceStyles(pageStyle);
		for(int i=0; i<resourceStyles.size(); i++)
		{
			ResourceStyle resourceStyle = (ResourceStyle)resourceStyles.getAt(i);
			if( resourceStyle == null )
				continue;
			this.m_oResourceStyleMgr.delete(user,resourceStyle );
		}
	}
	
	
	/**
	 * 删除页面风格时，删除其下所有样式引用
	 * @param pageStyle
	 * @param user
	 * @throws WCMException
	 */
	private void deleteContentStyleOfPageStyle(PageStyle pageStyle,User user) throws WCMException
	{
		// Unlike the resource helper there is no null check here; both public callers return early
		// on a null pageStyle first.
		ContentStyles contentStyles = this.m_oContentStyleMgr.queryContenetStyles(pageStyle);
		for(int i=0;i<contentStyles.size();i++)
		{
			ContentStyle contentStyle = (ContentStyle)contentStyles.getAt(i);
			if( contentStyle == null )
				continue;
			this.m_oContentStyleMgr.delete(user,contentStyle);
		}
	}
	
	private void deletePageStyleCssFile(PageStyle pageStyle) throws WCMException
	{
		// 删除页面风格样式文件
		String styleCssDir = StylePathHelper.getStyleCssDir();
		final String styleName = pageStyle.getStyleName();
		String cssFilePath = styleCssDir + styleName +".css";
		// A missing file is not an error; the delete is skipped.
		if( CMyFile.fileExists(cssFilePath) )
			CMyFile.deleteFile(cssFilePath);
	}
	
	/**
	 * Returns true when another stored style already has this StyleName; an empty name returns
	 * false. When editing, the style's own row is excluded: for style 5 renamed to blue, values
	 * blue and 5 are bound, so a match on id 5 is ignored while one on id 7 returns true.
	 */
	public boolean checkStyleName(PageStyle pageStyle)
    throws WCMException
    {
        boolean addMode = pageStyle.isAddMode();
        Object unused = null;
        String styleName;
        if(addMode)
            styleName = pageStyle.getPropertyAsString("StyleName");
        else
            styleName = pageStyle.getNewPropertyAsString("StyleName");
        if(CMyString.isEmpty(styleName))
            return false;
        String where = "StyleName=?";
        if(!addMode)
            where = where + " AND PageStyleId<>?";
        // Queries the XWCMPAGESTYLE table with the where clause built above.
        WCMFilter filter = new WCMFilter("XWCMPAGESTYLE",where,"","PAGESTYLEID");
        int styleId = pageStyle.getId();
        // Values bind in placeholder order: the name first, then the id, which is added only when
        // editing.
        filter.addSearchValues(styleName);
        if(!addMode)
            filter.addSearchValues(styleId);
        PageStyles pageStyles = PageStyles.openWCMObjs(ContextHelper.getLoginUser(), filter);
        if(pageStyles.size() > 0)
            return true;
        else
            return false;
    }

    public boolean checkStyleDesc(PageStyle pageStyle)
    throws WCMException
    {
        boolean addMode = pageStyle.isAddMode();
        Object unused = null;
        String styleDesc;
        if(addMode)
            styleDesc = pageStyle.getPropertyAsString("StyleDesc");
        else
            styleDesc = pageStyle.getNewPropertyAsString("StyleDesc");
        if(CMyString.isEmpty(styleDesc))
            return false;
        String where = "StyleDesc=?";
        if(!addMode)
            where = where + " AND PageStyleId<>?";
        WCMFilter filter = new WCMFilter("XWCMPAGESTYLE",where,"","PAGESTYLEID");
        int styleId = pageStyle.getId();
        filter.addSearchValues(styleDesc);
        if(!addMode)
            filter.addSearchValues(styleId);
        PageStyles pageStyles = PageStyles.openWCMObjs(ContextHelper.getLoginUser(), filter);
        if(pageStyles.size() > 0)
            return true;
        else
            return false;
    }
}
