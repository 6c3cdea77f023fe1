package com.calbedor.components.infoview.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

/**
 * 表单枚举配置：每个表单（按表单ID）的数据项枚举和联动枚举，读自XML文件：
 * <pre>
 * &lt;ENUMS&gt;
 *   &lt;INFOVIEW ID="12"&gt;
 *     &lt;ENUM KEY="sex" SPLITBY="," VALUESPLITBY="~" CACHEKEY="sex12"&gt;&lt;![CDATA[置标模板]]&gt;&lt;/ENUM&gt;
 *     &lt;LINKEDENUM CACHEKEY="area12"&gt;&lt;![CDATA[置标模板]]&gt;&lt;/LINKEDENUM&gt;
 *   &lt;/INFOVIEW&gt;
 * &lt;/ENUMS&gt;
 * </pre>
 * 元素和属性名称不区分大小写；没有配置文件时为空配置。
 */
public class EnumsConfig
{
	private static final Logger s_logger = Logger.getLogger(EnumsConfig.class);

	/** 表单ID -> EnumCreator[] */
	private Map m_hEnumCreators = new HashMap();

	/** 表单ID -> LinkedEnumCreator */
	private Map m_hLinkedEnums = new HashMap();

	/**
	 * 读取枚举配置文件
	 * @param _sFile 配置文件路径；为空或文件不存在时返回空配置
	 * @throws WCMException 文件无法解析时抛出
	 */
	public static EnumsConfig build(String _sFile) throws WCMException
	{
		EnumsConfig oConfig = new EnumsConfig();
		// A missing path or file only logs a warning. Every lookup on the empty config then
		// returns null.
		if (CMyString.isEmpty(_sFile) || !new File(_sFile).isFile())
		{
			s_logger.warn("infoview enums config file not found: " + _sFile);
			return oConfig;
		}
		Document oDoc = null;
		try
		{
			SAXReader oReader = new SAXReader();
			// A file containing a DOCTYPE fails to parse and is reported as a WCMException.
			oReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			oDoc = oReader.read(new File(_sFile));
		} catch (Exception ex)
		{
			throw new WCMException(I18NMessage.get(EnumsConfig.class, "EnumsConfig.label1",
					"读取表单枚举配置文件出错：") + _sFile, ex);
		}
		for (Iterator it = oDoc.getRootElement().elementIterator(); it.hasNext();)
		{
			Element eView = (Element) it.next();
			// Only INFOVIEW children of the root are read; other elements are ignored.
			if (!"INFOVIEW".equalsIgnoreCase(eView.getName()))
				continue;
			// A missing or non-numeric ID becomes 0. A later INFOVIEW with the same ID replaces
			// the earlier entries.
			int nViewId = parseInt(attr(eView, "ID"));
			List lstCreators = new ArrayList();
			for (Iterator itChild = eView.elementIterator(); itChild.hasNext();)
			{
				Element eChild = (Element) itChild.next();
				String sName = eChild.getName();
				if ("ENUM".equalsIgnoreCase(sName))
				{
					lstCreators.add(new EnumCreator(attr(eChild, "KEY"), eChild.getText(),
							attr(eChild, "CACHEKEY"), attr(eChild, "SPLITBY"), attr(eChild, "VALUESPLITBY")));
				} else if ("LINKEDENUM".equalsIgnoreCase(sName))
				{
					// Only the last LINKEDENUM of a view is kept.
					oConfig.m_hLinkedEnums.put(Integer.valueOf(nViewId),
							new LinkedEnumCreator(eChild.getText(), attr(eChild, "CACHEKEY")));
				}
			}
			// A view with no ENUM gets no entry, so getEnumCreators returns null rather than an
			// empty array.
			if (!lstCreators.isEmpty())
				oConfig.m_hEnumCreators.put(Integer.valueOf(nViewId),
						lstCreators.toArray(new EnumCreator[lstCreators.size()]));
		}
		return oConfig;
	}

	/**
	 * @return 表单的数据项枚举定义，没有时为null
	 */
	public EnumCreator[] getEnumCreators(int _nInfoViewId)
	{
		return (EnumCreator[]) m_hEnumCreators.get(Integer.valueOf(_nInfoViewId));
	}

	/**
	 * @return 表单的联动枚举定义，没有时为null
	 */
	public LinkedEnumCreator getLinkedEnums(int _nInfoViewId)
	{
		return (LinkedEnumCreator) m_hLinkedEnums.get(Integer.valueOf(_nInfoViewId));
	}

	private static String attr(Element _element, String _sName)
	{
		for (Iterator it = _element.attributeIterator(); it.hasNext();)
		{
			org.dom4j.Attribute oAttr = (org.dom4j.Attribute) it.next();
			// Attribute names match case-insensitively and the first match wins. A missing
			// attribute gives null.
			if (_sName.equalsIgnoreCase(oAttr.getName()))
				return oAttr.getValue();
		}
		return null;
	}

	private static int parseInt(String _sValue)
	{
		try
		{
			// Null or malformed input, including a missing attribute, gives 0.
			return Integer.parseInt(_sValue.trim());
		} catch (Exception ex)
		{
			return 0;
		}
	}
}
