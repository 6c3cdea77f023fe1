/*
 * Runs after channels are moved and grants each moved channel's visible object members visibility
 * on the destination and on every ancestor up to the site. afterServiceExecuted resolves the
 * destination and loads the moved channels. For each channel, setPathVisible reads its members and
 * climbs the host chain. addVisible then updates or inserts an ObjectMember record at each level.
 * The member manager built in the constructor is shared by all calls, and WCMException is printed,
 * not rethrown.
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

/**
 * <h3>功能：移动栏目后根据目标栏目可视继承性重新设置权限</h3>
 */
public class MoveChannelListenerForChannel implements IServiceListener {
	
	/**
	 * 对象成员方法组件
	 */
	private IObjectMemberMgr m_oObjectMemberMgr = null;
	
	/**
	 * 构造方法：注入组建
	 */
	public MoveChannelListenerForChannel() {
		// The manager is looked up by the id IObjectMemberMgr, and the cast assumes that id yields
		// an IObjectMemberMgr.
		this.m_oObjectMemberMgr = (IObjectMemberMgr) DreamFactory
				.createObjectById("IObjectMemberMgr");
	}

	/**
	 * @param methodContext
	 *            接口所有的参数封装类
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void afterServiceExecuted(ServiceListenerConfig listenerConfig,
			MethodContext methodContext, Object serviceResult) {
		
		// The id list string goes unchanged to Channels.findByIds; a DstChannelId of 0 means the
		// destination is the site DstSiteId.
		String sSrcChannelIds = methodContext.getValue("SrcChannelIds");
		int nChannelId = methodContext.getValue("DstChannelId", 0);
		int nSiteId = methodContext.getValue("DstSiteId", 0);
		User loginUser = getLoginUser();
		try {
			// 目标栏目
			BaseChannel dstSiteOrChannel = null;
			// With both ids 0 this looks up site 0, and a null result ends the method at the next
			// check.
			if(nChannelId == 0){
				dstSiteOrChannel = WebSite.findById(nSiteId);
			}else {
				dstSiteOrChannel = Channel.findById(nChannelId);
			}
			if(dstSiteOrChannel == null){
				return ;
			}
			// 所有的被移动的栏目
			Channels channels = Channels.findByIds(loginUser, sSrcChannelIds);
			for (int i = 0; i < channels.size(); i++) {
				// 当前操作的栏目
				Channel currChnl = (Channel) channels.getAt(i);
				if (currChnl == null) {
					continue;
				}
				setPathVisible(currChnl, dstSiteOrChannel);
			}
		} catch (WCMException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Only members marked visible on the moved channel are propagated; members that are not
	 * visible are skipped.
	 */
	private void setPathVisible(Channel _currChnl, BaseChannel _dstSiteOrChannel) {
		try {
			// 当前栏目的所有对象成员
			WCMFilter filter = new WCMFilter("", "ObjType=? and ObjId=?", "");
			filter.addSearchValues(_currChnl.getWCMType());
			filter.addSearchValues(_currChnl.getId());
			ObjectMembers objectMembers = ObjectMembers.openWCMObjs(getLoginUser(),filter);
			if(objectMembers.isEmpty()){
				return ;
			}
			for (int i = 0; i < objectMembers.size(); i++) {
				ObjectMember currObjMember = (ObjectMember) objectMembers.getAt(i);
				if ( currObjMember == null || !currObjMember.isVisible()) {
					continue;
				}
				BaseChannel parent = _dstSiteOrChannel;
				// A do-while loop ensures the destination itself is always processed. Example:
				// destination C under channel B under site S gives addVisible for C, then B, then
				// S, and the loop stops at S because isSite is true.
				do{
					addVisible(currObjMember.getMemberType(),currObjMember.getMemberId(), parent.getWCMType(),parent.getId());
					// 如果是站点不继续了（最上级）
					if (parent.isSite()) {
						break;
					}
					parent = parent.getHost();
				}while(parent != null);
			}
		} catch (WCMException e) {
			// An error while processing one channel is printed, and the caller's loop continues
			// with the next channel.
			e.printStackTrace();
		}
	}
	
	// 添加可视
	private void addVisible(int _nMemberType, int _nMemberId, int _nObjType,
			int _nObjId) throws WCMException {
		// The member is loaded by type and id. If the manager already reports it visible, nothing
		// is written. Otherwise an existing record has its flag set, or a new visible record is
		// inserted.
		CMSObj _oOperator = (CMSObj)BaseObj.findById(_nMemberType, _nMemberId);
		if(m_oObjectMemberMgr.isVisible(_oOperator, _nObjType, _nObjId)){
			return ;
		}
		User user = getLoginUser();
		ObjectMember oObjectMember = m_oObjectMemberMgr.getObjectMember(_nMemberType,
				_nMemberId, _nObjType, _nObjId);
		if (oObjectMember != null) {
			oObjectMember.setVisible(true);
			oObjectMember.save(user);
		} else {
			// 创建一个ObjectMember
			oObjectMember = ObjectMember.createNewInstance();
			oObjectMember.setMemberType(_nMemberType);
			oObjectMember.setMemberId(_nMemberId);
			oObjectMember.setObjType(_nObjType);
			oObjectMember.setObjId(_nObjId);
			oObjectMember.setVisible(true);
			oObjectMember.insert(getLoginUser());
		}
	}
	
	/**
	 * Reads the current user from the request context on every call; it is not cached.
	 */
	private User getLoginUser(){
		User loginUser = ContextHelper.getLoginUser();
		return loginUser;
	}
}
