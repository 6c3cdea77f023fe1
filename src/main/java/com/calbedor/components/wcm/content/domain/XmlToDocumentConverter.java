package com.calbedor.components.wcm.content.domain;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.AbstractXmlToObjConverter;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * 导入文档时把XML（DocumentExporter导出的格式）转换为文档、附件等对象。
 * 文档的栏目元素DOCCHANNEL带有栏目名属性ChnlName时，记下文档Id与栏目名的对应
 * （Doc_ChannelName），以便按栏目名导入。
 */
public class XmlToDocumentConverter extends AbstractXmlToObjConverter {
	/** 栏目名属性 */
	public static final String ATTR_CHANNEL_NAME = "ChnlName";

	/**
	 * 导入数据中的文档Id(String) -> 原栏目名
	 */
	public Map Doc_ChannelName = new HashMap();

	public XmlToDocumentConverter(int _nImportType) {
		super(_nImportType);
	}

	/**
	 * 记录文档的原栏目名；没有特殊属性需要另行设置
	 */
	protected Map processSpecialProperties(Element _eleProperties)
			throws WCMException {
		Element eleDocId = _eleProperties.element("DOCID");
		Element eleChannel = _eleProperties.element("DOCCHANNEL");
		// No entry is made when DOCID or DOCCHANNEL is missing or ChnlName is empty. A repeated
		// DOCID overwrites the earlier name.
		if (eleDocId != null && eleChannel != null) {
			String sChnlName = eleChannel.attributeValue(ATTR_CHANNEL_NAME);
			if (sChnlName != null && sChnlName.length() > 0) {
				Doc_ChannelName.put(eleDocId.getTextTrim(), sChnlName);
			}
		}
		// An empty map means no extra properties are set on the imported object.
		return new HashMap(0);
	}
}
