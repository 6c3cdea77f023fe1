package com.calbedor.components.wcm.content.service.portervisitors;

import com.calbedor.infra.common.WCMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.util.WCMDiscoveryFactory;

/**
 * 调用登记的导入导出扩展（IPorterVisitor）
 */
public class PorterUtil
{
	private static final Logger s_logger = Logger.getLogger(PorterUtil.class);

	private static List s_lVisitors = null;

	/**
	 * 登记的全部扩展，第一次使用时经WCMDiscoveryFactory找出并创建
	 */
	private static synchronized List getVisitors()
	{
		// The list is built once and then kept. It is synchronized, so concurrent first calls
		// build it only once, and classes registered later are not picked up.
		if (s_lVisitors != null)
			return s_lVisitors;
		List lVisitors = new ArrayList();
		Iterator itClassNames = WCMDiscoveryFactory.getDiscovery().getImplementors(IPorterVisitor.class.getName());
		while (itClassNames != null && itClassNames.hasNext())
		{
			String sClassName = (String) itClassNames.next();
			try
			{
				// A class that fails to load or construct is logged and skipped, so one bad
				// extension does not stop the others.
				lVisitors.add(Class.forName(sClassName).getDeclaredConstructor().newInstance());
			}
			catch (Throwable e)
			{
				s_logger.error(I18NMessage.get(PorterUtil.class, "PorterUtil.label1", "创建导入导出扩展失败：") + sClassName, e);
			}
		}
		s_lVisitors = lVisitors;
		return s_lVisitors;
	}

	/**
	 * 扩展是否处理该对象：对象的类或其父类在扩展登记的类名中
	 */
	private static boolean isTarget(IPorterVisitor _oVisitor, BaseObj _obj)
	{
		String[] arTargets = _oVisitor.registerTargetClassName();
		if (arTargets == null)
			return false;
		// Walks up the superclass chain, so registering a base class also covers its subclasses.
		// Names must match the full class name exactly, and interfaces are not checked.
		for (Class oClass = _obj.getClass(); oClass != null && oClass != Object.class; oClass = oClass.getSuperclass())
		{
			for (int i = 0; i < arTargets.length; i++)
			{
				if (oClass.getName().equals(arTargets[i]))
					return true;
			}
		}
		return false;
	}

	/**
	 * 对象导入后，由处理该对象的全部扩展读回附带的数据
	 * 
	 * @param _obj
	 *            已导入的对象
	 * @param _xmlObject
	 *            该对象的XML描述
	 * @param _oParam
	 *            交给扩展的参数，可以为null
	 * @throws WCMException
	 *             扩展失败时抛出
	 */
	public static void doImports(BaseObj _obj, XmlObject _xmlObject, Object _oParam) throws WCMException
	{
		// A null object has nothing to import.
		if (_obj == null)
			return;
		List lVisitors = getVisitors();
		for (int i = 0, nSize = lVisitors.size(); i < nSize; i++)
		{
			IPorterVisitor oVisitor = (IPorterVisitor) lVisitors.get(i);
			if (!isTarget(oVisitor, _obj))
				continue;
			// A WCMException passes through unchanged; other exceptions are wrapped with the
			// extension's class name. The first failure stops the remaining extensions.
			try {
				oVisitor.doImport(_obj, _xmlObject, _oParam);
			} catch (WCMException e) {
				throw e;
			} catch (Exception e) {
				throw new WCMException(I18NMessage.get(PorterUtil.class, "PorterUtil.label1", "导入扩展数据失败：")
						+ oVisitor.getClass().getName(), e);
			}
		}
	}
}
