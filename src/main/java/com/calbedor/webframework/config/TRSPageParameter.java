/*
 * Describes one page parameter read from an XML element: its name, description, type, default,
 * length and value limits, search settings and excluded values. fromXML first lets TRSParameter
 * validate the element and store its attributes as lowercase-keyed properties, then copies those
 * properties into the typed fields here. The default can be read back as int, long, float, double,
 * boolean or date. Most of these readers fall back to the caller's value when the default is
 * absent or unparsable. getSearchExpress turns the search settings into a query fragment with ?
 * placeholders.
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
 * Description: 读取页面参数信息
 */
public class TRSPageParameter extends TRSParameter{
	private static Logger logger=Logger.getLogger(TRSPageParameter.class);
	//基本属性
	private String m_sName;
	private String m_sDesc;
	private boolean m_bRequired;
	private String m_sType;
	private String m_sDefault;
	//	最大长度、最小长度
	private int m_nMaxLength=-1;
	private int m_nMinLength=-1;
	
	//字符串最大值。
	private String m_sMaxValue;
	//字符串最小值
	private String m_sMinValue;
	//	查询用参数属性
	private boolean m_bSearch;
	private String m_sSearchOperator;
	private String m_sSearchField;
	private String m_sSearchType;
	
	//排除值，以逗号分隔
	private String m_sExcludeValue;
	public boolean isRequired(){
		return m_bRequired;
	}
	public void setRequired(boolean p_bRequired){
		m_bRequired=p_bRequired;
	}
	public String getType(){
		// Defaults to "string" when no type was set; fromXML passes null when the attribute is
		// absent, and setType keeps it null.
		if (m_sType ==null) return "string";
		return m_sType;
	}
	public void setType(String p_sType) throws CMyException{
		// The match ignores case against the supported list, and only afterwards is the value
		// lowercased; a missing type stays null.
		if (p_sType == null || isSupportedType(p_sType)){
			m_sType=(p_sType == null) ? null : p_sType.toLowerCase();
		}
		else{
			//	数据类型无效！
			throw new CMyException(10, I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label1","类型[")+p_sType+I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label2","]无效!"));
		}
	}
	public String getDesc(){
		return m_sDesc;
	}
	public void setDesc(String p_sDesc){
		m_sDesc=p_sDesc;
	}
	public String getName(){
		return m_sName;
	}
	public void setName(String p_sName){
		m_sName=p_sName;
	}
	public int getMaxLength(){
		return m_nMaxLength;
	}
	public void setMaxLength(int p_nMaxLength){
		m_nMaxLength=p_nMaxLength;
	}
	public int getMinLength(){
		return m_nMinLength;
	}
	public void setMinLength(int p_nMinLength){
		m_nMinLength=p_nMinLength;
	}
	public String getDefault(){
		return m_sDefault;
	}
	/**
	* Get Parameter Default Value
	* 
	* @return int
	*/
	public int getDefaultAsInt(int v){
		// Returns v when there is no default or it is not a valid int. A parse failure is logged,
		// not thrown: default "12a" with v=5 gives 5.
		if (getDefault() ==null) return v;
		try{
			return Integer.parseInt(getDefault());
		}catch(Exception ex){
			logger.error(I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label3","参数[")+getName()+I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label4","]的默认值[")+getDefault()+I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label5","]不能转换为整型!"),ex);
		}
		return v;
	}
	/**
	* Get Parameter Default Value
	* 
	* @return long
	*/
	public long getDefaultAsLong(long v){
		if (getDefault() ==null) return v;
		try{
			return Long.parseLong(getDefault());
		}catch(Exception ex){
			logger.error(I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label3","参数[")+getName()+I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label4","]的默认值[")+getDefault()+I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label6","]不能转换为长整型!"),ex);
		}
		return v;
	}
	/**
	* Get Parameter Default Value
	* 
	* @return float
	*/
	public float getDefaultAsFloat(float v){
		// As with the int and long readers, a parse failure is logged and v is returned.
		if (getDefault() ==null) return v;
		try{
			return Float.parseFloat(getDefault());
		}catch(Exception ex){
			logger.error(I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label3","参数[")+getName()+I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label4","]的默认值[")+getDefault()+I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label7","]不能转换为浮点数!"),ex);
		}
		return v;
	}
	/**
	* Get Parameter Default Value
	* @return bool
	*/
	public boolean getDefaultAsBoolean(boolean v){
		if (getDefault() ==null) return v;
		// true, false
		if ("true".equals(getDefault())){
			return true;
		}
		else if ("false".equals(getDefault())){
			return false;
		}
		// 1, 0;
		try{
			return (getDefaultAsInt(0) ==1);
		}catch(Exception ex){
			logger.error(I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label3","参数[")+getName()+I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label4","]的默认值[")+getDefault()+I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label8","]不能转换为布尔型!"),ex);
		}
		return v;
	}
	/**
	* Get Parameter Default Value
	* 
	* @return double
	*/
	public double getDefaultAsDouble(double v){
		if (getDefault() ==null) return v;
		try{
			return Double.parseDouble(getDefault());
		}catch(Exception ex){
			logger.error(I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label3","参数[")+getName()+I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label4","]的默认值[")+getDefault()+I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label9","]不能转换为双精度数!"),ex);
		}
		return v;
	}
	/**
	* Get Parameter Default Value
	* 
	* @return CMyDateTime
	* @throws CMyException
	*/
	public CMyDateTime getDefaultAsDateTime() throws CMyException{
		// Unlike the numeric readers, a default that cannot be parsed as a date throws
		// CMyException code 2 instead of being logged.
		if(getDefault()==null) 
			return null;
		try{
			CMyDateTime oDateTime=new CMyDateTime();
			oDateTime.setDateTimeWithString(getDefault());
			return oDateTime;
		}
		catch(Exception ex){
			throw new CMyException(2, I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label3","参数[")+getName()+I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label4","]的默认值[")+getDefault()+I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label10","]不能转换为时间类型!"),ex);
		}
	}
	public void setDefault(String p_sDefault){
		m_sDefault=p_sDefault;
	}
	public String getMaxValue(){
		return m_sMaxValue;
	}
	public void setMaxValue(String p_sMaxValue){
		m_sMaxValue = p_sMaxValue;
	}
	public String getMinValue(){
		return m_sMinValue;
	}
	public void setMinValue(String p_sMinValue){
		m_sMinValue =p_sMinValue;
	}
	//////////////////////////////////////////////////////////////
	protected void validXMLElement(Element p_eleParam) throws CMyException{
		String name=p_eleParam.attributeValue("name");
		// Both name and desc must be present and non-blank after trimming. Otherwise CMyException
		// code 10 is thrown before any attribute is stored.
		if((name==null) ||( (name=name.trim()).length()<=0))
			throw new CMyException(10, I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label11","参数没有指定Name属性!"));
		String desc=p_eleParam.attributeValue("desc");
		if((desc==null) ||( (desc=desc.trim()).length()<=0))
			throw new CMyException(10, I18NMessage.get(TRSPageParameter.class,"TRSPageParameter.label12","参数没有指定Desc属性!"));
	}
	public boolean fromXML(Element element) throws CMyException{
		//	Get parameter Attributes;
		super.fromXML(element);

		// Properties are keyed in lowercase by TRSParameter, so an attribute written as Default or
		// DEFAULT is still found here.
		setDefault(getPropertyAsString("default"));
		setName(getPropertyAsString("name"));
		setDesc(getPropertyAsString("desc"));
		// setType throws CMyException for a type not in the supported list, so an invalid type
		// aborts fromXML part way through.
		setType(getPropertyAsString("type"));
		// Only the exact string true turns this flag or the search flag on; TRUE or 1 leave them
		// false.
		setRequired("true".equals(getPropertyAsString("required")));
		// A non-integer max-length or min-length makes getPropertyAsInt throw CMyException code 2.
		setMaxLength(getPropertyAsInt("max-length", -1));
		setMinLength(getPropertyAsInt("min-length", -1));
		setMaxValue(getPropertyAsString("max-value"));
		setMinValue(getPropertyAsString("min-value"));
	
		setSearch("true".equals(getPropertyAsString("search")));
		setSearchOperator(getPropertyAsString("search-operator"));
		setSearchField(getPropertyAsString("search-field"));
		setSearchType(getPropertyAsString("search-type"));

		setExcludeValue(getPropertyAsString("exclude-value"));

		return true;
	}
	/**
	* 初始化一个TRS页面参数。
	* @param element
	* @return TRSPageParameter
	* @throws CMyException
	*/
	public static TRSPageParameter createPageParameterFromXML(Element element) throws CMyException{
		// The boolean result of fromXML is ignored; the parameter is returned whenever no
		// exception is thrown.
		TRSPageParameter oParameter=new TRSPageParameter();
		oParameter.fromXML(element);
		return oParameter;
	}
	///////////////////////////////////////////////////
	/**
	* 判断传入的参数类型是否在支持的类型之列
	* 
	* @param p_sType
	* @return boolean
	*/
	private boolean isSupportedType(String p_sType){
		int i;
		for (i=0; i<FrameworkConstants.DATA_TYPES_SUPPORTED.length; i++){
			// The match ignores case, so "String" passes and setType then stores it lowercased.
			if (FrameworkConstants.DATA_TYPES_SUPPORTED[i].equalsIgnoreCase(p_sType))
				return true;
		}
		return false;
	}

	/*
	* 根据类型得到其查询表达式部分
	*/
	public String getSearchExpress(int p_nCount){
		String exp=null;
		//	取得参数真实对应的字段
		String val=getSearchOperator();		
		String field=getSearchField();		
		// A blank or missing search-field falls back to the parameter name as the field.
		if ((field ==null) ||( (field=field.trim()).length() ==0)) field=getName();		
		// getType never returns null, so a parameter with no type is switched on the type getType
		// defaults to.
		switch(getType().toLowerCase().hashCode()){
		case -891985903:// "string"
			// The default operator here is like. An operator containing the letters in anywhere,
			// such as in or not in, takes the list form below instead.
			if (val ==null)	val="like";
			if ((p_nCount >1) && (val.toLowerCase().indexOf("in") <0))
			{
				// Several values become one clause each, joined with and. For example, field
				// title, operator like and count 2 give "(title like ? ) and (title like ? )". The
				// buffer capacity is only a sizing hint.
				StringBuffer buff=new StringBuffer(p_nCount*(field.length()+val.length()+10));
				for (int i=0; i<p_nCount; i++){
					buff.append("(" + field + ' ' + val + " ? " + ")");
					buff.append(" and ");
				}
				// Strips the trailing " and " (five characters) left by the last loop pass.
				buff.setLength(buff.length() - 5);
				return buff.toString();
			}
			else if ((p_nCount <=1)&& (val.toLowerCase().indexOf("in") <0)){
					exp=field+ ' ' + val + " ? ";
			}
			else{
				// List form: operator in and count 3 give "title in (?, ?, ?)".
				for (int i=0; i<p_nCount; i++){					
					if (exp ==null){
						exp=field + ' ' + val + " (?";
					}
					else
					{
						exp+=", ?";
					}
				}
				exp+=")";				
			}
			
			return exp;
		default:
			// Other types default to =, giving for example "id =?" with no space before the
			// placeholder. This branch ignores p_nCount.
			if (val ==null) val="=";
			return field + ' ' + val + '?';
		}
	}

	//	parameter for searching ...
	/*
	* @return search
	*/
	public boolean isSearch(){
		return m_bSearch;
	}
	/**
	* @param search 要设置的 search。
	*/
	public void setSearch(boolean search){
		m_bSearch=search;
	}
	/**
	* @return searchOperator
	*/
	public String getSearchOperator(){
		return m_sSearchOperator;
	}
	/**
	* @param searchOperator 要设置的 searchOperator。
	*/
	public void setSearchOperator(String searchOperator){
		m_sSearchOperator=searchOperator;
	}
	/**
	* @return searchField
	*/
	public String getSearchField(){
		return m_sSearchField;
	}
	/**
	* @param searchField 要设置的 searchField。
	*/
	public void setSearchField(String searchField){
		m_sSearchField=searchField;
	}
	/**
	* @return searchType
	*/
	public String getSearchType(){
		return m_sSearchType;
	}
	/**
	* @param searchType 要设置的 searchType。
	*/
	public void setSearchType(String searchType){
		m_sSearchType=searchType;
	}
	public String getExcludeValue(){return m_sExcludeValue;}
	
	/**
	 * Split from m_sExcludeValue on commas by setExcludeValue. It stays null until a non-null
	 * exclude value is set.
	 */
	private String pExcludeValue[] = null;
	/**
	 * 判断参数被输入的值是否需要被排除在外
	 * @param value
	 * @return boolean
	 */
	public boolean isExcludeValue(String value){
	 	if(this.pExcludeValue == null) return false;
	 	for (int i = 0; i < pExcludeValue.length;i ++){
	 		// Comparison is exact and case-sensitive; a null value matches only a null entry.
	 		if (value == null ? pExcludeValue[i] == null : value.equals(pExcludeValue[i])) return true;
	 	}
	 	return false;
	}
	public void setExcludeValue(String excludeValue){
		m_sExcludeValue=excludeValue;
		if (m_sExcludeValue != null) this.pExcludeValue = CMyString.split(this.m_sExcludeValue,",");
	}

	protected void validValue(){}
	
	public boolean isSelectFields(){
		// Assumes a name has been set. After fromXML it always has been, because validXMLElement
		// rejects a missing name.
		return m_sName.trim().equalsIgnoreCase("SelectFields");
	}

	public boolean isFromTable(){
		return m_sName.trim().equalsIgnoreCase("FromTable");
	}
	
	public boolean isOrderBy()
	{
		// Writes the trimmed name back to the field as a side effect. Both OrderBy and OrderType
		// count, ignoring case.
		m_sName = m_sName.trim();
		return (m_sName.equalsIgnoreCase("OrderBy")
				|| m_sName.equalsIgnoreCase("OrderType")	
		);
	}
}
