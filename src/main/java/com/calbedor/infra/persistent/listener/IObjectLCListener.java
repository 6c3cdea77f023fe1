package com.calbedor.infra.persistent.listener;

/**
 * <p>
 * ObjectLCListener 处理接口
 * </p>
 * <p>
 * 标记接口，具体的事件由各子接口定义
 * </p>
 * 
 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnBeforeAdd
 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd
 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel
 * @see com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify
 */
public interface IObjectLCListener
{
}
