/*
 * Holds one calculatedField entry of a manifest; build copies its target, expression and refresh
 * attributes from the element and returns the same object so the call can be chained.
 */
package com.calbedor.components.infoview.extract.manifest;

import org.dom4j.Element;

public class CalculatedField
{
	private String m_sTarget;
	private String m_sExpression;
	private String m_sRefresh;

	CalculatedField build(Element calculatedFieldElement)
	{
		setTarget(calculatedFieldElement.attributeValue("target"));
		setExpression(calculatedFieldElement.attributeValue("expression"));
		setRefresh(calculatedFieldElement.attributeValue("refresh"));
		return this;
	}

	public String getExpression()
	{
		return m_sExpression;
	}

	public void setExpression(String expression)
	{
		m_sExpression = expression;
	}

	public String getRefresh()
	{
		return m_sRefresh;
	}

	public void setRefresh(String refresh)
	{
		m_sRefresh = refresh;
	}

	public String getTarget()
	{
		return m_sTarget;
	}

	public String getRelativeTarget()
	{
		// Strips the first step of an absolute target, so "/root/a/b" becomes "a/b". A target with
		// no second slash, such as "/root", comes back unchanged. The target must be non-null and
		// non-empty for charAt(0).
		if (m_sTarget.charAt(0) == '/') {
			int idx = m_sTarget.indexOf('/', 1);
			if (idx > 0) {
				return m_sTarget.substring(idx + 1);
			}
		}
		return m_sTarget;
	}

	public void setTarget(String target)
	{
		m_sTarget = target;
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer(128);
		buffer.append("CalculatedField::target=").append(m_sTarget);
		buffer.append(",expression=").append(m_sExpression);
		buffer.append(",refresh=").append(m_sRefresh);
		return buffer.toString();
	}
}
