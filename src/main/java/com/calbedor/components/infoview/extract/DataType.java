/*
 * Models one node of a schema-derived type graph. A node is inner (built-in), simple or complex,
 * and it links by name to a data type, a base type or a ref target; those links are filled in
 * after construction. findDataType normalizes a bind path, then walks each step through own
 * children, the data type's children and the base chains, following refs. It returns a clone
 * stamped with the raw and flattened bind names. The XSD type name, the display field type and the
 * bound element's style then decide the SQL type, the default length and nullability.
 */
package com.calbedor.components.infoview.extract;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * 
 * 描述了一种数据类型
 * 
 */

public class DataType implements Cloneable {
	/** 节点数据类型时，此字段描述了此节点的名字 */
	private String m_sName; // Name

	/** 节点数据类型时，此字段描述了此节点的类型名，为空则表示匿名类型 */
	private String m_sTypeName;

	/** 节点数据类型时，数据类型名 */
	private String m_sDataName; // type

	/** 节点数据类型时，数据类型 */
	private DataType m_oDataType; // type

	/** 节点类型时，基类型名 */
	private String m_sBaseName; // restriction.base or extension.base

	/** 节点类型时，基类型 */
	private DataType m_oBaseType; // restriction.base or extension.base

	/** 节点数据类型时，此字段描述了此节点的引用类型名 */
	private String m_sRefName; // ref

	/** 节点数据类型时，此字段描述了此节点的引用类型 */
	private DataType m_oRefType; // ref

	/** 内部类型 */
	private boolean m_zInnerType;

	/** 简单数据类型 */
	private boolean m_zSimpleType;

	/** 复合数据类型 */
	private boolean m_zComplexType;

	/** 孩子节点（仅当 m_zComplexType 为true时使用） */
	private ArrayList m_oChildren;

	/** 数据类型绑定名 */
	private String m_sBindName;

	/**
	 * Set by findDataType to the normalized path steps joined with '_'.
	 */
	private String m_sNewBindName;

	/** 显示名 */
	private String m_sDisplayName;

	/** 字段是否可为空 */
	private String m_sNillable;

	/** 字段最大长度 */
	private int m_iMaxLength;

	/** 字段最小长度 */
	private int m_iMinLength;

	/** 显示字段类型 */
	private String m_sDisplayFieldType;

	/** 数据类型节点 */
	private Element m_oBindElement;

	/**
	 * For a built-in type the base name holds the primitive name, which getXSDTypeName returns
	 * directly.
	 */
	public static final DataType getInnerType() {
		DataType ret = new DataType();
		ret.setInnerType(true);
		return ret;
	}

	public static final DataType getSimpleType() {
		DataType ret = new DataType();
		ret.setSimpleType(true);
		return ret;
	}

	public static final DataType getComplexType() {
		DataType ret = new DataType();
		ret.setComplexType(true);
		return ret;
	}

	/**
	 * Instances come only from the three factories, each of which sets one kind flag.
	 */
	private DataType() {
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[DataType,");
		sb.append("BindName:").append(m_sBindName).append(',');
		sb.append("NewBindName:").append(m_sNewBindName).append(',');
		sb.append("DisplayName:").append(m_sDisplayName).append(',');
		sb.append("Name:").append(m_sName).append(',');
		sb.append("TypeName:").append(m_sTypeName).append(',');
		sb.append("DataName:").append(m_sDataName).append(',');
		sb.append("DataType:").append(m_oDataType).append(',');

		sb.append("BaseName:").append(m_sBaseName).append(',');
		sb.append("BaseType:").append(m_oBaseType).append(',');

		sb.append("RefName:").append(m_sRefName).append(',');

		sb.append("InnerType:").append(m_zInnerType).append(',');
		sb.append("SimpleType:").append(m_zSimpleType).append(',');
		sb.append("ComplexType:").append(m_zComplexType).append(',');
		sb.append("isInnerType():").append(this.isInnerType()).append(',');
		sb.append("getXSDTypeName():").append(this.getXSDTypeName()).append(
				',');
		sb.append("isNillable():").append(this.isNillable()).append(',');
		sb.append("isDefaultNotNullType():").append(this.isDefaultNotNullType())
				.append(',');
		sb.append("m_sNillable:").append(this.m_sNillable);
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Object.clone makes a shallow copy, so the clone shares its children list and linked types
	 * with the original. Setting bind names on the clone leaves the schema node unchanged.
	 */
	protected DataType cloneOne() {
		try {
			return (DataType) this.clone();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Resolves one level only. With type="xs:integer" the node is itself inner and gives
	 * "integer". A simple node gives its data type's base name, which may still be a prefixed name
	 * when that type restricts a non-built-in base. Complex or unresolved nodes give "any".
	 */
	public String getXSDTypeName() {
		if (m_zInnerType)
			return m_sBaseName;
		else if (m_zSimpleType && (m_oDataType != null)) {
			return m_oDataType.getBaseName();
		} else
			return "any";
	}

	public String getTRSTypeName() {
		// A null type occurs for an inner node without a base name; it and every type other than
		// "integer" map to "string".
		String type = getXSDTypeName();
		if (type == null)
			return "string";

		if ("integer".equals(type))
			return "integer";
		else
			return "string";
	}

	/**
	 * 获得缺省的字段长度
	 */
	private int getDefaultLength() {
		// A result of 0 means no length applies. Rich text is tested first, so it wins over any
		// XSD type.
		String sDataType = getXSDTypeName();
		if ("RichText".equalsIgnoreCase(getDisplayFieldType())) {
			// 文编长度
			return 0;
		} else if ("boolean".equalsIgnoreCase(sDataType)) {
			return 50;
		} else if ("integer".equalsIgnoreCase(sDataType)
				|| "double".equalsIgnoreCase(sDataType)
				|| "date".equalsIgnoreCase(sDataType)
				|| "datetime".equalsIgnoreCase(sDataType)) {
			return 0;
		} else {
			// 文本、列表、单选、多选、多级分类方式，按数据库类型获取不同长度
			int iDataBaseType = DBManager.getDBManager().getDBTypeAsInt();
			// Database type codes 5, 6, 3 and 7 get 300, or 1000 for a text area; every other code
			// gets 500, or 2000.
			switch (iDataBaseType) {
			case 5:
			case 6:
			case 3:
			case 7:
				return isTextArea() ? 1000 : 300;
			default:
				return isTextArea() ? 2000 : 500;
			}
		}
	}

	/**
	 * A PlainText field counts as a text area when a HEIGHT entry in its style is above 30 once
	 * non-digit, non-dot characters are stripped, e.g. "height: 40px" gives 40. A value left empty
	 * by the stripping is skipped; one left malformed throws NumberFormatException.
	 */
	private boolean isTextArea() throws NumberFormatException {
		if ("PlainText".equalsIgnoreCase(getDisplayFieldType())) {
			// 是否为简单文本
			Element element = getBindElement();
			// A missing style attribute becomes empty, so no HEIGHT entry is found and the result
			// is false.
			String sStyle = CMyString.showNull(element.attributeValue("style"),
					"");
			String[] aStyles = sStyle.split(";");
			for (int i = 0; i < aStyles.length; i++) {
				if (aStyles[i].trim().toUpperCase().startsWith("HEIGHT")) {
					String[] aHeight = aStyles[i].split(":");
					if (aHeight.length > 1
							&& aHeight[1].replaceAll("[^\\d\\.]", "").length() > 0
							&& Float.parseFloat(aHeight[1].replaceAll(
									"[^\\d\\.]", "")) > 30) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * boolean and base64Binary are stored as VARCHAR. Rich text becomes CLOB only when the XSD
	 * type is none of the named ones; "string", "any" and unknown types otherwise fall to VARCHAR.
	 */
	public int getDataTypeAsInt() {
		String sDataType = getXSDTypeName();
		if ("integer".equalsIgnoreCase(sDataType)) {
			return Types.INTEGER;
		} else if ("double".equalsIgnoreCase(sDataType)) {
			return Types.DOUBLE;
		} else if ("boolean".equalsIgnoreCase(sDataType)) {
			return Types.VARCHAR;
		} else if ("date".equalsIgnoreCase(sDataType)) {
			return Types.DATE;
		} else if ("datetime".equalsIgnoreCase(sDataType)) {
			return Types.TIMESTAMP;
		} else if ("base64Binary".equalsIgnoreCase(sDataType)) {
			return Types.VARCHAR;
		} else if ("RichText".equalsIgnoreCase(getDisplayFieldType())) {
			// 文编长度
			return Types.CLOB;
		} else {
			return Types.VARCHAR;
		}
	}

	/**
	 * Strips the target prefix from each step in place and drops empty steps, "." and any step
	 * equal to this node's name. ".." is removed together with the step before it. For
	 * "tns:root/tns:a/../tns:b" on node "root": "root" goes, leaving a,..,b; then ".." removes
	 * itself and "a", giving ["b"]. A leading "/" yields an empty first step, which is dropped.
	 */
	private String[] splitPath(String sPath, String sTargetPrefix) {
		String sPrefix = sTargetPrefix + ':';
		String[] paths = sPath.split("/");
		int count = paths.length;

		for (int i = 0; i < count;) {
			String lev = paths[i];
			if (lev.startsWith(sPrefix)) {
				lev = lev.substring(sPrefix.length());
				paths[i] = lev;
			}

			if (lev.length() == 0 || ".".equals(lev) || lev.equals(m_sName)) {
				// skip it
				count--;
				for (int j = i; j < count; j++) {
					paths[j] = paths[j + 1];
				}
			} else if ("..".equals(lev)) {
				// 回退一级，同时去掉上一级和".."
				if (--i < 0)
					i = 0;
				
				count--;
				count--;
				for (int j = i; j < count; j++) {
					paths[j] = paths[j + 2];
				}
			} else
				i++; // preserve it
		}

		// When nothing was removed, the same array is returned, already stripped of prefixes.
		if (paths.length == count)
			return paths;

		String[] clipedPaths = new String[count];
		System.arraycopy(paths, 0, clipedPaths, 0, count);
		return clipedPaths;
	}

	/**
	 * The result is a clone, so the stamped names stay off the schema tree. With node "root",
	 * "tns:root/tns:a/tns:b" keeps that raw path as the bind name and gets "a_b" as the new bind
	 * name.
	 */
	public DataType findDataType(String bindPath, String targetPrefix) {
		String[] paths = splitPath(bindPath, targetPrefix);
		DataType dataType = findDataType(paths);
		if (dataType != null) {
			dataType.setBindName(bindPath);
		}
		return dataType;
	}

	private DataType findDataType(String[] paths) {
		DataType ret = findDataType(paths, 0);

		StringBuffer newBindName = new StringBuffer();
		for (int i = 0; i < paths.length; i++) {
			if (newBindName.length() > 0)
				newBindName.append('_');
			newBindName.append(paths[i]);
		}

		if (ret != null) {
			ret.setNewBindName(newBindName.toString());
		}
		return ret;
	}

	private DataType findDataType(String[] paths, int levIndex) {
		// Returns null if a middle step has no match, and throws
		// ArrayIndexOutOfBoundsException if the path normalizes to no steps.
		DataType source = findDataType(paths[levIndex++]);
		// The clone found for one step searches the next step; it shares the original's children
		// and links, so the search behaves the same.
		if (levIndex < paths.length && source != null)
			return source.findDataType(paths, levIndex);
		else
			return source;
	}

	/**
	 * Search order is own children, then the data type's children and its base chain, then the own
	 * base type's children and its base chain. The first match wins, so a nearer child hides a
	 * same-named one further down a base chain.
	 */
	private DataType findDataType(String name) {
		DataType ret = findChild(this, name);
		if (ret != null)
			return ret;

		if (m_oDataType != null) {
			ret = findChild(m_oDataType, name);
			if (ret != null)
				return ret;

			ret = findDataTypeFromBase(m_oDataType.m_oBaseType, name);
			if (ret != null)
				return ret;
		}

		if (m_oBaseType != null) {
			ret = findChild(m_oBaseType, name);
			if (ret != null)
				return ret;

			ret = findDataTypeFromBase(m_oBaseType.m_oBaseType, name);
			if (ret != null)
				return ret;
		}

		return null;
	}

	private DataType findDataTypeFromBase(DataType base, String name) {
		if (base == null)
			return null;

		DataType ret = findChild(base, name);
		if (ret != null)
			return ret;

		// Walks the base chain until a match is found or the chain ends.
		return findDataTypeFromBase(base.m_oBaseType, name);
	}

	private DataType findChild(DataType source, String name) {
		// Refs are resolved on the container and on each child before comparing, so a ref child
		// matches under its target's name and the clone returned is of the target.
		source = findRefSrc(source);
		if (source.m_oChildren == null)
			return null;

		Iterator children = source.m_oChildren.iterator();
		while (children.hasNext()) {
			DataType dt = (DataType) children.next();
			dt = findRefSrc(dt);
			if (name.equals(dt.getName())) {
				return dt.cloneOne();
			}
		}

		return null;
	}

	private DataType findRefSrc(DataType source) {
		// Follows the ref chain to its end and returns the last node.
		while (source.getRefType() != null) {
			source = source.getRefType();
		}
		return source;
	}

	public void addChild(DataType child) {
		// The list is created lazily, so getChildren returns null for a node that never received a
		// child.
		if (m_oChildren == null) {
			m_oChildren = new ArrayList();
		}
		m_oChildren.add(child);
	}

	public ArrayList getChildren() {
		return m_oChildren;
	}

	public String getName() {
		return m_sName;
	}

	public void setName(String name) {
		m_sName = name;
	}

	public String getTypeName() {
		return m_sTypeName;
	}

	public void setTypeName(String typeName) {
		m_sTypeName = typeName;
	}

	public String getDataName() {
		return m_sDataName;
	}

	public void setDataName(String dataName) {
		m_sDataName = dataName;
	}

	public DataType getDataType() {
		return m_oDataType;
	}

	public void setDataType(DataType innerDataType) {
		m_oDataType = innerDataType;
	}

	public String getBaseName() {
		return m_sBaseName;
	}

	public void setBaseName(String baseName) {
		m_sBaseName = baseName;
	}

	public DataType getBaseType() {
		return m_oBaseType;
	}

	public void setBaseType(DataType baseType) {
		m_oBaseType = baseType;
	}

	public String getRefName() {
		return m_sRefName;
	}

	public void setRefName(String refName) {
		m_sRefName = refName;
	}

	public DataType getRefType() {
		return m_oRefType;
	}

	public void setRefType(DataType refType) {
		m_oRefType = refType;
	}

	/**
	 * A simple node takes its innerness from its data type, or failing that from its base type. A
	 * complex node is inner only through its own flag.
	 */
	public boolean isInnerType() {
		if (m_zInnerType)
			return true;

		if (m_zSimpleType) {
			if (m_oDataType != null)
				return m_oDataType.isInnerType();
			else if (m_oBaseType != null)
				return m_oBaseType.isInnerType();
		}

		return false;
	}

	public void setInnerType(boolean innerType) {
		m_zInnerType = innerType;
	}

	public boolean isSimpleType() {
		return m_zSimpleType;
	}

	public void setSimpleType(boolean simpleType) {
		m_zSimpleType = simpleType;
	}

	public boolean isComplexType() {
		return m_zComplexType;
	}

	public void setComplexType(boolean complexType) {
		m_zComplexType = complexType;
	}

	/**
	 * 返回绑定名称，用于XmlParse生成表单
	 */
	public String getBindName() {
		return m_sBindName;
	}

	/**
	 * 设置绑定名称，用于XmlParse生成表单
	 * 
	 * @param bindName
	 */
	public void setBindName(String bindName) {
		m_sBindName = bindName;
	}

	/**
	 * 获得新的绑定名称，用于XmlParse生成表单
	 */
	public String getNewBindName() {
		return m_sNewBindName;
	}

	/**
	 * 设置新的绑定名称，用于XmlParse生成表单
	 * 
	 * @param newBindName
	 */
	public void setNewBindName(String newBindName) {
		m_sNewBindName = newBindName;
	}

	/**
	 * 获得显示名称，放在xsdchk的标签属性中
	 */
	public String getDisplayName() {
		// Falls back to the node name when the display name is null or empty.
		if (this.m_sDisplayName == null || this.m_sDisplayName.length() <= 0)
			return this.m_sName;
		else
			return this.m_sDisplayName;
	}

	/**
	 * 设置显示名称，放在xsdchk的标签属性中
	 */
	public void setDisplayName(String displayName) {
		m_sDisplayName = displayName;
	}

	/**
	 * 判断当前数据类型是否为默认需要输入的字段
	 */
	public boolean isDefaultNotNullType() {
		// These five XSD types count as required unless nillable is set explicitly.
		String xMLTypeName = getXSDTypeName();
		return "integer".equalsIgnoreCase(xMLTypeName)
				|| "double".equalsIgnoreCase(xMLTypeName)
				|| "boolean".equalsIgnoreCase(xMLTypeName)
				|| "date".equalsIgnoreCase(xMLTypeName)
				|| "datetime".equalsIgnoreCase(xMLTypeName);
	}

	/**
	 * An explicit nillable value wins and is true only for "true", case-insensitively.
	 * Default-required types without one are not nillable, since a null compares false. Others are
	 * nillable when min length is at most 0, so a string with minLength 1 is not.
	 */
	public boolean isNillable() {
		if (m_sNillable != null) {
			return "true".equalsIgnoreCase(m_sNillable);
		} else if (isDefaultNotNullType()) {
			return "true".equalsIgnoreCase(m_sNillable);
		} else {
			return this.getMinLength() <= 0;
		}
	}

	public String getNillable() {
		return m_sNillable;
	}

	/**
	 * @param nillable
	 */
	public void setNillable(String nillable) {
		m_sNillable = nillable;
	}

	public int getMaxLength() {
		// The own value is replaced by the data type's when the node is simple with a data type. A
		// non-positive result falls back to the default, so an xs:string element without a facet
		// gets 300 or 500.
		int iMaxLength = m_iMaxLength;
		if (this.m_zSimpleType && this.m_oDataType != null) {
			iMaxLength = this.m_oDataType.getMaxLength();
		}
		if (iMaxLength <= 0) {
			iMaxLength = this.getDefaultLength();
		}
		return iMaxLength;
	}

	/**
	 * @param maxLength
	 */
	public void setMaxLength(int maxLength) {
		m_iMaxLength = maxLength;
	}

	public int getMinLength() {
		// The data type's min length comes first, then the base type's for simple nodes, then the
		// own value.
		if (this.m_zSimpleType && this.m_oDataType != null) {
			return this.m_oDataType.getMinLength();
		} else if (this.m_zSimpleType && this.m_oBaseType != null) {
			return this.m_oBaseType.getMinLength();
		} else {
			return m_iMinLength;
		}
	}

	/**
	 * @param minLength
	 */
	public void setMinLength(int minLength) {
		m_iMinLength = minLength;
	}

	public Element getBindElement() {
		return m_oBindElement;
	}

	/**
	 * This element's style is read by isTextArea, and setTRSObjectID writes to it; both need it
	 * set first.
	 */
	void setBindElement(Element bindElement) {
		m_oBindElement = bindElement;
	}

	public void setTRSObjectID(int iTRSObjectID) {
		// Overwrites any earlier id attribute on the bound element.
		String sTRSObjectID = String.valueOf(iTRSObjectID);
		m_oBindElement.addAttribute("trs_obj_id", sTRSObjectID);
	}

	public void setDisplayFieldType(String sDisplayFieldType) {
		this.m_sDisplayFieldType = sDisplayFieldType;
	}

	public String getDisplayFieldType() {
		return this.m_sDisplayFieldType;
	}
}
