package com.calbedor.components.metadata.web;

import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * 生成视图字段的HTML片段：取字段模板中该字段类型的模板内容。
 * 模板内容中的置标（如TRS_VIEWFIELD）由调用者以该字段为宿主解析。
 */
public class HTMLMaker {
	private MetaViewField m_oViewField = null;

	private FieldTemplate m_oFieldTemplate = null;

	public void setViewField(MetaViewField _oViewField) {
		m_oViewField = _oViewField;
	}

	public void setFieldTemplate(FieldTemplate _oFieldTemplate) {
		m_oFieldTemplate = _oFieldTemplate;
	}

	/**
	 * @return 字段的HTML模板内容
	 * @throws WCMException 没有设置字段或模板或模板内容读取失败时
	 */
	public String makeHTML() throws WCMException {
		// The field is checked before the template so that later messages can name the field.
		if (m_oViewField == null) {
			throw new WCMException(I18NMessage.get(HTMLMaker.class, "HTMLMaker.label1", "没有指定要生成HTML的视图字段！"));
		}
		if (m_oFieldTemplate == null) {
			throw new WCMException(I18NMessage.get(HTMLMaker.class, "HTMLMaker.label2", "没有指定视图字段的模板类型！")
					+ "[" + m_oViewField + "]");
		}
		String sHtml = m_oFieldTemplate.getTemplateContent(m_oViewField);
		// Null template content is reported as a read failure and never returned to the caller.
		if (sHtml == null) {
			throw new WCMException(I18NMessage.get(HTMLMaker.class, "HTMLMaker.label3", "读取视图字段的模板内容失败！")
					+ "[" + m_oViewField + "]");
		}
		return sHtml;
	}
}
