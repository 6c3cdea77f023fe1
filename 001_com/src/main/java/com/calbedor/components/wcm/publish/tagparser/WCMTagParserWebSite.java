/*
 * Resolves the website a site tag refers to and answers two special properties for it: the site's
 * root domain and a count of the site's channel-document rows. findHost picks the host in a fixed
 * order: a cached m_host, then the tag's Id attribute, then the upper host, then the context root.
 * registerHostSpecialProperties ties the names RootDomain and _DATACOUNT to the integer IDs that
 * parseHostSpecialProperty switches on. parseDataCount builds a parameterised count query on
 * WCMChnlDoc and runs it through DBManager.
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

public class WCMTagParserWebSite extends TagParserFolderBase {
	
	//下面的常量是PT_SPECIAL类型的属性ID
	private static final int ROOT_DOMAIN = 1;
	private static final int DATA_COUNT  = 100;//统计数量值
	
	/**
	 * 实现基类的abstract方法.用于分析带有PT_FIXED_HOST特征的属性
	 * 将分析结果直接返回
	 * 
	 * @param propertyId
	 *            注册的PT_FIXED_HOST属性的ID
	 * @param _context
	 *            置标上下文
	 * @see registerHostSpecialProperties()
	 */
	protected String[] parseHostSpecialProperty(int propertyId,
			PublishTagContext _context) throws WCMException {
		// Without a host there is nothing to read, and null stands for "no value".
		if (m_host==null) {
			return null;
		}
		WebSite webSite = (WebSite)m_host;
		// The site is wrapped as a publish element and cast to IPublishFolder, because
		// WCMFolderPublishConfig is what exposes the root domain.
		IPublishElement publishElement = PublishElementFactory.makeElementFrom(webSite);
		WCMFolderPublishConfig config = new WCMFolderPublishConfig((IPublishFolder)publishElement);
		switch (propertyId) {
		case ROOT_DOMAIN:
			return parseProperty(config.getRootDomain(), _context);
		case DATA_COUNT:
			return parseDataCount(_context);
		// An ID that matches neither registered property yields null.
		default:
			return null;
		}
	}

	/**
	 * 实现基类的abstract方法.用于设定测试的PT_FIXED_HOST属性，在基类中会调用registerHostSpecialProperty
	 * 的方法将当前注册的属性列表长啊入到缓存中
	 * 在基类中会判断属性的注册类型过滤掉无效的尝试
	 * 
	 * @see parseHostSpecialProperty(int, PublishTagContext)
	 */
	protected void registerHostSpecialProperties() {
		registerHostSpecialProperty("RootDomain", ROOT_DOMAIN);
		registerHostSpecialProperty("_DATACOUNT", DATA_COUNT);
	}

	/*
	 * 接口方法.获取当前置标的属性结构描述.
	 * 
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#getBeanInfo()
	 */
	public TagBeanInfo getBeanInfo() {
		return null;
	}
	
	//虚函数
	/*
	 * 实现基类抽象方法. 查找该TAG对应的Host对象
	 * 
	 * @see com.calbedor.components.common.publish.domain.tagparser.TagParserBase#findHost(com.calbedor.components.common.publish.domain.publisher.PublishTagContext)
	 */
	protected CMSObj findHost(PublishTagContext _context)
			throws WCMException {
		// A host already set on the parser is reused without looking at the context.
		if (m_host!=null) {
			return m_host;
		}
		
		// The Id attribute defaults to 0, so only a positive Id loads a site by ID; zero or a
		// negative value falls through to the context lookup.
		int nSiteId = _context.getAttribute("Id",0);
		if (nSiteId>0) {
			return WebSite.findById(nSiteId);
		}else {
			// The upper host is tried first and the context root second; the first one whose
			// substance is a WebSite is returned.
			IPublishElement upperHost = _context.getUpperHost();
			CMSObj obj = upperHost.getSubstance();
			if (obj instanceof WebSite) {
				return obj;
			}else {
				obj = _context.getRoot().getSubstance();
				if (obj instanceof WebSite) {
					return obj;
				}else {
					// Neither the upper host nor the root is a site, and the message names the
					// root substance's class.
					throw new WCMException(
							 I18NMessage.get(
							        WCMTagParserWebSite.class,
							        "WCMTagParserWebSite.label1",
							        "不支持的使用场景！[Class=") 
							         + obj.getClass()+"]");
				}
			}
		}
	}

	protected String[] parseDataCount(PublishTagContext _context)
				throws WCMException {
		WCMFilter filter = null;
		// Every "?" in the where clause is paired with the next addSearchValues call, so clauses
		// and values must be appended in the same order.
		filter = new WCMFilter("WCMChnlDoc",
			    																  	"WCMChnlDoc.SiteId=?","");
		filter.addSearchValues(m_host.getId());
		String sExtraWhere = _context.getAttribute("COUNTWHERE");
		// Without COUNTWHERE the count keeps only rows with DOCSTATUS 10. When COUNTWHERE is
		// given, its text replaces that status condition, is appended as is, and binds no values.
		if (CMyString.isEmpty(sExtraWhere)) {
			filter.setWhere(filter.getWhere()+" and WCMCHNLDOC.DOCSTATUS=?");
			filter.addSearchValues(10);
		}else {
			filter.setWhere(filter.getWhere()+" and "+sExtraWhere);
		}
		
		// With Today set, rows are limited to DocRelTime from midnight of the current day up to
		// now; for example, a call at 14:30 covers 00:00:00 to 14:30 of the same date.
		if (_context.getAttribute("Today",false)) {
			String sWhere = filter.getWhere()+" and (WCMChnlDoc.DocRelTime>=? and WCMChnlDoc.DocRelTime<=?)";
			filter.setWhere(sWhere);
			CMyDateTime dtEnd = CMyDateTime.now();
			CMyDateTime dtStart = new CMyDateTime();
			try {
				dtStart.setDateTimeWithString(dtEnd.toString("yyyy-MM-dd 00:00:00"));
			} catch (Exception ex) {}
			filter.addSearchValues(dtStart);
			filter.addSearchValues(dtEnd);
		}
			
		DBManager dbMgr = DBManager.getDBManager();
		int nResult = dbMgr.sqlExecuteCountQuery(filter);
		 // The count comes back as a single decimal string, such as "42".
		 return new String[] { String.valueOf(nResult)  };
	}
}
