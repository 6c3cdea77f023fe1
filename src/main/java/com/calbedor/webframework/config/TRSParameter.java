/*
 * Base for parameters read from XML. fromXML checks the element with the subclass's
 * validXMLElement, copies each attribute into a property table under its lowercased name with its
 * value trimmed, and then calls the subclass's validValue. The typed getters read that table back.
 * They return null or the caller's default when a property is absent, and throw CMyException code
 * 2 when a value cannot be converted.
 */
package com.calbedor.webframework.config;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Description: 读取参数信息
 */
public abstract class TRSParameter{
	//	定义的所有属性都存在这里面;
	private Hashtable m_hProperty=null;
	
	public TRSParameter(){
		m_hProperty=new Hashtable();
	}
	/**
	* 返回所有属性名的枚举类型。
	* 
	* @return java.util.Enumeration
	*/
	public Enumeration getKeys(){
		return m_hProperty.keys();
	}
	//	验证输入的XML Element是否正确。
	protected abstract void validXMLElement(Element element) 
		throws CMyException;
	/**
	* 从一个根据节点定义读取新的参数。
	 * @param element
	 * @return boolean
	 * @throws CMyException
	 */
	public boolean fromXML(Element element)
	throws CMyException{
		if  (element ==null){
			throw new CMyException(10, I18NMessage.get(TRSParameter.class,"TRSParameter.label1","没有指定参数属性节点!"));
		}
		validXMLElement(element);
	
		List listAttrs=element.attributes();//or attributeIterator()
		// An element with no attributes returns false without calling validValue.
		if((listAttrs==null) || (listAttrs.size()==0)) return false;
					
		//read other Attributes to Hashtable
		Attribute objAttr=null;
		boolean bRet=false;
		try{
			for(int i=0;i<listAttrs.size();i++){
				objAttr=(Attribute)listAttrs.get(i);
				if(objAttr==null) continue;
				// bRet becomes true only when some attribute replaced a value already stored under
				// the same lowercased name.
				if((setPropertyWithString(objAttr.getName(),objAttr.getValue())))
					bRet=true;										
			}//end for
	
		}
		catch(Exception ex){
			// Any failure while storing attributes is wrapped in CMyException code 1 naming the
			// concrete class.
			throw new CMyException(1,I18NMessage.get(TRSParameter.class,"TRSParameter.label2","导入XML DOM Element数据失败(")+getClass().getName()+".fromXML)",ex);
		}

		validValue();
		return bRet;
	}
	//////////////////////////////////////////////////
	//	验证数据的合法性
	protected abstract void validValue()
	throws CMyException;

	/**
	* 设定参数的属性信息。
	* 注意大小写属性。在存储的时候全部处理成小写。
	* @param p_sName
	* @param p_sValue
	* @return boolean
	*/
	public boolean setPropertyWithString(String p_sName,String p_sValue){
		String sValue;
		// Blank values are dropped and leave any earlier value in place. The method returns true
		// only if put displaced an existing value, for example when Type is stored after type.
		if((p_sValue==null) || ((sValue=p_sValue.trim()).length()==0))
			return false;
		//Lowercase the Attribute Name!!!
		return(m_hProperty.put(p_sName.toLowerCase(),sValue)!=null);
	}
	public Object getProperty(String p_sName){return m_hProperty.get(p_sName.toLowerCase());}

	/**
	 * 如果为空，返回null
	* @param p_sName
	* @return String
	*/
	public String getPropertyAsString(String p_sName){
		Object obj=getProperty(p_sName);
		if(obj==null) return null;
		return (String)obj;
	}
	/**
	 * 如果为空，返回null
	* @param p_sName
	* @return CMyDateTime
	* @throws CMyException
	*/
	public CMyDateTime getPropertyAsDateTime(String p_sName) throws CMyException{
		Object obj=getProperty(p_sName);
		if(obj==null) return null;
		CMyDateTime oDateTime=new CMyDateTime();
		try{
			oDateTime.setDateTimeWithString((String)obj);
			return oDateTime;
		}
		catch(Exception ex){
			throw new CMyException(2, I18NMessage.get(TRSParameter.class,"TRSParameter.label3","属性格式不是日期型！[")+obj+"]");		
		}
	}
	/**
	 * 如果为空，返回默认值
	* @param p_sName
	* @param v
	* @return long
	* @throws CMyException
	*/
	public long getPropertyAsLong(String p_sName, long v) throws CMyException{
		Object obj=getProperty(p_sName);
		if(obj==null) return v;
		try{
			return Long.parseLong(obj.toString());
		}
		catch(Exception ex){
			throw new CMyException(2, I18NMessage.get(TRSParameter.class,"TRSParameter.label4","属性格式不是长整型！[")+obj+"]");		
		}
	}
	public int getPropertyAsInt(String propertyName, int def) throws CMyException{
		Object obj=getProperty(propertyName);
		if (obj==null) return def;
		try{
			return Integer.parseInt(obj.toString());
		}catch(Exception ex){
			throw new CMyException(2, I18NMessage.get(TRSParameter.class,"TRSParameter.label5","属性格式不是整型！[")+obj+"]");
		}
	}
	/**
	* 获取一个布尔值，注意，如果def=true ,getPropertyAsInt中返回1就是true;
	*		def=false , getPropertyAsInt中返回0就是false.
	* @param propertyName
	* @param def
	* @return boolean
	* @throws CMyException
	*/
	public boolean getPropertyAsBoolean(String propertyName,boolean def) throws CMyException
	{
		// The default maps to 1 or 0, and any non-zero integer counts as true, so "2" gives true.
		// Non-integer text such as true throws CMyException code 2.
		return (getPropertyAsInt(propertyName,(def)?1:0))!=0;
	}	
	public static void main(String[] args){}
}
