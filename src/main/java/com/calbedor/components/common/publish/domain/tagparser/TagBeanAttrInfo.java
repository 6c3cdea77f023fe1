package com.calbedor.components.common.publish.domain.tagparser;

/**
 * 置标属性的描述信息：名称、说明、类型、缺省值、是否必须、可选的枚举值。
 * <p>
 * 模板语法检查（TemplateParseMgr）按这些信息检查模板中置标的属性。
 */
public class TagBeanAttrInfo {

	/**
	 * 属性值的类型
	 */
	public static final class Type {
		/**
		 * The constructor is private, so these three are the only instances and types can be
		 * compared with ==.
		 */
		public static final Type STRING = new Type("STRING");
		public static final Type INTEGER = new Type("INTEGER");
		public static final Type NUMBER = new Type("NUMBER");

		private final String m_sName;

		private Type(String _sName) {
			m_sName = _sName;
		}

		public String getName() {
			return m_sName;
		}

		public String toString() {
			return m_sName;
		}
	}

	private String m_sName = null;
	private String m_sDesc = null;
	private Type m_oType = Type.STRING;
	private String m_sDefaultValue = null;
	private boolean m_bRequired = false;
	private String[] m_arEnumValue = null;
	private boolean m_bVariable = true;

	public TagBeanAttrInfo() {
	}

	public String getName() {
		return m_sName;
	}

	/**
	 * 属性名不区分大小写，统一保存为大写
	 */
	public void setName(String _sName) {
		// Trimmed and upper-cased, e.g. " num " becomes "NUM", matching the keys used by
		// TagBeanInfo.
		m_sName = (_sName == null) ? null : _sName.trim().toUpperCase();
	}

	/**
	 * 没有设置说明时返回属性名
	 */
	public String getDesc() {
		return (m_sDesc == null) ? m_sName : m_sDesc;
	}

	public void setDesc(String _sDesc) {
		m_sDesc = _sDesc;
	}

	public Type getType() {
		return m_oType;
	}

	public void setType(Type _oType) {
		// null resets the type to STRING, so getType never returns null.
		m_oType = (_oType == null) ? Type.STRING : _oType;
	}

	public String getDefaultValue() {
		return m_sDefaultValue;
	}

	public void setDefaultValue(String _sDefaultValue) {
		m_sDefaultValue = _sDefaultValue;
	}

	/**
	 * Same flag as isRequired.
	 */
	public boolean getRequired() {
		return m_bRequired;
	}

	public boolean isRequired() {
		return m_bRequired;
	}

	public void setRequired(boolean _bRequired) {
		m_bRequired = _bRequired;
	}

	public String[] getEnumValue() {
		return m_arEnumValue;
	}

	public void setEnumValue(String[] _arEnumValue) {
		m_arEnumValue = _arEnumValue;
	}

	/**
	 * 枚举值的显示形式，例如：[-1,0,1]；没有枚举值时为[]
	 */
	public String getEnumValueString() {
		StringBuffer sb = new StringBuffer("[");
		if (m_arEnumValue != null) {
			for (int i = 0; i < m_arEnumValue.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				// A null element prints as "null".
				sb.append(m_arEnumValue[i]);
			}
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * 属性值是否允许使用模板变量（${NAME}），缺省允许
	 */
	public boolean getVariable() {
		return m_bVariable;
	}

	public void setVariable(boolean _bVariable) {
		m_bVariable = _bVariable;
	}

	public String toString() {
		return "TagBeanAttrInfo[" + m_sName + "," + m_oType + "]";
	}
}
