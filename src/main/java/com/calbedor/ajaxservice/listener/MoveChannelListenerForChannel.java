/*
 * After channels are moved, spreads visibility along the new path. For each moved channel, every
 * member marked visible on it becomes visible on the destination channel or site and on each
 * ancestor up to the site. afterServiceExecuted resolves the destination and the moved channels,
 * setPathVisible walks the host chain, and addVisible updates or inserts one ObjectMember row per
 * target. The IObjectMemberMgr built in the constructor is shared by every addVisible call for
 * visibility checks and row lookups. WCMException is printed and not rethrown.
 */
package com.calbedor.ajaxservice.listener;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.IObjectMemberMgr;
import com.calbedor.cms.auth.persistent.ObjectMember;
import com.calbedor.cms.auth.persistent.ObjectMembers;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

/*
 * 栏目移动服务监听器
 */
public class MoveChannelListenerForChannel implements IServiceListener 
{
	// IObjectMemberMgr
	private IObjectMemberMgr m_oObjectMemberMgr = null;

	// 构造函数
	public MoveChannelListenerForChannel() 
	{
		// The manager is fetched from the factory by id once per listener instance and reused
		// afterwards.
		m_oObjectMemberMgr = (IObjectMemberMgr)DreamFactory.createObjectById("IObjectMemberMgr");
	}
	
	public void afterServiceExecuted(ServiceListenerConfig pConfig,
			MethodContext pContext, Object pReturnInfo) 
	{
		String szChannelIds = pContext.getValue("SrcChannelIds");
		int nToChannelId = pContext.getValue("DstChannelId", 0);
		int nToSiteId = pContext.getValue("DstSiteId", 0);
		User oLoginUser = getLoginUser();
		try
		{
			BaseChannel oToChannelOrSite = null;
			// A DstChannelId of 0 means the target is a site; for example, DstChannelId=0 and
			// DstSiteId=5 looks up site 5.
			if( nToChannelId == 0 )
			{
				oToChannelOrSite = WebSite.findById( nToSiteId );
			}
			else
			{
				oToChannelOrSite = Channel.findById( nToChannelId );
			}

			// An unknown destination ends the listener without touching any membership.
			if( oToChannelOrSite == null )
			{
				return;
			}
			// SrcChannelIds is an id list string resolved with the login user; null entries in the
			// result are skipped below.
			Channels oChannels = Channels.findByIds(oLoginUser, szChannelIds);
			for( int i=0; i < oChannels.size(); i++ )
			{
				Channel oChannel = (Channel)oChannels.getAt(i);
				if ( oChannel == null )
					continue;
				setPathVisible(oChannel, oToChannelOrSite);
			}			
		}catch(WCMException exp)
		{
			exp.printStackTrace();
		}
	}

	/**
	 * 让 oFromObj 的可见成员对 oToObj 及其上级（直至站点）都可见
	 * @param oFromObj 可见起点
	 * @param oToObj 可见终点
	 */
	private void setPathVisible( Channel oFromObj, BaseChannel oToObj )
	{
		try
		{
			// Loads the ObjectMember rows attached to the moved channel itself, matched by its WCM
			// type and id.
			WCMFilter oFilter = new WCMFilter("", "ObjType=? and ObjId=?","");
			oFilter.addSearchValues(oFromObj.getWCMType());
			oFilter.addSearchValues(oFromObj.getId());
			
			ObjectMembers oAllMembers = ObjectMembers.openWCMObjs( getLoginUser(), oFilter);
			if(oAllMembers.isEmpty())
			{
				return;
			}
			for( int i=0; i < oAllMembers.size(); i++ )
			{
				ObjectMember oMember = (ObjectMember)oAllMembers.getAt(i);
				
				if( oMember == null )
					continue;
				// Only visible memberships are carried over; hidden ones are not added along the
				// destination path.
				if( !oMember.isVisible() )
					continue;

				BaseChannel oCurrToObj = oToObj;
				// Walks upward from the destination itself. For example, moving into channel C
				// under channel B on site S grants visibility on C, then B, then S, stopping at
				// the site or at a null host.
				while (true)
				{
					addVisible(oMember.getMemberType(), oMember.getMemberId(), oCurrToObj.getWCMType(), oCurrToObj.getId());
					if (oCurrToObj.isSite())
					{
						break;
					}
					oCurrToObj = oCurrToObj.getHost();
					if ( oCurrToObj == null)
						break;
				}		
			}
		}catch(WCMException exp)
		{
			exp.printStackTrace();
		}
	}
	
	/**
	 * 让成员对指定对象可见，已可见时不做处理
	 * @throws WCMException 
	 */
	private void addVisible(int nMemberType, int nMemberId, int nObjType, int nObjId) throws WCMException
	{
		// The member object is loaded so the manager can tell whether it already sees the target;
		// if it does, nothing is written.
		CMSObj oMember = (CMSObj) BaseObj.findById(nMemberType,nMemberId);
		if (m_oObjectMemberMgr.isVisible(oMember, nObjType, nObjId))
		{
			// 如果该Member已经对（nObjType, nObjId）可见，无需继续可见传播
			return ;
		}
		User oLoginUser = getLoginUser();
		// An existing row that is hidden is switched to visible and saved; if there is no row, a
		// new visible one is inserted.
		ObjectMember oObjectMember = m_oObjectMemberMgr.getObjectMember( nMemberType, nMemberId, nObjType, nObjId);
		if (oObjectMember != null)
		{
			oObjectMember.setVisible(true);
			oObjectMember.save(oLoginUser);
		}
		else
		{
			ObjectMember oNewObjectMember = ObjectMember.createNewInstance();
			oNewObjectMember.setMemberType(nMemberType);
			oNewObjectMember.setMemberId(nMemberId);
			oNewObjectMember.setObjType(nObjType);
			oNewObjectMember.setObjId(nObjId);
			oNewObjectMember.setVisible(true);
			oNewObjectMember.insert(getLoginUser());
		}		
	}
	
	/**
	 * Reads the current login user from the context on each call rather than caching it.
	 */
	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}		
}
