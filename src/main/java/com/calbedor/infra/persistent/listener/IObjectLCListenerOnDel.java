package com.calbedor.infra.persistent.listener;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * <p>ObjectLCListener 删除操作监听接口</p>
 *
 * @see IObjectLCListener
 * @see IObjectLCListenerOnBeforeAdd
 * @see IObjectLCListenerOnAdd
 * @see IObjectLCListenerOnModify
 */
public interface IObjectLCListenerOnDel extends IObjectLCListener
{
	/**
	 * 删除对象时被调用
	 * 
	 * @param oModified
	 *            被删除的业务对象
	 * @param nEventType
	 *            具体的事件类型
	 */
	void notifyOnDelObj(final BaseObj oModified, final int nEventType) throws WCMException;
}
