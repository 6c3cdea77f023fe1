/*
 * Resolves the website a publish tag refers to and answers two site-only properties for it: the
 * site's root domain and a count of its documents. registerHostSpecialProperties binds the names
 * RootDomain and _DATACOUNT to the ids ROOT_DOMAIN and DATA_COUNT, and parseHostSpecialProperty
 * switches on those ids against the site held in m_host. findHost chooses the site from the tag's
 * Id attribute, then the upper host, then the context root. The document count is a count query
 * over WCMChnlDoc rows of that site, narrowed by tag attributes.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParserFolderBase;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.WCMFolderPublishConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

/**
 * 站点标签处理类。
 * 
 * <pre>
 * 除通用属性外，还支持以下站点专有属性：
 * - RootDomain：站点根域名。
 * - _DATACOUNT：站点下的文档数量。
 * </pre>
 * 
 */
public class WCMTagParserWebSite extends TagParserFolderBase {

	/**
	 * Property ids; each must match a case in parseHostSpecialProperty, otherwise the registered
	 * name resolves to null.
	 */
	private static  final int ROOT_DOMAIN = 1;
	private static final int DATA_COUNT = 100;
	
	@Override
	protected String[] parseHostSpecialProperty(int spid , PublishTagContext pContext) throws WCMException
	{
		// With no site resolved there is nothing to read, so the property yields null instead of
		// failing.
		if ( m_host == null){
			return null;
		}
		// The site is wrapped as a publish folder so WCMFolderPublishConfig can supply its root
		// domain.
		IPublishElement pe = PublishElementFactory.makeElementFrom((WebSite) m_host);
		WCMFolderPublishConfig cfg = new WCMFolderPublishConfig((IPublishFolder) pe);
		switch ( spid)
		{
			case ROOT_DOMAIN:
				return parseProperty(cfg.getRootDomain(), pContext);
			case DATA_COUNT:
				return this.parseDataCount(pContext);
		}
		return null;
	}

	@Override
	protected void registerHostSpecialProperties()
	{
		registerHostSpecialProperty("RootDomain"	, ROOT_DOMAIN);
		registerHostSpecialProperty("_DATACOUNT"	, DATA_COUNT); 
	}

	public TagBeanInfo getBeanInfo() {
		return null;
	}
	
    /**
     * 分析上下文，尝试得到当前站点对象。
     * 首先优先通过标签属性"Id"进行查找！
     * @param pContext 标签处理上下文。
     * @return 找到的站点对象。
     * @throws WCMException 如果找不到站点。
     */
    @Override
    protected CMSObj findHost( PublishTagContext pContext ) throws WCMException {
    	//如果尝试过，则直接返回！
    	if ( m_host != null ) {
    		return m_host;
    	}
	    //首先，尝试从属性中获取站点ID ......
	    int siteId = pContext.getAttribute( "Id", 0 );
	    // An explicit Id wins over the surrounding context; a missing Id reads as the default 0
	    // and falls through.
	    if ( siteId > 0 ) {
	    	return WebSite.findById( siteId );
	    }
	    //若未得到，则尝试从上层主体获取 ......
	    CMSObj obj = pContext.getUpperHost().getSubstance();
	    if ( obj instanceof WebSite ){
	    	return obj; 
    	}
	    //如果前面均未得到，则尝试使用根主体对象
		obj = pContext.getRoot().getSubstance();
	    if ( obj instanceof WebSite ){
    		return obj; 
    	}
    	// obj here is the root substance, so the message names the class of that object.
    	throw new WCMException( I18NMessage.get( WCMTagParserWebSite.class , "WCMTagParserWebSite.label1" ,"不支持的使用场景！[Class=" )
    							+ obj.getClass() + "]" );
    }
    
	/**
	 * Builds the WHERE clause step by step, adding each bound value in the same order as its
	 * placeholder. Example: no COUNTWHERE and Today=true gives "WCMChnlDoc.SiteId=? and
	 * WCMCHNLDOC.DOCSTATUS=? and (WCMChnlDoc.DocRelTime>=? and WCMChnlDoc.DocRelTime<=?)" with
	 * values site id, 10, start, end.
	 */
	protected String[] parseDataCount(PublishTagContext pContext)
			throws WCMException
	{
        WCMFilter filterGlobal =new WCMFilter("WCMChnlDoc",
                "WCMChnlDoc.SiteId=?", "");
        filterGlobal.addSearchValues( m_host.getId() );
        String where = pContext.getAttribute("COUNTWHERE");
		// A COUNTWHERE attribute replaces the default status condition and is appended as written,
		// with no bound values of its own.
		if (CMyString.isEmpty(where)) {
			filterGlobal.setWhere(filterGlobal.getWhere() + " and WCMCHNLDOC.DOCSTATUS=?");
			filterGlobal.addSearchValues(10);
		} else {
			filterGlobal.setWhere(filterGlobal.getWhere() + " and " + where);
		}
		boolean bounds_today = pContext.getAttribute("Today", false);
		if (bounds_today) {
			filterGlobal.setWhere(filterGlobal.getWhere()
					+ " and (WCMChnlDoc.DocRelTime>=? and WCMChnlDoc.DocRelTime<=?)");
			//当前时间
			CMyDateTime endTime = CMyDateTime.now();
			CMyDateTime startTime = new CMyDateTime();
			try {
				// The start is midnight of the current day, made by formatting now with its time
				// forced to 00:00:00, so a call at 14:30 counts releases from 00:00 up to 14:30.
				startTime.setDateTimeWithString(endTime
						.toString("yyyy-MM-dd 00:00:00"));
			} catch (Exception e) {
			}
			filterGlobal.addSearchValues(startTime);
			filterGlobal.addSearchValues(endTime);
		}
		// The count comes back as a one-element string array.
		int count = DBManager.getDBManager().sqlExecuteCountQuery(filterGlobal);
        String ret = String.valueOf(count);
		return new String[] { ret };
    }

}
