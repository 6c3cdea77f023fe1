/*
 * Decides whether a document should be backed up automatically and, when it should, hands it to a
 * DocBakMgr found through DreamFactory. It also saves, reads and deletes a site's AutoBakConfig
 * records. A backup needs all of these: DOCVERSION not being changed, a channel on the document, a
 * config on the channel's site whose operation types contain the operation code, and a document
 * status the config lists as saveable. The one-argument autoBakDocument uses operation code 10.
 * When a site has several configs, the one with the highest AUTOBAKCONFIGID is used.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.AutoBakConfig;
import com.calbedor.components.wcm.content.persistent.AutoBakConfigs;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;

/**
 * <b>概述: </b>
 * 本类是文档自动备份服务的实现类。<br>
 * 实现具体的 “自动保存” 功能，同时实现自动保存配置的保存、查询和删除操作。
 * 
 * @see AutoBakConfig
 * @see AutoBakConfigs
 */
public class AutoDocBakMgr {
	
	/**
	 * 日志对象.
	 */
	private static Logger m_oLogger = Logger.getLogger(AutoDocBakMgr.class);		
	
	/**
	 * 获取登录用户
	 * @return
	 * @throws WCMException 1001-未登录或超时
	 */
	private User getLoginUser() throws WCMException {
		// A null login user means no session, reported as code 1001; this check applies to every
		// config read and write.
		User oUser = ContextHelper.getLoginUser();
		if (oUser == null) {
			throw new WCMException(1001,I18NMessage.get(
					AutoDocBakMgr.class,"AutoDocBakMgr.label1","\u7528\u6237\u672a\u767b\u5f55\u6216\u767b\u5f55\u8d85\u65f6!"));

		}
		return oUser;
	}
	/**
	 * 断言 对象，判断对象是否为空
	 * @param obj
	 * @throws WCMException 10-对象为空
	 */
	private void assertNotNull(BaseObj obj) throws WCMException {
		if (obj == null)
			throw new WCMException(10,I18NMessage.get(
					AutoDocBakMgr.class,"AutoDocBakMgr.label2","\u65e0\u6548\u7684\u5bf9\u8c61[null],\u65e0\u6cd5\u5b8c\u6210\u64cd\u4f5c!"));
	}
	/**
	 * 验证文档是否需要自动备份：站点配置中需包含该操作类型，
	 * 且文档的状态是可以进行文档备份的文档状态
	 * @param document 文档对象
	 * @param operType 操作类型
	 * @return
	 * @throws WCMException 当对象为空时
	 */
	private boolean isValidForAutoBak(Document document,int operType) throws WCMException{		
		assertNotNull(document);
		Channel channel = document.getChannel();
		if(channel == null){
			return false;
		}
		// If the channel's site is not found, getAutoSaveConfig throws code 10 through
		// assertNotNull instead of returning false.
		AutoBakConfig config = this.getAutoSaveConfig(WebSite.findById(channel.getSiteId()));
		// 没有配置备份信息
		if(!isValidOperType(config, operType)){
			return false;
		}
		Status statusDoc = document.getStatus();
		// 当前对象的status并未在允许备份的范围之中
		if (config.getCanSavedDocStatus(getLoginUser()).indexOf(statusDoc) < 0) {
			return false;
		} else {
			return true;
		}	
	}
	
	/**
	 * 判断操作类型是否在允许备份的范围之中
	 * @param config 
	 * @param operType 操作类型
	 * @return 状态是否正确
	 */
	private boolean isValidOperType(AutoBakConfig config,int operType){
		if(config == null){
			return false;
		}
		String strOperType = config.getOperTypes();
		if(strOperType == null){
			strOperType = "";
		}
		// A null operation-type string is treated as empty, so no code matches. Otherwise the
		// decimal form of operType is searched for as text within the stored string.
		return strOperType.indexOf(String.valueOf(operType)) >= 0;
	}
	
	/**
	 * 验证需要自动保存的文档对象。
	 * @return 文档对象的有效性
	 * @throws WCMException
	 */
	private boolean isValid(Document document) throws WCMException{
		assertNotNull(document);		
		if (document.isChangeProperty("DOCVERSION"))// 如果是版本恢复操作，不进行备份
			return false;
		// Code 10 is the operation type used for the plain automatic save.
		return isValidForAutoBak(document, 10);
	}
	
	private DocBakMgr getDocBakMgr() throws WCMException{
		DocBakMgr docBakMgr = (DocBakMgr)DreamFactory.createObjectById("DocBakMgr");
		// A factory that yields no DocBakMgr is reported as code 10, so callers never receive
		// null.
		if(docBakMgr == null){
			throw new WCMException(10,I18NMessage.get(
					AutoDocBakMgr.class,"AutoDocBakMgr.label3","DocBakMgr\u5728\u5de5\u5382\u4e2d\u914d\u7f6e\u7684\u4e0d\u6b63\u786e\uff01"));
		}
		return docBakMgr;
	}
	/**
	 * 按操作类型自动备份文档对象
	 * @param document 文档对象
	 * @param operType 操作类型
	 * @throws WCMException
	 */
	public void autoBakDocument(Document document,int operType) throws WCMException {
		if(!isValid(document, operType)){
			return;
		}
		getDocBakMgr().bakupDocument(document);
	}
	/**
	* 验证文档信息保存对象的有效性
	* @param document 文档
	* @return 文档对象的有效性
	* @throws WCMException
	*/
	private boolean isValid(Document document,int operType) throws WCMException {
		assertNotNull(document);
		if (document.isChangeProperty("DOCVERSION"))// 如果是版本恢复操作，不进行备份
			return false;
		return isValidForAutoBak(document, operType);
	}
	
	/**
	 * 自动备份文档信息对象(操作类型为10)
	 * @param document
	 *            文档信息对象
	 */
	public void autoBakDocument(Document document) throws WCMException {
		if(!isValid(document)){
			return;
		}
		getDocBakMgr().bakupDocument(document);
	}
	/**
	 * 保存 自动文档备份配置 对象
	 * @return 保存后的自动文档备份配置 对象
	 */
	public AutoBakConfig save(AutoBakConfig autoSaveConfig) throws WCMException{
		assertNotNull(autoSaveConfig);
		autoSaveConfig.save(getLoginUser());			
		return autoSaveConfig;
	}
	/**
	 * 获取站点上的自动保存配置对象
	 */
	public AutoBakConfig getAutoSaveConfig(WebSite site) throws WCMException {
		assertNotNull(site);
		String strWhere = "SiteId=" + site.getId();
		// Descending id order puts the newest config first.
		WCMFilter orderFilter = new WCMFilter("",strWhere,"AUTOBAKCONFIGID desc"); // 取出新配置
		Object objAutoSaves;
		try {
			objAutoSaves = AutoBakConfigs.openWCMObjs(getLoginUser(), orderFilter);		
		} catch (WCMException e) {
		    m_oLogger.debug(e.getStackTraceText());
		    // A query failure is logged and rethrown as code 1100, with the original as its cause.
		    throw new WCMException(1100, I18NMessage.get(
					AutoDocBakMgr.class,"AutoDocBakMgr.label4","\u83b7\u53d6\u7ad9\u70b9\u7684\u6587\u6863\u81ea\u52a8\u4fdd\u5b58\u914d\u7f6e\u4fe1\u606f\u5931\u8d25!"),e);
		}
		// A site without any config gives null, which isValidOperType treats as backup not
		// configured.
		if (objAutoSaves == null || ((AutoBakConfigs)objAutoSaves).isEmpty()) {
			return null;
		}else{
			return (AutoBakConfig)((AutoBakConfigs)objAutoSaves).getAt(0);	
		} 	  
	}
	
	/**
	 * 删除站点上的 自动文档备份配置 对象
	 * @param site 站点对象
	 */
	public void removeConfig(WebSite site) throws WCMException {
		assertNotNull(site);
		AutoBakConfig autoSaveConfig = getAutoSaveConfig(site);
		// Removing a config from a site that has none is a silent no-op; only the newest config is
		// deleted.
		if (autoSaveConfig == null){
			return;
		}
		autoSaveConfig.delete(getLoginUser());			
	}
}
