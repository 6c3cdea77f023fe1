package com.calbedor.components.stat;

import java.util.List;

import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 栏目与部门关联关系（ChnlDept）的管理与缓冲，由DreamFactory以Id"IChnlDeptMgr"创建
 */
public interface IChnlDeptMgr {

	/**
	 * 与栏目关联的部门（组）ID列表（Integer）
	 */
	public List getDepIdsByChannel(Channel oChannel) throws WCMException;

	/**
	 * 与这些部门关联的栏目ID，以逗号分隔，没有时为空串
	 */
	public String getChnlIdsByDepts(Groups oGroups) throws WCMException;

	/**
	 * Called when a ChnlDept is added, changed or deleted, so an implementation can drop what it
	 * buffered for that channel.
	 */
	public void notifyOnAddObj(BaseObj obj) throws WCMException;

	public void notifyOnModifyObj(BaseObj obj, int nEventType) throws WCMException;

	public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException;
}
