/*
 * Expands a channel-list tag into rendered records. parse finds the host channel and builds
 * m_channels in one of three ways: the host alone, an ordered query of its children, or the host's
 * children of a given type. It then drops null and unpublishable entries and hands this parser to
 * TagParseHelper.parse4List. getNextRecordContext and substantiateContext walk m_channels with
 * m_nCurrPos, wrap each channel in a PublishFolderChannelImpl as the upper host, and stamp a
 * running sequence number. The list, cursor and shared context are instance state, and clear()
 * drops them in parse's finally block.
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

public class WCMTagParserChannels extends WCMTagParser4FolderHostBase implements ITagParser4List {
	/**
	 * Filled by parse and nulled by clear(); every entry left after the removal loop in parse has
	 * passed a cast to Channel.
	 */
	private List m_channels;

	public WCMTagParserChannels() {
		super();
	}

	/**
	 * Builds the tag description once and caches it in the static s_TagBeanInfo, which is shared
	 * by all instances; TBI adds the semantic check.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo beanInfo = new TBI();
			beanInfo.setName("TRS_CHANNELS");
			beanInfo.setDesc("TRS_CHANNELS");
			beanInfo.setType(TagBeanInfo.BodyType.TAMPLATE);

			TagBeanAttrInfo attrInfo;

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ID");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setDefaultValue("SITE");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("CHILDTYPE");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			attrInfo.setEnumValue(new String[] { "-1", "0", "1", "2", "11" });
			attrInfo.setDefaultValue("0");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("CHILDINDEX");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			attrInfo.setDefaultValue("-1");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("STARTPOS");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			attrInfo.setDefaultValue("0");
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("order");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("NUM");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ONLY");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setEnumValue(new String[] { "true", "false" });
			beanInfo.addAttrInfo(attrInfo);

			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("PAGESIZE");
			attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
			beanInfo.addAttrInfo(attrInfo);

			s_TagBeanInfo = beanInfo;
		}
		return s_TagBeanInfo;
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder oReferrer) {
		return null;
	}

	protected int getQuoteType() {
		return 5;
	}

	/**
	 * Zero-based index of the next m_channels entry to hand out; setStartPos moves it, and both
	 * record methods advance it before reading.
	 */
	private int m_nCurrPos = 0;
	/**
	 * The 1-based sequence number handed to each record context; clear() sets it back to 1 for
	 * the next parse call on the same instance.
	 */
	protected int m_nCurrNumber = 1;

	public void setStartPos(int nStartPos) {
		m_nCurrPos = nStartPos;
	}

	/**
	 * Counts the entries left after parse's filtering; outside a parse the list is null, so this
	 * returns 0.
	 */
	public int getRecordSize() {
		return m_channels == null ? 0 : m_channels.size();
	}

	/**
	 * One context object reused for every record: getNextRecordContext changes and returns this
	 * same instance each time, so a caller must finish with one record before asking for the next.
	 */
	private PublishTagContext m_nextRecordContext = null;

	/**
	 * The cursor, numbering and shared context are reset only when a list exists, so clear()
	 * before any parse keeps a position set by setStartPos.
	 */
	public void clear() {
		if (m_tagItem != null) {
			m_tagItem = null;
		}

		if (m_channels != null) {
			m_channels = null;

			m_nCurrPos = 0;
			m_nCurrNumber = 1;
			m_nextRecordContext = null;
		}
	}

	/**
	 * Example: with three channels and start position 1, calls yield index 1 (sequence 1), then
	 * index 2 (sequence 2), then null. A failure is wrapped in WCMException 220 and reports the
	 * already advanced position.
	 */
	public PublishTagContext getNextRecordContext() throws WCMException {
		if (m_nCurrPos >= getRecordSize()) {
			return null;
		}
		try {
			Object obj = m_channels.get(m_nCurrPos++);
			Channel oChannel = (Channel) obj;
			PublishFolderChannelImpl oHost = new PublishFolderChannelImpl(
					oChannel);

			m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
			m_nextRecordContext.setUpperHost(oHost);
			return m_nextRecordContext;
		} catch (Exception oE) {
			throw new WCMException(220, "Failed to get the tag context of next record at "
							+ m_nCurrPos, oE);
		}
	}

	/**
	 * Returns null without building a list when the tag item has no children or findHost yields no
	 * host channel.
	 */
	public String[] parse(PublishTagContext oContext) throws WCMException {
		List oTagItemChildren = m_tagItem.getChildren();
		if (oTagItemChildren == null) {
			return null;
		} else if (oTagItemChildren.isEmpty()) {
			return null;
		}

		BaseChannel oHostChannel = findHost(oContext, false, true);
		if (oHostChannel == null) {
			return null;
		}

		// A site host with ONLY set still falls through to listing its children.
		if (oContext.getAttribute("ONLY", false) && !oHostChannel.isSite()) {
			// 若不是站点
			m_channels = new ArrayList(1);
			m_channels.add(oHostChannel);
		} else {
			// A non-empty order attribute switches to a direct query so the order clause can be
			// applied; parameters are bound in placeholder order, host id first.
			String strOrder = oContext.getAttribute("order");
			if (!CMyString.isEmpty(strOrder)) {
				WCMFilter filter = new WCMFilter();
				StringBuffer where = new StringBuffer(100);
				where.append("status >= 0");
				where.append(" and parentId=?");
				filter.addSearchValues(oHostChannel.getId());

				int nChildType = oContext.getAttribute("CHILDTYPE", 0);
				// CHILDTYPE defaults to 0, so the chnlType condition is added unless the value is
				// negative; CHILDTYPE=-1 lists children of any chnlType.
				if (nChildType >= 0) {
					where.append(" and chnlType=?");
					filter.addSearchValues(nChildType);
				}
				filter.setWhere(where.toString());
				filter.setOrder(strOrder);
				Channels oChlds = Channels.openWCMObjs(ContextHelper
						.getLoginUser(), filter);
				m_channels = new ArrayList(oChlds.size());

				int nSize = oChlds.size();
				for (int i = 0; i < nSize; i++) {
					Channel oChannel = (Channel) oChlds.getAt(i);
					if (oChannel != null)
						m_channels.add(oChannel);
				}

			} else {
				int nChildType = oContext.getAttribute("CHILDTYPE", 0);
				// Any negative CHILDTYPE is normalised to -1 before getChildren; for example, -5
				// becomes -1.
				if (nChildType < 0 && nChildType != -1)
					nChildType = -1;
				m_channels = oHostChannel.getChildren(
						ContextHelper.getLoginUser(), nChildType);
			}
		}

		int nNum = oContext.getAttribute("NUM", 0);
		int nSize = (nNum > 0 && nNum <= m_channels.size()) ? nNum : m_channels.size();
		// drop missing channels and channels that must not be published
		for (int i = m_channels.size() - 1; i >= 0; i--) {
			// Walking from the last index down means remove(i) only shifts entries that were
			// already checked.
			Channel oChld = (Channel) m_channels.get(i);
			if (oChld == null) {
				m_channels.remove(i);
			} else if (!oChld.isCanPub()) {
				m_channels.remove(i);
			}
		}

		try {
			// The shared record context must exist before parse4List runs, because the record
			// methods fill it in; clear() in finally drops it and the list even when parsing
			// throws.
			m_nextRecordContext = new PublishTagContext(oContext, m_tagItem,
					this);

			return TagParseHelper.parse4List(m_tagItem, oContext, this);
		} catch (Exception oE) {
			throw new WCMException(220, "Failed to parse the channels list!",
					oE);
		} finally {
			clear();
		}
	}

	/**
	 * Returns the shared context with its upper host cleared, without consuming a record, or null
	 * once the list is exhausted; substantiateContext is what binds a channel and moves the
	 * cursor.
	 */
	public PublishTagContext getDelegatedContext() {
		if (m_nCurrPos >= getRecordSize()) {
			return null;
		}
		m_nextRecordContext.setUpperHost(null);
		return m_nextRecordContext;
	}

	/**
	 * Fills the context passed in rather than the shared one. It has no bound check of its own, so
	 * an out-of-range cursor surfaces as WCMException 220.
	 */
	public PublishTagContext substantiateContext(PublishTagContext oContext)
			throws WCMException {
		try {
			Object obj = m_channels.get(m_nCurrPos++);
			Channel oChannel = (Channel) obj;
			PublishFolderChannelImpl oHost = new PublishFolderChannelImpl(
					oChannel);

			oContext.setSequenceNumber(m_nCurrNumber++);
			oContext.setUpperHost(oHost);
			return oContext;
		} catch (Exception oE) {
			throw new WCMException(220, "Failed to get the tag context of next record at "
							+ m_nCurrPos, oE);
		}
	}

	private static TagBeanInfo s_TagBeanInfo = null;

	/**
	 * Delegates semantic checking of the tag item to TagBeanInfoHelper.checkChannelName, which
	 * writes any findings into issue.
	 */
	private class TBI extends TagBeanInfo {
		protected TBI() {
			super();
		}

		public void checkSemantic(IPublishFolder oHost, TagItem tagItem,
				StringBuffer issue) {
			TagBeanInfoHelper.checkChannelName(oHost, tagItem, issue);
		}
	}
}
