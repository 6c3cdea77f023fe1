package com.calbedor.infra.persistent.listener;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * <p>ObjectLCListener 添加之前监听接口</p>
 *
 * @see IObjectLCListener
 * @see IObjectLCListenerOnAdd
 * @see IObjectLCListenerOnDel
 * @see IObjectLCListenerOnModify
 */
public interface IObjectLCListenerOnBeforeAdd extends IObjectLCListener
{
	/**
	 * 添加对象之前，被调用的
	 * @param oModified
	 *            将要添加的业务对象
	 */
	void notifyOnBeforeAddObj(final BaseObj oModified) throws WCMException;
}
