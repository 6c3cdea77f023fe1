/*
 * After the visible members of a channel or site are saved, makes each visible member also visible
 * on every ancestor of that object up to its site. afterServiceExecuted reads ObjType and ObjId,
 * resolves the object through makeCurrBaseChannel and loads its ObjectMember rows. It then walks
 * the host chain, and addVisible updates or inserts one row per ancestor through the shared
 * IObjectMemberMgr. Only the ancestors are written, never the object itself.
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
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

/*
 * 选择了可见对象，向可见对象管理表中记录信息
 */
public class SaveMembersListenerForObjectMember implements IServiceListener 
{	
	// IObjectMemberMgr
	private IObjectMemberMgr m_oObjectMemberMgr = null;

	// 构造函数
	public SaveMembersListenerForObjectMember() 
	{
		m_oObjectMemberMgr = (IObjectMemberMgr)DreamFactory.createObjectById("IObjectMemberMgr");
	}
	public void afterServiceExecuted(ServiceListenerConfig pConfig,
			MethodContext pContext, Object pReturnInfo) 
	{
		int nMgrObjType = pContext.getValue("ObjType", 0);
		int nMgrObjId = pContext.getValue("ObjId", 0);	
		// An ObjId of 0 means no object was given, so nothing is spread.
		if(nMgrObjId == 0)
		{
			return;
		}
		User oLoginUser = getLoginUser();
		try
		{
			// Types other than channel or site give null, which ends the listener.
			BaseChannel oMgrObj = makeCurrBaseChannel(nMgrObjType, nMgrObjId);
			if(oMgrObj == null)
			{
				return;
			}
			WCMFilter oFilter = new WCMFilter("", "ObjType=? and ObjId=?","");
			oFilter.addSearchValues(nMgrObjType);
			oFilter.addSearchValues(nMgrObjId);
			ObjectMembers oAllMembers = ObjectMembers.openWCMObjs( oLoginUser, oFilter);
		    // If the object has no membership rows, there is nothing to spread.
		    if(oAllMembers.size() == 0)
		    {
		    	return ;
		    }
			for( int i=0; i < oAllMembers.size(); i++ )
			{
				ObjectMember oMember = (ObjectMember)oAllMembers.getAt(i);
				
				if( oMember == null )
					continue;
				if( !oMember.isVisible() )
					continue;
				
				// A site has no host to spread to, so the whole method returns at the first
				// visible member when the object is a site.
				if(oMgrObj.isSite())
				{
					return ;
				}
				// Starts at the host, not the object. For example, for channel C under B on site
				// S, each visible member gets visibility on B and then on S.
				BaseChannel oCurrToObj = oMgrObj.getHost();
				while (oCurrToObj != null)
				{
					addVisible(oLoginUser,oMember.getMemberType(), oMember.getMemberId(), oCurrToObj.getWCMType(), oCurrToObj.getId());
					if (oCurrToObj.isSite())
					{
						break;
					}
					oCurrToObj = oCurrToObj.getHost();
					if ( oCurrToObj == null)
						break;
				}		
			}
		}catch(WCMException e)
		{
			e.printStackTrace();
			return;
		}
	}
	//<获取当前的BaseChannel>
	private BaseChannel makeCurrBaseChannel(int nMgrObjType,int nMgrObjId) throws WCMException
	{
		BaseChannel oMgrObj=null;
		// Maps the numeric type to the matching finder; a known type can still return null if no
		// row has that id.
		switch(nMgrObjType)
		{
			// 栏目
			case Channel.OBJ_TYPE:
				oMgrObj=Channel.findById(nMgrObjId);
				break;
			// 站点
			case WebSite.OBJ_TYPE:
				oMgrObj=WebSite.findById(nMgrObjId);
				break;
			default:
				return null;
		}
		return oMgrObj;
	}

	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}		
	/**
	 * 让成员对指定对象可见，已可见时不做处理
	 * @throws WCMException 
	 */
	private void addVisible(User oLoginUser,int nMemberType, int nMemberId, int nObjType, int nObjId) throws WCMException
	{
		CMSObj oMember = (CMSObj) BaseObj.findById(nMemberType,nMemberId);
		if (m_oObjectMemberMgr.isVisible(oMember, nObjType, nObjId))
		{
			// 如果该Member已经对（nObjType, nObjId）可见，无需继续可见传播
			return ;
		}
		// The user passed in is replaced by the login user, read again from the context.
		oLoginUser = getLoginUser();
		// An existing hidden row is switched to visible and saved; otherwise a new visible row is
		// inserted.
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
}
