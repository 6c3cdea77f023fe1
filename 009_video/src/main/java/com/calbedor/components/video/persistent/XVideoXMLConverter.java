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
		// If the lookup fails, the error is only printed, and listOfXVideo keeps the value from
		// the previous call on this converter.
		try {
			listOfXVideo = xVideoMgr.findXVideos(document);
		} catch (WCMException e) {
			e.printStackTrace();
		}
		m_converter = new ObjToXmlConverter();
		try {
			element = m_converter.toXmlElement(listOfXVideo, null);
		} catch (WCMException e) {
			e.printStackTrace();
		}
		// Always exactly one element. It may be null if the conversion failed on the first use.
		return new Element[] { element }; // 单元素
	}
}
