/*
 * Exposes the previous or next sibling of the current host channel as a list of at most one record
 * for the TRS_PRENEXTCHNLS tag. parse fills m_channels via find, creates one reusable record
 * context, and lets TagParseHelper.parse4List drive the record methods. Each record wraps the
 * channel in a PublishFolderChannelImpl and sets it as the context's upper host. The cursor, the
 * sequence counter and the shared context are instance state, so one instance serves one parse at
 * a time, and clear runs after every parse.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.publish.element.PublishFolderChannelImpl;
import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;
import java.util.List;

public class TagPreNextChannelsParser extends WCMTagParser4FolderHostBase implements
		ITagParser4List
{
	private List m_channels;
	/**
	 * Index of the next channel to hand out; it is set by setStartPos and advanced by both record
	 * methods.
	 */
	private int m_nCurrPos = 0;
	protected int m_nCurrNumber = 1; // 当前记录量
	private PublishTagContext m_nextRecordContext = null;
	private static TagBeanInfo s_TagBeanInfo = null;

	public TagPreNextChannelsParser()
	{
		super();
	}
	
	public TagBeanInfo getBeanInfo()
    {
        if (s_TagBeanInfo == null)
        {
            TagBeanInfo tagBeanInfo = new TagBeanInfo();
            tagBeanInfo.setName("TRS_PRENEXTCHNLS");
            tagBeanInfo.setDesc("前后栏目集合");

            TagBeanAttrInfo tbai = new TagBeanAttrInfo();
            tbai.setName("NEXT");
            tbai.setDesc("取后一个栏目");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setDefaultValue("false");
            tagBeanInfo.addAttrInfo(tbai);
            s_TagBeanInfo = tagBeanInfo;
        }

        return s_TagBeanInfo;
    }
	
	public String[] parse(PublishTagContext _context) throws WCMException
	{
		// find runs outside the try, so its WCMException reaches the caller unwrapped, while every
		// failure after it is wrapped with code 220.
		m_channels = find(_context);
		try
		{
			m_nextRecordContext = new PublishTagContext(_context, m_tagItem,
					this);

			return TagParseHelper.parse4List(m_tagItem, _context, this);
		}
		catch(Exception ex)
		{
			throw new WCMException(220,
					"Failed to parse the channels list!", ex);
		}
		finally
		{
			// Clearing also drops m_tagItem, so the tag item must be set again before this
			// instance parses another tag.
			clear();
		}
	}

	private List find(PublishTagContext _context) throws WCMException
	{
		final List r = new ArrayList(1);
        
		// The host is resolved by the base class with its second argument true; only a type 101
		// host yields a neighbour.
		CMSObj current = super.findHost(_context, true);
        // 101: channel
        if(current != null && current.getWCMType() == 101)
        {
			Channel channel = (Channel)current;
			List brothers = channel.getHost().getChildren(null);
			
			int currIndex = brothers.indexOf(channel);
			if(currIndex == -1) 	//not among its siblings
			{
				return r;
			}
			
			final boolean bNext = _context.getAttribute("NEXT",false);
			if(bNext)
				currIndex++;		//next
			else
				currIndex--;		//previous
			
			// Example: with siblings [A, B, C], host A and NEXT false, the index is -1 and the
			// list stays empty; NEXT true gives [B].
			if(currIndex >=0 && currIndex < brothers.size())
			{
				r.add(brothers.get(currIndex));
				return r;
			}
        }
        
        return r;
	}

	public void clear()
	{
		if(m_tagItem != null)
			m_tagItem = null;
		
		// The cursor and context are reset only when m_channels was set, and m_nCurrNumber is left
		// as it is.
		if(m_channels != null)
		{
			m_channels = null;
			m_nCurrPos = 0;
			m_nextRecordContext = null;
		}
	}

	public void setStartPos(int _nPos)
	{
		this.m_nCurrPos = _nPos;
	}

	public int getRecordSize()
	{
		return m_channels == null ? 0 : m_channels.size();
	}

	public PublishTagContext getNextRecordContext() throws WCMException
	{
        // Returns null once the cursor has passed the last channel.
        if (m_nCurrPos >= getRecordSize())
        {
            return null;
        }
        try
        {
			Channel channel = (Channel) m_channels.get(m_nCurrPos++);
			IPublishFolder folder = new PublishFolderChannelImpl(channel);
			// The same context object is reused for every record, so its host and sequence number
			// are overwritten on each call.
			m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
			m_nextRecordContext.setUpperHost(folder);
            return m_nextRecordContext;
        }
        catch (Exception ex)
        {
            throw new WCMException(220, "Failed to get the tag context of next record at "
                    + m_nCurrPos, ex);
        }
	}

	public PublishTagContext getDelegatedContext()
	{
        // Gives the shared context with no upper host and without advancing the cursor; returns
        // null when no record is left.
        if (m_nCurrPos >= getRecordSize())
        {
            return null;
        }
        m_nextRecordContext.setUpperHost(null);
        return m_nextRecordContext;
	}

	public PublishTagContext substantiateContext(
			PublishTagContext _tagConext) throws WCMException
	{
        try
        {
			// There is no bounds check here; an index past the end throws inside the try and is
			// reported as WCMException 220, with the position in the message already advanced.
			Channel channel = (Channel) m_channels.get(m_nCurrPos++);
			IPublishFolder folder = new PublishFolderChannelImpl(channel);
			_tagConext.setSequenceNumber(m_nCurrNumber++);
			_tagConext.setUpperHost(folder);
            return _tagConext;
        }
        catch (Exception ex)
        {
            throw new WCMException(220, "Failed to get the tag context of next record at "
                    + m_nCurrPos, ex);
        }
	}

	protected int getQuoteType()
	{
		return 5;
	}
}
