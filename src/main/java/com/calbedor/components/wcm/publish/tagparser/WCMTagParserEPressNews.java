/*
 * Defines the TRS_EPRESSNEWS tag by extending WCMTagParserDocuments and overriding the two methods
 * that fetch the current folder's contents, so that only rows matching a publish date and an
 * optional page number are listed. getBeanInfo builds the attribute schema once and keeps it in a
 * static field shared by every instance. Both fetch methods resolve the current folder, return
 * null when there is none, and hand the folder a filter built by makeFilter. makeFilter adds the
 * date and page conditions, fixes the ordering, and then merges in the caller's filter.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

public class WCMTagParserEPressNews extends WCMTagParserDocuments
{

	/**
	 * Schema cache shared by all instances; null until the first getBeanInfo call fills it.
	 */
	private static TagBeanInfo s_tagBeanInfo = null;

	public WCMTagParserEPressNews()
	{

	}

	/**
	 * Returns the attribute schema, building it only while the static cache is still null and
	 * reusing it afterwards.
	 */
	public TagBeanInfo getBeanInfo()
	{
		if(s_tagBeanInfo == null)
		{
			TagBeanInfo beanInfo = new TagBeanInfo();
			beanInfo.setName("TRS_EPRESSNEWS");
			beanInfo.setDesc("TRS_EPRESSNEWS");
			TagBeanAttrInfo tempAttr;
			tempAttr = new TagBeanAttrInfo();
			// Read by makeFilter as an offset back from the current time: the default 0 selects
			// today's date, and a negative value drops the date condition.
			tempAttr.setName("PUBLISHDATE");
			tempAttr.setDesc("PUBLISHDATE");
			tempAttr.setType(TagBeanAttrInfo.Type.INTEGER);
			tempAttr.setDefaultValue("0");
			tempAttr.setRequired(false);
			beanInfo.addAttrInfo(tempAttr);
			tempAttr = new TagBeanAttrInfo();
			// Any non-empty PAGENUM value becomes an equality condition on PageNum in makeFilter.
			tempAttr.setName("PAGENUM");
			tempAttr.setType(TagBeanAttrInfo.Type.STRING);
			tempAttr.setDefaultValue("PAGENUM");
			beanInfo.addAttrInfo(tempAttr);

			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("ID");
			tempAttr.setType(TagBeanAttrInfo.Type.STRING);
			tempAttr.setDefaultValue("OWNER");
			beanInfo.addAttrInfo(tempAttr);
			tempAttr = new TagBeanAttrInfo();
			// Same attribute that WCMTagParserHelper.getChildIndex reads: -1 keeps the resolved
			// channel, -2 goes to its parent, and other values pick a child.
			tempAttr.setName("CHILDINDEX");
			tempAttr.setType(TagBeanAttrInfo.Type.INTEGER);
			tempAttr.setDefaultValue("-1");
			beanInfo.addAttrInfo(tempAttr);
			tempAttr = new TagBeanAttrInfo();
			// In WCMTagParserHelper.findFolderHost, the values 1 and 2 switch to a search for a
			// channel of that type, and 0 keeps the normal lookup.
			tempAttr.setName("CHANNELTYPE");
			tempAttr.setType(TagBeanAttrInfo.Type.INTEGER);
			tempAttr.setEnumValue(new String[] { "0", "1", "2" });
			tempAttr.setDefaultValue("0");
			beanInfo.addAttrInfo(tempAttr);
			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("STARTPOS");
			tempAttr.setType(TagBeanAttrInfo.Type.INTEGER);
			tempAttr.setDefaultValue("0");
			beanInfo.addAttrInfo(tempAttr);
			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("NUM");
			tempAttr.setType(TagBeanAttrInfo.Type.INTEGER);
			beanInfo.addAttrInfo(tempAttr);
			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("PAGESIZE");
			tempAttr.setType(TagBeanAttrInfo.Type.INTEGER);
			beanInfo.addAttrInfo(tempAttr);

			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("WHERE");
			tempAttr.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(tempAttr);
			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("ORDER");
			tempAttr.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(tempAttr);

			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("TARGET");
			tempAttr.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(tempAttr);
			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("AUTOMORE");
			tempAttr.setType(TagBeanAttrInfo.Type.STRING);
			tempAttr.setEnumValue(new String[] { "true", "false" });
			tempAttr.setDefaultValue("false");
			beanInfo.addAttrInfo(tempAttr);
			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("BEGINMORE");
			tempAttr.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(tempAttr);
			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("ENDMORE");
			tempAttr.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(tempAttr);

			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("MORETEXT");
			tempAttr.setType(TagBeanAttrInfo.Type.STRING);
			// The default label text comes from the localized message table, with the literal
			// given here as fallback.
			tempAttr.setDefaultValue(com.calbedor.infra.I18NMessage.get(WCMTagParserEPressNews.class, "WCMTagParserEPressNews.label1", "更多内容"));
			beanInfo.addAttrInfo(tempAttr);
			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("MOREEXTRA");
			tempAttr.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(tempAttr);
			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("MORETARGET");
			tempAttr.setType(TagBeanAttrInfo.Type.STRING);
			tempAttr.setDefaultValue("_self");
			beanInfo.addAttrInfo(tempAttr);
			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("TRUNCATEDFLAG");
			tempAttr.setType(TagBeanAttrInfo.Type.STRING);
			tempAttr.setDefaultValue("...");
			beanInfo.addAttrInfo(tempAttr);

			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("ALINK");
			tempAttr.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(tempAttr);
			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("AUTOFORMAT");
			tempAttr.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(tempAttr);

			tempAttr = new TagBeanAttrInfo();
			tempAttr.setName("SELECT");
			tempAttr.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(tempAttr);
			// Assigned only after every attribute has been added, so the cached schema is always
			// the complete one.
			s_tagBeanInfo = beanInfo;
		}
		return s_tagBeanInfo;
	}

	/**
	 * Lists the published contents of the current folder under makeFilter's conditions. Any
	 * exception, including one from makeFilter, is rewrapped as a WCMException whose message names
	 * the folder.
	 */
	protected IPublishElements getPublishedContentsInCurrentFolder(
			PublishTagContext context, WCMFilter filter) throws WCMException
	{
		try
		{
			IPublishFolder folder = getCurrFolder(context);
			if(folder == null)
				return null;
			WCMFilter tmpFilter = makeFilter(context, filter);
			return folder.getPublishedContents(tmpFilter);
		}catch(Exception ex)
		{
			throw new WCMException(com.calbedor.infra.I18NMessage.get(WCMTagParserEPressNews.class, "WCMTagParserEPressNews.label2", "获取[")
			+ getCurrFolder(context).getInfo() + com.calbedor.infra.I18NMessage.get(WCMTagParserEPressNews.class, "WCMTagParserEPressNews.label3", "]的数据失败!"), ex);
		}
	}

	/**
	 * Same flow as the method above, but the folder is asked for getAllContents instead of
	 * getPublishedContents.
	 */
	protected IPublishElements getAllContentsInCurrentFolder(
			PublishTagContext context, WCMFilter filter) throws WCMException
	{
		try
		{
			IPublishFolder folder = getCurrFolder(context);
			if(folder == null)
				return null;
			WCMFilter tmpFilter = makeFilter(context, filter);
			return folder.getAllContents(tmpFilter);
		}catch(Exception ex)
		{
			throw new WCMException(com.calbedor.infra.I18NMessage.get(WCMTagParserEPressNews.class, "WCMTagParserEPressNews.label2", "获取[")
			+ getCurrFolder(context).getInfo() + com.calbedor.infra.I18NMessage.get(WCMTagParserEPressNews.class, "WCMTagParserEPressNews.label3", "]的数据失败!"), ex);
		}
	}

	/**
	 * Builds a fresh filter from the tag attributes. Placeholder values are indexed in the order
	 * their conditions appear in the where clause.
	 */
	private WCMFilter makeFilter(PublishTagContext context, WCMFilter filter)throws WCMException
	{
		String sTmp = null;
		int iTmp = 0;
		iTmp = context.getAttribute("PUBLISHDATE", 0);
		// The third argument fixes the ordering: newest PublishDate first, then PageNum within a
		// date.
		WCMFilter tmpFilter = new WCMFilter("", "", "PublishDate desc,PageNum");
		// Only a non-negative PUBLISHDATE adds a date condition. For example, 0 keeps now, and 2
		// shifts now through dateAdd(3, -2) before formatting.
		if(iTmp >= 0)
		{
			CMyDateTime dateTime = CMyDateTime.now();
			try
			{
				if(iTmp != 0)
					dateTime.dateAdd(3, -iTmp);
			}catch(Exception _ex) { }
			tmpFilter.setWhere("PublishDate=?");
			// The date is bound as a yyyy.MM.dd string, so PublishDate is matched in that text
			// form.
			tmpFilter.addSearchValues(0, dateTime.toString("yyyy.MM.dd"));
		}
		sTmp = context.getAttribute("PAGENUM");
		if(!CMyString.isEmpty(sTmp))
		{
			// If a date condition already holds placeholder 0, the page value takes index 1;
			// otherwise it is the only condition and takes index 0.
			String whereField = tmpFilter.getWhere();
			if(!CMyString.isEmpty(whereField))
			{
				tmpFilter.setWhere(whereField + " AND " + "PageNum" + "=?");
				tmpFilter.addSearchValues(1, sTmp);
			}else
			{
				tmpFilter.setWhere("PageNum=?");
				tmpFilter.addSearchValues(0, sTmp);
			}
		}
		// The caller's filter is merged last, on top of the conditions and ordering built here.
		tmpFilter.mergeWith(filter);		
		return tmpFilter;
	}

	public static void main(String[] args)
	{

	}

}
