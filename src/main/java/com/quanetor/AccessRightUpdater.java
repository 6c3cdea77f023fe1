/*
 * Rebuilds object member records for channels and sites from the WCMRight table. initCache must
 * run first; it loads every right row into a map from "objType.objId.operatorType" to the
 * collection of operator ids holding a right there. updateAccessRight then starts from channels
 * without children, processes them, and recurses on their parents level by level up to top-level
 * channels, then processes every site. For each object and each operator type (group, role, user),
 * its own operators become operation members, or visible members when their right equals the
 * view-only value, and each operator of a direct child becomes a visible member of the parent. All
 * records are written as the user passed to the constructor.
 */
package com.quanetor;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.IObjectMemberMgr;
import com.calbedor.cms.auth.domain.RightCacheMgr;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.Roles;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.DebugTimer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AccessRightUpdater {
	private static Logger logger = Logger.getLogger(AccessRightUpdater.class);
	private RightCacheMgr m_oRightCacheMgr = (RightCacheMgr) DreamFactory.createObjectById ("RightCacheMgr");
	private IObjectMemberMgr m_oObjectMemberMgr = (IObjectMemberMgr) DreamFactory.createObjectById ("IObjectMemberMgr");
	

	/**
	 * Filled by initCache; keys come from makeCacheKey and values are Groups, Roles or Users
	 * collections matching the operator type.
	 */
	private Map m_hOperatorsForObjCache = null;

	/**
	 * The exact right value that synMember treats as view only.
	 */
	private long m_lOnlyVistValue = 0;
	
	/**
	 * Passed as the acting user to every addVisible and addOperation call.
	 */
	private User m_oCurrUser = null;
	

	public AccessRightUpdater(User m_oCurrUser){
		CMyBitsValue oBitsValue = new CMyBitsValue();
		//仅查看权对应的权限位
		oBitsValue.setBit(14,true);
		m_lOnlyVistValue = oBitsValue.getValue();
		this.m_oCurrUser = m_oCurrUser;
	}


	/**
	 *构造系统用户访问权限
	 */
	public void updateAccessRight() throws WCMException{
		logger.warn("The system begin to create acccess rights.....");
		
		DebugTimer dt = new DebugTimer();
		dt.start();

		// The cache must be loaded before any synMember lookup, because the map is null until
		// then.
		initCache();	
			
		// Selects channels that no other channel names as parent, that is, leaf channels, ordered
		// by ParentId.
		Channels oCurrChannels = Channels.openWCMObjs(null,new WCMFilter("WCMChannel a","not exists(select 1 from WCMChannel b where a.ChannelId=b.ParentId)","ParentId",""));

		//逐级更新上层的权限		
		updateAccessRightOnSameLevel(oCurrChannels);

		//更新站点本身的权限
		WebSites oSites = WebSites.openWCMObjs(null,null);
		int nSize = oSites.size();
		for(int i=0;i<nSize;i++){
			// Sites are handled after all channels with the same per-operator logic, so the
			// children the site's getChildren returns pass their operators to the site as visible
			// members.
			updateAccessRight((WebSite)oSites.getAt(i));
		}
		
		dt.stop();
		logger.warn("The system end to create access rights!use["+dt.getTime()+"]ms");
	}

	/**
	 *逐级更新上级栏目的权限
	 *在此，上级栏目指所有的直接的上级栏目
 	 */
	private void updateAccessRightOnSameLevel(Channels _oCurrChannels) throws WCMException{

		// The recursion ends when a level yields no parent ids, which happens once every channel
		// in it has ParentId 0.
		if (_oCurrChannels.isEmpty()) return ;
		
		Channels oNewChannels = new Channels(null);

		int nSize = _oCurrChannels.size();
		for(int i=0;i<nSize;i++){
			Channel oCurrChannel = (Channel)_oCurrChannels.getAt(i);
			// An id that no longer resolves to a channel is logged and skipped, so no parent is
			// queued from it.
			if (oCurrChannel == null){
				logger.error("Channel not exists![ID="+_oCurrChannels.getIdAt(i)+"]!");
				continue;
			}
			//更新当前栏目的权限
			updateAccessRight(oCurrChannel);

			//获得父类别
			int nParentId = oCurrChannel.getParentId();
			if (nParentId != 0){
				// Parents form the next level. For example, leaves 7 and 8 under parent 3 give a
				// next level holding 3, then 3's parent, and so on until ParentId 0.
				oNewChannels.addElement(nParentId);
			}
		}

		updateAccessRightOnSameLevel(oNewChannels);
	}
	
	private void updateAccessRight(BaseChannel _oCurrChannel) throws WCMException{
		//操作者类型：组、角色、用户
		int[] nOperators = {Group.OBJ_TYPE, Role.OBJ_TYPE, User.OBJ_TYPE};
		for(int i=0;i<nOperators.length;i++){
			updateAccessRight(_oCurrChannel,nOperators[i]);
		}
	}
	/**
	 *traverse the channel, including the access right of all child channels.
	 */
	private void updateAccessRight(BaseChannel _oCurrChannel, int _nOperator) throws WCMException{
		//新的父栏目下面用户或用户组或角色的权限管理
		synMember(_oCurrChannel,_nOperator,(BaseObjs)m_hOperatorsForObjCache.get(makeCacheKey(_oCurrChannel.getWCMType(),_oCurrChannel.getId(),_nOperator)));
		
		//再遍历子栏目的权限
		List oChildChnIds = _oCurrChannel.getChildren(null);
		//遍历所有子栏目对应的用户、角色或组来设置父栏目的权限
		int nSize = oChildChnIds.size();
		// Operators found on each direct child under the same operator type are passed with
		// bChildChn true. They therefore become visible members of this channel whatever their
		// right on the child.
		for(int i=0;i<nSize;i++){
			//获取该栏目的子栏目
			Channel oChild = (Channel)oChildChnIds.get(i);
			if (oChild == null){
				continue;
			}
			//从缓存中获取当前element的操作权限的人员信息
			BaseObjs oObjects = (BaseObjs)m_hOperatorsForObjCache.get(makeCacheKey(oChild.getWCMType(),oChild.getId(),_nOperator));
			//子栏目的用户和角色在父栏目上获得查看权
			synMember(_oCurrChannel,_nOperator,oObjects,true);
		}

	}


	private void synMember(BaseChannel _oCurrChannel,int _nOperator,BaseObjs _oObjects) throws WCMException{
		synMember(_oCurrChannel,_nOperator,_oObjects,false);
	}

	private void synMember(BaseChannel _oCurrChannel,int _nOperator,BaseObjs _oObjects,boolean _bChildChn) throws WCMException{
		// A missing cache entry means no operator of this type holds a right on the object, so
		// nothing is added.
		if (_oObjects == null) return;
		
		int nSize = _oObjects.size();

		for(int i=0;i<nSize;i++){
			BaseObj oCurrObj = _oObjects.getAt(i);
			if (oCurrObj == null){
				continue;
			}

			// Operators coming from a child channel skip the right check and always go to
			// addVisible.
			boolean bCurrChnOnly = _bChildChn;
			
			if (!bCurrChnOnly){
				//判断是否是仅授予操作者查看权
				long lCurrOnlyVistValue = m_oRightCacheMgr.getRightValue(_oCurrChannel.getWCMType(),_oCurrChannel.getId(),_nOperator,oCurrObj.getId(),0);
				
				// XOR is zero only when the stored value equals the view-only value exactly. Any
				// other value, such as view plus one more bit, makes the operator an operation
				// member.
				bCurrChnOnly=((lCurrOnlyVistValue ^ m_lOnlyVistValue) == 0);
			}

			//仅有查看权时添加为可见成员，否则添加为操作成员
			if(bCurrChnOnly){
				m_oObjectMemberMgr.addVisible(m_oCurrUser,_nOperator,oCurrObj.getId(),_oCurrChannel.getWCMType(),_oCurrChannel.getId());
			}else{
				m_oObjectMemberMgr.addOperation(m_oCurrUser,_nOperator,oCurrObj.getId(),_oCurrChannel.getWCMType(),_oCurrChannel.getId());
			}
		}
	}



	private void initCache() throws WCMException{
			// The map is rebuilt on each call, so earlier contents are discarded.
			m_hOperatorsForObjCache = new HashMap(500);

			Connection oConn = null;
			PreparedStatement oStmt = null;
			ResultSet oResultSet = null;
			DBManager oDBOpr = DBManager.getDBManager();

			try{
				oConn = oDBOpr.getConnection();
				String sOrder = "ObjType, ObjId, OprType";
				String sColumns = "ObjType, ObjId, OprType, OprId";
				// Ordering by ObjType, ObjId, OprType puts all rows of one cache key next to each
				// other. Comparing with the previous row's key is therefore enough to find the
				// collection being filled.
				String sSql = "select "+sColumns+" from WCMRight order by "+sOrder;
				oStmt = oConn.prepareStatement(sSql);
				oStmt.setFetchSize(2000);
				oResultSet = oStmt.executeQuery();

				String sLastCacheKey = null;
				while(oResultSet.next()){
					int nObjectType = oResultSet.getInt(1);
					int nObjectId = oResultSet.getInt(2);
					int nOperatorType = oResultSet.getInt(3);
					int nOperatorId = oResultSet.getInt(4);
					//查看cache是否已经初始化
					String sCacheKey = makeCacheKey(nObjectType,nObjectId,nOperatorType);
					BaseObjs oObjs = null;
					// The map is consulted only when the key repeats the previous row; a new key
					// always gets a fresh collection. For example, rows (1,5,2,7), (1,5,2,9) and
					// (1,6,2,7) fill "1.5.2" with 7 and 9, and the third row starts "1.6.2".
					if (sCacheKey.equals(sLastCacheKey)) {
						oObjs = (BaseObjs)m_hOperatorsForObjCache.get(sCacheKey);
					}

					if (oObjs == null){
						oObjs = makeOprObjs(nOperatorType);
						m_hOperatorsForObjCache.put(sCacheKey,oObjs);
					}
					//获得在指定操作下当前element的操作权限的人员信息
					oObjs.addElement(nOperatorId);
					sLastCacheKey = sCacheKey;
				}
			}catch (Exception _oErr){
				// Any failure, including the WCMException makeOprObjs throws for an unknown
				// operator type, is rethrown as WCMException code 1100 with the cause attached.
				throw new WCMException(1100 , "Failed to Desc!",_oErr);
			}finally{
				// Close failures are logged rather than thrown, so the connection is still handed
				// back through freeConnection.
				if (oResultSet != null) {
					try {
						oResultSet.close();
					} catch (Exception oEx) {
						logger.error("Failed to close result",oEx);
					}
				}
				if (oStmt != null) {
					try {
						oStmt.close();
					} catch (Exception oEx) {
						logger.error("Failed to close prepared statement",oEx);
					}
				}

				if (oConn != null) {
					oDBOpr.freeConnection(oConn);
				}
			}
	}

	/**
	 * Type 1, id 5 and operator type 2 give "1.5.2"; the dots keep (1,15,2) and (11,5,2) apart.
	 */
	private String makeCacheKey(int _nObjType,int _nObjId,int _nOperatorType){
		StringBuffer sb = new StringBuffer(30);
		sb.append(_nObjType).append(".");
		sb.append(_nObjId).append(".");
		sb.append(_nOperatorType);
		return sb.toString();
	}

	/**
	 * Picks the empty collection class that matches the operator type; any other type throws.
	 */
	private BaseObjs makeOprObjs(int _nOprType) throws WCMException{
		Object oObjs = null;
		switch (_nOprType){
			case Group.OBJ_TYPE:
				oObjs = new Groups(null,1,1);
				break;
			case Role.OBJ_TYPE:
				oObjs = new Roles(null,1,1);
				break;
			case User.OBJ_TYPE:
				oObjs = new Users(null,1,1);
				break;
			default:
				throw new WCMException("\u672a\u77e5\u64cd\u4f5c\u8005\uff01[Type=" + _nOprType + "]");

		}
		return (CMSBaseObjs)oObjs;
	}
}
