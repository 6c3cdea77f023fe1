/*
 * Answers permission questions for metadata editing from the platform's right configuration and
 * stored role rights. queryOperIndexByOperType turns a right classification into a comma-separated
 * list of operation index numbers, using its child right types when RightTypeHelper reports any.
 * The private checks read a role's stored rights for a site, where each right carries a NEWVALUE
 * string of '1' flags, and test chosen 1-based positions of that string. Both manager references
 * come from DreamFactory when an instance is built.
 */
package com.calbedor.gov.editorcenter.tempCore;

import com.calbedor.DreamFactory;
import com.calbedor.auth.RightTypeHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.config.OperationConfig;
import com.calbedor.cms.auth.config.RightConfigServer;
import com.calbedor.cms.auth.domain.IRightMgr;
import com.calbedor.cms.auth.persistent.Right;
import com.calbedor.cms.auth.persistent.Rights;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * MetaData权限管理类
 */
public class MetaDataRightMgr {
	/**
	 * 权限配置服务 
	 */
	RightConfigServer m_oRightConfigServer = null;
	
	/**
	 * 权限管理对象，用于判断权限
	 */
	private IRightMgr m_oRightMgr = (IRightMgr)DreamFactory.createObjectById("IRightMgr");
	/**
	 * 构造函数，初始化权限配置服务和权限管理对象
	 */
	public MetaDataRightMgr() {
		// The field initializer already fetched IRightMgr; the constructor fetches it again along
		// with the configuration server.
		m_oRightConfigServer = (RightConfigServer) DreamFactory.createObjectById("RightConfigServer");
		m_oRightMgr = (IRightMgr)DreamFactory.createObjectById("IRightMgr");
	}
	/**
	 * 根据操作类型查询 操作标识
	 */
	public String queryOperIndexByOperType(String _sClassify) throws WCMException{
		// A null list means the classification has no child types, and then the classification
		// itself is looked up as one operation type.
		List<String> rightTypes = RightTypeHelper.getRightTypesChildren(_sClassify);
		StringBuilder sIndex = new StringBuilder();
		OperationConfig operations=new OperationConfig();
		List<?> operationConfigs=new ArrayList<OperationConfig>();
		if(rightTypes!=null){
			for(int i = 0;i<rightTypes.size();i++){
			String sOperType = rightTypes.get(i);
			operationConfigs =m_oRightConfigServer.getOperationConfigs(sOperType);
			if(operationConfigs!=null){
			for(int j=0;j<operationConfigs.size();j++){
				operations = (OperationConfig) operationConfigs.get(j);
				if(null != operations){
					// Every non-null operation of every child type adds its index followed by a
					// comma, so an index shared by two types appears twice.
					sIndex.append(String.valueOf(operations.getIndex())).append(",");
				}
			}
			}
			}
			if(sIndex.length()>=1){
				// Drops the final comma: indexes 1, 4 and 7 give '1,4,7', and no operations give
				// an empty string.
				sIndex.setLength(sIndex.length()-1);
			}
		}
		else{
			// Same collection as the branch above, applied to the classification alone.
			operationConfigs=m_oRightConfigServer.getOperationConfigs(_sClassify);
			if(operationConfigs!=null){
			for(int j=0;j<operationConfigs.size();j++){
				operations = (OperationConfig) operationConfigs.get(j);
				if(null != operations){
					sIndex.append(String.valueOf(operations.getIndex())).append(",");
				}
			}
			}
			if(sIndex.length()>=1){
				sIndex.setLength(sIndex.length()-1);
			}
		}
		return sIndex.toString();
	}

	
	/**
	 * 判断是否包含指定索引的授权
	 */
	private boolean isHasGrantRight(int[] _index,String _value) {	
		for(int i=0;i<_index.length;i++){
			int nIndex = _index[i];
			// Positions are 1-based, so index 3 tests the third character of the flag string; the
			// first '1' found returns true, and an empty index array returns false.
			if(_value.charAt(nIndex - 1) == '1'){
				return true;
			}
		}
		return false;
	}
	/**
	 * 根据权限授予的方式定位权限的拥有情况
	 */
	private boolean isHasGrantRightOfWebSiteOrApp(Role _role,
			WebSite _site,int[] _siteIndex,int[] _indexs)
			throws WCMException {
		
		if (null == _role) {
			throw new WCMException("指定的角色不存在");
		}
		
		// Selects this role's rights that either have object type 101 or point at exactly this
		// site by id and type; the four values are bound in placeholder order.
		WCMFilter oFilter = new WCMFilter("","OPRID=? and (OBJTYPE=? or (OBJID=? and OBJTYPE=?))","","");
		oFilter.addSearchValues(_role.getId());
		oFilter.addSearchValues(101);
		oFilter.addSearchValues(_site.getId());
		oFilter.addSearchValues(_site.getWCMType());
		
		// Rights are opened as the current login user, and no matching rows means no grant.
		Rights oRights = Rights.openWCMObjs(ContextHelper.getLoginUser(), oFilter);
		if(oRights.isEmpty()){
			return false;
		}
		
		for(int i=0;i<oRights.size();i++){
			Right oRight = (Right)oRights.getAt(i);
			if(null == oRight) continue;
			
			String sNewValue = oRight.getPropertyAsString("NEWVALUE");
			int nObjType = oRight.getObjType();
			int nObjId = oRight.getObjId();
			//如果是站点或者应用的授权，则判断分别授权的值
			if(nObjType == WebSite.OBJ_TYPE){
				// Rights stored on the site itself are tested against the site-level positions.
				if(isHasGrantRight(_siteIndex,sNewValue)){
					return true;
				}
			}else if(nObjType == Channel.OBJ_TYPE){
				//如果是栏目的授权，则先获取栏目对象对应的站点对象
				Channel oChannel = Channel.findById(nObjId);
				//如果栏目对应的站点ID和指定的站点ID相同，再判断分别授权的值
				if(null != oChannel && oChannel.getSiteId() == _site.getId()){
					// Channel rights count only when the channel exists and belongs to the given
					// site, and they are tested against the channel-level positions in _indexs.
					if(isHasGrantRight(_indexs, sNewValue) ){
						return true;
					}
				}
			}
		}
		// Rights of any other object type are ignored.
		return false;
	}
}
