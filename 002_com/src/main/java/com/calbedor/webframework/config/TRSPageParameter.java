/*
 * Holds one page parameter's settings read from an XML element: its name, description, type,
 * required flag, length and value limits, default value and search settings. fromXML runs the
 * inherited parsing, then fills every field through the setters, and setType rejects types not
 * listed in FrameworkConstants.DATA_TYPES_SUPPORTED. The getDefaultAs* methods turn the stored
 * default text into typed values. getSearchExpress uses the type, search operator and search field
 * to build an SQL condition with '?' placeholders. setExcludeValue splits a comma list once so
 * that isExcludeValue can test single values against it.
 */
package com.calbedor.webframework.config;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.FrameworkConstants;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 页面参数。
 */

public class TRSPageParameter extends TRSParameter
{
    /**
     * Used to log default values that can't be converted to the requested number or boolean type.
     */
    private static Logger logger = Logger.getLogger(TRSPageParameter.class);
    
	/**
	 * 参数名称。
	 */
	private String m_sName;
	/**
	 * 参数说明。
	 */
	private String m_sDesc;
	
	/**
	* 是否必要参数？
	 */
	private boolean m_bRequired;

	/**
	 * 参数类型。
	 */
	private String m_sType;

	/**
	 * 默认值。
	 */
	private String m_sDefault;

	/**
	 * 最大长度。
	 */
	private int m_nMaxLength = -1;

	/**
	 * 最小长度。
	 */
	private int m_nMinLength = -1;

	/**
	 * 最大值。
	 */
	private String m_sMaxValue;

	/**
	 * 最小值。
	 */
	private String m_sMinValue;
    
    /**
     * 是否在作为检索。
     */
    private boolean m_bSearch;
    
    /**
     * 检索时的检索运算符
     */
    private String m_sSearchOperator;
    
    /**
     * 检索时，指定的字段
     */
    private String m_sSearchField;
    
    /**
     * 检索时，指定的数据类型
     */
    private String m_sSearchType;
    
    /**
     * 不检索的列表
     */
    private String m_sExcludeValue;

	public boolean isRequired() {
		return m_bRequired;
	}

	public void setRequired(boolean required) {
		m_bRequired = required;
	}

	/**
	 * An unset type reads as "string", so getSearchExpress handles an untyped parameter as a
	 * string.
	 */
	public String getType() {
		if (m_sType == null)
			return "string";
		return m_sType;
	}

	public void setType(String _sType) throws CMyException {
		// A null type skips the check and is allowed; any other type must match an entry of
		// FrameworkConstants.DATA_TYPES_SUPPORTED, or CMyException code 10 is thrown and the
		// current type is left unchanged.
		if (_sType != null && !isSupportedType(_sType)) {
			throw new CMyException(
				10,
				I18NMessage.get(
					TRSPageParameter.class,
					"TRSPageParameter.label1",
					"类型[")
					+ _sType
					+ I18NMessage.get(
						TRSPageParameter.class,
						"TRSPageParameter.label2",
						"]无效!"));
		}
		// Membership is checked ignoring case before the value is lower-cased. A missing type is
		// kept as null, which getType reads as "string".
		m_sType = (_sType == null) ? null : _sType.toLowerCase();
	}

	public String getDesc() {
		return m_sDesc;
	}

	public void setDesc(String desc) {
		m_sDesc = desc;
	}

	public String getName() {
		return m_sName;
	}

	public void setName(String name) {
		m_sName = name;
	}

	public int getMaxLength() {
		return m_nMaxLength;
	}

	public void setMaxLength(int maxLength) {
		m_nMaxLength = maxLength;
	}

	public int getMinLength() {
		return m_nMinLength;
	}

	public void setMinLength(int minLength) {
		m_nMinLength = minLength;
	}

	public String getDefault() {
		return m_sDefault;
	}
    
    /**
     * Returns the caller's fallback when no default is set, and also when parsing fails, after
     * logging the failure; for example a default of "12a" with fallback 5 gives 5.
     */
    public int getDefaultAsInt(int _nDefaultValue)
    {
        if (getDefault() == null)
            return _nDefaultValue;
        try {
            return Integer.parseInt(getDefault());
        }
        catch (Exception ex) {
            logger.error(
            	I18NMessage.get(
					TRSPageParameter.class,
					"TRSPageParameter.label3",
					"参数[")
                    + getName()
                    + I18NMessage.get(
						TRSPageParameter.class,
						"TRSPageParameter.label4",
						"]的默认值[")
                    + getDefault()
                    +I18NMessage.get(
						TRSPageParameter.class,
						"TRSPageParameter.label5",
						"]不能转换为整型!"),
                ex);
        }
        return _nDefaultValue;
    }
    
    /**
     * Same pattern as getDefaultAsInt, using Long.parseLong.
     */
    public long getDefaultAsLong (long _lDefaultValue)
    {
        if (getDefault() == null)
            return _lDefaultValue;
        try {
            return Long.parseLong(getDefault());
        }
        catch (Exception ex) {
            logger.error(
                I18NMessage.get(
					TRSPageParameter.class,
					"TRSPageParameter.label3",
					"参数[")
                    + getName()
                    + I18NMessage.get(
						TRSPageParameter.class,
						"TRSPageParameter.label4",
						"]的默认值[")
                    + getDefault()
                    + I18NMessage.get(
						TRSPageParameter.class,
						"TRSPageParameter.label6",
						"]不能转换为长整型!"),
                ex);
        }
        return _lDefaultValue;
    }
    
    /**
     * Same pattern as getDefaultAsInt, using Float.parseFloat.
     */
    public float getDefaultAsFloat (float _fDefaultValue)
    {
        if (getDefault() == null)
            return _fDefaultValue;
        try {
            return Float.parseFloat(getDefault());
        }
        catch (Exception ex) {
            logger.error(
                I18NMessage.get(
					TRSPageParameter.class,
					"TRSPageParameter.label3",
					"参数[")
                    + getName()
                    + I18NMessage.get(
						TRSPageParameter.class,
						"TRSPageParameter.label4",
						"]的默认值[")
                    + getDefault()
                    + I18NMessage.get(
						TRSPageParameter.class,
						"TRSPageParameter.label7",
						"]不能转换为浮点数!"),
                ex);
        }
        return _fDefaultValue;
    }
    
    /**
     * Only the exact lowercase texts "true" and "false" are read directly; anything else goes
     * through getDefaultAsInt(0) and is true only when it parses to 1.
     */
    public boolean getDefaultAsBoolean (boolean _bDefaultValue)
    {
        if (getDefault() == null)
            return _bDefaultValue;
        if ("true".equals(getDefault()))
            return true;
        if ("false".equals(getDefault()))
            return false;
        try {
            // getDefaultAsInt logs its own parse failures and returns 0, so "TRUE" or "yes" gives
            // false here rather than the caller's fallback; "1" gives true and "2" gives false.
            return (getDefaultAsInt(0) == 1);
        }
        catch (Exception ex){
            logger.error(
                I18NMessage.get(
					TRSPageParameter.class,
					"TRSPageParameter.label3",
					"参数[")
                    + getName()
                    + I18NMessage.get(
						TRSPageParameter.class,
						"TRSPageParameter.label4",
						"]的默认值[")
                    + getDefault()
                    + I18NMessage.get(
						TRSPageParameter.class,
						"TRSPageParameter.label8",
						"]不能转换为布尔型!"),
                ex);
        }
        return _bDefaultValue;
    }
    
    /**
     * Same pattern as getDefaultAsInt, using Double.parseDouble.
     */
    public double getDefaultAsDouble (double _dDefaultValue)
    {
        if (getDefault() == null)
            return _dDefaultValue;
        try {
            return Double.parseDouble(getDefault());
        }
        catch (Exception ex) {
            logger.error(
                I18NMessage.get(
					TRSPageParameter.class,
					"TRSPageParameter.label3",
					"参数[")
                    + getName()
                    + I18NMessage.get(
						TRSPageParameter.class,
						"TRSPageParameter.label4",
						"]的默认值[")
                    + getDefault()
                    + I18NMessage.get(
						TRSPageParameter.class,
						"TRSPageParameter.label9",
						"]不能转换为双精度数!"),
                ex);
        }
        return _dDefaultValue;
    }
    
    /**
     * Unlike the other converters, this one has no fallback: it returns null when no default is
     * set and throws CMyException code 2, wrapping the cause, when the text can't be parsed.
     */
    public CMyDateTime getDefaultAsDateTime ()
        throws CMyException
    {
        if (getDefault() == null)
            return null;
        try {
            CMyDateTime dtTemp = new CMyDateTime();
            dtTemp.setDateTimeWithString(getDefault());
            return dtTemp;
        }
        catch (Exception ex) {
            throw new CMyException(2,
                I18NMessage.get(
					TRSPageParameter.class,
					"TRSPageParameter.label3",
					"参数[")
                    + getName()
                    + I18NMessage.get(
						TRSPageParameter.class,
						"TRSPageParameter.label4",
						"]的默认值[")
                    + getDefault()
					+ I18NMessage.get(
						TRSPageParameter.class,
						"TRSPageParameter.label10",
						"]不能转换为时间类型!"),
                ex);
        }
    }

	public void setDefault(String default1) {
		m_sDefault = default1;
	}

	public String getMaxValue() {
		return m_sMaxValue;
	}

	public void setMaxValue(String maxValue) {
		m_sMaxValue = maxValue;
	}

	public String getMinValue() {
		return m_sMinValue;
	}

	public void setMinValue(String minValue) {
		m_sMinValue = minValue;
	}

	/**
	 * Rejects an element whose name or desc attribute is missing or blank after trimming, throwing
	 * CMyException code 10; the name is checked first.
	 */
	@Override
	protected void validXMLElement(Element _element) throws CMyException {
		String sName = _element.attributeValue("name");
		if (sName == null || (sName = sName.trim()).length() <= 0)
			throw new CMyException(
				10,
				I18NMessage.get(
					TRSPageParameter.class,
					"TRSPageParameter.label11",
					"参数没有指定Name属性!"));
		String sDesc = _element.attributeValue("desc");
		if (sDesc == null || (sDesc = sDesc.trim()).length() <= 0) {
			throw new CMyException(
				10,
				I18NMessage.get(
					TRSPageParameter.class,
					"TRSPageParameter.label12",
					"参数没有指定Desc属性!"));
		}
	}

	/**
	 * Left empty, so the loaded values get no further checks here.
	 */
	@Override
	protected void validValue() {
	}

	@Override
	public boolean fromXML(Element _element) throws CMyException {
		// The inherited parsing runs first; each setter below then takes its value from the
		// inherited property accessors.
		super.fromXML(_element);
		setDefault(getPropertyAsString("default"));
		setName(getPropertyAsString("name"));
		setDesc(getPropertyAsString("desc"));
		// This can throw for an unsupported type, which stops the load with the default, name and
		// description already set.
		setType(getPropertyAsString("type"));
		// Only the exact text "true" turns the flag on; an absent value or "TRUE" leaves it false.
		setRequired("true".equals(getPropertyAsString("required")));
		// -1 is used when the property is absent, the same value the length fields start with.
		setMaxLength(getPropertyAsInt("max-length", -1));
		setMinLength(getPropertyAsInt("min-length", -1));
		setMaxValue(getPropertyAsString("max-value"));
		setMinValue(getPropertyAsString("min-value"));
		setSearch("true".equals(getPropertyAsString("search")));
		setSearchOperator(getPropertyAsString("search-operator"));
		setSearchField(getPropertyAsString("search-field"));
		setSearchType(getPropertyAsString("search-type"));
		setExcludeValue(getPropertyAsString("exclude-value"));
		// Always returns true, so a failed load shows up only as a thrown exception.
		return true;
	}

	/**
	 * 从XML元素中创建页面参数。
	 * @param _elParameter XML元素。
	 * @return 创建的页面参数。
	 */
	public static TRSPageParameter createPageParameterFromXML(Element _elParameter)
		throws CMyException {
			// The boolean returned by fromXML is not checked; errors reach the caller as
			// CMyException.
			TRSPageParameter newPageParameter = new TRSPageParameter();
			newPageParameter.fromXML(_elParameter);
		return newPageParameter;
	}

	/**
	 * 是否合法的数据类型。
	 * @param _sType 数据类型。
	 * @return 是否合法的数据类型。
	 */
	private boolean isSupportedType(String _sType) {
		for (int i = 0;
			i < FrameworkConstants.DATA_TYPES_SUPPORTED.length;
			i++) {
			// Matching ignores case, so "STRING" is accepted and setType then stores it as
			// "string".
			if (FrameworkConstants.DATA_TYPES_SUPPORTED[i].equalsIgnoreCase(_sType))
				return true;
		}
		return false;
	}
    
    /**
     * 获取检索表达式（在sql中使用'?'作为参数）
     * @param _nValuesCount 参数值的个数
     * @return 检索表达式
     */
    public String getSearchExpress(int _nValuesCount)
    {
        // A blank or missing search field falls back to the parameter name, and a missing operator
        // gets a type-dependent default below.
        String sExpress = null;
        String sSearchOperator = getSearchOperator();
        String sSearchField = getSearchField();
        if (sSearchField == null || (sSearchField = sSearchField.trim()).length() == 0)
            sSearchField = getName();
        // Only the string type gets its own case; every other type goes to the default branch.
        switch (getType().toLowerCase().hashCode())
        {
            default :
                if (sSearchOperator == null)
                    sSearchOperator = "=";
                // Non-string types always give a single comparison, with no space before the
                // placeholder: name "age" with no operator gives "age =?".
                sExpress = sSearchField + ' ' + sSearchOperator + '?';
                break;
            // "string".hashCode()
            case -891985903:
                // For strings, a missing operator becomes "like".
                if (sSearchOperator == null)
                    sSearchOperator = "like";
                // One value with an operator that doesn't contain "in" gives a single condition,
                // such as "title like ? ".
                if (_nValuesCount <= 1 && sSearchOperator.toLowerCase().indexOf("in") < 0)
                {
                    sExpress = sSearchField + ' ' + sSearchOperator + " ? ";
                }
                else if (_nValuesCount <= 1 || sSearchOperator.toLowerCase().indexOf("in") >= 0)
                {
                    for (int i = 0; i < _nValuesCount; i++)
                    {
                        if (sExpress == null)
                            sExpress = sSearchField + ' ' + sSearchOperator + " (?";
                        else
                            sExpress += ", ?";
                    }
                    sExpress += ")";
                }
                else
                {//生成多个
                    // Several values with an operator that doesn't contain "in" are joined with
                    // "and": three values with "like" give "(title like ? ) and (title like ? )
                    // and (title like ? )". The capacity is only a size estimate for the buffer.
                    StringBuffer sbExpress = new StringBuffer(_nValuesCount * (sSearchField.length() + sSearchOperator.length() + 10));
                    for (int i = 0; i < _nValuesCount; i++)
                    {
                        sbExpress.append("(" + sSearchField + ' ' + sSearchOperator + " ? " + ")");
                        sbExpress.append(" and ");
                    }
                    // Removes the five characters of the trailing " and " that the loop added
                    // after the last condition.
                    sbExpress.setLength(sbExpress.length() - 5);
                    return sbExpress.toString();
                }
                break;
        }
        return sExpress;
    }

    /**
     * @return 是否在作为检索。
     */
    public boolean isSearch() {
        return m_bSearch;
    }

    /**
     * @param search 是否在作为检索。
     */
    public void setSearch(boolean search) {
        m_bSearch = search;
    }

    /**
     * @return 检索时的检索运算符
     */
    public String getSearchOperator() {
        return m_sSearchOperator;
    }

    /**
     * @param searchOperator 检索时的检索运算符。
     */
    public void setSearchOperator(String searchOperator) {
        m_sSearchOperator = searchOperator;
    }

    /**
     * @return 检索时，指定的字段
     */
    public String getSearchField() {
        return m_sSearchField;
    }

    /**
     * @param searchField 检索时，指定的字段。
     */
    public void setSearchField(String searchField) {
        m_sSearchField = searchField;
    }

    /**
     * @return 检索时，指定的数据类型。
     */
    public String getSearchType() {
        return m_sSearchType;
    }

    /**
     * @param searchType 检索时，指定的数据类型。
     */
    public void setSearchType(String searchType) {
        m_sSearchType = searchType;
    }

    /**
     * @return 不检索的列表
     */
    public String getExcludeValue() {
        return m_sExcludeValue;
    }
    
    /**
     * Parsed form of the exclude list; it stays null until setExcludeValue gets a non-null list.
     */
    private String[] pExcludeValue = null;
    
    /**
     * Comparison is exact and case-sensitive; a null value is never treated as excluded, and
     * nothing is excluded while no list has been set.
     */
    public boolean isExcludeValue(String _sValue)
    {
        if (pExcludeValue == null)
            return false;
        for (int i = 0; i < pExcludeValue.length; i++)
            if (_sValue != null && _sValue.equals(pExcludeValue[i]))
                return true;
        return false;
    }

    /**
     * @param excludeValue 不检索的列表。
     */
    public void setExcludeValue(String excludeValue) {
        m_sExcludeValue = excludeValue;
        // The comma list is split once here, so isExcludeValue compares against the pieces instead
        // of the raw text.
        if (m_sExcludeValue != null)
            pExcludeValue = CMyString.split(m_sExcludeValue, ",");
    }
    
    /**
     * 是否SelectFields参数
     * @return 参数名是否为SelectFields
     */
    public boolean isSelectFields ()
    {
        // The name must be set, because trim is called on it directly; surrounding spaces and
        // letter case are ignored.
        return m_sName.trim().equalsIgnoreCase("SelectFields");
    }
    
    /**
     * 是否FromTable参数
     * @return 参数名是否为FromTable
     */
    public boolean isFromTable()
    {
        return m_sName.trim().equalsIgnoreCase("FromTable");
    }
    
    /**
     * 是否排序参数
     * @return 参数名是否为OrderBy或OrderType
     */
    public boolean isOrderBy()
    {
        // Unlike the two checks above, this one writes the trimmed name back, so getName returns
        // the trimmed value after a call.
        m_sName = m_sName.trim();
        return (m_sName.equalsIgnoreCase("OrderBy") || m_sName.equalsIgnoreCase("OrderType"));
    }
}
