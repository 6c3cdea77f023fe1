package com.calbedor.ajaxservice.jsonconvertors;

import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.WCMDiscoveryFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 按对象的类找到登记的特殊属性处理器（ISpecialJSONPropertyParser的实现类，经插件发现登记），
 * 在对象转为JSON前处理其属性表
 */
public class SpecialPropertyOfBaseObjForJSON {
	private static Logger logger = Logger.getLogger(SpecialPropertyOfBaseObjForJSON.class);

	/**
	 * Maps a class name to its list of parsers. It is built once by getParsers and never rebuilt.
	 */
	private static Map s_hmParsers = null;

	public static void transformSpecialPropertyMap(BaseObj _obj, Map<String, Object> _hProperties) {
		if (_obj == null)
			return;
		// Lookup uses the exact class name, so parsers registered for a superclass do not apply to
		// subclasses.
		List parsers = (List) getParsers().get(_obj.getClass().getName());
		if (parsers == null)
			return;
		for (int i = 0; i < parsers.size(); i++) {
			((ISpecialJSONPropertyParser) parsers.get(i)).transformSpecialPropertyMap(_obj, _hProperties);
		}
	}

	/**
	 * Synchronized so that concurrent first calls build the map only once. The field is assigned
	 * only after the map is complete. A parser that fails to load is logged and skipped, and is
	 * not retried.
	 */
	private static synchronized Map getParsers() {
		if (s_hmParsers != null)
			return s_hmParsers;
		Map hmParsers = new HashMap();
		Iterator itParsers = WCMDiscoveryFactory.getDiscovery().getImplementors(ISpecialJSONPropertyParser.class.getName());
		while (itParsers.hasNext()) {
			String sClassName = (String) itParsers.next();
			try {
				ISpecialJSONPropertyParser parser = (ISpecialJSONPropertyParser) Class.forName(sClassName).newInstance();
				String[] pClassNames = parser.registerClassNames();
				// One parser instance may serve several class names. A null from
				// registerClassNames registers nothing.
				for (int i = 0; pClassNames != null && i < pClassNames.length; i++) {
					List parsers = (List) hmParsers.get(pClassNames[i]);
					if (parsers == null) {
						parsers = new ArrayList();
						hmParsers.put(pClassNames[i], parsers);
					}
					parsers.add(parser);
				}
			} catch (Exception e) {
				logger.error("Fail to register ISpecialJSONPropertyParser[" + sClassName + "]", e);
			}
		}
		s_hmParsers = hmParsers;
		return s_hmParsers;
	}
}
