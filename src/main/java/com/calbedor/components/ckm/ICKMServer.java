/*
 * Declares the CKM server service: connection settings and their validation, switches for
 * similarity search, automatic extraction and automatic checking, and the text operations and
 * similarity index upkeep that depend on them. DocumentLCListenerForSIMSearch uses
 * isEnableSimSearch and the index methods.
 */
package com.calbedor.components.ckm;

import com.calbedor.ckm.soap.CollErrorInfoDetail;
import com.calbedor.ckm.soap.TrsCkmSoapClient;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.IServer;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.Reports;

public interface ICKMServer extends IServer {

	/**
	 * One overload validates explicitly given connection values; the other takes no arguments.
	 */
	public Reports validateCKMServer(String serverIP, String serverPort,
			String ckmUsername, String ckmPassword);

	public Reports validateCKMServer();

	public void setCKMServer(String serverIP, String serverPort,
			String ckmUsername, String ckmPassword);

	public void enableCKMService(boolean enableSimSearch,
			boolean enableAutoExtract, boolean enableAutoCheck);

	public String[] extractAbstractAndKeywords(String content)
			throws WCMException;

	/**
	 * 执行相似文档搜索
	 * 
	 * @param docId
	 * @param content
	 */
	public Documents simSearch(int docId, String content);

	public CollErrorInfoDetail[] collateText(String content)
			throws WCMException;

	public void updateSimIndex(Document doc);

	/**
	 * Takes the content apart from the document; the listener passes the changed DOCCONTENT value
	 * here on modify.
	 */
	public void updateSimIndex(int docId, String docContent);

	public void deleteSimIndex(Document doc);

	// 显示设置参数
	public String getCKMServerIP();

	public String getCKMServerPort();

	public String getCKMServerUserName();

	public String getCKMServerPassword();

	public TrsCkmSoapClient getSoapClient() throws WCMException;

	public boolean isEnableSimSearch();

	public boolean isEnableAutoExtract();

	public boolean isEnableAutoCheck();
	
	public boolean isStarted();
	
	public boolean isNeedStartup();
}
