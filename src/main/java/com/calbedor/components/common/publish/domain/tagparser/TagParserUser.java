/*
 * Hands the creator user of the upper host's object to the base class's property parsing. It adds
 * one special property, _GROUPNAME, which outputs the name of the user's first group.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.infra.common.WCMException;

public class TagParserUser extends TagParserCMSObjBase
{
	private static final int GROUPNAME = 1;

	public TagBeanInfo getBeanInfo()
	{
		return null;
	}

	/**
	 * The host is the creator of the upper host's substance, not the substance itself; a missing
	 * upper host raises error 234.
	 */
	protected CMSObj findHost(PublishTagContext context) throws WCMException
	{
		IPublishElement upperHost = context.getUpperHost();
		if (upperHost == null)
		{
			throw new WCMException(234,
					"Upper host object required in tag context!");

		}
		CMSObj host = upperHost.getSubstance();
		User user = host.getCrUser();
		return user;
	}
	protected void registerHostSpecialProperties()
	{
		// Maps "_GROUPNAME" to the GROUPNAME id so that parseHostSpecialProperty handles it.
		registerHostSpecialProperty("_GROUPNAME", GROUPNAME);
	}
	protected String getAutoLinkUrl(PublishTagContext context) throws WCMException
	{
		// No automatic link is produced for a user.
		return null;
	}
	protected String[] parseHostSpecialProperty(int nAttrId, PublishTagContext context) throws WCMException
	{
		// Only the first entry of the user's groups is used. No groups, a null first entry, or any
		// other property id all give null output.
		if (nAttrId == GROUPNAME)
		{
			//获取CMSUser所属Group信息
			User user = (User) m_host;
			Groups groups = user.getGroups();
			if(groups == null || groups.isEmpty()){
				return null;
			}
			Group g = (Group)groups.getAt(0);
			if(g == null){
				return null;
			}else{
				return new String[]{g.getName()};
			}
		}
		return null;
	}
}
