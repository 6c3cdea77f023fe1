package com.calbedor.cms;

import com.calbedor.infra.persistent.ObjTypeLookupImpl;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 对象类型号到持久类的映射：读取wcmtypes.ini（类名=类型号，与ObjTypeLookupImpl同一文件），
 * 按类型号返回类；没有登记的类型返回null。
 */
public class ObjectTypeServer {

	private static Logger s_logger = Logger.getLogger(ObjectTypeServer.class);

	/** 类型号（Integer）到类名 */
	private static Map s_mClassNames = null;

	/**
	 * 取指定类型号的持久类
	 * @param _nObjType 类型号
	 * @return 没有登记或类不存在时返回null
	 */
	public static Class get(int _nObjType) {
		String sClassName = (String) getClassNames().get(new Integer(_nObjType));
		if (sClassName == null) {
			return null;
		}
		try {
			// Only names are cached, so the class is looked up on each call.
			return Class.forName(sClassName);
		} catch (ClassNotFoundException e) {
			s_logger.error("class [" + sClassName + "] of type [" + _nObjType + "] not found", e);
			return null;
		}
	}

	/**
	 * This is built once under the class lock. A missing or unreadable file caches an empty map,
	 * so every type returns null until restart.
	 */
	private static synchronized Map getClassNames() {
		if (s_mClassNames != null) {
			return s_mClassNames;
		}
		Map mClassNames = new HashMap();
		Properties properties = new Properties();
		InputStream is = ObjectTypeServer.class.getClassLoader().getResourceAsStream(ObjTypeLookupImpl.CONFIG_FILE);
		try {
			if (is == null) {
				s_logger.error(ObjTypeLookupImpl.CONFIG_FILE + " not found");
			} else {
				properties.load(is);
			}
		} catch (Exception e) {
			s_logger.error("failed to read " + ObjTypeLookupImpl.CONFIG_FILE, e);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
		for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			try {
				// The file maps class name to number, so the entry is inverted here. If two
				// classes share a number, which one wins is not defined.
				mClassNames.put(new Integer(((String) entry.getValue()).trim()), ((String) entry.getKey()).trim());
			} catch (NumberFormatException e) {
				s_logger.error("Integer value is required: " + entry.getKey() + "=" + entry.getValue());
			}
		}
		// The field is published only after the map is filled, so no caller sees a partial map.
		s_mClassNames = mClassNames;
		return s_mClassNames;
	}
}
