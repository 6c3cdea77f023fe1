package com.calbedor.components.wcm.content.persistent;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.calbedor.cms.ContextHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 文档的XML转换器：文档写为WCMDOCUMENT元素（指定的字段），设置了带附件时，文档的附件记录写在其WCMAPPENDIXS子元素中
 * （与DocumentExporter写出、DocumentImporter读入的格式相同）。子类可以改写getChildElement写出其它附带数据。
 */
public class DocumentXmlConverter extends BaseObjToXmlConverter
{
	private boolean m_bWithAppendix = false;

	public DocumentXmlConverter()
	{
		super();
	}

	/**
	 * 是否带出文档的附件记录
	 */
	public boolean isWithAppendix()
	{
		return m_bWithAppendix;
	}

	public void setWithAppendix(boolean _bWithAppendix)
	{
		m_bWithAppendix = _bWithAppendix;
	}

	protected Element[] getChildElement(BaseObj _obj) throws WCMException
	{
		// null means no child elements: either appendixes are turned off or the object is not a
		// Document.
		if (!m_bWithAppendix || !(_obj instanceof Document))
			return null;
		WCMFilter filter = new WCMFilter("", "AppDocId=?", "");
		filter.addSearchValues(_obj.getId());
		Appendixes appendixes = Appendixes.openWCMObjs(ContextHelper.getLoginUser(), filter);
		// A document without appendixes gets no empty WCMAPPENDIXS element.
		if (appendixes.isEmpty())
			return null;
		Element element = DocumentHelper.createElement("WCMAPPENDIXS");
		for (int i = 0; i < appendixes.size(); i++)
		{
			BaseObj appendix = appendixes.getAt(i);
			// Null entries in the collection are skipped.
			if (appendix == null)
				continue;
			element.add(toXmlElement(appendix, null));
		}
		return new Element[] { element };
	}
}
