/*
 * Keeps a static registry that maps a field type id to a creator class. The registry is filled
 * once from the discovery service's list of IFieldTypesCreator implementors. getTypeCreator and
 * getFieldTypes both call load first, so the registry fills lazily on first use. Both build new
 * creator instances on every call. Any class that fails to load, instantiate or register is logged
 * and skipped, so one bad implementor leaves the rest usable.
 */
package com.calbedor.components.common.publish.widget.fieldtype;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FieldTypesCreatorFactory {
	private static Logger logger = Logger
			.getLogger(FieldTypesCreatorFactory.class);
	private static Map mFieldTypeMapping = new HashMap();
	private static boolean mIsLoaded = false;

	private static synchronized void load() throws WCMException {
		if (mIsLoaded)
			return;

		// The flag is set before the loop, so discovery runs at most once whatever the loop's
		// outcome.
		mIsLoaded = true;

		// register every discovered implementor under its type id
		Iterator it = WCMDiscoveryFactory.getDiscovery().getImplementors(
				IFieldTypesCreator.class.getName());
		while (it.hasNext()) {
			String className = (String) it.next();

			try {
				Class c = Class.forName(className);
				IFieldTypesCreator creator = (IFieldTypesCreator) c
						.newInstance();
				int fieldTypeId = creator.getTypeId();
				register(fieldTypeId, c);
			} catch (Exception e) {
				logger.error("加载IFieldTypesCreator出现错误。", e);
			}
		}
	}

	public static void register(int fieldTypeId, Class clazz)
			throws WCMException {
		// A repeated id throws here; inside load that exception is caught and logged, so the first
		// class registered keeps the id.
		if (mFieldTypeMapping.get(new Integer(fieldTypeId)) != null) {
			throw new WCMException("字段类型【Id=" + fieldTypeId
					+ "】已经被使用了，请使用1000以上的数字。");
		}
		mFieldTypeMapping.put(new Integer(fieldTypeId), clazz);
	}

	public static IFieldTypesCreator getTypeCreator(int fieldTypeId)
			throws WCMException {
		load();

		// An unregistered id leaves c null; the resulting exception is caught, logged at debug
		// level, and null is returned.
		Class c = (Class) mFieldTypeMapping.get(new Integer(fieldTypeId));
		try {
			return (IFieldTypesCreator) c.newInstance();
		} catch (Exception e) {
			logger.debug("创建IFieldTypesCreator出现错误[" + c + "]", e);
		}
		return null;
	}

	public static List getFieldTypes() throws WCMException {
		load();

		List lst = new ArrayList();
		Iterator keyIt = mFieldTypeMapping.keySet().iterator();
		while (keyIt.hasNext()) {
			Object key = keyIt.next();
			Class clazz = (Class) mFieldTypeMapping.get(key);
			try {
				IFieldTypesCreator creator = (IFieldTypesCreator) clazz
						.newInstance();
				lst.add(creator);
			} catch (Exception e) {
				logger.error("将字段类型由map结构转成list结构出错。", e);
			}
		}
		Collections.sort(lst, new Comparator() {
			public int compare(Object o1, Object o2) {
				try {
					IFieldTypesCreator ex1 = (IFieldTypesCreator) o1;
					IFieldTypesCreator ex2 = (IFieldTypesCreator) o2;
					// Ascending by order: 10 minus 20 is negative, so the order-10 creator comes
					// first. Equal orders give 0 and keep their map iteration order.
					return ex1.getTypeOrder() - ex2.getTypeOrder();
				} catch (Exception e) {
					logger.error("执行排序过程出现错误。", e);
				}
				return 0;
			}
		});
		return lst;
	}
}
