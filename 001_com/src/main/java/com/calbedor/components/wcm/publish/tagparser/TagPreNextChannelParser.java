/*
 * Resolves the channel just before or after the current host channel among its siblings, so the
 * inherited channel tag renders that neighbour instead. The NEXT attribute picks the direction,
 * and the base class's attributes are appended to the descriptor.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;

import java.util.Iterator;
import java.util.List;

public class TagPreNextChannelParser extends WCMTagParserChannel
{
    private static TagBeanInfo s_TagBeanInfo = null;

    public TagPreNextChannelParser()
    {
        super();
    }

    public TagBeanInfo getBeanInfo()
    {
        if (s_TagBeanInfo == null)
        {
            TagBeanInfo tagBeanInfo = new TagBeanInfo();
            tagBeanInfo.setName("TRS_PRENEXTCHNL");
            tagBeanInfo.setDesc("前后一个栏目");
            
            TagBeanAttrInfo tbai = new TagBeanAttrInfo();
            tbai.setName("NEXT");
            tbai.setDesc("取后一个栏目");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setDefaultValue("false");
            tagBeanInfo.addAttrInfo(tbai);
            
            // Appends every attribute of the base channel tag after NEXT, so this tag accepts the
            // same options as its parent.
            Iterator itr = super.getBeanInfo().getAttrInfos();
            while(itr.hasNext())
            {
            	tagBeanInfo.addAttrInfo((TagBeanAttrInfo)itr.next());
            }
            
            s_TagBeanInfo = tagBeanInfo;
        }

        return s_TagBeanInfo;
    }

    protected CMSObj findHost(PublishTagContext _context) throws WCMException
    {
        CMSObj current = super.findHost(_context);
        // 101: channel
        if(current != null && current.getWCMType() == 101)
        {
        	Channel channel = (Channel)current;
        	// Siblings are the children of the channel's host, and indexOf locates the current
        	// channel among them by equality.
        	List brothers = channel.getHost().getChildren(null);
        	
        	int currIndex = brothers.indexOf(channel);
        	if(currIndex == -1) 	//not among its siblings
        	{
        		return null;
        	}
        	
            // With NEXT false (the default) the index moves back one; e.g. siblings [A, B, C] with
            // current B give C for NEXT=true and A otherwise.
            final boolean bNext = _context.getAttribute("NEXT",false);
            if(bNext)
            	currIndex++;		//next
            else
            	currIndex--;		//previous
            
            // An index that falls off either end, such as the previous of the first sibling (-1),
            // yields null, as does any host that is not type 101.
            if(currIndex >=0 && currIndex < brothers.size())
            {
            	return (Channel)brothers.get(currIndex);
            }
        }
        return null;
    }
}
