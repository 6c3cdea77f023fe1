/*
 * Describes one page parameter read from an XML element: its name, description, type, default
 * value, length and value limits, and search settings. createPageParameterFromXML builds a new
 * instance and calls fromXML, which runs the superclass's XML handling and then copies each named
 * property into the fields through the setters. The type is checked against TYPES_SUPPORTED each
 * time it is set, so an unknown type stops loading with a WCMException. The getDefaultAs methods
 * convert the stored default string on each call, returning the caller's fallback when no default
 * is set and wrapping parse failures in a WCMException with code 2.
 */
package com.calbedor.presentation.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import org.dom4j.Element;

/**
 * 基于XML格式的标准Parameter的子类 作为独立Parameter的更新标准格式
 * 
 * 
 */
public class PageParameter extends Parameter
{
	/**
	 * 支持的参数类型
	 */
	public static final String TYPE_STRING = "string";

	public static final String TYPE_INT = "int";

	public static final String TYPE_LONG = "long";

	public static final String TYPE_FLOAT = "float";

	public static final String TYPE_DOUBLE = "double";

	public static final String TYPE_DATE = "date";

	public static final String TYPE_TIME = "time";

	public static final String TYPE_DATETIME = "datetime";

	public static final String TYPE_BOOLEAN = "boolean";

	/**
	 * 各类型名称的hashCode值
	 */
	public static final int TYPE_STRING_HASHCODE = -891985903;

	/**
	 * These are meant to equal String.hashCode of the matching type names; main prints the real
	 * hash codes so the two can be compared after a name is added or changed.
	 */
	public static final int TYPE_INT_HASHCODE = 104431;

	public static final int TYPE_LONG_HASHCODE = 3327612;

	public static final int TYPE_FLOAT_HASHCODE = 97526364;

	public static final int TYPE_DOUBLE_HASHCODE = -1325958191;

	public static final int TYPE_DATE_HASHCODE = 3076014;

	public static final int TYPE_TIME_HASHCODE = 3560141;

	public static final int TYPE_DATETIME_HASHCODE = 1793702779;

	public static final int TYPE_BOOLEAN_HASHCODE = 64711720;

	/**
	 * 规定支持的参数类型种类
	 */
	public static final String[] TYPES_SUPPORTED = new String[] {
			TYPE_STRING, TYPE_INT, TYPE_LONG, TYPE_FLOAT, TYPE_DOUBLE,
			TYPE_DATE, TYPE_TIME, TYPE_DATETIME, TYPE_BOOLEAN };

	private String m_sName;// 参数名

	private String m_sDesc;// 参数描述

	private boolean m_bRequired; // 是否为必须的参数

	private String m_sType; // 参数类型
	
	private String m_sDefault; // 参数缺省值

	/**
	 * -1 means no limit was configured; fromXML passes -1 as the fallback for max-length and
	 * min-length so an absent property keeps this meaning.
	 */
	private int m_nMaxLength = -1; // 字串参数最大长度

	private int m_nMinLength = -1; // 字串参数最小长度

	/**
	 * Kept as text rather than a number so one field can hold an int, long, float or double bound;
	 * nothing in this class parses it.
	 */
	private String m_sMaxValue; // 整型或实型最大值范围

	private String m_sMinValue; // 整型或实型最小值范围

	private boolean m_bSearch; // 是否为搜索条件

	/**
	 * Stored as given; no check against a list of operators is made here.
	 */
	private String m_sSearchOperator; // 搜索符 =!=等等

	private String m_sSearchField; // 参数对应搜索条的字段
	
	private String m_sSearchType; // 参数对应搜索条的字段的类型
	
	private String m_sExcludeValue; // 排除值

	/**
	 * 获取当前参数是否为必须参数
	 * 
	 * @return boolean
	 */
	public boolean isRequired()
	{
		return m_bRequired;
	}

	/**
	 * 设置当前参数是否为必须参数
	 * 
	 * @param required
	 *            boolean
	 */
	public void setRequired(boolean required)
	{
		m_bRequired = required;
	}

	/**
	 * 获取当前参数的类型,默认的类型定义为TYPE_STRING
	 * 
	 * @return String
	 */
	public String getType()
	{
		// A parameter whose type was never set reports string, so callers never get null from this
		// getter.
		if (m_sType == null)
			return TYPE_STRING;
		return m_sType;
	}

	/**
	 * 设置当前参数的类型,支持的类型为TYPES_SUPPORTED中定义的类型
	 * 
	 * @param _sType
	 *            String
	 * @throws WCMException
	 */
	public void setType(String _sType) throws WCMException
	{
		// Matching is exact and case-sensitive against the lowercase names, so "INT" or null is
		// rejected; when the exception is thrown the current type is left unchanged.
		if (!isSupportedType(_sType))
			throw new WCMException(
					10,
					I18NMessage.get(PageParameter.class,
							"PageParameter.label1", "类型[")
							+ _sType
							+ I18NMessage.get(PageParameter.class,
									"PageParameter.label2", "]无效!"));
		m_sType = _sType.toLowerCase();
	}

	/**
	 * 获取参数的描述信息
	 * 
	 * @return String
	 */
	public String getDesc()
	{
		return m_sDesc;
	}

	/**
	 * 设置参数的描述信息
	 * 
	 * @param desc
	 *            String
	 */
	public void setDesc(String desc)
	{
		m_sDesc = desc;
	}

	/**
	 * 获取参数名称
	 * 
	 * @return String
	 */
	public String getName()
	{
		return m_sName;
	}

	/**
	 * 设置参数名称
	 * 
	 * @param name
	 *            String
	 */
	public void setName(String name)
	{
		m_sName = name;
	}

	/**
	 * 获取最大长度参数,只有在参数类型为String下该值才有效
	 * 
	 * @return int
	 */
	public int getMaxLength()
	{
		return m_nMaxLength;
	}

	/**
	 * 设置最大长度
	 * 
	 * @param maxLength
	 *            int
	 */
	public void setMaxLength(int maxLength)
	{
		m_nMaxLength = maxLength;
	}

	/**
	 * 获取最小长度参数,只有在参数类型为String下该值才有效
	 * 
	 * @return int
	 */
	public int getMinLength()
	{
		return m_nMinLength;
	}

	/**
	 * 设置最小长度
	 * 
	 * @param minLength
	 *            int
	 */
	public void setMinLength(int minLength)
	{
		m_nMinLength = minLength;
	}

	/**
	 * 获取参数的缺省值
	 * 
	 * @return String
	 */
	public String getDefault()
	{
		return m_sDefault;
	}
	
	/**
	 * 获取参数的缺省值,以整型数表示
	 * 
	 * @return int
	 * @throws WCMException
	 */
	public int getDefaultAsInt( int _nDefaultValue) throws WCMException
	{
		// With no default the caller's fallback is returned, but a default that is set and not a
		// valid int, such as "" or "12a", raises WCMException code 2 with the parse error as its
		// cause instead of using the fallback.
		if( getDefault()== null)
			return _nDefaultValue;
		
		try{
			return Integer.parseInt( getDefault());
		}catch(Exception ex)
		{
			throw new WCMException(2,
				CMyString.format(I18NMessage.get(PageParameter.class,
						"PageParameter.label3", "参数[{0}]的默认值[{1}]"),
						new String[] { getName(), getDefault()})
						+ I18NMessage.get(PageParameter.class,
								"PageParameter.label5", "]不能转换为整型!") , ex);				
		}
	}
	
	/**
	 * 获取参数的缺省值,以长整型数表示
	 * 
	 * @return long
	 * @throws WCMException
	 */
	public long getDefaultAsLong( long _lDefaultValue) throws WCMException
	{
		// Same rules as getDefaultAsInt, parsed as long, so a default of "3000000000" succeeds
		// here while it fails as an int.
		if( getDefault()== null)
			return _lDefaultValue;
		
		try{
			return Long.parseLong( getDefault());
		}catch(Exception ex)
		{
			throw new WCMException(2,
				CMyString.format(I18NMessage.get(PageParameter.class,
						"PageParameter.label3", "参数[{0}]的默认值[{1}]"),
						new String[] { getName(), getDefault()})
						+ I18NMessage.get(PageParameter.class,
								"PageParameter.label6", "]不能转换为长整型!") , ex);				
		}
	}

	/**
	 * 获取参数的缺省值,以浮点数表示
	 * 
	 * @return float
	 * @throws WCMException
	 */
	public float getDefaultAsFloat( float _fDefaultValue) throws WCMException
	{
		// Float.parseFloat ignores surrounding whitespace and accepts exponents, so " 2.5 " or
		// "1e3" succeed here, while " 2 " would fail in getDefaultAsInt.
		if( getDefault()== null)
			return _fDefaultValue;
		
		try{
			return Float.parseFloat( getDefault());
		}catch(Exception ex)
		{
			throw new WCMException(2,
				CMyString.format(I18NMessage.get(PageParameter.class,
						"PageParameter.label3", "参数[{0}]的默认值[{1}]"),
						new String[] { getName(), getDefault()})
						+ I18NMessage.get(PageParameter.class,
								"PageParameter.label7", "]不能转换为浮点数!") , ex);				
		}
	}

	/**
	 * 获取参数的缺省值,以布尔型表示
	 * 
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean getDefaultAsBoolean( boolean _bDefaultValue) throws WCMException
	{
		if( getDefault()== null)
			return _bDefaultValue;
		
		// Only the exact lowercase words true and false are recognised; any other text must be an
		// integer, where 1 gives true and every other integer, such as 0 or 2, gives false.
		if("true".equals(getDefault()) )
			return true;
		if("false".equals(getDefault()) )
			return false;
		try{
			// The fallback 0 is never used because the default is known to be non-null here; text
			// like "yes" makes getDefaultAsInt throw, and that error is wrapped again with the
			// boolean message.
			return getDefaultAsInt(0)==1;
		}catch(Exception ex)
		{
			throw new WCMException(2,
				CMyString.format(I18NMessage.get(PageParameter.class,
						"PageParameter.label3", "参数[{0}]的默认值[{1}]"),
						new String[] { getName(), getDefault()})
						+ I18NMessage.get(PageParameter.class,
								"PageParameter.label8", "]不能转换为布尔型!") , ex);				
		}
	}

	/**
	 * 获取参数的缺省值,以双精度数表示
	 * 
	 * @return double
	 * @throws WCMException
	 */
	public double getDefaultAsDouble( double _dDefaultValue) throws WCMException
	{
		if( getDefault()== null)
			return _dDefaultValue;

		try{
			// Same rules as getDefaultAsFloat, with double precision.
			return Double.parseDouble( getDefault());
		}catch(Exception ex)
		{
			throw new WCMException(2,
				CMyString.format(I18NMessage.get(PageParameter.class,
						"PageParameter.label3", "参数[{0}]的默认值[{1}]"),
						new String[] { getName(), getDefault()})
						+ I18NMessage.get(PageParameter.class,
								"PageParameter.label9", "]不能转换为双精度数!") , ex);				
		}
	}

	/**
	 * 获取参数的缺省值,以日期型表示
	 * 
	 * @return CMyDateTime
	 * @throws WCMException
	 */
	public CMyDateTime getDefaultAsDateTime() throws WCMException
	{
		// Unlike the numeric variants there is no fallback argument: a missing default yields
		// null, so callers must check for it.
		if( getDefault()== null)
			return null;
		
		try{
			// A new CMyDateTime is built on every call, so changing the returned object does not
			// affect what later calls return.
			CMyDateTime dtTemp = new CMyDateTime();
			dtTemp.setDateTimeWithString( getDefault());
			return dtTemp;
		}catch(Exception ex)
		{
			throw new WCMException(2,
				CMyString.format(I18NMessage.get(PageParameter.class,
						"PageParameter.label3", "参数[{0}]的默认值[{1}]"),
						new String[] { getName(), getDefault()})
						+ I18NMessage.get(PageParameter.class,
								"PageParameter.label10", "]不能转换为时间类型!") , ex);				
		}
	}
	
	/**
	 * 设置参数的缺省值
	 * 
	 * @param defaultValue
	 *            String
	 */
	public void setDefault(String defaultValue)
	{
		m_sDefault = defaultValue;
	}

	/**
	 * 获取参数的缺省最大值,只有当类型为int或float时才有效
	 * 
	 * @return String
	 */
	public String getMaxValue()
	{
		return m_sMaxValue;
	}

	/**
	 * 设置参数的缺省最大值,只有当类型为int或float时才有效
	 * 
	 * @param maxValue
	 *            String
	 */
	public void setMaxValue(String maxValue)
	{
		m_sMaxValue = maxValue;
	}

	/**
	 * 获取参数的缺省最小值,只有当类型为int或float时才有效
	 * 
	 * @return String
	 */
	public String getMinValue()
	{
		return m_sMinValue;
	}

	/**
	 * 设置参数的缺省最小值,只有当类型为int或float时才有效
	 * 
	 * @param minValue
	 *            String
	 */
	public void setMinValue(String minValue)
	{
		m_sMinValue = minValue;
	}

	/**
	 * 参数所必须包含的属性name/desc
	 * 
	 * @param _element
	 *            Element
	 * @throws WCMException
	 */
	@Override
	protected void validXMLElement(Element _element) throws WCMException
	{
		// Both name and desc must be present and non-blank after trimming; the trimmed text is
		// used only for this check and is not stored.
		String sName = _element.attributeValue("name");
		if (sName == null || (sName = sName.trim()).length() <= 0)
		{
			throw new WCMException(10,
					I18NMessage.get(PageParameter.class,
							"PageParameter.label11", "参数没有指定Name属性!"));
		}

		String sDesc = _element.attributeValue("desc");
		if (sDesc == null || (sDesc = sDesc.trim()).length() <= 0)
		{
			throw new WCMException(10,
					I18NMessage.get(PageParameter.class,
							"PageParameter.label12", "参数没有指定Desc属性!"));
		}
	}

	/**
	 * 从XML Element中读取Parameter信息
	 * 
	 * @param _element
	 *            Element
	 * @return boolean
	 * @throws WCMException
	 */
	@Override
	public boolean fromXML(Element _element) throws WCMException
	{
		// 1、调用父对象的Shell函数
		super.fromXML(_element);
		// 2、获取参数各项属性
		setDefault(getPropertyAsString("default"));
		setName(getPropertyAsString("name"));
		setDesc(getPropertyAsString("desc"));
		// setType throws for any value outside TYPES_SUPPORTED, including null; default, name and
		// desc are already assigned by then, so a failed load leaves a partly filled object.
		setType(getPropertyAsString("type"));
		// Only the exact string "true" sets the flag; "TRUE", "1" or an absent property all give
		// false. The search flag below follows the same rule.
		setRequired("true".equals(getPropertyAsString("required")));
		// -1 as the fallback keeps an unset limit equal to the field initialisers.
		setMaxLength(getPropertyAsInt("max-length", -1));
		setMinLength(getPropertyAsInt("min-length", -1));
		setMaxValue(getPropertyAsString("max-value"));
		setMinValue(getPropertyAsString("min-value"));

		setSearch("true".equals(getPropertyAsString("search")));
		setSearchOperator(getPropertyAsString("search-operator"));
		setSearchField(getPropertyAsString("search-field"));
		setSearchType(getPropertyAsString("search-type"));
		setExcludeValue(getPropertyAsString("exclude-value"));

		// The result is always true; failures are reported only by exception.
		return true;
	}

	/**
	 * 根据一个XML脚本信息创建一个参数对象
	 * 
	 * @param _elParameter
	 *            Element
	 * @return PageParameter
	 * @throws WCMException
	 */
	public static PageParameter createPageParameterFromXML(
			Element _elParameter) throws WCMException
	{
		// Each call yields a new, unshared instance; if fromXML throws, the partly filled object
		// is dropped along with the exception.
		PageParameter newPageParameter = new PageParameter();
		newPageParameter.fromXML(_elParameter);
		return newPageParameter;
	}

	/**
	 * 判断该类型是否是支持的类型
	 * 
	 * @param _sType
	 *            String
	 * @return boolean
	 */
	private boolean isSupportedType(String _sType)
	{
		// A linear scan over the nine names; a null argument never matches because equals is
		// called on the list entries, not on the argument.
		for (int i = 0; i < TYPES_SUPPORTED.length; i++)
		{
			if (TYPES_SUPPORTED[i].equals(_sType))
				return true;
		}
		return false;
	}

	/**
	 * 是否为搜索条件
	 * 
	 * @return boolean
	 */
	public boolean isSearch()
	{
		return m_bSearch;
	}

	/**
	 * 设置为搜索条件
	 * 
	 * @param search
	 *            boolean
	 */
	public void setSearch(boolean search)
	{
		m_bSearch = search;
	}

	/**
	 * 获取搜索操作符
	 * 
	 * @return String
	 */
	public String getSearchOperator()
	{
		return m_sSearchOperator;
	}

	/**
	 * 设置搜索操作符
	 * 
	 * @param searchOperator
	 *            String
	 */
	public void setSearchOperator(String searchOperator)
	{
		m_sSearchOperator = searchOperator;
	}
	
	/**
	 * Prints String.hashCode for each supported type, which is how the TYPE_..._HASHCODE constants
	 * can be checked.
	 */
	public static void main( String[] args)
	{
		for( int i=0 ; i< TYPES_SUPPORTED.length; i++)
		{
			String type = TYPES_SUPPORTED[i];
			System.out.println( type + ".hashCode:"+type.hashCode());
		}
	}

	/**
	 * @return Returns the searchField.
	 */
	public String getSearchField()
	{
		return m_sSearchField;
	}

	/**
	 * 设置搜索字段
	 * 
	 * @param searchField
	 *            The searchField to set.
	 */
	public void setSearchField(String searchField)
	{
		m_sSearchField = searchField;
	}


	/**
	 * @return Returns the searchType.
	 */
	public String getSearchType()
	{
		return m_sSearchType;
	}

	/**
	 * 设置搜索字段类型
	 * 
	 * @param searchType The searchType to set.
	 */
	public void setSearchType( String searchType)
	{
		m_sSearchType = searchType;
	}
	
	/**
	 * @return Returns the excludeValue.
	 */
	public String getExcludeValue()
	{
		return m_sExcludeValue;
	}

	/**
	 * 设置排除值
	 * 
	 * @param excludeValue The excludeValue to set.
	 */
	public void setExcludeValue(String excludeValue)
	{
		m_sExcludeValue = excludeValue;
	}
}
