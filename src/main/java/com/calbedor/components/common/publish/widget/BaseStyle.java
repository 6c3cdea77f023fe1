package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;

/**
 * 风格对象的基类：页面风格（PageStyle）、资源风格（ResourceStyle）、内容风格（ContentStyle）
 * 共有的属性（风格名称、描述、缩略图、模板）
 */
public abstract class BaseStyle extends CMSObj
{
	/**
	 * 风格名称
	 */
	public String getStyleName()
	{
		// Every subclass is read through these fixed column names (STYLENAME, STYLEDESC,
		// STYLETHUMB, TEMPLATE); ContentStyle overrides some accessors with the same columns.
		return getPropertyAsString("STYLENAME");
	}

	public boolean setStyleName(String _sStyleName) throws WCMException
	{
		return setProperty("STYLENAME", _sStyleName);
	}

	/**
	 * 风格描述
	 */
	public String getStyleDesc()
	{
		return getPropertyAsString("STYLEDESC");
	}

	public boolean setStyleDesc(String _sStyleDesc) throws WCMException
	{
		return setProperty("STYLEDESC", _sStyleDesc);
	}

	/**
	 * 风格缩略图
	 */
	public String getStyleThumb()
	{
		return getPropertyAsString("STYLETHUMB");
	}

	public boolean setStyleThumb(String _sStyleThumb) throws WCMException
	{
		return setProperty("STYLETHUMB", _sStyleThumb);
	}

	/**
	 * 风格模板
	 */
	public String getTemplate()
	{
		return getPropertyAsString("TEMPLATE");
	}

	public boolean setTemplate(String _sTemplate) throws WCMException
	{
		return setProperty("TEMPLATE", _sTemplate);
	}
}
