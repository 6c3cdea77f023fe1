/*
 * Maintains the WCMCOPYABLEGROUP rows that link a channel or site, by id and WCM type, to groups.
 * saveCopyableGroups syncs these rows to a comma-separated list of group ids. It loads the current
 * rows, takes out of that list each row whose group is requested, inserts rows for groups not yet
 * linked, and then deletes whatever is left in the list.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.CopyableGroup;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.CopyableGroups;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.support.I18NMessageProperties;

public class GovCopyableGroupMgr implements IGovCopyableGroupMgr
{
	/**
	 * 查询所有可拷贝的组
	 * */
	public CopyableGroups queryCopyableGroups(BaseChannel baseChannel) throws WCMException{
		WCMFilter wcmFilter = new WCMFilter("WCMCOPYABLEGROUP", " OBJID = ? AND OBJTYPE = ? ", "");
		wcmFilter.addSearchValues(baseChannel.getId());
		wcmFilter.addSearchValues(baseChannel.getWCMType());
		return CopyableGroups.openWCMObjs(ContextHelper.getLoginUser(), wcmFilter);
	}
	
	/**
	 * 插入一个拷贝用户Group
	 * */
	public void insertCopyableGroup(BaseChannel baseChannel, Group group) throws WCMException{
		CopyableGroup copyableGroup = CopyableGroup.createNewInstance();
		copyableGroup.setObjId(baseChannel.getId());
		copyableGroup.setObjType(baseChannel.getWCMType());
		copyableGroup.setGroupId(group.getId());
		copyableGroup.save(ContextHelper.getLoginUser());
	}
	
	/**
	 * 发现一个有这样Chnl和Group的CopyableGroup，没有则返回null
	 * */
	public CopyableGroup findCopyableGroupBychnlGroup(BaseChannel baseChannel, Group group) throws WCMException{
		WCMFilter wcmFilter = new WCMFilter("WCMCOPYABLEGROUP", " OBJID = ? AND OBJTYPE = ? AND GROUPID = ? ", "");
		wcmFilter.addSearchValues(baseChannel.getId());
		wcmFilter.addSearchValues(baseChannel.getWCMType());
		wcmFilter.addSearchValues(group.getId());
		
		CopyableGroups copyableGroups = CopyableGroups.openWCMObjs(ContextHelper.getLoginUser(), wcmFilter);
		return copyableGroups.size() > 0?(CopyableGroup)copyableGroups.getAt(0):null;
	}
	
	/**
	 * 保存全都的拷贝的组
	 * */
	public void saveCopyableGroups(BaseChannel baseChannel, String pushableGroups) throws ParameterError, WCMException {
		CopyableGroups copyableGroups = this.queryCopyableGroups(baseChannel);
		
		// Example: rows for groups 1 and 2 with input "2,3" keep 2, insert 3 and delete 1. Each id
		// goes through Integer.parseInt, so a non-numeric entry throws NumberFormatException. An
		// unknown group throws ParameterError after rows for earlier ids have already been
		// inserted by this loop.
		String[] pubGroups = CMyString.split(pushableGroups, ",");
		for(String oGroupId : pubGroups){
			int grpId = Integer.parseInt(oGroupId);
			Group group =Group.findById(grpId);
			
			if(group == null){
				throw new ParameterError(I18NMessageProperties.get("ChannelServiceProvider.invalid.Group",grpId));
			}
			
			CopyableGroup copyableGroup = this.findCopyableGroupBychnlGroup(baseChannel, group);
			// On the second pass of a repeated id, its row has already been taken out of the list,
			// so that id goes to the insert branch.
			if(copyableGroups.indexOf(copyableGroup) >= 0){
			//如果拷贝用户已在可拷贝列表里，则保留，从待删除列表中移出。
				copyableGroups.remove(copyableGroup, false);
			}else{
				this.insertCopyableGroup(baseChannel, group);
			}
		}
		
		//将剩余的copyableGroups里的group都去除掉
		copyableGroups.removeAll(true);
	}
}
