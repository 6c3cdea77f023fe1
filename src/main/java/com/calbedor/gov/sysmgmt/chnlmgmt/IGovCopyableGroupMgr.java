/*
 * Declares storage of CopyableGroup records per BaseChannel. Callers can list every record for a
 * channel, insert or find a single channel-group pair, or save a set of groups given as a string
 * of names, which may fail with ParameterError.
 */
package com.calbedor.gov.sysmgmt.chnlmgmt;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.CopyableGroup;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.CopyableGroups;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;

/**
 * 
 * 栏目可拷贝的用户组
 */
public interface IGovCopyableGroupMgr
{
	public CopyableGroups queryCopyableGroups(BaseChannel _baseChannel) throws WCMException;
	public void insertCopyableGroup(BaseChannel _baseChannel, Group _oUserGroup) throws WCMException;
	/**
	 * Looks up by the same channel and group pair that insertCopyableGroup takes.
	 */
	public CopyableGroup findCopyableGroupBychnlGroup(BaseChannel _baseChannel, Group _oUserGroup) throws WCMException;
	
	/**
	 * 功能：保存栏目可拷贝的组
	 * @param _oBaseChannel
	 * @param _sGroupNames
	 * @throws WCMException 
	 * @throws ParameterError 
	 */
	public void saveCopyableGroups(BaseChannel _oBaseChannel, String _sGroupNames) throws ParameterError, WCMException;
}
