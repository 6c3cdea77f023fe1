package com.calbedor.webframework.xmlserver.server;

/**
 * 可被观察的解析器
 */
public interface IObserverable {
	/**
	 * _nStatus is the source's new parsing status, passed to every attached observer.
	 */
	public void notifyObservers(IObserverable _oNotifyFrom, int _nStatus);

	public void attachObserver(IObserver _oObserver);

	public void detachObserver(IObserver _oObserver);
}
