/*
 * Handles the TRS_CHANNELS template tag. parse resolves a host site or channel and builds a list
 * of channels in m_channels, from a filtered query, a recursive descendant walk or the host alone.
 * It then drops entries that cannot be published or are manager-only, and hands itself to
 * TagParseHelper.parse4List as a record cursor. Records are served through getRecordSize,
 * getDelegatedContext with substantiateContext, or getNextRecordContext. Each served record
 * advances m_nCurrPos and m_nCurrNumber and sets the shared context's upper host to a
 * PublishFolderChannelImpl wrapping the channel. clear runs in a finally block, so the list and
 * cursor never outlive one parse call.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfoHelper;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.publish.element.PublishFolderChannelImpl;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * Discription: 完成TAG:TRS_CHANNELS的处理;
 * 
 * 属性:ID: 定义搜索的父结点对象; 可选, 默认为SITE;
 * 
 * CHNLIDS: 定义要检索的栏目ID集合; 可选, 默认null;
 * 
 * CHILDTYPE： 子栏目类型; 可选, 默认为0:
 * -1 - ANY kinds - 任意类型栏目;
 * 0 - NORMAL- 普通栏目;
 * 1 - SITE -- 站点;
 * 2 - APPENDIX - 附录;
 * 11- COMMAND_CENTER - 命令中心;
 * 
 * CHILDINDEX: 定义搜索的子栏目索引序号; 可选, 默认为-1,表示不指定搜索子栏目的索引序号;
 * 
 * STARTPOS, 定义数据处理的起始位置; 可选, 默认为0;
 * 
 * NUM, 定义数据处理的数目; 可选; 默认为0,表示所有可处理的数据;
 * 
 * ONLY, 定义数据处理是否只针对定义的单个站点或者栏目;
 * 
 * 如果true, 对栏目只针对定义的一个对象;
 * 如果false, 针对站点将是指对站点的下层栏目进行处理, 对栏目将是指对其孩子栏目进行处理
 * 
 * PAGESIZE 定义数据分页的记录数;
 * 
 * INCLUDEALL ：是否包括所有子孙栏目，默认false.如果为true，则会忽略order参数。
 * 
 * CONTAINSMANAGERNODE：是否包含管理节点。用于前端应用时隐藏管理节点。TRUE（默认）：包含管理节点  false：不包含管理节点
 * &lt; TRS_CHANNEL &gt;&lt; \ TRS_CHANNEL &gt;
 *       </pre>
 */
public class WCMTagParserChannels extends WCMTagParser4FolderHostBase
		implements ITagParser4List {

	/**
	 * Semantic checking of the tag is delegated to TagBeanInfoHelper.checkChannelName.
	 */
	private class TBI extends TagBeanInfo {
		@Override
		public void checkSemantic(IPublishFolder upperHost, TagItem tagItem,
						StringBuffer strBuf) {
			TagBeanInfoHelper.checkChannelName(upperHost, tagItem, strBuf);
		}
	}

	/**
	 * 栏目记录的集合, 主要成员是Channel;
	 */
	private List m_channels;
	/**
	 * 当前记录在Records集合中的位置, 从0开始, 到getRecordSize()-1作为停止的标识;
	 * 一般而言, 只要m_nCurrPos >= getRecordSize()就可以作为Records处理结束的标识;
	 */
	private int m_nCurrPos = 0;
	/**
	 * 提供以下方针处理器获取Context已用, 记录当前Channel的索引号(顺序号)
	 */
	protected int m_nCurrNumber = 1;

	/**
	 * 仅仅作为数据游标委托实现的Context;
	 */
	private PublishTagContext m_nextRecordContext = null;

	/**
	 * Shared by all instances; getBeanInfo fills it on first use.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * 获取该标签的标签定义信息;
	 */
	public TagBeanInfo getBeanInfo() {
		// The attribute description is built only while the cache is empty, then returned
		// unchanged on every later call.
		if (s_TagBeanInfo == null) {
			TagBeanInfo theObj = null;
			TagBeanAttrInfo attr = null;

			theObj = new TBI();
			theObj.setName("TRS_CHANNELS");
			theObj.setDesc("TRS_CHANNELS");
			theObj.setType(TagBeanInfo.BodyType.TAMPLATE);

			// 添加 ID属性
			attr = new TagBeanAttrInfo();
			attr.setName("ID");
			attr.setType(TagBeanAttrInfo.Type.STRING);
			attr.setDefaultValue("SITE");
			theObj.addAttrInfo(attr);

			attr = new TagBeanAttrInfo();
			attr.setName("INCLUDEALL");
			attr.setType(TagBeanAttrInfo.Type.STRING);
			attr.setDefaultValue("false");
			theObj.addAttrInfo(attr);

			// 添加 CHNLIDS属性
			attr = new TagBeanAttrInfo();
			attr.setName("CHNLIDS");
			attr.setType(TagBeanAttrInfo.Type.STRING);
			theObj.addAttrInfo(attr);

			// 添加 CHILDTYPE属性
			attr = new TagBeanAttrInfo();
			attr.setName("CHILDTYPE");
			attr.setType(TagBeanAttrInfo.Type.INTEGER);
			attr.setEnumValue(new String[] { "-1", "0", "1", "2", "11" });
			attr.setDefaultValue("0");
			theObj.addAttrInfo(attr);

			// 添加 CHILDINDEX属性
			attr = new TagBeanAttrInfo();
			attr.setName("CHILDINDEX");
			attr.setType(TagBeanAttrInfo.Type.INTEGER);
			attr.setDefaultValue("-1");
			theObj.addAttrInfo(attr);

			// 添加 STARTPOS属性
			attr = new TagBeanAttrInfo();
			attr.setName("STARTPOS");
			attr.setType(TagBeanAttrInfo.Type.INTEGER);
			attr.setDefaultValue("0");
			theObj.addAttrInfo(attr);

			// 添加 order属性
			attr = new TagBeanAttrInfo();
			attr.setName("order");
			attr.setType(TagBeanAttrInfo.Type.STRING);
			theObj.addAttrInfo(attr);

			// 添加 NUM属性
			attr = new TagBeanAttrInfo();
			attr.setName("NUM");
			attr.setType(TagBeanAttrInfo.Type.INTEGER);
			theObj.addAttrInfo(attr);

			// 添加 ONLY属性
			attr = new TagBeanAttrInfo();
			attr.setName("ONLY");
			attr.setType(TagBeanAttrInfo.Type.STRING);
			attr.setEnumValue(new String[] { "true", "false" });
			theObj.addAttrInfo(attr);

			// 添加 PAGESIZE属性
			attr = new TagBeanAttrInfo();
			attr.setName("PAGESIZE");
			attr.setType(TagBeanAttrInfo.Type.INTEGER);
			theObj.addAttrInfo(attr);

			// 添加是否包含管理节点的参数，默认包含。用于前端应用
			attr = new TagBeanAttrInfo();
			attr.setName("CONTAINSMANAGERNODE");
			attr.setType(TagBeanAttrInfo.Type.STRING);
			attr.setEnumValue(new String[] { "true", "false" });
			attr.setDefaultValue("true");
			theObj.addAttrInfo(attr);

			s_TagBeanInfo = theObj;
		}
		return s_TagBeanInfo;
	}

	/**
	 * Resets the parser after a parse, including a failed one, so the same instance can serve
	 * another tag.
	 */
	public void clear() {
		if (m_tagItem != null) {
			m_tagItem = null;
		}

		// Position, sequence number and delegated context are reset only inside this branch, so
		// they keep their values when no list was ever built.
		if (m_channels != null) {
			m_channels = null;

			m_nCurrPos = 0;
			m_nCurrNumber = 1;
			m_nextRecordContext = null;
		}
	}

	/**
	 * 不计算该标签的引用关系
	 */
	@Override
	public TemplateQuote[] analyzeQuotes(IPublishFolder upperHost) {
		// Returning null records no template quotes for this tag.
		return null;
	}

	/**
	 * 获取该标签的引用类型;
	 */
	@Override
	protected int getQuoteType() {
		return 5;
	}

	public String[] parse(PublishTagContext ptContext) throws WCMException {
		// With no child template items there is nothing to render, so no query is run.
		List children = m_tagItem.getChildren();
		if (children == null || children.isEmpty())
			return null;
		BaseChannel channel = findHost(ptContext, false, true);
		if (channel == null)
			return null;

		// When CHILDTYPE is absent the fallback read here is -1, which skips the chnlType
		// condition below.
		int childType = ptContext.getAttribute("CHILDTYPE", -1);
		// The list branch runs unless ONLY is true and the host is a plain channel; a site host
		// lists its channels even with ONLY=true.
		if (!ptContext.getAttribute("ONLY", false) || channel.isSite()) {
			String inclAll = ptContext.getAttribute("INCLUDEALL");
			// With INCLUDEALL=true, order and CHNLIDS are not read and the descendants come from
			// getAllChildren.
			if ("true".equalsIgnoreCase(inclAll)) {
				m_channels = getAllChildren(channel, childType);
			} else {
				String sOrder = ptContext.getAttribute("order");
				// Only comma-separated "column [asc|desc]" text reaches setOrder. For example
				// "CHNLORDER desc, CHANNELID" passes, while "CHNLORDER;x" falls back to "CHNLORDER
				// desc".
				if (CMyString.isEmpty(sOrder) || !isValidOrder(sOrder)) {
					sOrder = "CHNLORDER desc";
				}
				String chnlIds = ptContext.getAttribute("CHNLIDS");
				// 获取改channel所属的站或者站点的直接子栏目集合
				WCMFilter filter = new WCMFilter();
				StringBuffer whereBuf = new StringBuffer(100);
				whereBuf.append("status >= 0");
				// Each id is bound as a parameter. For example "3, ,7" yields "status >= 0 and
				// CHANNELID IN (?,?)" with values 3 and 7; blank pieces are skipped, and a
				// non-numeric piece throws WCMException 220.
				if (!CMyString.isEmpty(chnlIds)) {
					whereBuf.append(" and CHANNELID IN (");
					boolean first = true;
					for (String sId : chnlIds.split(",")) {
						String sTrimmed = sId.trim();
						if (sTrimmed.length() == 0)
							continue;
						int nId;
						try {
							nId = Integer.parseInt(sTrimmed);
						} catch (NumberFormatException e) {
							throw new WCMException(220, "Invalid CHNLIDS value: "
									+ sTrimmed, e);
						}
						if (!first)
							whereBuf.append(",");
						whereBuf.append("?");
						filter.addSearchValues(nId);
						first = false;
					}
					whereBuf.append(")");
				} else {
					// Without CHNLIDS only direct children are read. A site's top channels are
					// matched by parentId 0 plus its siteid, and a channel's children by parentId
					// equal to its own id.
					whereBuf.append(" and parentId=?");
					if (channel.isSite()) {
						filter.addSearchValues(0);
						whereBuf.append(" and siteid=?");
						filter.addSearchValues(channel.getId());
					} else
						filter.addSearchValues(channel.getId());
				}

				// A negative type, such as -1 for any kind, adds no type condition.
				if (childType >= 0) {
					whereBuf.append(" and chnlType=?");
					filter.addSearchValues(childType);
				}

				filter.setWhere(whereBuf.toString());
				filter.setOrder(sOrder);
				Channels tmp = Channels.openWCMObjs(
						ContextHelper.getLoginUser(), filter);
				// Null entries returned by getAt are skipped, so the list holds only real
				// channels.
				m_channels = new ArrayList(tmp.size());
				int size = tmp.size();
				Channel child = null;
				for (int i = 0; i < size; ++i) {
					child = (Channel) tmp.getAt(i);
					if (child != null)
						m_channels.add(child);
				}
			}
		} else {
			// 仅仅进行对单个栏目的处理, 直接放入到m_channels集合中
			m_channels = new ArrayList(1);
			m_channels.add(channel);
		}
		int recordSize = 0;
		int nLimit = ptContext.getAttribute("NUM", 0);
		if (nLimit <= 0 || nLimit > m_channels.size()) {
			// 如果LIMIT超过目前可操作记录的上限, 说明没有限制
			recordSize = m_channels.size();
		}
		// 是否包含管理节点
		boolean isContainsManager = ptContext
				.getAttribute("CONTAINSMANAGERNODE",true);
		// 排除外网不能发布的以及仅供管理人员使用的栏目
		for (int i = m_channels.size() - 1; i >= 0; --i) {
			// Walking from the end lets remove(i) drop an entry without shifting indexes still to
			// be visited. Null entries and those failing isCanPub are always dropped; manager-only
			// channels are dropped only when CONTAINSMANAGERNODE is false.
			Channel temp = (Channel) m_channels.get(i);
			if (temp != null && temp.isCanPub()) {
				if (!isContainsManager && temp.isOnlyManager())
					m_channels.remove(i);
				else
					++recordSize;
			} else {
				m_channels.remove(i);
			}
		}
		try {
			// One context is created per parse, wrapping ptContext, the tag item and this parser,
			// and is reused for every record.
			this.m_nextRecordContext = new PublishTagContext(ptContext,
					m_tagItem, this);
			// Any failure while rendering the list is rethrown as WCMException 220.
			return TagParseHelper.parse4List(m_tagItem, ptContext, this);
		} catch (Exception error) {
			throw new WCMException(220, "Failed to parse the channels list!",
					error);
		} finally {
			// Runs on success and failure alike; afterwards getRecordSize reports 0.
			this.clear();
		}
	}

	public int getRecordSize() {
		// Before parse or after clear the list is null and counts as zero records.
		return (m_channels == null) ? 0 : m_channels.size();
	}

	public PublishTagContext getDelegatedContext() {
		// Past the last record null is returned. Otherwise the shared context comes back with its
		// upper host cleared, ready for substantiateContext to fill.
		if (m_nCurrPos >= getRecordSize())
			return null;
		this.m_nextRecordContext.setUpperHost(null);
		return this.m_nextRecordContext;
	}

	/**
	 * 将下一条栏目记录填充到传入的Context中
	 */
	public PublishTagContext substantiateContext(
			PublishTagContext delegatedContext) throws WCMException {
		try {
			// Reads the entry at the current position and then advances it. There is no bounds
			// check here, so a read past the end is wrapped in WCMException, whose message shows
			// the already advanced position.
			Channel channel = (Channel) m_channels.get(m_nCurrPos++);
			PublishFolderChannelImpl pullfolder = new PublishFolderChannelImpl(
					channel);
			// Numbering is 1-based and advances per served record. For example, the third record
			// served gets sequence number 3.
			delegatedContext.setSequenceNumber(m_nCurrNumber++);
			delegatedContext.setUpperHost(pullfolder);
			return delegatedContext;
		} catch (Exception error) {
			throw new WCMException(220,
					"Failed to get the tag context of next record at "
							+ m_nCurrPos, error);
		}
	}

	public PublishTagContext getNextRecordContext() throws WCMException {
		if (m_nCurrPos >= getRecordSize())
			return null;
		try {
			// Same filling as substantiateContext, but it checks the bound first and writes into
			// the shared context itself.
			Channel obj = (Channel) m_channels.get(m_nCurrPos++);
			PublishFolderChannelImpl pullfolder = new PublishFolderChannelImpl(
					obj);
			this.m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
			this.m_nextRecordContext.setUpperHost(pullfolder);
			return this.m_nextRecordContext;
		} catch (Exception error) {
			throw new WCMException(220,
					"Failed to get the tag context of next record at "
							+ m_nCurrPos, error);
		}
	}

	public void setStartPos(int startPos) {
		// Only the cursor moves; m_nCurrNumber is untouched. So after setStartPos(5) the first
		// served record, entry 5, still gets sequence number 1.
		this.m_nCurrPos = startPos;
	}

	/**
	 * 判断排序参数是否为"字段名 [asc|desc]"的逗号分隔形式
	 */
	private static boolean isValidOrder(String sOrder) {
		// One item is an identifier, optionally dotted, with an optional case-insensitive asc or
		// desc. The full pattern is one or more such items joined by commas.
		String item = "\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?\\s*";
		return sOrder.matches(item + "(," + item + ")*");
	}

	/**
	 * 递归获取栏目下所有子孙栏目
	 */
	private List<BaseChannel> getAllChildren(BaseChannel channel, int childType)
			throws WCMException {
		// All direct children are added first, then each child's descendants in turn. For example,
		// if A has children B and C, and B has child D, the result for A is [B, C, D].
		List<BaseChannel> allChildren = new ArrayList<BaseChannel>();
		List<BaseChannel> children = channel.getChildren(ContextHelper
				.getLoginUser(), childType);
		if (children != null && children.size() > 0) {
			allChildren.addAll(children);
			// Only children returned for childType are descended into, so a channel excluded by
			// type also hides its whole subtree.
			for (BaseChannel baseChannel : children) {
				List<BaseChannel> subChildren = getAllChildren(baseChannel,
						childType);
				if (subChildren != null && subChildren.size() > 0)
					allChildren.addAll(subChildren);
			}
		}
		return allChildren;
	}

}
