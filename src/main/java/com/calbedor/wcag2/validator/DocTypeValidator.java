/*
 * Checks page HTML for a document type declaration. It supplies a type label, warning text and fix
 * example, each looked up through I18NMessage with a built-in default.
 */
package com.calbedor.wcag2.validator;

import com.calbedor.infra.I18NMessage;

import java.util.HashMap;

public class DocTypeValidator extends AbstractValidator {
	
	protected String m_sType = I18NMessage.get(DocTypeValidator.class, "DocTypeValidator.label1", "W3C规范");
	
	protected Object m_oWarning = I18NMessage.get(DocTypeValidator.class, "DocTypeValidator.label2", "页面没有指定DOCTYPE");

	@Override
	public Object doValid(String content, HashMap cache) {
		// Passes when the text contains "<!DOCTYPE " anywhere, matched case-sensitively and with
		// the trailing space, so a lowercase declaration fails; trimming does not change the
		// result.
		boolean v = content.trim().indexOf("<!DOCTYPE ")!=-1;
		return v?Boolean.TRUE:Boolean.FALSE;
	}

	@Override
	public Object getWarnObj() {
		return m_oWarning;
	}

	@Override
	public String getType() {
		return m_sType;
	}

	/**
	 * Combines localized lead-in text with a fixed, HTML-escaped sample declaration and a
	 * localized link label.
	 */
	protected String m_oExample = I18NMessage.get(DocTypeValidator.class, "DocTypeValidator.label3", "在页面的开始部分指定一个标准的文档类型声明，例如：<br>") +
				"<br>&nbsp;&nbsp;&lt;!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN  http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"&gt;\t<br>"+	
				"<br><a href=\"http://www.w3.org/QA/2002/04/valid-dtd-list.html\" target=\"_blank\">"+I18NMessage.get(DocTypeValidator.class, "DocTypeValidator.label4", "查看")+"</a>"+I18NMessage.get(DocTypeValidator.class, "DocTypeValidator.label5", "全部W3C推荐的文档类型声明.")+"";
	
	@Override
	public Object getExampleObj() {
		return m_oExample;
	}
}
