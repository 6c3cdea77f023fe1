/*
 * Lazily creates one shared instance under a class-level lock and returns, as its template folder,
 * app/document/fragment/ beneath the WCM_PATH init property, after CMyString.setStrEndWith has
 * been applied with the platform separator.
 */
package com.calbedor.components.web.document;

import com.calbedor.components.web.BaseFieldHTMLParser;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import java.io.File;

public class DocumentFieldHTMLParser extends BaseFieldHTMLParser 
{
	private static DocumentFieldHTMLParser parser = null;
	private DocumentFieldHTMLParser()
	{
	}
	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public synchronized static DocumentFieldHTMLParser getInstance()
	{
		if(parser==null)
			parser = new DocumentFieldHTMLParser();
		return parser;
	}
	public String getTemplatePath()throws WCMException
	{
		String strPath = CMyString.setStrEndWith(ConfigServer.getServer().getInitProperty("WCM_PATH"),File.separatorChar);
		return strPath + "app/document/fragment/";
	}
	
}
