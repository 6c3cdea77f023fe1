package com.calbedor.infra.persistent.listener;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * <p>ObjectLCListener 修改操作监听接口</p>
 *
 * @see IObjectLCListener
 * @see IObjectLCListenerOnBeforeAdd
 * @see IObjectLCListenerOnAdd
 * @see IObjectLCListenerOnDel
 */
public abstract interface IObjectLCListenerOnModify extends IObjectLCListener
{
	/**
	 * 修改对象时被调用
	 * 
	 * @param oModified
	 *            被修改的业务对象
	 * @param nEventType
	 *            具体的事件类型
	 */
	public abstract void notifyOnModifyObj(final BaseObj oModified, final int nEventType) throws WCMException;
}
