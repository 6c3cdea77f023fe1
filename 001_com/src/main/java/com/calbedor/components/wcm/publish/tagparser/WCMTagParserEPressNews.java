/*
 * Supplies the tag parser for electronic-newspaper articles, reusing the documents parser and
 * changing only how article lists are queried. getBeanInfo describes the tag's attributes once and
 * caches the result in a static field shared by all instances. The two content fetches resolve the
 * current folder and turn the PUBLISHDATE and PAGENUM attributes into a WHERE clause with bound
 * values. That filter is merged with the caller's filter before the folder is queried, so every
 * list is limited to one publish day and, optionally, one page.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

/**
 * <PRE>
 * 电子报文章置标器
 * <PRE>
 */
public class WCMTagParserEPressNews extends WCMTagParserDocuments
{
	/**
	 * 标签属性描述
	 */
	private static TagBeanInfo s_tagBeanInfo = null;

	/**
	 * 建立Bean描述
	 */
	@Override
	public TagBeanInfo getBeanInfo()
	{
		// The description is built on the first call only, and later calls return the cached
		// object.
		if(s_tagBeanInfo == null)
		{
			TagBeanInfo tbi=new TagBeanInfo();
			tbi.setName("TRS_EPRESSNEWS");
			tbi.setDesc("TRS_EPRESSNEWS");
			TagBeanAttrInfo tbai=null;

			/*---- 获取特殊的属性值,由它们转换生成对应的过滤条件 ----*/
			// 发布日期
			tbai=new TagBeanAttrInfo();
			tbai.setName("PUBLISHDATE");
			tbai.setDesc("PUBLISHDATE");
			// PUBLISHDATE counts days back from today. makeFilter reads it, where 0 means today
			// and a negative value drops the date condition.
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("0");
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);
			
			// 版面号
			tbai=new TagBeanAttrInfo();
			tbai.setName("PAGENUM");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("PAGENUM");
			tbi.addAttrInfo(tbai);
			// ID 具体值有 OWNER、PARENT、SITEID:1、CHANNELID:122等
			tbai=new TagBeanAttrInfo();
			tbai.setName("ID");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			// ID is resolved by WCMTagParserHelper.makeBaseChannelFromID. An empty value there
			// counts as OWNER unless the caller is the cached-column tag.
			tbai.setDefaultValue("OWNER");
			tbi.addAttrInfo(tbai);
			// CHILDINDEX
			tbai=new TagBeanAttrInfo();
			tbai.setName("CHILDINDEX");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			// CHILDINDEX follows WCMTagParserHelper.getChildIndex: -1 is the host itself, -2 its
			// parent, 0 or more a child position, and anything below -2 is rejected.
			tbai.setDefaultValue("-1");
			tbi.addAttrInfo(tbai);
			// CHANNELTYPE
			tbai=new TagBeanAttrInfo();
			tbai.setName("CHANNELTYPE");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			// In WCMTagParserHelper.findFolderHost, 1 and 2 make the lookup search for a child
			// channel of that type and ignore CHILDINDEX, while 0 leaves the normal lookup.
			tbai.setEnumValue(new String[]{"0","1","2"});
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);
			// STARTPOS
			tbai=new TagBeanAttrInfo();
			tbai.setName("STARTPOS");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);
			// NUM
			tbai=new TagBeanAttrInfo();
			tbai.setName("NUM");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			// PAGESIZE
			tbai=new TagBeanAttrInfo();
			tbai.setName("PAGESIZE");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			// WHERE
			tbai=new TagBeanAttrInfo();
			tbai.setName("WHERE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			// ORDER
			tbai=new TagBeanAttrInfo();
			tbai.setName("ORDER");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			/*------------- 汇总所有的非内部属性 ----------------*/
			// TARGET
			tbai=new TagBeanAttrInfo();
			tbai.setName("TARGET");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			// AUTOMORE
			tbai=new TagBeanAttrInfo();
			tbai.setName("AUTOMORE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[]{"true","false"});
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);
			// BEGINMORE
			tbai=new TagBeanAttrInfo();
			tbai.setName("BEGINMORE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			// ENDMORE
			tbai=new TagBeanAttrInfo();
			tbai.setName("ENDMORE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			// MORETEXT
			tbai=new TagBeanAttrInfo();
			tbai.setName("MORETEXT");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue(I18NMessage.get(WCMTagParserEPressNews.class, "WCMTagParserEPressNews.label1", "更多内容"));
			tbi.addAttrInfo(tbai);
			// MOREEXTRA
			tbai=new TagBeanAttrInfo();
			tbai.setName("MOREEXTRA");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			// MORETARGET
			tbai=new TagBeanAttrInfo();
			tbai.setName("MORETARGET");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("_self");
			tbi.addAttrInfo(tbai);
			// TRUNCATEDFLAG
			tbai=new TagBeanAttrInfo();
			tbai.setName("TRUNCATEDFLAG");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("...");
			tbi.addAttrInfo(tbai);
			// ALINK
			tbai=new TagBeanAttrInfo();
			tbai.setName("ALINK");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			// 格式化属性
			// AUTOFORMAT
			tbai=new TagBeanAttrInfo();
			tbai.setName("AUTOFORMAT");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);
			// SELECT
			tbai=new TagBeanAttrInfo();
			tbai.setName("SELECT");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			// The static field is assigned only after every attribute has been added.
			s_tagBeanInfo=tbi;
		}
		return s_tagBeanInfo;
	}

	@Override
	protected IPublishElements getPublishedContentsInCurrentFolder(PublishTagContext _context,WCMFilter _filter) throws WCMException
	{
		try {
			IPublishFolder folder =  this.getCurrFolder(_context);
			// With no current folder there is nothing to query, so the tag gets null rather than
			// an error.
			if(folder == null)
			{
				return null;
			}
			// The tag's date and page conditions are combined with the caller's filter, and the
			// result is used for the published-contents query.
			WCMFilter filter = makeFilter(_context, _filter);
			return folder.getPublishedContents(filter);
		} 
		catch (Exception e) {
			// Any failure is wrapped in a WCMException whose message names the current folder, and
			// the cause is kept.
			throw new WCMException(I18NMessage.get(WCMTagParserEPressNews.class, "WCMTagParserEPressNews.label2", "获取[") +  getCurrFolder(_context).getInfo() + I18NMessage.get(WCMTagParserEPressNews.class, "WCMTagParserEPressNews.label3", "]的数据失败!"),e);
		}

	}

	@Override
	protected IPublishElements getAllContentsInCurrentFolder(PublishTagContext _tagContext,WCMFilter _filter) throws WCMException
	{
		try {
			IPublishFolder folder =  this.getCurrFolder(_tagContext);
			if(folder == null)
			{
				return null;
			}
			WCMFilter filter = makeFilter(_tagContext, _filter);
			// Uses the same filter as the published query but asks the folder for all contents.
			return folder.getAllContents(filter);
		} 
		catch (Exception e) {
			throw new WCMException(I18NMessage.get(WCMTagParserEPressNews.class, "WCMTagParserEPressNews.label2", "获取[") +  getCurrFolder(_tagContext).getInfo() + I18NMessage.get(WCMTagParserEPressNews.class, "WCMTagParserEPressNews.label3", "]的数据失败!"),e);
		}
	}

	private WCMFilter makeFilter(PublishTagContext _tagContext,WCMFilter _filter) throws WCMException
	{/*------------------------------ 解析特殊属性,并转换为 filter----------------------------------*/
		
		// A missing PUBLISHDATE reads as 0, so the list is limited to today by default.
		int nPublishedDate = _tagContext.getAttribute("PUBLISHDATE", 0);
		// The filter starts with no condition, and results are sorted newest publish date first,
		// then by page number.
		WCMFilter filter = new WCMFilter("", "", "PublishDate desc,PageNum");
		// 处理发布时间
		if(nPublishedDate >= 0)
		{
			CMyDateTime today = CMyDateTime.now();

			// If the date shift throws, the exception is swallowed and the filter keeps today's
			// date.
			try
			{
				// nPublishedDate为0则为当天
				if(nPublishedDate != 0)
				{
					// Moves today back by nPublishedDate through dateAdd. For 0 the shift is
					// skipped.
					today.dateAdd(3,-nPublishedDate);
				}
			}
			catch(Exception e)
			{
			}

			filter.setWhere("PublishDate=?");
			// The date is bound to placeholder 0 in the form yyyy.MM.dd. For example,
			// PUBLISHDATE=0 gives today's date.
			filter.addSearchValues(0,today.toString("yyyy.MM.dd"));
		}
		
		// 版面名称
		String pageNum = _tagContext.getAttribute("PAGENUM");
		if(!CMyString.isEmpty(pageNum))
		{

			String sWhere = filter.getWhere();
			// When a date clause exists, the page condition is appended with AND and bound as
			// value 1. Otherwise it becomes the only clause at value 0. For example,
			// PUBLISHDATE=-1 and PAGENUM=A01 give "PageNum=?" with value 0 set to A01.
			if(!CMyString.isEmpty(sWhere))
			{
				filter.setWhere(sWhere +" AND PageNum=?");
				filter.addSearchValues(1, pageNum);
			}
			else
			{
				filter.setWhere("PageNum=?");
				filter.addSearchValues(0, pageNum);
			}
		}
		// The caller's filter is merged into the one built here.
		filter.mergeWith(_filter);
		return filter;
	}

	public static void main(String[] args) {
	}
	

}
