/*
 * Builds SQL conditions that limit published documents to those dated on or after a start date.
 * Whether a limit applies is decided by the global ENABLE_LIMIT_PUBLISH_DATE setting, and in the
 * publish-tag path also by the tag's EnableLimit attribute. The date itself comes from the nearest
 * channel, walking up through hosts up to the site, whose PublishLimit attribute is "1".
 * PubStartDate is either an absolute date or the relative form "$sysdate-N". The filter and WHERE
 * builders return an empty filter or string whenever no start date is found.
 */
package com.calbedor.components.document;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;

public class DocumentTimeRangeHelper {
	
	/**
	 * Publish-tag variant: the tag context can switch the limit off before the channel chain is
	 * consulted.
	 */
	public static WCMFilter makeFilterWithTimeLimit(PublishTagContext _context,
			IPublishFolder _folder) throws WCMException {
		WCMFilter filter = new WCMFilter();
		
		CMyDateTime dtStart = getPublishStartDate(_context,_folder);
		if (dtStart == null)
			return filter;
		
		// The compared column is configurable and defaults to CrTime.
		String sDateFieldName = ConfigServer.getServer().getSysConfigValue(
				"PUBLISH_DATE_FIELD", "CrTime");
		
		// Example: with the default column this yields "WCMChnlDoc.CrTime>=" followed by the date
		// literal in the syntax of the configured database type.
		String sWhere = "WCMChnlDoc." + sDateFieldName + ">="
				+ DBManager.getDBManager().getDBType().sqlDate(dtStart.toString());

		filter.setWhere(sWhere);
		return filter;
	}
	
	public static WCMFilter makeFilterWithTimeLimit(BaseChannel host) throws WCMException {
		WCMFilter filter = new WCMFilter();
		
		CMyDateTime dtStart = getPublishStartDate(host);
		if (dtStart == null)
			return filter;
		
		String sDateFieldName = ConfigServer.getServer().getSysConfigValue(
				"PUBLISH_DATE_FIELD", "CrTime");
		
		String sWhere = "WCMChnlDoc." + sDateFieldName + ">="
				+ DBManager.getDBManager().getDBType().sqlDate(dtStart.toString());

		filter.setWhere(sWhere);
		return filter;
	}
	
	/**
	 * String form of the same condition, returning "" instead of an empty filter so callers can
	 * test for no limit.
	 */
	public static String makeWhereWithTimeLimit(BaseChannel host) throws WCMException {
		
		String sWhere = "";
		
		CMyDateTime dtStart = getPublishStartDate(host);
		if (dtStart == null)
			return sWhere;
		
		String sDateFieldName = ConfigServer.getServer().getSysConfigValue(
				"PUBLISH_DATE_FIELD", "CrTime");
		
		sWhere = "WCMChnlDoc." + sDateFieldName + ">="
				+ DBManager.getDBManager().getDBType().sqlDate(dtStart.toString());

		
		return sWhere;
	}

	/**
	 * Publish Date Limit 
	 * 
	 * @param _context
	 * @param _folder
	 * @return
	 * @throws WCMException
	 */
	public static CMyDateTime getPublishStartDate(PublishTagContext _context,
			IPublishFolder _folder) throws WCMException {
		
		// The tag attribute defaults to true, so the limit applies unless a tag explicitly
		// disables it.
		boolean bEnableLimitPublishDate = _context.getAttribute("EnableLimit",true);
		if (!bEnableLimitPublishDate)
			return null;
		
		// Assumes the folder's substance is a BaseChannel.
		return getPublishStartDate((BaseChannel)_folder.getSubstance());
	}
	
	public static CMyDateTime getPublishStartDate(BaseChannel host) throws WCMException {
		
		// limiting is switched on globally by ENABLE_LIMIT_PUBLISH_DATE
		boolean bEnableLimitPublishDate = "true".equalsIgnoreCase(
									ConfigServer.getServer().getSysConfigValue(
									"ENABLE_LIMIT_PUBLISH_DATE", "false").trim());
		if (!bEnableLimitPublishDate)
			return null;
		
		CMyDateTime dtStart = null;
		BaseChannel currSubstance = host;
		// The first level with its own limit wins, so a channel setting overrides those of its
		// parent channels and site.
		while (currSubstance != null) {
			
			dtStart = makePublishStartDate(currSubstance);
			if(dtStart != null){
				return dtStart;
			}

			// A site is the top of the chain, so the climb stops there even when no level set a
			// limit.
			if(currSubstance.isSite()){
				return null;
			}
			currSubstance = currSubstance.getHost();
		}
		
		return null;
	}
	
	private static CMyDateTime makePublishStartDate(CMSObj currSubstance)
			throws WCMException {
		CMyDateTime dtStart;
		// Only the exact value "1" turns the limit on for this level; anything else defers to the
		// parent level.
		boolean bEnableLimitPublishDate = "1".equals(currSubstance.getAttributeValue("PublishLimit"));
		if (!bEnableLimitPublishDate)
			return null;
		
		String dateTime = CMyString.showEmpty(currSubstance.getAttributeValue("PubStartDate"));
		
		dtStart = new CMyDateTime();
		try {
			String timeBegin="$sysdate";
			// The prefix test ignores case and surrounding spaces.
			if (dateTime.trim().toLowerCase().startsWith(timeBegin)) {
				// relative form: $sysdate - N
				int time= Integer.parseInt(dateTime.split("-")[1].trim());
				CMyDateTime dt =CMyDateTime.now();
				dtStart =dt.dateAdd(3, time*-1);
				
			} else {
				// Any other text is parsed as an absolute date-time; a parse failure surfaces as
				// CMyException and is rethrown below as WCMException.
				dtStart.setDateTimeWithString(dateTime);
			}
		} catch (CMyException e) {
			throw new WCMException("解析$sysdate出现异常",e );
		}
		return dtStart;
	}
}
