package com.calbedor.infra.config;

import com.calbedor.infra.I18NMessage;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Builds the config objects of the domain config files (trsconfig/domain/<package>/config.xml).
 * Each child of /plugin/extension names its class in the attribute "class"; its other attributes
 * and its child elements set the object's bean properties by name ("default-connection" and
 * "DefaultConnection" both call setDefaultConnection). A child element with a "class" attribute
 * is an object itself; a child element holding further elements is a list property.
 */
public class XMLConfigServer {
	private static Logger s_logger = Logger.getLogger(XMLConfigServer.class);

	private static final XMLConfigServer s_oInstance = new XMLConfigServer();

	private List m_lstObjects = null;

	/** The element name of each object of m_lstObjects, at the same index. */
	private List m_lstNames = null;

	public static XMLConfigServer getInstance() {
		return s_oInstance;
	}

	/** The config objects of this class (or its subclasses), in file order. */
	public <T> List<T> getConfigObjects(Class<T> _clazz) {
		List<T> result = new ArrayList<T>();
		for (Iterator it = getAllObjects().iterator(); it.hasNext();) {
			Object obj = it.next();
			// isInstance makes the unchecked cast hold. Subclasses match too.
			if (_clazz.isInstance(obj))
				result.add((T) obj);
		}
		return result;
	}

	/** The config objects whose class has this full or simple name, or whose element has this name. */
	public List getConfigObjects(String _sClassName) {
		List result = new ArrayList();
		List objects = getAllObjects();
		for (int i = 0; i < objects.size(); i++) {
			Object obj = objects.get(i);
			Class clazz = obj.getClass();
			// m_lstNames is read at the same index as the object, so both lists must stay the same
			// length and order.
			if (clazz.getName().equals(_sClassName) || clazz.getSimpleName().equals(_sClassName)
					|| _sClassName.equals(m_lstNames.get(i)))
				result.add(obj);
		}
		return result;
	}

	/** Drops what was read; the next lookup reads the files again. */
	public synchronized void clear() {
		// Both lists are reset together so the names stay aligned with their objects.
		m_lstObjects = null;
		m_lstNames = null;
	}

	private synchronized List getAllObjects() {
		if (m_lstObjects == null) {
			// The names list must be fresh before load, because load appends a name for each
			// object it adds.
			m_lstNames = new ArrayList();
			m_lstObjects = load(ConfigConstants.getDomainPath());
		}
		return m_lstObjects;
	}

	private List load(String _sDomainPath) {
		List result = new ArrayList();
		File[] dirs = new File(_sDomainPath).listFiles();
		if (dirs == null) {
			s_logger.warn(I18NMessage.get(XMLConfigServer.class, "XMLConfigServer.label1", "没有找到配置目录：") + _sDomainPath);
			return result;
		}
		// Sorting by folder name fixes the order in which the files are read.
		Arrays.sort(dirs);
		for (int i = 0; i < dirs.length; i++) {
			File file = new File(dirs[i], "config.xml");
			if (!file.isFile())
				continue;
			try {
				Document doc = new SAXReader().read(file);
				List elements = doc.selectNodes("/plugin/extension/*");
				for (int j = 0; j < elements.size(); j++) {
					Element element = (Element) elements.get(j);
					if (element.attribute("class") != null) {
						// toObject runs before the name is added, so a failure adds to neither
						// list. The catch then skips the rest of that file, but objects already
						// read from it stay.
						result.add(toObject(element));
						m_lstNames.add(element.getName());
					}
				}
			} catch (Exception e) {
				s_logger.error(I18NMessage.get(XMLConfigServer.class, "XMLConfigServer.label2", "读取配置文件出错：") + file, e);
			}
		}
		return result;
	}

	private Object toObject(Element _element) throws Exception {
		// The class needs an accessible no-argument constructor. Surrounding spaces in the class
		// name are ignored.
		Object obj = Class.forName(_element.attributeValue("class").trim()).getDeclaredConstructor().newInstance();
		for (Iterator it = _element.attributeIterator(); it.hasNext();) {
			Attribute attr = (Attribute) it.next();
			if (!"class".equals(attr.getName()))
				setProperty(obj, attr.getName(), attr.getValue());
		}
		for (Iterator it = _element.elementIterator(); it.hasNext();) {
			Element child = (Element) it.next();
			if (child.attribute("class") != null) {
				setProperty(obj, child.getName(), toObject(child));
			} else if (child.elements().isEmpty()) {
				setProperty(obj, child.getName(), child.getTextTrim());
			} else {
				ArrayList list = new ArrayList();
				for (Iterator items = child.elementIterator(); items.hasNext();) {
					Element item = (Element) items.next();
					// List items can mix objects, where an item has a class attribute, with
					// trimmed text.
					list.add(item.attribute("class") != null ? toObject(item) : item.getTextTrim());
				}
				setProperty(obj, child.getName(), list);
			}
		}
		return obj;
	}

	private void setProperty(Object _obj, String _sName, Object _value) throws Exception {
		// Dashes and underscores are removed and case is ignored. For example,
		// "default-connection" becomes "setdefaultconnection", which matches setDefaultConnection.
		String sSetter = "set" + _sName.replace("-", "").replace("_", "");
		Method[] methods = _obj.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			// The first one-argument setter that accepts the value wins. getMethods returns
			// methods in no fixed order, so which overload is tried first is not fixed.
			if (!method.getName().equalsIgnoreCase(sSetter) || method.getParameterTypes().length != 1)
				continue;
			Class type = method.getParameterTypes()[0];
			Object value = _value;
			if (_value instanceof String) {
				String s = (String) _value;
				// Empty text becomes 0. Non-numeric text throws NumberFormatException, which skips
				// the rest of the file.
				if (type == int.class || type == Integer.class)
					value = Integer.valueOf(s.length() == 0 ? "0" : s);
				else if (type == long.class || type == Long.class)
					value = Long.valueOf(s.length() == 0 ? "0" : s);
				else if (type == boolean.class || type == Boolean.class)
					value = Boolean.valueOf("true".equalsIgnoreCase(s) || "1".equals(s));
				else if (type != String.class && type != Object.class)
					continue;
			} else if (!type.isInstance(_value)) {
				continue;
			}
			method.invoke(_obj, new Object[] { value });
			return;
		}
		// A property with no matching setter only logs a warning; reading goes on.
		s_logger.warn(_obj.getClass().getName() + I18NMessage.get(XMLConfigServer.class, "XMLConfigServer.label3", "没有可设置的属性：") + _sName);
	}
}
