/*
 * Builds the list of channels for a channel-list publishing tag and hands it out one record at a
 * time to the list renderer. parse resolves the host channel and picks the list in one of three
 * ways: only the host, every descendant, or a filtered query. It then drops channels that cannot
 * be published, and manager-only ones when those are excluded, and calls
 * TagParseHelper.parse4List, which reads records back through getNextRecordContext or through
 * getDelegatedContext with substantiateContext. The list, the cursor and the shared record context
 * live on the instance, and clear discards them after each parse while m_nCurrNumber is left as
 * is.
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

public class WCMTagParserChannels extends WCMTagParser4FolderHostBase 
		implements ITagParser4List {

	/**
	 * Channels for the current parse; null before parse fills it and again after clear.
	 */
	private List m_channels;
	
	/**
	 * Semantic check that passes the tag to TagBeanInfoHelper.checkChannelName, which appends any
	 * problems to the result buffer.
	 */
	private class TBI extends TagBeanInfo{
		public void checkSemantic(IPublishFolder _folder,TagItem _tagItem,
				StringBuffer _sbResult){
			TagBeanInfoHelper.checkChannelName(_folder,_tagItem,_sbResult);
		}
	}

	/**
	 * Index of the next channel to hand out; getNextRecordContext and substantiateContext both
	 * advance it.
	 */
	private int m_nCurrPos = 0;
	
	/**
	 * Running sequence number set on each record context, starting at 1; clear does not reset it.
	 */
	protected int m_nCurrNumber = 1;
	
	/**
	 * One context reused for every record: parse creates it, and each record only changes its
	 * sequence number and upper host.
	 */
	private PublishTagContext m_nextRecordContext = null;
	
	static private TagBeanInfo s_TagBeanInfo = null;
	
	/**
	 * Builds the static tag descriptor on first use and returns the same instance afterwards.
	 */
	public TagBeanInfo getBeanInfo() {
		if(s_TagBeanInfo == null){
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TBI();
			tbi.setName("TRS_CHANNELS");
			tbi.setDesc("TRS_CHANNELS");
			tbi.setType(TagBeanInfo.BodyType.TAMPLATE);

			//ID属性
			tbai = new TagBeanAttrInfo();
			tbai.setName("ID");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("SITE");
			tbi.addAttrInfo(tbai);

			//INCLUDEALL 属性
			tbai = new TagBeanAttrInfo();
			tbai.setName("INCLUDEALL");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("false");
			tbi.addAttrInfo(tbai);

			//CHNLIDS属性
			tbai = new TagBeanAttrInfo();
			tbai.setName("CHNLIDS");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			//CHILDTYPE属性
			tbai = new TagBeanAttrInfo();
			tbai.setName("CHILDTYPE");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setEnumValue(new String[]{"-1","0","1","2","11"});
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);
			
			//CHILDINDEX属性
			tbai = new TagBeanAttrInfo();
			tbai.setName("CHILDINDEX");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("-1");
			tbi.addAttrInfo(tbai);

			//STARTPOS属性
			tbai = new TagBeanAttrInfo();
			tbai.setName("STARTPOS");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbai.setDefaultValue("0");
			tbi.addAttrInfo(tbai);

			//order属性
			tbai = new TagBeanAttrInfo();
			tbai.setName("order");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbi.addAttrInfo(tbai);

			//NUM属性
			tbai = new TagBeanAttrInfo();
			tbai.setName("NUM");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			
			//ONLY属性
			tbai = new TagBeanAttrInfo();
			tbai.setName("ONLY");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[]{"true","false"});
			tbi.addAttrInfo(tbai);

			//PAGESIZE属性
			tbai = new TagBeanAttrInfo();
			tbai.setName("PAGESIZE");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			
			//CONTAINSMANAGERNODE属性
			tbai = new TagBeanAttrInfo();
			tbai.setName("CONTAINSMANAGERNODE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setEnumValue(new String[]{"true","false"});
			tbai.setDefaultValue("true");
			tbi.addAttrInfo(tbai);
			
			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}
	
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root) {
		return null;
	}

	/**
	 * Runs in parse's finally block, so the list, cursor and record context are dropped whether
	 * rendering succeeds or fails.
	 */
	public void clear() {
		if(m_tagItem != null) {
			m_tagItem = null;	
		}
		if(m_channels != null) {
			m_channels = null;
			m_nCurrPos = 0;
			m_nextRecordContext = null;
		}
	}

	protected int getQuoteType() {
		return 5;
	}

	public void setStartPos(int _nPos) {
		m_nCurrPos = _nPos;
	}

	public int getRecordSize() {
		return (m_channels == null ? 0 : m_channels.size());
	}

	/**
	 * Returns null once the cursor reaches the list size. With three channels, calls yield
	 * contexts numbered 1, 2 and 3, and the fourth call returns null.
	 */
	public PublishTagContext getNextRecordContext() throws WCMException {
		if(m_nCurrPos >= getRecordSize()){
			return null;
		}

		try{
			Channel channel = (Channel)m_channels.get(m_nCurrPos ++);
			IPublishFolder folder = new PublishFolderChannelImpl(channel);
	
			m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
			m_nextRecordContext.setUpperHost(folder);
			
			return m_nextRecordContext;
		}catch(Exception ex){
			// The position in the message is read after the increment, so it is one past the
			// failing index.
			throw new WCMException(220, "Failed to get the tag context of next record at " + m_nCurrPos, ex);
		}
	}

	/**
	 * Returns null when the tag has no body or no host channel is found; otherwise returns the
	 * rendered list.
	 */
	public String[] parse(PublishTagContext _context) throws WCMException {
		List tagChildren = m_tagItem.getChildren();
		if(tagChildren != null && !tagChildren.isEmpty()){
			BaseChannel parent = (BaseChannel) findHost(_context, false, true);
			if(parent == null){
				return null;
			}
			
			//获取所有的子栏目列表
			int type = _context.getAttribute("CHILDTYPE",-1);
			// ONLY applies only to a non-site host, and the list is then the host channel alone.
			if(_context.getAttribute("ONLY",false) && !parent.isSite()){
				m_channels = new ArrayList(1);
				m_channels.add(parent);
			}else if("true".equalsIgnoreCase(_context.getAttribute("INCLUDEALL"))){
				m_channels = getAllChildren(parent, type);
			} else{
				String sOrder = _context.getAttribute("order");
				// Keeps order only if it is non-empty and made of word characters, whitespace,
				// commas and periods, so "CHNLORDER asc" passes and a value with a quote or
				// parenthesis falls back to "CHNLORDER desc".
				sOrder = (CMyString.isEmpty(sOrder) || !sOrder.matches("[\\w\\s,.]+")) ? "CHNLORDER desc" : sOrder;
				String chnlids = _context.getAttribute("CHNLIDS");
				
				WCMFilter filter = new WCMFilter();
				StringBuffer sbWhere = new StringBuffer(100);
				sbWhere.append("status >= 0");
				if(!CMyString.isEmpty(chnlids)){
					StringBuffer sbIds = new StringBuffer();
					// For "12, ,abc,15" the blank and unparsable parts are skipped, giving
					// "CHANNELID IN (?,?)" bound to 12 and 15; if no part parses, "1=0" makes the
					// query return nothing.
					String[] idParts = chnlids.split(",");
					for(int i = 0; i < idParts.length; i++){
						String sId = idParts[i].trim();
						if(sId.length() == 0){
							continue;
						}
						int nId;
						try{
							nId = Integer.parseInt(sId);
						}catch(NumberFormatException nfe){
							continue;
						}
						if(sbIds.length() > 0){
							sbIds.append(",");
						}
						sbIds.append("?");
						filter.addSearchValues(nId);
					}
					if(sbIds.length() > 0){
						sbWhere.append(" and CHANNELID IN (").append(sbIds).append(")");
					}else{
						sbWhere.append(" and 1=0");
					}
				}else{
					sbWhere.append(" and parentId=?");
					// A site host selects its top-level channels (parentId 0 within that site id);
					// a channel host selects its direct children.
					if(parent.isSite()){
						filter.addSearchValues(0);
						sbWhere.append(" and siteid=?");
						filter.addSearchValues(parent.getId());
					}else{
						filter.addSearchValues(parent.getId());
					}
				}
				
				// A negative CHILDTYPE adds no channel-type condition.
				if(type >= 0){
					sbWhere.append(" and chnlType=?");
					filter.addSearchValues(type);
				}
				
				filter.setWhere(sbWhere.toString());
				filter.setOrder(sOrder);
	
				// Runs the query as the logged-in user and skips null entries.
				Channels oChildChannels = Channels.openWCMObjs(ContextHelper.getLoginUser(), filter);
				m_channels = new ArrayList(oChildChannels.size());
				int nSize = oChildChannels.size();
				for(int i = 0; i < nSize; i ++){
					Channel element = (Channel)oChildChannels.getAt(i);
					if(element != null){
						m_channels.add(element);
					}
				}
			}
			
			int iCount = 0;
			int iLimit = _context.getAttribute("NUM", 0);
			if(iLimit <=0 || iLimit > m_channels.size()){
				iLimit = m_channels.size();
			}
			boolean containsmanagernode = _context.getAttribute("CONTAINSMANAGERNODE",true);
			// Walks backwards so remove(i) only shifts entries already visited.
			for(int i = m_channels.size()-1; i>=0 ; i--){
				Channel channel = (Channel)m_channels.get(i);
				if(channel == null || !channel.isCanPub()){
					m_channels.remove(i);
				}else{
					if(!containsmanagernode && channel.isOnlyManager()){
						m_channels.remove(i);
					}else{
						iCount++;
					}
				}
			}
	
			try{
				// The context must exist before parse4List, because the record callbacks fill it
				// in.
				m_nextRecordContext = new PublishTagContext(_context, m_tagItem, this);
				return TagParseHelper.parse4List(m_tagItem, _context, this);
			}catch(Exception ex){
				throw new WCMException(220, "Failed to parse the channels list!", ex);
			}finally{
				clear();
			}
		}

		return null;
	}

	/**
	 * Clears the upper host without moving the cursor; substantiateContext then fills in the next
	 * channel. Returns null once the list is used up.
	 */
	public PublishTagContext getDelegatedContext() {
		if(m_nCurrPos >= getRecordSize()){
			return null;
		}
		
		m_nextRecordContext.setUpperHost(null);
		return m_nextRecordContext;
	}

	/**
	 * Advances the cursor and sets the sequence number and channel folder on the given context.
	 * Unlike getNextRecordContext it does not check the end of the list, so an out-of-range read
	 * throws and is rethrown as WCMException.
	 */
	public PublishTagContext substantiateContext(
			PublishTagContext _tagConext) throws WCMException {
		try{
			Channel channel = (Channel)m_channels.get(m_nCurrPos ++);
			IPublishFolder folder = new PublishFolderChannelImpl(channel);
	
			_tagConext.setSequenceNumber(m_nCurrNumber++);
			_tagConext.setUpperHost(folder);
			
			return _tagConext;
		}catch(Exception ex){
			throw new WCMException(220, "Failed to get the tag context of next record at " + m_nCurrPos, ex);
		}

	}
	/**
	 * Collects descendants depth-first: direct children come first, then each child's subtree in
	 * turn. A parent with children B and C, where B has child D, gives [B, C, D]. The type is
	 * passed to getChildren at every level.
	 */
	private List<Channel> getAllChildren(BaseChannel parent,int type) throws WCMException{
		List<Channel> allChildren = new ArrayList<Channel>();
		List<Channel> children = parent.getChildren(ContextHelper.getLoginUser(),type);
		if(children != null && children.size() > 0){
			allChildren.addAll(children);
			for(BaseChannel child: children){
				List<Channel> subChildren = getAllChildren(child,type);
				if(subChildren != null && subChildren.size()>0){
					allChildren.addAll(subChildren);
				}
			}
		}
		return allChildren;
	}
}
