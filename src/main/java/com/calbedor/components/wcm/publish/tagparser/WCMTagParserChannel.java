/*
 * Renders the TRS_CHANNEL template tag: channel fields, the channel description, document counts
 * and the numbered CHNLLOG link fields. It overrides hooks of TagParserFolderBase and uses that
 * class's m_tagItem and m_host fields. getBeanInfo caches the attribute schema in a TBI, whose
 * semantic check validates the channel name. findHost resolves the channel, or its site when
 * FromSite is true. registerHostSpecialProperties maps special field names to integer codes, and
 * parseHostSpecialProperty switches on those codes. Document counts come from parseDataCount,
 * which builds one filter from ALL and COUNTWHERE and can add the counts of all descendant
 * channels through the recursive getChildrenCount.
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
import com.calbedor.infra.util.CMyString;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 栏目发布组件
 * 
 * <p>
 * 栏目属性<br>
 * ID：栏目ID。默认值为OWNER。<br>
 * CHILDINDEX：当前所使用的栏目子栏目列表中的序号。默认值为-1。<br>
 * <br>
 * 可以使用的变量：<br>
 * <ul>
 * 		<li> CHNLDESC（栏目描述，为空时取栏目名称），默认值，</li>
 * 		<li> _DATACOUNT（栏目文档数量），</li>
 * 		<li> CHNLLOG0~CHNLLOG9（栏目相关链接）</li>
 * </ul>
 * 可以使用的属性 <br>
 * FIELD：指定栏目标签所使用的字段，默认为CHNLDESC <br>
 * NUM=x:默认为0<br>
 * AUTOLINK=true|false:指定输出的内容是否生成超级链接，默认为false<br>
 * TARGET：指定栏目输出链接目标窗口，缺省为_self<br>
 * EXTRA="XXX":指定超级链接的其他属性，默认为空<br>
 * AUTOFORMAT=“true”|“false”(default):指定输出的内容是否为格式化后的文本，默认为false<br>
 * AUTOFORMATTYPE=HTML|HTMLValue|JAVASCRIPT|XML:指定格式化的方式，默认为HTML<br>
 * DATEFORMAT：字段内容为日期类型时的显示格式，默认为yyyy-MM-dd HH:mm:ss<br>
 * FromSite=true|false：为true时使用栏目所属的站点，默认为false<br>
 * ALL=true|false：为true时统计文档数量不加任何条件，默认为false<br>
 * INCLUDECHILDREN=true|false：以配置的栏目为父栏目，统计所有的子栏目(含当前栏目）的文档数量<br>
 * COUNTWHERE：统计特定条件的文档记录<br>
 * TRUNCATEDFLAG：字段截取后的字符串连接符，默认为...<br>
 * </p>
 * Member using
 * <ul>
 * <li>栏目组件：com.calbedor.components.wcm.content.persistent.Channel</li>
 * </ul>
 */
public class WCMTagParserChannel extends TagParserFolderBase {
	/**
	 * Used by parseHostSpecialProperty to log the localized failure message when no host channel
	 * was found.
	 */
	private static Logger logger = Logger.getLogger(WCMTagParserChannel.class);
	/**
	 * 如果这个变量不为真，则不支持发布栏目的“相关链接”字段
	 */
	private static boolean SUPPORT_CHNLLOG_PROPERTY = true;

	/**
	 * 发布栏目的“相关链接”字段时，该字段的最大个数
	 */
	private static int MAX_NUM_CHNLLOG = 10;
	/**
	 * Codes 100 and 101 sit above the CHNLLOG code range 1..MAX_NUM_CHNLLOG, which is what lets
	 * the switch default treat small positive codes as link fields; a MAX_NUM_CHNLLOG of 100 or
	 * more would make these codes overlap.
	 */
	private final static int CHNL_DESC = 100;
	private final static int DATA_COUNT = 101;

	public WCMTagParserChannel() {
	}

	/**
	 * Schema type whose checkSemantic delegates to TagBeanInfoHelper.checkChannelName; getBeanInfo
	 * instantiates it so that template checks of this tag include that channel-name validation.
	 */
	private class TBI extends TagBeanInfo {
		public TBI() {
		}

		// 添加对于参数属性ChannelName是否是合法栏目名的检查
		@Override
		public void checkSemantic(IPublishFolder element, TagItem tagItem, StringBuffer checkResult) {
			TagBeanInfoHelper.checkChannelName(element, tagItem, checkResult);
		}
	}

	/**
	 * Built on the first getBeanInfo call and returned unchanged afterwards by all instances.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	@Override
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo != null)
			return s_TagBeanInfo;

		TagBeanInfo tagBeanInfo = null;
		TagBeanAttrInfo tagBeanAttrInfo = null;
		tagBeanInfo = new TBI();
		tagBeanInfo.setName("TRS_CHANNEL");
		tagBeanInfo.setDesc("TRS_CHANNEL");
		tagBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("ID");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		// OWNER is the default value of the attribute that names the channel; findHost passes the
		// tag item to WCMTagParserHelper.findFolderHost to resolve it.
		tagBeanAttrInfo.setDefaultValue("OWNER");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("CHILDINDEX");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		tagBeanAttrInfo.setDefaultValue("-1");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("NUM");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
		tagBeanAttrInfo.setDefaultValue("0");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("FIELD");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanAttrInfo.setDefaultValue("CHNLDESC");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("DATEFORMAT");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanAttrInfo.setDefaultValue("yyyy-MM-dd HH:mm:ss");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("AUTOFORMAT");
		tagBeanAttrInfo.setEnumValue(new String[] { "true", "false" });
		tagBeanAttrInfo.setDefaultValue("false");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("AUTOFORMATTYPE");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanAttrInfo.setEnumValue(new String[] { "HTML", "HTMLValue", "JAVASCRIPT", "XML" });
		tagBeanAttrInfo.setDefaultValue("HTML");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("AUTOLINK");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanAttrInfo.setEnumValue(new String[] { "true", "false" });
		tagBeanAttrInfo.setDefaultValue("false");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("TARGET");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanAttrInfo.setDefaultValue("_self");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("EXTRA");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("COUNTWHERE");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("LINKALT");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanAttrInfo.setEnumValue(new String[] { "true", "false" });
		tagBeanAttrInfo.setDefaultValue("false");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("LINKALTTEXT");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("LINKTEXT");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("TRUNCATEDFLAG");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanAttrInfo.setDefaultValue("...");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("TemplateName");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		// Read by findHost: when true, the tag resolves to the site that owns the channel instead
		// of the channel itself.
		tagBeanAttrInfo.setName("FromSite");// 取栏目所属的站点
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanAttrInfo.setEnumValue(new String[] { "true", "false" });
		tagBeanAttrInfo.setDefaultValue("false");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		// Read by parseDataCount: when true, documents are counted with no filter at all, and
		// COUNTWHERE is ignored.
		tagBeanAttrInfo.setName("ALL");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanAttrInfo.setEnumValue(new String[] { "true", "false" });
		tagBeanAttrInfo.setDefaultValue("false");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		tagBeanAttrInfo = new TagBeanAttrInfo();
		// Read by parseDataCount: when true, the counts of every descendant channel, at any depth,
		// are added to the channel's own count.
		tagBeanAttrInfo.setName("INCLUDECHILDREN");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanAttrInfo.setEnumValue(new String[] { "true", "false" });
		tagBeanAttrInfo.setDefaultValue("false");
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		// 将对于子栏目文档的统计条件也设置为一个属性，这样的话，用户就可以自己通过这个属性定义相关条件了
		tagBeanAttrInfo = new TagBeanAttrInfo();
		tagBeanAttrInfo.setName("COUNTWHERE");
		tagBeanAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
		tagBeanInfo.addAttrInfo(tagBeanAttrInfo);

		s_TagBeanInfo = tagBeanInfo;
		return s_TagBeanInfo;
	}

	@Override
	protected CMSObj findHost(PublishTagContext runtimeContext) throws WCMException {
		// isSelfChannel is the inverse of FromSite; it is passed to findFolderHost and also
		// decides whether the found channel is swapped for its site.
		boolean isSelfChannel = !runtimeContext.getAttribute("FromSite", false);
		BaseChannel host = WCMTagParserHelper.findFolderHost(m_tagItem, runtimeContext, isSelfChannel);

		// 特殊处理，以站点引用其他站点的全局栏目
		if (!isSelfChannel && host != null) {
			return host.getSite();
		}
		return host;
	}

	@Override
	protected String getDefaultField() {
		// Matches the FIELD attribute's declared default, so a tag without FIELD renders the
		// description handled under CHNL_DESC.
		return "CHNLDESC";
	}

	// 不同栏目类型有不同的autolink规则
	@Override
	protected boolean mayAutoLink(PublishTagContext runtimeContext) {
		// Sites and any other non-Channel host never autolink, and neither do channels of type 1
		// or 2; every other channel defers to the base class rule.
		if (!(m_host instanceof Channel)) {
			return false;
		}
		Channel channel = (Channel) m_host;

		if (channel == null) {
			return false;
		}
		int nType = channel.getType();
		if (nType == 2 || nType == 1) {
			return false;
		}
		return super.mayAutoLink(runtimeContext);
	}

	/**
	 * Channel description and document count get the fixed codes 100 and 101, while
	 * CHNLLOG0..CHNLLOG9 get codes 1..10 (position plus one, so no name maps to 0);
	 * parseHostSpecialProperty subtracts one to rebuild the name.
	 */
	@Override
	protected void registerHostSpecialProperties() {
		// 栏目附加属性
		registerHostSpecialProperty("CHNLDESC", CHNL_DESC);
		registerHostSpecialProperty("_DATACOUNT", DATA_COUNT);

		if (SUPPORT_CHNLLOG_PROPERTY) {
			// 栏目对应的链接地址字段（CHNLLOG0,CHNLLOG1,CHNLLOG2.....，最多MAX_NUM_CHNLLOG个）
			for (int i = 0; i < MAX_NUM_CHNLLOG; i++) {
				// For example, CHNLLOG3 is registered with code 4.
				registerHostSpecialProperty("CHNLLOG" + i, i + 1);
			}
		}
	}

	@Override
	protected String[] parseHostSpecialProperty(int nProCode, PublishTagContext runtimeContext) throws WCMException {
		// A missing host is logged with the tag item and the localized message, and the tag
		// produces no output.
		if (m_host == null) {
			logger.error(runtimeContext.getTagItem() + I18NMessage.get(WCMTagParserChannel.class, "WCMTagParserChannel.label1", "解析失败！相关频道没有找到！"));
			return null;
		}
		// With FromSite=true, findHost returns a site, which is not a Channel, so the
		// channel-only properties are skipped for it.
		if (!(m_host instanceof Channel) && (nProCode == CHNL_DESC || nProCode == DATA_COUNT)) {
			return null;
		}
		// channel is null for a site host, but both branches that dereference it are already
		// excluded for non-Channel hosts, and the CHNLLOG branch reads m_host directly.
		Channel channel = (m_host instanceof Channel) ? (Channel) m_host : null;
		switch (nProCode) {
		case CHNL_DESC: {
			String sDesc = channel.getDesc();
			// The description is trimmed first, so a null, empty or whitespace-only description
			// such as "   " falls back to the channel name before it reaches parseProperty.
			if (sDesc == null || (sDesc = sDesc.trim()).length() <= 0) {
				sDesc = channel.getName();
			}

			return parseProperty(sDesc, runtimeContext);
		}
		case DATA_COUNT: {
			return parseDataCount(runtimeContext, channel);
		}
		default:
			// Code 4 reads the CHNLLOG3 attribute of the host, whether that host is a channel or a
			// site; codes outside 1..MAX_NUM_CHNLLOG fall through to null.
			if (nProCode > 0 && nProCode <= MAX_NUM_CHNLLOG) {
				return new String[] { m_host.getAttributeValue("CHNLLOG" + (nProCode - 1)) };
			}
		}
		return null;
	}

	/**
	 * 统计栏目的文档数量
	 * <p>
	 * 未配置COUNTWHERE时，按文档状态统计；配置了COUNTWHERE时，根据用户设置的条件统计；ALL为true时不加条件
	 * 
	 * @param runtimeContext
	 * @param channel
	 * @return 文档数量
	 * @throws WCMException
	 */
	protected String[] parseDataCount(PublishTagContext runtimeContext, Channel channel) throws WCMException {
		// The same filter object, or null, is used for this channel's own count and is passed down
		// to getChildrenCount, so the children are counted under exactly the same condition.
		WCMFilter filter = null;
		if (runtimeContext.getAttribute("ALL", false)) {
			filter = null;
		} else {
			// Starts from an empty filter; the where clause is set just below.
			filter = new WCMFilter("", "", "");
			// 取COUNTWHERE属性
			String sWhere = runtimeContext.getAttribute("COUNTWHERE");
			if (CMyString.isEmpty(sWhere)) {
				filter.setWhere("WCMCHNLDOC.DOCSTATUS=?");
				// Binds 10 as the value for the single placeholder in the default condition.
				filter.addSearchValues(10);
			} else {
				// COUNTWHERE is used verbatim as the where text, with no search values bound, so
				// it must be a complete condition on its own.
				filter.setWhere(sWhere);
			}
		}
		// 通过filter统计本栏目的相关数量;
		WCMFilter channelFilter = DocumentsGetHelper.makeChannelFilter(channel, filter);
		DBManager dbm = DBManager.getDBManager();
		int nCount = dbm.sqlExecuteCountQuery(channelFilter);

		// 通过filter取得子栏目的统计数量
		if (runtimeContext.getAttribute("INCLUDECHILDREN", false)) {
			// Example: with 5 matching documents in the channel, children holding 3 and 2, and one
			// grandchild holding 1, the result is 11.
			nCount += this.getChildrenCount(dbm, channel, filter);
		}
		return new String[] { String.valueOf(nCount) };
	}

	/**
	 * 递归统计所有子栏目的文档数量
	 * 
	 * @param dbm
	 * @param channel
	 * @param filter
	 * @return 文档数量
	 * @throws WCMException
	 */
	private int getChildrenCount(DBManager dbm, Channel channel, WCMFilter filter) throws WCMException {
		// Depth-first recursion: each child adds its own count plus its whole subtree's count, and
		// a channel with no children, or a null list, contributes 0; the reverse loop order has no
		// effect on the sum.
		List children = channel.getChildren(null);
		if (children != null && !children.isEmpty()) {
			int nLast = children.size() - 1;
			int nCount = 0;
			// A null filter is passed to every child unchanged, which keeps the ALL=true case
			// unfiltered at every depth; otherwise each child query is built from new
			// WCMFilter(filter) rather than from the shared filter itself.
			if (filter == null) {
				for (int i = nLast; i >= 0; --i) {
					final Channel child = (Channel) children.get(i);
					// Null entries in the child list are skipped and add nothing to the count.
					if (child == null)
						continue;

					nCount += dbm.sqlExecuteCountQuery(DocumentsGetHelper.makeChannelFilter(child, null));
					nCount += getChildrenCount(dbm, child, filter);
				}
			} else {
				for (int i = nLast; i >= 0; --i) {
					final Channel child = (Channel) children.get(i);
					if (child == null)
						continue;

					nCount += dbm.sqlExecuteCountQuery(DocumentsGetHelper.makeChannelFilter(child, new WCMFilter(filter)));
					nCount += getChildrenCount(dbm, child, filter);
				}
			}
			return nCount;
		}
		return 0;
	}
}
