/*
 * Finds, for each channel on the paths from leaf channels upward, the non-administrator users who
 * have no right defined on that channel but have one on some ancestor channel or the site, and
 * returns these as InheritInfo pairs. A right counts as defined when RightCacheMgr returns a value
 * other than -1 for the user, for one of the user's non-system roles, or for one of the user's
 * groups or their ancestor groups. Answers for sites and non-leaf channels are memoized per user
 * and object in two maps that live as long as the instance. Leaf channels are recomputed on every
 * check.
 */
package com.quanetor;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.RightCacheMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.DebugTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class InheritCaculatorByWCM52RightMode {
	private static Logger logger = Logger.getLogger(InheritCaculatorByWCM52RightMode.class);
	private RightCacheMgr rightCacheMgr = (RightCacheMgr) DreamFactory.createObjectById ("RightCacheMgr");
	/**
	 * Keys are "userId.channelId". This map is kept apart from the site map because the key
	 * carries no object type, so a channel and a site with the same id would otherwise collide.
	 */
	private HashMap m_hDefineRightCacheForChannel = new HashMap();
	private HashMap m_hDefineRightCacheForSite = new HashMap();
	/**
	 * Set by each makeInheritInfo call; it decides which lookups bypass the cache.
	 */
	private Channels m_oLeafChannels = null;
	
	public InheritCaculatorByWCM52RightMode() {
		super();
	}
	
	public List makeInheritInfo(Channels _oChannels) throws WCMException{
		DebugTimer dt = new DebugTimer();
		dt.start();
		Channels oChannels = _oChannels;
		if (oChannels == null){
			// With no channels given, it uses channels with status>=0 that have no child channels.
			oChannels = Channels.openWCMObjs(null,new WCMFilter("WCMChannel a","status>=0 and not exists(select 1 from WCMChannel b where a.ChannelId=b.ParentId)","ParentId",""));
		}
		m_oLeafChannels = oChannels;
		Users oUsers = Users.openWCMObjs(null,null);
		
		dt.start();
		ArrayList aParentIds = new ArrayList();
		ArrayList aInheritInfos = new ArrayList(oChannels.size()*10);
		
		int nSizeOfChannels = oChannels.size();
		for(int i=0;i<nSizeOfChannels;i++){
			Channel oCurrChannel = (Channel)oChannels.getAt(i);
			if (oCurrChannel == null) continue;
			
			// Climbs from the leaf through its ancestors. For example, if leaves A and B share
			// parent P, A handles A, P and P's ancestors, while B handles only B and stops because
			// P's id is already in aParentIds, so each ancestor is reported once.
			while(oCurrChannel != null){
				//first scan all users
				Users oInheritUsers = new Users(null);
				DebugTimer dt1 = new DebugTimer();
				dt1.start();
				for(int j=0,nSizeOfUsers=oUsers.size();j<nSizeOfUsers;j++){
					//get the current user
					com.calbedor.cms.auth.persistent.User oCurrUser = (com.calbedor.cms.auth.persistent.User)oUsers.getAt(j);
					if (oCurrUser == null) continue;					
					// Administrators are skipped and never appear in the results.
					if (oCurrUser.isAdministrator()) continue;
					oCurrUser.setCacheGroupsAndRoles(true);
					//then check the access right
					if (hasInheritFromParent(oCurrUser,oCurrChannel)){
						oInheritUsers.addElement(oCurrUser);
					}
				}
				dt1.stop();
				if (dt1.getTime()>1000){
					logger.debug("HasInheritFromParent once use ["+dt1.getTime()+"]ms!");
				}
				if (!oInheritUsers.isEmpty()){
					aInheritInfos.add(new InheritInfo(oCurrChannel,oInheritUsers));
				}
				
				//continue with parent channel
				int nParentId = oCurrChannel.getParentId();
				//if the parent id is 0 or the parent channel has been dealed with, stop
				if ((nParentId == 0) || (aParentIds.indexOf(new Integer(nParentId)) >= 0)){
					break;
				}
				
				aParentIds.add(new Integer(nParentId));
				oCurrChannel = oCurrChannel.getParent();
			}
			dt.stop();
			// A leaf's elapsed time is logged at debug level only when it exceeds one second; the
			// timer is restarted for the next leaf.
			if (dt.getTime() >1000){
				logger.debug("Dowith channel["+oChannels.getAt(i)+"] use ["+ dt.getTime()+"]ms!");
			}
			dt.start();
		}
		return aInheritInfos;
	}
	
	private boolean hasInheritFromParent(com.calbedor.cms.auth.persistent.User _oCurrUser,Channel _oCurrChannel) throws WCMException{
		//if current channel has defined access rights, return false
		if (hasDefineRightOnCurrObjFromCache(_oCurrUser, _oCurrChannel)){
			// A right defined directly on the channel means nothing is inherited.
			return false;
		}

		BaseChannel oCurrParent = _oCurrChannel.getHost();
		// Climbs hosts until one has a defined right (true), a site without one is reached
		// (false), or the host is null (false). A right defined only on the site still yields
		// true, because the right check runs before isSite.
		while(true){
			if (oCurrParent == null) return false;
			//has defined privileges tell that user could inherit the access right from the parent channel
			if (hasDefineRightOnCurrObjFromCache(_oCurrUser, oCurrParent)){
				return true;
			}
			if (oCurrParent.isSite()) return false;//has reached the top, return false
			oCurrParent = oCurrParent.getHost();
		}
	}
	
	private boolean hasDefineRightOnCurrObjFromCache(com.calbedor.cms.auth.persistent.User _oCurrUser,BaseChannel _oCurrChannel) throws WCMException{
		//获得所需要的缓存
		HashMap hRightCache = null;

		if (_oCurrChannel.isSite()){
			hRightCache = m_hDefineRightCacheForSite;
		}else{
			// Leaf channels are checked directly and their results are never cached.
			if (m_oLeafChannels.indexOf(_oCurrChannel.getId())<0){
				hRightCache = m_hDefineRightCacheForChannel;
			}else{
				return hasDefineRightOnCurrObj(_oCurrUser,_oCurrChannel);
			}
		}
		//从缓存中查找数据，有则返回
		String sKey = _oCurrUser.getId()+"."+_oCurrChannel.getId();
		Boolean bRs = (Boolean)hRightCache.get(sKey);
		// A cached Boolean answers the check; a missing key is computed once and stored, so the
		// same user and object met again through another leaf reuse the result.
		if (bRs != null){
			return bRs.booleanValue();
		}

		//如果在缓存中找不到结果，则重新计算
		boolean bHasRight = hasDefineRightOnCurrObj(_oCurrUser,_oCurrChannel);
		//将此中的结果存入缓存
		hRightCache.put(sKey,new Boolean(bHasRight));
		return bHasRight;
	}
	
	private boolean hasDefineRightOnCurrObj(com.calbedor.cms.auth.persistent.User _oCurrUser,BaseChannel _oCurrChannel) throws WCMException{
		RightCacheMgr oMgr = rightCacheMgr;

		Groups oGroups = null;
		Roles oRoles = null;
		Role oRole = null;
		Group oGroup = null;

		int nSiteId = _oCurrChannel.getWCMType();
		int nChnId = _oCurrChannel.getId();
		// -1 is the default passed to getRightValue and is read as "no right defined"; any other
		// value, even 0, counts as defined.
		long lCurrPrivils = -1;

		//从用户中获取人员权限
		lCurrPrivils = oMgr.getRightValue(nSiteId,nChnId,User.OBJ_TYPE,_oCurrUser.getId(),-1);
		if (lCurrPrivils != -1){
			return true;
		}
		lCurrPrivils = (lCurrPrivils> 0)?lCurrPrivils:0;
		//从角色中获取人员权限
		oRoles = _oCurrUser.getRoles();
		//遍历所有的角色，取到第一个有权限的角色
		int nTotal = oRoles.size();
		for(int i=0;i<nTotal;i++){
			oRole = (Role)oRoles.getAt(i);
			if (oRole == null) continue;
			// System roles are ignored when looking for a defined right.
			if (oRole.isSystemRole()) continue;
			if (oMgr.getRightValue(nSiteId,nChnId,Role.OBJ_TYPE,oRoles.getIdAt(i),-1)!= -1L){
				return true;
			}
		}

		//获取该用户所属组中所取权限
		oGroups = _oCurrUser.getGroups();
		nTotal = oGroups.size();
		for(int i=0;i<nTotal;i++){
			oGroup = (Group)oGroups.getAt(i);
			if (oGroup == null) continue;
			// The group check also looks at each group's ancestor groups.
			lCurrPrivils = makeGroupRightValueOfObject(oGroup,nSiteId,nChnId);
			if (lCurrPrivils != -1){
				return true;
			}
		}
		return false;
	}

	private long makeGroupRightValueOfObject(Group _oCurrGroup,int _nSiteId,int _nChnId) throws WCMException{
		long lRightValue = -1;
		if (_oCurrGroup == null) return lRightValue;
		//从缓存中获取权限值
		RightCacheMgr oMgr = rightCacheMgr;
		// Recurses up the parent chain until some group has a value other than -1; a null group
		// ends the climb with -1. For example, a group G without a value whose parent P has one
		// returns P's value.
		lRightValue = oMgr.getRightValue(_nSiteId,_nChnId,Group.OBJ_TYPE,_oCurrGroup.getId(),lRightValue);
		if (lRightValue != -1){
			return lRightValue;
		}
		//获取父组的权限
		return makeGroupRightValueOfObject(_oCurrGroup.getParent(),_nSiteId,_nChnId);
	}
	
	public static void main(String[] args) {
	}
}
