package com.calbedor.webframework.xmlserver.server;

/**
 * 解析过程的观察者：被观察者的解析状态变化时被通知
 */
public interface IObserver {
	/**
	 * Called on each status change of the source, which the observer reads itself.
	 */
	public void update(IObserverable _oNotifyFrom, Object _oArg);

	/**
	 * RequestXMLDataProcessor does nothing here.
	 */
	public void clear();
}
