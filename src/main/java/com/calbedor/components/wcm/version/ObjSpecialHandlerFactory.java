package com.calbedor.components.wcm.version;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 取得对象类对应的特殊字段处理器。没有特殊字段的对象（全部数据都在版本XML中）使用缺省处理器，
 * 它不做任何处理。
 */
public class ObjSpecialHandlerFactory
{
	private static Logger logger = Logger.getLogger(ObjSpecialHandlerFactory.class);

	/** 缺省处理器：对象的全部字段已写入版本XML，不需额外处理 */
	private static final IObjSpecialHandler DEFAULT_HANDLER = new IObjSpecialHandler() {
		public void parseSpecialField(CMSObj _oObj, CMSObj _oMainObj, int _nVersionNum) throws WCMException
		{
		}

		public void recoverSpecialField(CMSObj _oObj, CMSObj _oMainObj, int _nVersionNum) throws WCMException
		{
		}

		public void deleteSpecialField(CMSObj _oObj, CMSObj _oMainObj, int _nVersionNum) throws WCMException
		{
		}
	};

	private ObjSpecialHandlerFactory()
	{
	}

	/**
	 * 取得工厂实例
	 */
	public static ObjSpecialHandlerFactory getNewInstance()
	{
		// The factory holds no state, so each call can return a fresh instance.
		return new ObjSpecialHandlerFactory();
	}

	/**
	 * 取得指定对象类的特殊字段处理器，从不返回null
	 */
	public IObjSpecialHandler getSpecialHandler(Class _clazz)
	{
		// The guard avoids building the message when debug logging is off.
		if (logger.isDebugEnabled())
			logger.debug("special handler for " + (_clazz == null ? null : _clazz.getName()) + ": default");
		// Every class, including null, gets the same shared handler, whose three methods do
		// nothing.
		return DEFAULT_HANDLER;
	}
}
