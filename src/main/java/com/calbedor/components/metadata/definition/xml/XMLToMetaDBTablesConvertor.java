/*
 * Configures the XML-to-object conversion used by the metadata importer. It registers the element
 * names for tables, database fields, views, view fields and field groups against their persistent
 * classes. It also resolves a non-numeric CLASSID value to a class ID, falling back to 0 when no
 * class is found.
 */
package com.calbedor.components.metadata.definition.xml;

import com.calbedor.DreamFactory;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.IClassInfoMgr;
import com.calbedor.components.metadata.definition.MetaDBField;
import com.calbedor.components.metadata.definition.MetaDBTable;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFieldGroup;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.AbstractXmlToObjConverter;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * <p>XML定义转为元数据表定义</p>
 */
public class XMLToMetaDBTablesConvertor extends AbstractXmlToObjConverter
{

	/**
	 * 构造函数
	 * @param iUseOfConvert 转换器用途
	 */
	public XMLToMetaDBTablesConvertor(int iUseOfConvert)
	{
		// The usage value is passed to the base converter; the importer passes 1.
		super(iUseOfConvert);
		// The importer casts each converted object to the class registered for its element, so
		// these pairs must match.
		registPersistentObj("XWCMTABLEINFO",              MetaDBTable.class);
		registPersistentObj("XWCMDBFIELDINFO",            MetaDBField.class);
		registPersistentObj("XWCMVIEWINFO",               MetaView.class);
		registPersistentObj("XWCMVIEWFIELDINFO",          MetaViewField.class);
		registPersistentObj("XWCMMETAVIEWFIELDGROUP",     MetaViewFieldGroup.class);
	}
	
	/**处理某些资源库必须特殊处理的对象基本属性
	 * @param element
	 * @exception com.calbedor.infra.common.WCMException
	 * @return 不需要缺省初始化的属性赋值返回
	 */
	protected Map processSpecialProperties(Element element) throws WCMException
	{
		// The map holds only properties that need a non-default value; an empty map leaves normal
		// initialisation in place.
		Map retMap = new HashMap(1);
		String sPropName = "CLASSID";
		String classid = element.elementTextTrim(sPropName);
		if(CMyString.isEmpty(classid))
			return retMap;
		try
		{
			// A numeric CLASSID such as "12" parses, so the map stays empty and the value is
			// handled by default.
			Integer.parseInt(classid);
			return retMap;
		}
		catch (Exception e)
		{
			//若没有找到，则缺省为0
			IClassInfoMgr oClassInfoMgr = (IClassInfoMgr) DreamFactory.createObjectById("IClassInfoMgr");
			// A non-numeric value is looked up through IClassInfoMgr with a backslash argument.
			ClassInfo oClassInfo = oClassInfoMgr.getClassInfo(classid,"\\");
			// When no class is found, CLASSID becomes 0.
			int iClassId = oClassInfo == null ? 0 : oClassInfo.getId();
			retMap.put(sPropName,new Integer(iClassId));
			return retMap;
		}
	}
}
