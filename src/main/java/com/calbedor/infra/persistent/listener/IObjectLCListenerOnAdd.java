package com.calbedor.infra.persistent.listener;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * <p>ObjectLCListener 添加操作监听接口</p>
 *
 * @see IObjectLCListener
 * @see IObjectLCListenerOnBeforeAdd
 * @see IObjectLCListenerOnDel
 * @see IObjectLCListenerOnModify
 */
public interface IObjectLCListenerOnAdd extends IObjectLCListener
{
	/**
	 * 添加对象时被调用
	 * 
	 * @param oModified
	 *            添加的业务对象
	 */
	void notifyOnAddObj(final BaseObj oModified) throws WCMException;
}
