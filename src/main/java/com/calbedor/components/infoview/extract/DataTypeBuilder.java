/*
 * Turns an XML Schema document, read with dom4j, into DataType trees. build first resets the
 * namespace prefixes and both maps. It then registers top-level elements in one map and named
 * simpleType/complexType definitions in another, keeping type, ref and base references only as
 * prefixed names. normalize runs last and turns those names into links, starting from the top
 * elements, so every referenced definition must already be collected. Callers then look up a top
 * element by its unprefixed name with getSchema.
 */
package com.calbedor.components.infoview.extract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 *
 * 从一个XMLSchema得到一组数据类型
 *
 */

public class DataTypeBuilder {
	/** 系内置支持的类型 */
	private final static HashMap s_InnerTypes = new HashMap();
	static {
		// Only key presence matters here; buildInnerType uses the matching value, which equals the
		// key, as the base name.
		s_InnerTypes.put("any", "any");
		s_InnerTypes.put("anyURI", "anyURI");
		s_InnerTypes.put("base64Binary", "base64Binary");
		s_InnerTypes.put("boolean", "boolean");
		s_InnerTypes.put("date", "date");
		s_InnerTypes.put("integer", "integer");
		s_InnerTypes.put("string", "string");
	}

	/** 目标命名空间 */
	private String m_sTargetURI;

	/** 目标命名空间的前缀 */
	private String m_sTargetPrefix;

	/** Schema命名空间 */
	private String m_sSchemaURI;

	/** Schema命名空间的前缀 */
	private String m_sSchemaPrefix;

	/**
	 * 这里存储顶层<element>节点的DataType对象
	 * 
	 */
	private HashMap m_oTopElements;

	/**
	 * Named top-level type definitions keyed by their name attribute; type= and base= references
	 * resolve here.
	 */
	private HashMap m_oMapDataTyee;

	/**
	 * The root must declare prefixes for both its targetNamespace and the XSD namespace, or ns is
	 * null and getPrefix fails. The maps are recreated on each build, so a builder can be reused.
	 */
	private void prepare(Element root) {
		m_sSchemaURI = "http://www.w3.org/2001/XMLSchema";
		m_sTargetURI = root.attributeValue("targetNamespace");
		Namespace ns = root.getNamespaceForURI(m_sTargetURI);
		m_sTargetPrefix = ns.getPrefix();
		ns = root.getNamespaceForURI(m_sSchemaURI);
		m_sSchemaPrefix = ns.getPrefix();
		m_oTopElements = new HashMap();
		m_oMapDataTyee = new HashMap();
	}

	/**
	 * 将各DataType对象的类型、数据类型等指针较正
	 * 
	 */
	private void normalize() {
		// Only types reachable from top elements get resolved; a named type that nothing
		// references keeps its names unlinked.
		Iterator iterator = m_oTopElements.values().iterator();
		while (iterator.hasNext()) {
			DataType dataType = (DataType) iterator.next();
			this.normalizeDataType(dataType);
		}
	}

	/**
	 * Each call resolves one pending link, ref, type or base, then recurses into the target. The
	 * link is set before recursing, so a type that contains itself stops on its second visit. A
	 * ref or type name with no definition yields null, and the recursive call on it then fails.
	 */
	private void normalizeDataType(DataType dataType) {
		if (dataType.isInnerType()) {
			return;
		} else if (dataType.getRefName() != null && dataType.getRefType() == null) {
			// ref
			DataType refType = getDefType(dataType.getRefName());
			dataType.setRefType(refType);
			normalizeDataType(refType);
			return;
		} else if (dataType.getDataName() != null
				&& dataType.getDataType() == null) {
			// type
			DataType innerDataType = getDataType(dataType.getDataName());
			dataType.setDataType(innerDataType);
			normalizeDataType(innerDataType);
			return;
		} else if (dataType.getBaseName() != null
				&& dataType.getBaseType() == null) {
			//restriction or extension
			DataType baseType = buildInnerType(dataType.getBaseName());
			if (baseType == null) {
				baseType = getDataType(dataType.getBaseName());
			}
			dataType.setBaseType(baseType);
			normalizeDataType(baseType);
		}

		// Only the base branch and already-resolved nodes reach here, so children of a complex
		// node with a base are normalized too.
		if (dataType.isComplexType()) {
			ArrayList children = dataType.getChildren();
			if (children != null) {
				int size = children.size();
				for (int i = 0; i < size; i++) {
					DataType child = (DataType) children.get(i);
					normalizeDataType(child);
				}
			}
		}
	}

	private DataType getDefType(String refName) {
		//去上级命名空间
		String key = refName.substring(this.m_sTargetPrefix.length() + 1);
		return (DataType) m_oTopElements.get(key);
	}

	private DataType getDataType(String dataName) {
		//去上级命名空间
		String key = dataName.substring(this.m_sTargetPrefix.length() + 1);
		return (DataType) m_oMapDataTyee.get(key);
	}

	/**
	 * 调用此方法填充整个数据类型树
	 * 
	 * @param definitions
	 */
	public void build(Document definitions) {
		Element root = definitions.getRootElement();
		Iterator iterator;
		// dom4j gives a null root for an empty document, and then nothing is built.
		if (root != null) {
			prepare(root);

			Element type = null;

			//构造节点类型
			iterator = root.elementIterator("element");
			while (iterator.hasNext()) {
				type = (Element) iterator.next();
				this.iterateDataTypeElement(type, null);
			}

			//构造简单类型（用于复杂节点类型的restriction/extension）
			iterator = root.elementIterator("simpleType");
			while (iterator.hasNext()) {
				type = (Element) iterator.next();
				this.iterateTopSimpleType(type);
			}

			//构造复杂类型（用于节点类型）
			iterator = root.elementIterator("complexType");
			while (iterator.hasNext()) {
				type = (Element) iterator.next();
				this.iterateTopComplexType(type);
			}

			this.normalize();
		}
	}

	/**
	 * 根据名称，获得标签类型
	 * 
	 * @param nodeName [外部传入,注意不含命名空间]
	 */
	public DataType getSchema(String nodeName) {
		// Null for an unknown name, or before build has run.
		return (DataType) m_oTopElements.get(nodeName);
	}

	/**
	 * A type attribute gives a built-in type or a simple type with a pending data name, and only
	 * this case keeps nillable. A ref gives a simple type with a pending ref. Otherwise a nested
	 * simpleType or complexType is built, complex winning if both exist. An element with none of
	 * these is dropped. A duplicate top-level name replaces the earlier entry, while parent child
	 * lists keep both.
	 */
	private void iterateDataTypeElement(Element element, DataType parent) {
		DataType child = null;
		String sName = element.attributeValue("name");
		String sType = element.attributeValue("type");
		String sRef = element.attributeValue("ref");

		if (sType != null) {
			child = this.buildInnerType(sType);
			if (child == null) {
				child = DataType.getSimpleType();
				child.setDataName(sType);
			}
			String nillable = element.attributeValue("nillable");
			if (nillable != null) {
				child.setNillable(nillable);
			}
		} else if (sRef != null) {
			child = DataType.getSimpleType();
			child.setRefName(sRef);
		}

		if (child == null) {
			Element simpleType = element.element("simpleType");
			if (simpleType != null) {
				child = this.buildSimpleType(simpleType);
			}
			Element complexType = element.element("complexType");
			if (complexType != null) {
				child = this.buildComplexType(complexType);
			}
		}

		if (child != null) {
			if (parent != null) {
				parent.addChild(child);
			} else {
				m_oTopElements.put(sName, child);
			}
			child.setName(sName);
		}
	}

	private void iterateTopComplexType(Element element) {
		String sName = element.attributeValue("name");
		// Unnamed top-level definitions are ignored, since nothing can refer to them.
		if (sName == null)
			return;

		DataType complexType = this.buildComplexType(element);
		if (complexType != null) {
			complexType.setTypeName(sName);
			m_oMapDataTyee.put(sName, complexType);
		}
	}

	private void iterateTopSimpleType(Element element) {
		String sName = element.attributeValue("name");
		if (sName == null)
			return;

		DataType simpleType = this.buildSimpleType(element);

		if (simpleType != null) {
			simpleType.setTypeName(sName);
			m_oMapDataTyee.put(sName, simpleType);
		}
	}

	private DataType buildSimpleType(Element element) {
		// Only a restriction with a base is read. base="xs:string" with maxLength 20 gives an
		// inner type with base "string" and max 20. A non-built-in base gives a simple type with a
		// pending base name, and its facets are not read.
		Element restriction = element.element("restriction");
		if (restriction != null) {
			String sBase = restriction.attributeValue("base");
			if (sBase != null) {
				DataType c = buildInnerType(sBase);
				if (c == null) {
					c = DataType.getSimpleType();
					c.setBaseName(sBase);
				} else {
					buildSimpleType(c, restriction);
				}
				return c;
			}
		}
		return null;
	}

	private void buildSimpleType(DataType simpleType, Element restriction) {
		Element element = null;
		element = restriction.element("minLength");
		if (element != null) {
			String value = element.attributeValue("value");
			// A missing or non-numeric facet value makes Integer.parseInt throw
			// NumberFormatException.
			simpleType.setMinLength(Integer.parseInt(value));
		}
		element = restriction.element("maxLength");
		if (element != null) {
			String value = element.attributeValue("value");
			simpleType.setMaxLength(Integer.parseInt(value));
		}
	}

	/**
	 * Children come from sequence, all and complexContent/extension/sequence, in that order. The
	 * base name is taken from content extensions or restrictions, and a later one overwrites an
	 * earlier one. A complex type is returned even when the element holds nothing.
	 */
	private DataType buildComplexType(Element element) {
		DataType complexType = DataType.getComplexType();

		Element sequence = element.element("sequence");
		if (sequence != null) {
			Iterator iterator = sequence.elementIterator("element");
			while (iterator.hasNext()) {
				Element node = (Element) iterator.next();
				this.iterateDataTypeElement(node, complexType);
			}
		}
		Element all = element.element("all");
		if (all != null) {
			Iterator iterator = all.elementIterator("element");
			while (iterator.hasNext()) {
				Element node = (Element) iterator.next();
				this.iterateDataTypeElement(node, complexType);
			}
		}

		Element complexContent = element.element("complexContent");
		if (complexContent != null) {
			Element extension = complexContent.element("extension");
			if (extension != null) {
				String base = extension.attributeValue("base");
				complexType.setBaseName(base);
				Element sequn = extension.element("sequence");
				if (sequn != null) {
					Iterator iterator = sequn.elementIterator("element");
					while (iterator.hasNext()) {
						Element node = (Element) iterator.next();
						this.iterateDataTypeElement(node, complexType);
					}
				}
			}
			Element restriction = complexContent.element("restriction");
			if (restriction != null) {
				String base = restriction.attributeValue("base");
				complexType.setBaseName(base);
			}
		}

		Element simpleContent = element.element("simpleContent");
		if (simpleContent != null) {
			Element extension = simpleContent.element("extension");
			if (extension != null) {
				String base = extension.attributeValue("base");
				complexType.setBaseName(base);
				// Length facets are read from a simpleContent extension as well as from a
				// restriction.
				this.buildSimpleType(complexType, extension);
			}
			Element restriction = simpleContent.element("restriction");
			if (restriction != null) {
				String base = restriction.attributeValue("base");
				complexType.setBaseName(base);
				this.buildSimpleType(complexType, restriction);
			}
		}

		return complexType;
	}

	/**
	 * A schema-prefixed name takes precedence over a bare built-in name. The startsWith test
	 * includes the colon, so only names carrying the schema prefix are cut after prefix length
	 * plus one.
	 */
	private DataType buildInnerType(String typeName) {
		DataType ret = null;
		String baseName = (String) s_InnerTypes.get(typeName);
		if (baseName != null) {
			ret = DataType.getInnerType();
		}

		if (typeName.startsWith(this.m_sSchemaPrefix + ":")) {
			baseName = typeName.substring(this.m_sSchemaPrefix.length() + 1);
			ret = DataType.getInnerType();
		}

		// Returns null for a name that is neither built-in nor schema-prefixed, so callers fall
		// back to named definitions. "xs:decimal" is still inner with base "decimal", which
		// getDataTypeAsInt then maps to VARCHAR.
		if (ret != null)
			ret.setBaseName(baseName);
		return ret;
	}

}
