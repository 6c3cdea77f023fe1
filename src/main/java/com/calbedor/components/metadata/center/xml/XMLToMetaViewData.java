package com.calbedor.components.metadata.center.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.AbstractXmlToObjConverter;
import com.calbedor.infra.persistent.BaseObj;

/**
 * <p>元数据视图数据（MetaViewData）XML的解析器，与MetaViewDataToXML相对</p>
 * 导出时特殊字段（附件、分类法、HTML等类型）的属性节点下带有REALVALUE子节点，保存的是
 * 数据库中的真实值；导入时对这样的属性取REALVALUE作为属性值，其它属性按缺省方式设置。
 */
public class XMLToMetaViewData extends AbstractXmlToObjConverter
{
	private static final String TAG_REAL_VALUE = "REALVALUE";

	/**
	 * 视图数据的节点名（MetaViewDataToXML导出时所用）对应MetaViewData
	 * @param _nImportType 导入方式（交给AbstractXmlToObjConverter，决定已有对象的处理）
	 */
	public XMLToMetaViewData(int _nImportType)
	{
		super(_nImportType);
		// Elements named "MetaViewData" are built as MetaViewData objects.
		registPersistentObj("MetaViewData", MetaViewData.class);
	}

	/**
	 * 视图数据的表由导入器之后设置的视图（setView）决定，此前没有表可按字段类型转换：属性值按字符串保存
	 */
	protected void setProperty(BaseObj _currObj, String _sName, String _sValue) throws WCMException
	{
		// Without a table no field types are known, so the raw string is stored.
		if (_currObj instanceof MetaViewData && ((MetaViewData) _currObj).getDbTableName() == null)
			_currObj.setProperty(_sName, _sValue);
		else
			super.setProperty(_currObj, _sName, _sValue);
	}

	/**
	 * @param _element 对象的属性节点
	 * @return 属性名称（大写） -> 真实值；没有特殊属性时为空Map
	 */
	protected Map processSpecialProperties(Element _element) throws WCMException
	{
		Map hmResult = new HashMap();
		if (_element == null)
			return hmResult;
		for (Iterator it = _element.elementIterator(); it.hasNext();)
		{
			Element eProperty = (Element) it.next();
			// Only a direct REALVALUE child marks a special property.
			Element eRealValue = eProperty.element(TAG_REAL_VALUE);
			if (eRealValue == null)
				continue;
			// Names are upper-cased: <title><REALVALUE>x</REALVALUE></title> gives "TITLE" -> "x".
			// A later property with the same name overwrites an earlier one.
			hmResult.put(eProperty.getName().toUpperCase(), eRealValue.getText());
		}
		return hmResult;
	}
}
