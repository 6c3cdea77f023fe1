/*
 * Runs after visibility members of a channel or site are saved, and makes each visible member also
 * visible on every ancestor of that channel up to its site. ObjType and ObjId from the context
 * select the object through makeCurrBaseChannel. Its object members are loaded, and for each
 * visible one the host chain above the object is climbed. addVisible creates or updates the
 * ObjectMember at each level. Nothing is done for ObjId 0, for unknown types, or for sites.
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

/**
 * <h3>功能：保存岗位可视时根据上下级可视继承性重新设置权限</h3>
 */
public class SaveMembersListenerForObjectMember implements IServiceListener {

	/**
	 * 对象成员方法组件
	 */
	private IObjectMemberMgr m_oObjectMemberMgr = null;

	/**
	 * 构造方法：注入组建
	 */
	public SaveMembersListenerForObjectMember() {
		// The manager is looked up by the id IObjectMemberMgr and shared by every call to
		// addVisible.
		m_oObjectMemberMgr = (IObjectMemberMgr) DreamFactory
				.createObjectById("IObjectMemberMgr");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterServiceExecuted(ServiceListenerConfig listenerConfig,
			MethodContext methodContext, Object serviceResult) {
		int nObjType = methodContext.getValue("ObjType", 0);
		int nObjId = methodContext.getValue("ObjId", 0);
		// An ObjId of 0 means no target object, so nothing is propagated.
		if (nObjId == 0) {
			return;
		}
		User loginUser = getLoginUser();
		try {
			// 当前操作的栏目
			BaseChannel currBaseChannel = makeCurrBaseChannel(nObjType, nObjId);
			if (currBaseChannel == null) {
				return;
			}
			// 当前栏目或站点的所有对象成员
			WCMFilter filter = new WCMFilter("", "ObjType=? and ObjId=?", "");
			filter.addSearchValues(nObjType);
			filter.addSearchValues(nObjId);
			ObjectMembers objectMembers = ObjectMembers.openWCMObjs(loginUser,
					filter);
			// Without any members on the object there is nothing to propagate.
			if (objectMembers.size() == 0) {
				return;
			}
			
			for (int i = 0; i < objectMembers.size(); i++) {
				ObjectMember currObjMember = (ObjectMember) objectMembers
						.getAt(i);
				// 为空或不可视时不处理
				if (currObjMember == null || !currObjMember.isVisible()) {
					continue;
				}
				// 如果当前操作是站点,直接返回
				if(currBaseChannel.isSite()){
					return;
				}
				// The walk starts at the host, not at the object itself. Example: channel C under
				// B under site S gives addVisible for B, then S, and then the loop breaks.
				for (BaseChannel parent = currBaseChannel.getHost(); parent != null; parent = parent.getHost()) {
					addVisible(loginUser, currObjMember.getMemberType(),
							currObjMember.getMemberId(), parent.getWCMType(),
							parent.getId());
					if (parent.isSite()) {
						break;
					}
				}
			}
		} catch (WCMException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Type 101 loads a Channel and type 103 a WebSite. Any other type returns null without a
	 * lookup.
	 */
	private BaseChannel makeCurrBaseChannel(int _nObjType, int _nObjId)
			throws WCMException {
		BaseChannel currBaseChannel = null;
		switch (_nObjType) {
		case 101:
			currBaseChannel = Channel.findById(_nObjId);
			break;
		case 103:
			currBaseChannel = WebSite.findById(_nObjId);
			break;
		default:
			return null;
		}
		return currBaseChannel;
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	// 添加可视
	@SuppressWarnings("rawtypes")
	private void addVisible(User _currUser, int _nMemberType, int _nMemberId,
			int _nObjType, int _nObjId) throws WCMException {
		// The member is loaded by type and id. The write is skipped when the manager already
		// reports it visible. Otherwise the existing record is flagged, or a new one is inserted
		// under the logged-in user.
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

}
