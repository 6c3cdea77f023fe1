package com.calbedor.components.video.persistent;

import com.calbedor.components.video.domain.WCMContextHelper;
import com.calbedor.components.video.domain.XVideoMgr;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.DocumentXmlConverter;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.ObjToXmlConverter;

import java.util.List;

import org.dom4j.Element;

/**
 * Adds the document's videos as one child element to the document XML.
 */
public class XVideoXMLConverter extends DocumentXmlConverter {
	private ObjToXmlConverter m_converter;
	List listOfXVideo;
	Element element;

	@Override
	protected Element[] getChildElement(BaseObj _baseObj) {
		XVideoMgr xVideoMgr = WCMContextHelper.getXVideoMgr();
		Document document = (Document) _baseObj;
		// If the lookup fails, the error is printed and a null element is returned.
		try {
			listOfXVideo = xVideoMgr.findXVideos(document);
		} catch (WCMException e) {
			e.printStackTrace();
			return new Element[] { null };
		}
		m_converter = new ObjToXmlConverter();
		try {
			element = m_converter.toXmlElement(listOfXVideo, null);
		} catch (WCMException e) {
			e.printStackTrace();
			element = null;
		}
		// Always exactly one element. It is null if the lookup or the conversion failed.
		return new Element[] { element }; // 单元素
	}
}
