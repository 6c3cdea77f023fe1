/*
 * Implements the TRS_CHANNEL publishing tag: it declares the tag's attributes, resolves the host
 * object the tag reads from, and serves the special fields CHNLDESC, _DATACOUNT and CHNLLOG0 to
 * CHNLLOG9. registerHostSpecialProperties maps each special field name to a numeric id, and
 * parseHostSpecialProperty later receives that id and branches on it. findHost returns either the
 * resolved channel or, when FromSite is true, that channel's site, and the channel-only fields are
 * skipped for a site host. _DATACOUNT runs database count queries shaped by the ALL, TODAY,
 * COUNTWHERE and INCLUDECHILDREN attributes, walking child channels recursively when asked.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfoHelper;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParserFolderBase;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.domain.DocumentsGetHelper;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 解析器实现:TRS_CHANNEL
 * 包含片断如下:
 * 
 * <pre>
 * 
 *       ==   <span style="color:red">TRS_CHANNEL</span>  属性列表说明 ==
 * 	FIELD=字段名称  --可选,输出相关频道的哪个字段？默认为CHNLDESC
 * 	NUM=输出几个字段内容 --可选，=空格分隔的属性列表,指定频道中的几行字段。默认为0
 * 	DATEFORMAT=日期格式化定义字符串 --可选,用于格式化日期型字段,例如:"yyyy-MM-dd hh:mm:ss"
 * 	AUTOFORMAT=true|false --可选，是否调用AutoFormat格式化页面，默认为false
 * 	AUTOFORMATTYPE=HTML|HTMLValue|JAVASCRIPT|JS|XML|JSON --可选,AutoFormat格式化方式
 * 	AUTOLINK=true|false --可选,是否自动加上访问外链，默认为false
 * </pre>
 * 
 * <BR/>
 * 能够对:CHNLDESC 进行解析<BR/>
 * 
 */
public class WCMTagParserChannel extends
		TagParserFolderBase {
	private static Logger logger = Logger
			.getLogger(WCMTagParserChannel.class);
	/**
	 * When false, registerHostSpecialProperties registers no CHNLLOG fields; MAX_NUM_CHNLLOG sets
	 * how many are registered, CHNLLOG0 through CHNLLOG9 at its value of 10.
	 */
	private static boolean SUPPORT_CHNLLOG_PROPERTY = true;
	private static int MAX_NUM_CHNLLOG = 10;
	
	/**
	 * Ids for the two special fields, kept above the CHNLLOG ids 1..MAX_NUM_CHNLLOG so
	 * parseHostSpecialProperty can tell them apart.
	 */
	private static final int CHNL_DESC=100,DATA_COUNT=101;
	/**
	 * Tag description whose semantic check validates the tag's channel name through
	 * TagBeanInfoHelper.
	 */
	private class TBI extends TagBeanInfo {
		public TBI() {
		}

		public void checkSemantic(IPublishFolder owner, TagItem tagItem,
				StringBuffer pOutLog) {
			TagBeanInfoHelper.checkChannelName(owner, tagItem, pOutLog);
		}
	}

	/**
	 * Static, so it is shared by all instances: built on the first getBeanInfo call and reused
	 * afterwards.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			s_TagBeanInfo = createTagBeanInfo();
		}
		return s_TagBeanInfo;
	}
	
	/**
	 * Each attribute gets a name, usually a type, and optionally enum and default values, and is
	 * appended to the description in order. The method also stores the finished description in
	 * s_TagBeanInfo itself.
	 */
	private TagBeanInfo createTagBeanInfo(){
		TagBeanInfo tbi = null;
		tbi = new TBI();
		tbi.setName("TRS_CHANNEL");
		tbi.setDesc("TRS_CHANNEL");
		tbi.setType(TagBeanInfo.BodyType.IGNORE);
		TagBeanAttrInfo attr;
		
		//	* 		==   <span style="color:red">TRS_CHANNEL</span>  属性列表说明 ==
        //	* 		ID=频道ID或频道名称 --可选,默认OWNER
		attr = new TagBeanAttrInfo();
		attr.setName("ID");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		attr.setDefaultValue("OWNER");
		tbi.addAttrInfo(attr);
		
	    //	* 		CHILDINDEX=数字 --可选, 不为-1时,取子频道
		attr = new TagBeanAttrInfo();
		attr.setName("CHILDINDEX");
		attr.setType(TagBeanAttrInfo.Type.INTEGER);
		attr.setDefaultValue("-1");
		tbi.addAttrInfo(attr);
		
		//	* 	NUM=输出几个字段内容 --可选，=空格分隔的属性列表,指定频道中的几行字段。默认为0
		attr = new TagBeanAttrInfo();
		attr.setName("NUM");
		attr.setType(TagBeanAttrInfo.Type.INTEGER);
		attr.setDefaultValue("0");
		tbi.addAttrInfo(attr);
		
		//	* 		FIELD=字段名称  --可选,输出相关频道的哪个字段？默认为CHNLDESC
		attr = new TagBeanAttrInfo();
		attr.setName("FIELD");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		attr.setDefaultValue("CHNLDESC");
		tbi.addAttrInfo(attr);
		
		//	* 		DATEFORMAT=日期格式化定义字符串 --可选,用于格式化日期型字段,例如:"yyyy-MM-dd hh:mm:ss"
		attr = new TagBeanAttrInfo();
		attr.setName("DATEFORMAT");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		attr.setDefaultValue("yyyy-MM-dd HH:mm:ss");
		tbi.addAttrInfo(attr);
		
		//	* 		AUTOFORMAT=true|false --可选，是否调用AutoFormat格式化页面，默认为false
		attr = new TagBeanAttrInfo();
		attr.setName("AUTOFORMAT");
		attr.setEnumValue(new String[] { "true", "false" });
		attr.setDefaultValue("false");
		tbi.addAttrInfo(attr);
		
		//	* 		AUTOFORMATTYPE=HTML|HTMLValue|JAVASCRIPT|JS|XML|JSON --可选,AutoFormat格式化方式
		attr = new TagBeanAttrInfo();
		attr.setName("AUTOFORMATTYPE");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		attr.setEnumValue(new String[] { "HTML","HTMLValue","JAVASCRIPT","JS","XML","JSON" });
		attr.setDefaultValue("HTML");
		tbi.addAttrInfo(attr);
		
		//	* 		AUTOLINK=true|false --可选,是否自动加上访问外链，默认为false
		attr = new TagBeanAttrInfo();
		attr.setName("AUTOLINK");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		attr.setEnumValue(new String[] { "true", "false" });
		attr.setDefaultValue("false");
		tbi.addAttrInfo(attr);
		
		//	* 		TARGET=链接打开方式 --可选
		attr = new TagBeanAttrInfo();
		attr.setName("TARGET");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		attr.setDefaultValue("_self");
		tbi.addAttrInfo(attr);
		
		//	* 		EXTRA=除去特殊属性外的扩展属性 --可选,可对外部链接增加属性,例如onClick, onMouseOver等 
		attr = new TagBeanAttrInfo();
		attr.setName("EXTRA");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		tbi.addAttrInfo(attr);
		
		//	* 		COUNTWHERE=对相关频道进行数量统计的条件  --可选,COUNTWHERE=WCMChnlDoc.DocPeopleCounter>10
		attr = new TagBeanAttrInfo();
		attr.setName("COUNTWHERE");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		tbi.addAttrInfo(attr);
//		* 		LINKALT=true|false --可选，如果为true，从相关频道对应文档的标题中取值作为链接的alt(鼠标悬停)，<br/>
//	    * 				  默认为false，表示使用标签中LINKALTTEXT属性给定的值，LINKALTTEXT属性缺省为标签的值。
		attr = new TagBeanAttrInfo();
		attr.setName("LINKALT");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		attr.setEnumValue(new String[] { "true", "false" });
		attr.setDefaultValue("false");
		tbi.addAttrInfo(attr);
		//	* 		LINKALTTEXT=label --可选,链接的alt(鼠标悬停)值，如果LINKALT设置为false使用它
		attr = new TagBeanAttrInfo();
		attr.setName("LINKALTTEXT");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		tbi.addAttrInfo(attr);
		//	* 		LINKTEXT=label --可选,链接的label值，如果没有设置，取被匹配的词
		attr = new TagBeanAttrInfo();
		attr.setName("LINKTEXT");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		tbi.addAttrInfo(attr);
		
		//	* 		TRUNCATEDFLAG=省略标志 --可选,省略时的标志,用于被截去的文档标题
		attr = new TagBeanAttrInfo();
		attr.setName("TRUNCATEDFLAG");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		attr.setDefaultValue("...");
		tbi.addAttrInfo(attr);
		
	//	* 		TEMPLATENAME=模板名称 --可选,模板名称
		attr = new TagBeanAttrInfo();
		attr.setName("TemplateName");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		tbi.addAttrInfo(attr);
		
		//	* 		FromSite=true|false --可选，在取频道时是否从站点里面取，默认为false
		attr = new TagBeanAttrInfo();
		attr.setName("FromSite");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		attr.setEnumValue(new String[] { "true", "false" });
		attr.setDefaultValue("false");
		tbi.addAttrInfo(attr);
		
		//	* 		ALL=true|false --可选,统计频道中全部的文档数量
		attr = new TagBeanAttrInfo();
		attr.setName("ALL");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		attr.setEnumValue(new String[] { "true", "false" });
		attr.setDefaultValue("false");
		tbi.addAttrInfo(attr);
		
		//	* 		INCLUDECHILDREN=true|false --可选,文档数量统计时将指定频道下面的所有子频道都进行统计
		attr = new TagBeanAttrInfo();
		attr.setName("INCLUDECHILDREN");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		attr.setEnumValue(new String[] { "true", "false" });
		attr.setDefaultValue("false");
		tbi.addAttrInfo(attr);
		
		//	* 		COUNTWHERE=对相关频道进行数量统计的条件  --可选,COUNTWHERE=WCMChnlDoc.DocPeopleCounter>10
		attr = new TagBeanAttrInfo();
		attr.setName("COUNTWHERE");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		tbi.addAttrInfo(attr);
		
		//	* 		TODAY=true|false --可选，只统计当天的文档数量
		attr = new TagBeanAttrInfo();
		attr.setName("TODAY");
		attr.setType(TagBeanAttrInfo.Type.STRING);
		attr.setEnumValue(new String[] { "true", "false" });
		attr.setDefaultValue("false");
		tbi.addAttrInfo(attr);
		s_TagBeanInfo = tbi;
		return s_TagBeanInfo;
	}

	protected CMSObj findHost(PublishTagContext context1)
			throws WCMException {
		// The local flag is the inverse of the FromSite attribute and is passed to findFolderHost
		// as is. With the default FromSite=false the flag is true and the channel itself is
		// returned; with FromSite=true the found channel's site is returned, or null when no
		// channel was found.
		boolean fromSite = ! context1.getAttribute("FromSite", false);
		BaseChannel bchnl = WCMTagParserHelper.findFolderHost(
				m_tagItem, context1, fromSite);
		if(fromSite){
			return bchnl;
		}
		if(bchnl != null){
			return bchnl.getSite();
		}
		return bchnl;
	}

	protected String getDefaultField() {
		// 如果没有指定,那么默认找频道描述.
		return "CHNLDESC";
	}

	/**
	 * 如果是内容频道,算不算是FOLDER呢,这个好像不能算是FOLDER,按设计,应该是加到链接上去的,所以这里需要重写一下判断逻辑,
	 * 
	 * @see com.calbedor.components.common.publish.domain.tagparser.TagParserFolderBase#mayAutoLink(com.calbedor.components.common.publish.domain.publisher.PublishTagContext)
	 */
	protected boolean mayAutoLink(PublishTagContext context1) {
		// Only a Channel host can be auto-linked; channel types 1 and 2 are excluded as well, and
		// every other type defers to the base class rule.
		if(!( m_host instanceof Channel )){
			return false;
		}
		Channel channel = (Channel)m_host;
		if(channel == null){
			return false;
		}
		int m_nType = channel.getType();
		if (m_nType == 2
				|| m_nType == 1)
			return false;
		else
			return super.mayAutoLink(context1);
	}

	protected void registerHostSpecialProperties() {
		registerHostSpecialProperty("CHNLDESC", CHNL_DESC);
		registerHostSpecialProperty("_DATACOUNT", DATA_COUNT);
		//InfoChannel.log description
		for (int i = 0; SUPPORT_CHNLLOG_PROPERTY && (i < MAX_NUM_CHNLLOG); i++) {
			registerHostSpecialProperty("CHNLLOG" + i, i + 1);
		}
	}

	protected String[] parseHostSpecialProperty(int nPropID,
			PublishTagContext context) throws WCMException {
		if (m_host == null) {
			// 也应该提示错误
			logger.error(context.getTagItem()
					+ I18NMessage.get(WCMTagParserChannel.class, "WCMTagParserChannel.label1", "解析失败！相关频道没有找到！"));
			return null;
		}
		// A site host, which findHost returns when FromSite=true, is not a Channel, so the
		// channel-only properties are skipped for it.
		Channel _chnlDoc = (m_host instanceof Channel) ? (Channel)m_host : null;
		// Falls back to the channel name when the description is null or only whitespace, so a
		// description of "  " yields the name.
		if (_chnlDoc != null && nPropID == CHNL_DESC) {
			String strDesc = _chnlDoc.getDesc();
			if (strDesc == null || (strDesc = strDesc.trim()).length() <= 0) {
				strDesc = _chnlDoc.getName();
			}
			return parseProperty(strDesc, context);
		}
		else if (_chnlDoc != null && nPropID == DATA_COUNT) {
			return parseDataCount(context,_chnlDoc);
		} 
		else if (nPropID> 0 && nPropID <= MAX_NUM_CHNLLOG) {
			String value = m_host.getAttributeValue("CHNLLOG" + (nPropID - 1));
			return new String[]{value};
		}
		return null;
	}
	
	/**
	 * Builds an optional filter, binds it to the channel with makeChannelFilter and counts the
	 * matching rows, then adds descendant counts when INCLUDECHILDREN is true. The total is
	 * returned as a single-element string array.
	 */
	protected String[] parseDataCount(PublishTagContext context,Channel channel) throws WCMException{
		String _countWhere;
		boolean all = context.getAttribute("ALL", false);
		boolean today = context.getAttribute("Today", false);
		WCMFilter filter = null;
		// Unless ALL is true the count is restricted: by COUNTWHERE when it is given, otherwise by
		// DOCSTATUS equal to 10 as a bound parameter. A COUNTWHERE replaces the status condition
		// rather than adding to it.
		if(!all){
			filter = new WCMFilter("","","");
			_countWhere = context.getAttribute("COUNTWHERE");
			if(CMyString.isEmpty(_countWhere)){
				filter.setWhere("WCMCHNLDOC.DOCSTATUS=?");	
				filter.addSearchValues(10);
			}else{
				filter.setWhere(_countWhere);
			}
		}
		// TODAY adds a DocRelTime range from midnight of the current day up to now, joined with "
		// and " to any existing condition; with ALL=true it becomes the only condition.
		if(today){
			if(filter == null){
				filter = new WCMFilter();
			}
			String where = filter.getWhere();
			if(!CMyString.isEmpty(where)){
				where +=" and "; 
			}
			filter.setWhere(where +"(WCMChnlDoc.DocRelTime>=? and WCMChnlDoc.DocRelTime<=?)");
			CMyDateTime end = CMyDateTime.now();
			CMyDateTime begin = new CMyDateTime();
			try {
				// begin takes end's date with the time set to 00:00:00, so both bounds fall on the
				// same day.
				begin.setDateTimeWithString(end.toString("yyyy-MM-dd 00:00:00"));
			}catch(Exception e){}
			filter.addSearchValues(begin);
			filter.addSearchValues(end);
		}
		WCMFilter channelFilter = DocumentsGetHelper.makeChannelFilter(channel,filter) ;

		DBManager manager = DBManager.getDBManager();
		int selfCount = manager.sqlExecuteCountQuery(channelFilter);
		boolean includeChildren = context.getAttribute("INCLUDECHILDREN", false);
		int totalCount = selfCount;
		// Example: 5 matching documents in the channel itself, children with 3 and 2, and a
		// grandchild with 1 give 5 + 6 = 11.
		if(includeChildren){
			// 子频道统计使用未绑定频道的原始条件
			int childCount = getChildrenCount(manager,channel,filter);
			totalCount = childCount + selfCount;
		}
		return new String[]{String.valueOf(totalCount)};
	}

	/**
	 * Recursively sums the counts of every descendant channel, depth first, visiting each child
	 * list from last to first and skipping null entries; a null or empty child list yields 0.
	 */
	private int getChildrenCount(DBManager manager,Channel channel, WCMFilter filter) throws WCMException {
		// 取子频道
		List list =channel.getChildren(null);
		if(list==null||list.isEmpty())return 0;
		int count = 0;
		int index = list.size()-1;
		Channel chl;
		// With no filter each child is counted under no extra condition. Otherwise each child gets
		// a new WCMFilter built from filter rather than the shared object, and the original filter
		// is passed down to the next level, so every level uses the same base condition.
		if(filter == null){
			for (; index>=0; index--) {
				chl=(Channel)list.get(index);
				if(chl!=null){
					count += manager.sqlExecuteCountQuery(DocumentsGetHelper.makeChannelFilter(chl,null));
					count += getChildrenCount(manager,chl,filter);
				}
			}
		}else{
			for (; index>=0; index--) {
				chl=(Channel)list.get(index);
				if(chl!=null){
					count += manager.sqlExecuteCountQuery(DocumentsGetHelper.makeChannelFilter(chl,new WCMFilter(filter)));
					count += getChildrenCount(manager,chl,filter);
				}
			}
		}
		return count;
	}
}
