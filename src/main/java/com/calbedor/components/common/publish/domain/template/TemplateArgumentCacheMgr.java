package com.calbedor.components.common.publish.domain.template;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.template.TemplateArgument;
import com.calbedor.components.common.publish.persistent.template.TemplateArguments;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.cache.ICacheMgr;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 发布对象（站点、栏目等雇主）的模板参数缓存。<br>
 * 每个雇主缓存一个"参数键 -> 参数值"的HashMap（键见TemplateArgument.getCacheKey()），
 * 模板参数新增、修改、删除时清除该雇主的缓存项。由DreamFactory以"TemplateArgumentCacheMgr"创建。
 */
public class TemplateArgumentCacheMgr implements ICacheMgr
{
	/**
	 * The map values are shared with callers, and ConcurrentHashMap allows lookups and
	 * invalidation from several threads.
	 */
	private static Logger logger = Logger.getLogger(TemplateArgumentCacheMgr.class);

	/** 缓存：雇主类型.雇主ID -> HashMap(参数键 -> 参数值) */
	private Map m_hArguments = new ConcurrentHashMap();

	public TemplateArgumentCacheMgr()
	{
	}

	/**
	 * 获取指定发布对象的模板参数
	 * 
	 * @param _element
	 *            发布对象
	 * @return 参数键到参数值的HashMap，没有参数时为空的HashMap
	 * @throws WCMException
	 */
	public HashMap getArguments(IPublishElement _element) throws WCMException
	{
		// A null element gets a new empty map, which is not cached.
		if (_element == null)
			return new HashMap();

		String sKey = makeKey(_element.getType(), _element.getId());
		HashMap hArguments = (HashMap) m_hArguments.get(sKey);
		// The cached HashMap itself is returned, so a caller changing it changes the cache for
		// everyone.
		if (hArguments != null)
			return hArguments;

		// Two threads missing at once both query the database, and the later put replaces the
		// earlier map.
		WCMFilter filter = new WCMFilter("", "EMPLOYERTYPE=? AND EMPLOYERID=?", "");
		filter.addSearchValues(_element.getType());
		filter.addSearchValues(_element.getId());
		TemplateArguments arguments = TemplateArguments.openWCMObjs(User.getSystem(), filter);
		hArguments = arguments.toHashMapForCache();
		m_hArguments.put(sKey, hArguments);
		return hArguments;
	}

	private String makeKey(int _nEmployerType, int _nEmployerId)
	{
		// Example: employer type 1, id 5 gives "1.5". The same key is built from a
		// TemplateArgument in removeCacheOf().
		return _nEmployerType + "." + _nEmployerId;
	}

	/**
	 * 缓存按需加载，初始化时不做处理
	 */
	public boolean init() throws WCMException
	{
		return true;
	}

	public boolean reinit() throws WCMException
	{
		clear();
		return init();
	}

	public void clear()
	{
		m_hArguments.clear();
	}

	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException
	{
		removeCacheOf(_oObjAdded);
	}

	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType) throws WCMException
	{
		removeCacheOf(_oObjDeleted);
	}

	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType) throws WCMException
	{
		removeCacheOf(_oObjModified);
	}

	private void removeCacheOf(BaseObj _obj)
	{
		// Objects of other types are logged and ignored, so the cache stays as it is.
		if (!(_obj instanceof TemplateArgument))
		{
			logger.error("Listener[" + getClass() + I18NMessage.get(TemplateArgumentCacheMgr.class, "TemplateArgumentCacheMgr.label1", "]不能监听对象[")
					+ (_obj == null ? null : _obj.getClass()) + "]");
			return;
		}
		TemplateArgument argument = (TemplateArgument) _obj;
		// Only this employer's entry is dropped; it is reloaded on the next getArguments().
		m_hArguments.remove(makeKey(argument.getEmployerType(), argument.getEmployerId()));
	}
}
