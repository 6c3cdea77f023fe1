/*
 * Offers the previous or next sibling of the host channel as a list tag, so the tag body is
 * rendered once for that sibling or not at all. parse fills m_channels through find, creates one
 * shared record context, and hands control to TagParseHelper.parse4List. That helper then calls
 * back getRecordSize, getNextRecordContext, getDelegatedContext or substantiateContext, all of
 * which read and advance m_nCurrPos. The finally block in parse calls clear, so this state lives
 * only for the length of one parse call.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.publish.element.PublishFolderChannelImpl;
import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;
import java.util.List;

public class TagPreNextChannelsParser extends WCMTagParser4FolderHostBase
		implements ITagParser4List {

	protected int getQuoteType() {
		return 5;
	}

	/**
	 * Holds zero or one channel, as returned by find; null outside a parse call.
	 */
	private List m_channels;

	/**
	 * Index of the next entry in m_channels to hand out. setStartPos may move it before iteration
	 * starts.
	 */
	private int m_nCurrPos;

	private PublishTagContext m_nextRecordContext;

	/**
	 * Sequence number given to each rendered record, starting at 1. clear does not reset it.
	 */
	protected int m_nCurrNumber;

	private static TagBeanInfo s_TagBeanInfo = null;

	public TagPreNextChannelsParser() {
		this.m_nCurrPos = 0;

		this.m_nCurrNumber = 1;

		this.m_nextRecordContext = null;
	}

	/**
	 * Unlike the single-channel parser, this descriptor declares only NEXT and does not merge in
	 * the parent's attributes.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo tag = new TagBeanInfo();
			tag.setName("TRS_PRENEXTCHNLS");
			tag.setDesc("前后栏目集合");
			TagBeanAttrInfo info = new TagBeanAttrInfo();
			info.setName("NEXT");
			info.setDesc("取后一个栏目");
			info.setType(TagBeanAttrInfo.Type.STRING);
			info.setDefaultValue("false");
			tag.addAttrInfo(info);
			s_TagBeanInfo = tag;
		}
		return s_TagBeanInfo;
	}

	public String[] parse(PublishTagContext parsingContext) throws WCMException {
		// The list must be filled before parse4List runs, because every callback reads m_channels.
		this.m_channels = find(parsingContext);
		try {
			// A single context object is created here and reused; each getNextRecordContext call
			// changes its sequence number and upper host.
			this.m_nextRecordContext = new PublishTagContext(parsingContext,
					this.m_tagItem, this);

			return TagParseHelper.parse4List(this.m_tagItem, parsingContext,
					this);
		} catch (Exception e) {
			throw new WCMException(220, "Failed to parse the channels list!", e);
		} finally {
			// Runs on success and on failure alike, so the tag item and list are released even
			// when parsing throws.
			clear();
		}
	}

	private List find(PublishTagContext parsingContext) throws WCMException {
		// Each miss returns this empty list instead of null, so getRecordSize reports 0 and no
		// record is rendered.
		List rtn = new ArrayList(1);
		CMSObj oneChannel = super.findHost(parsingContext, true);

		if ((oneChannel == null) || (oneChannel.getWCMType() != Channel.OBJ_TYPE)) {
			return rtn;
		}
		Channel channel = (Channel) oneChannel;
		List channelList = channel.getHost().getChildren(null);

		// Same sibling lookup as the single-channel parser, but the result goes into a one-element
		// list.
		int i = channelList.indexOf(channel);
		if (i == -1)
			return rtn;
		boolean isNext = parsingContext.getAttribute("NEXT", false);
		if (isNext)
			++i;
		else {
			--i;
		}
		if ((i < 0) || (i >= channelList.size())) {
			return rtn;
		}
		rtn.add(channelList.get(i));
		return rtn;
	}

	public void clear() {
		if (this.m_tagItem != null)
			this.m_tagItem = null;
		// The position and shared context are reset only when a list had been set.
		if (this.m_channels != null) {
			this.m_channels = null;
			this.m_nCurrPos = 0;
			this.m_nextRecordContext = null;
		}
	}

	public void setStartPos(int startPos) {
		this.m_nCurrPos = startPos;
	}

	public int getRecordSize() {
		return ((this.m_channels == null) ? 0 : this.m_channels.size());
	}

	/**
	 * Example with one sibling: the first call uses position 0, returns the context with sequence
	 * number 1 and moves to position 1. The second call returns null.
	 */
	public PublishTagContext getNextRecordContext() throws WCMException {
		if (this.m_nCurrPos >= getRecordSize()) {
			return null;
		}

		Channel channel = null;
		try {
			channel = (Channel) this.m_channels.get(this.m_nCurrPos++);

			PublishFolderChannelImpl cImpl = new PublishFolderChannelImpl(
					channel);

			this.m_nextRecordContext.setSequenceNumber(this.m_nCurrNumber++);
			this.m_nextRecordContext.setUpperHost(cImpl);
		} catch (Exception e) {
			// The position in the message is the one after the increment.
			throw new WCMException(220,
					"Failed to get the tag context of next record at "
							+ this.m_nCurrPos, e);
		}

		return this.m_nextRecordContext;
	}

	/**
	 * Returns the shared context with its upper host cleared, without advancing the position.
	 * Returns null once every record has been used.
	 */
	public PublishTagContext getDelegatedContext() {
		if (this.m_nCurrPos >= getRecordSize()) {
			return null;
		}
		this.m_nextRecordContext.setUpperHost(null);
		return this.m_nextRecordContext;
	}

	/**
	 * Fills a context supplied by the caller instead of the shared one, and advances the position.
	 * Callers must only call it while records remain; past the end, the list access throws and the
	 * error is wrapped in a WCMException.
	 */
	public PublishTagContext substantiateContext(PublishTagContext nextTagContext)
			throws WCMException {
		Channel channel = null;
		try {
			channel = (Channel) this.m_channels.get(this.m_nCurrPos++);

			PublishFolderChannelImpl cImpl = new PublishFolderChannelImpl(
					channel);

			nextTagContext.setSequenceNumber(this.m_nCurrNumber++);
			nextTagContext.setUpperHost(cImpl);
		} catch (Exception e) {
			throw new WCMException(220,
					"Failed to get the tag context of next record at "
							+ this.m_nCurrPos, e);
		}

		return nextTagContext;
	}
}
