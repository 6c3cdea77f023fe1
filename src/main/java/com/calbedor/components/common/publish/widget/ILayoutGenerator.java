package com.calbedor.components.common.publish.widget;

import com.calbedor.infra.common.WCMException;

public interface ILayoutGenerator
{
	/**
	 * Overload adding a placeholder flag to the two-argument form below.
	 */
	public String generateHtml(Layout oRule,boolean bShowStyle,boolean placeholder) throws WCMException;
	public String generateHtml(Layout oRule, boolean bShowStyle) throws WCMException;
	public void deleteCss(Layout oRule) throws WCMException;
}
