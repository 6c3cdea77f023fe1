package com.calbedor.infra.persistent;

import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.xmlserver.ConvertException;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * An object-to-XML converter that writes some properties in its own way: the subclass registers
 * them (name, its own number, and optionally the element name to write them under) in
 * registerHostSpecialProperties, and getSpecialProperty turns each such value into name/value pairs
 * written in its place (null writes the value as usual).
 */
public abstract class BaseObjToXmlConverterForSpecialProperty extends BaseObjToXmlConverter {
	/** upper-cased property name -> {Integer id, String element name or null} */
	private Map m_hmSpecialProperties = null;

	protected abstract void registerHostSpecialProperties();

	protected abstract String[][] getSpecialProperty(BaseObj obj, int nPropertyId, String sPropertyName,
			Object oPropertyValue) throws ConvertException;

	protected void registerHostSpecialProperty(String sPropertyName, int nPropertyId) {
		registerHostSpecialProperty(sPropertyName, nPropertyId, null);
	}

	protected void registerHostSpecialProperty(String sPropertyName, int nPropertyId, String sElementName) {
		// Keys are upper-cased so lookups ignore case. The map exists only once
		// getSpecialProperties creates it, so register only from registerHostSpecialProperties.
		m_hmSpecialProperties.put(sPropertyName.toUpperCase(), new Object[] { Integer.valueOf(nPropertyId), sElementName });
	}

	private synchronized Map getSpecialProperties() {
		// Registration runs once, lazily, at the first property written. The lock makes a second
		// thread wait instead of seeing a half-filled map.
		if (m_hmSpecialProperties == null) {
			m_hmSpecialProperties = new HashMap();
			registerHostSpecialProperties();
		}
		return m_hmSpecialProperties;
	}

	protected void addProperty(Element properties, BaseObj obj, String sName, Object value) throws WCMException {
		Object[] special = (Object[]) getSpecialProperties().get(sName.toUpperCase());
		if (special == null) {
			super.addProperty(properties, obj, sName, value);
			return;
		}
		String[][] pairs;
		try {
			pairs = getSpecialProperty(obj, ((Integer) special[0]).intValue(), sName, value);
		} catch (ConvertException e) {
			throw new WCMException(e.getErrNo(), e.getMessage(), e);
		}
		// A null result writes the value as usual, under the registered element name if one was
		// given.
		if (pairs == null) {
			super.addProperty(properties, obj, special[1] != null ? (String) special[1] : sName, value);
			return;
		}
		for (int i = 0; i < pairs.length; i++) {
			// Each pair needs a name. A null value becomes empty text.
			properties.addElement(pairs[i][0].toUpperCase()).setText(pairs[i][1] == null ? "" : pairs[i][1]);
		}
	}
}
