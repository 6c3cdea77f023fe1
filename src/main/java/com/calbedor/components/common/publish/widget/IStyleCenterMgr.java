package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import java.util.HashMap;

/**
 * Style operations on page styles and their resource and content styles. Methods that declare
 * Exception instead of WCMException can pass any checked exception to the caller.
 */
public interface IStyleCenterMgr
{
	public String findStyleImageDir(PageStyle oPageStyle) throws WCMException;
	public String createStyleFile(User oOperator, PageStyle pPageStyle) throws Exception;
	public String export(PageStyle pPageStyle) throws Exception;
	public void importCssFile(PageStyle pPageStyle, String cssFileName) throws Exception;
	public void createImgesDir(PageStyle oPageStyle) throws WCMException;
	public void copySystemStyle(User pMetaUser, PageStyle destPageStyle) throws Exception;
	public void saveStyleThumb(String stylethumb) throws Exception;
	/**
	 * copyToAllPageSylte and makePreviewCssContent are overloaded on ResourceStyle and
	 * ContentStyle. Java picks the overload by the argument's static type, so a bare null argument
	 * does not compile.
	 */
	public void copyToAllPageSylte(ResourceStyle destyStyle) throws WCMException;
	public void copyToAllPageSylte(ContentStyle destyStyle) throws WCMException;
	public String makePreviewCssContent(ContentStyle pContentStyle) throws WCMException;
	public String makePreviewCssContent(ResourceStyle pResourceStyle) throws WCMException;
	public String previewStyle(PageStyle pPageStyle, String previewid, String sTemplate, StyleItems pItems, String cssamount) throws WCMException;
	public HashMap findCssFlagUsedStyles(PageStyle oPageStyle, BaseStyle oBaseStyle, String sCssFlag) throws WCMException;
	public HashMap findStyleNameUsedStyles(PageStyle oPageStyle, BaseStyle oBaseStyle, String sStyleName) throws WCMException;
	public void resetStyle(BaseStyle pStyle) throws WCMException;
	public void setResourceStylePrivate(ResourceStyle pResourceStyle) throws WCMException;
	public void setResoruceStylePrivate(ContentStyle pContentStyle) throws WCMException;
	public void delStyleThumb(String stylethumb) throws Exception;
}
