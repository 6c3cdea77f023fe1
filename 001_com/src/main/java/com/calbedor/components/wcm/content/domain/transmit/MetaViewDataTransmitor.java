/*
 * Copies a metadata-backed document from one channel into another. The public copy looks up the
 * metadata view of each channel. When the two views differ and the system config allows it,
 * copy2AnotherView builds a new record in the target view from field mappings. Otherwise an entity
 * ChnlDoc is cloned by the private copy, and a quoted ChnlDoc is handed to DocumentMgr by
 * copyQuote. Field mappings come from per-view ini files and are held in a static cache keyed by
 * source and target view names, which every instance shares.
 */
package com.calbedor.components.wcm.content.domain.transmit;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.DocumentServiceProvider;
import com.calbedor.ajaxservice.WCMProcessServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObjDefaultImpl;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.service.MetaDataCenterServiceProvider;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.enums.ChnlDocActionTypeEnum;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.WCMContentPublishConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.store.FileService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MetaViewDataTransmitor extends DefaultTransmitor
{
	private static Logger logger = Logger.getLogger(MetaViewDataTransmitor.class);
	/**
	 * The managers are fetched from DreamFactory when each transmitor is constructed and are
	 * reused by all the copy paths below.
	 */
	private IMetaViewEmployerMgr m_MetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
	private IMetaDataDefCacheMgr m_MetaDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");
	private AppendixMgr m_oAppendixMgr = (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
	
	/**
	 * The target field that receives the source publish URL, but only when the target view has two
	 * or more type-18 link fields; with exactly one, that field is used whatever its name.
	 */
	public String m_LinkFieldName = "SrcPubURL";
	
	@Override
	public Report copy(Channel fromChannel, Document fromDocument, Channel toChannel) throws WCMException
	{
		// Delegates with the COPY action type, so the new ChnlDoc records a plain copy.
		return copy(fromChannel, fromDocument, toChannel, ChnlDocActionTypeEnum.COPY);
	}

	@Override
	public Report copy(Channel fromChannel, Document fromDocument, Channel toChannel, ChnlDocActionTypeEnum actionType) throws WCMException
	{
		MetaView fromView = m_MetaViewEmployerMgr.getViewOfEmployer(fromChannel);
		MetaView toView = m_MetaViewEmployerMgr.getViewOfEmployer(toChannel);
		// Only a value equal to "true" (ignoring case) or an empty value enables cross-view
		// copying. For example "TRUE" enables it and "no" disables it; the default when the key is
		// absent is "true".
		String scopydiffview = ConfigServer.getServer().getSysConfigValue("ALLOW_COPY_DIFFERENT_VIEW", "true");
		boolean bcopyinanotherview = "true".equalsIgnoreCase(scopydiffview);
		if (CMyString.isEmpty(scopydiffview)){
			bcopyinanotherview = true;
		}
		// The cross-view path is taken only when both channels have a view and the view ids
		// differ. If either view is null, the code falls through to the same-view copy below.
		if ((fromView != null) && (toView != null) && fromView.getId() != toView.getId()) 
		{
			if(bcopyinanotherview){
				return copy2AnotherView(fromChannel, fromDocument, toChannel, actionType);
			}else{
				// A mismatch is returned as a report of type 4 rather than thrown, so callers get
				// a result for every document.
				Report warnreport = new Report("复制失败！ 复制的记录["+fromDocument.getTitle()+"]所在栏目[id="+fromChannel.getId()+"]与目标栏目[id="+toChannel.getId()+"]的视图不匹配!");
				warnreport.setType(4);
				return warnreport;
			}
		}
		// The source document must be linked to the source channel; without that link there is no
		// doc level or entity flag to copy from.
		ChnlDoc fromChnlDoc = ChnlDoc.findByDocAndChnl(fromDocument, fromChannel);
		if (null == fromChnlDoc) 
		{
			Report report = new Report("复制失败！ 复制的文档["+fromDocument.getTitle()+"]不在当前栏目["+fromChannel.getName()+"]中!");
			report.setType(5);
			return report;
		}
		// An entity link is cloned as a new record; any other link is copied as a quote through
		// DocumentMgr.
		if (fromChnlDoc.isEntity()) 
		{
			return copy(fromChnlDoc, toChannel, actionType);
		}
		return copyQuote(fromChnlDoc, toChannel);
	}

	/**
	 * Clones the source record into the target channel and saves it as the login user. It then
	 * gives the new ChnlDoc the action type and copies the doc level. It may start workflow, and
	 * it copies appendixes from the source document.
	 */
	private Report copy(ChnlDoc fromChnlDoc, Channel toChannel, ChnlDocActionTypeEnum actionType) throws WCMException{
		
		// 获得当前用户
		User loginUser = ContextHelper.getLoginUser();
		
		// The record is looked up by the document id, so a document and its MetaViewData share one
		// id here.
		int nSrcDocId = fromChnlDoc.getDocId();
		// 获得原对象
		MetaViewData metaViewData = MetaViewData.findById(nSrcDocId);
		
		// 复制
		MetaViewData newMetaViewData = (MetaViewData)metaViewData.cloneToNewObj();
		
		// 设置MetaView
		MetaView view = metaViewData.getMetaView();
		// The view is set on the clone explicitly, so the new record saves against the same view
		// and tables as the source.
		newMetaViewData.setMetaView(view);
		
		// 设置ChannelId
		newMetaViewData.setProperty("channelId", toChannel.getId());
		
		// The origin id is carried over unchanged, so the copy still points to the record the
		// source itself came from.
		int originMetaDataId = metaViewData.getOriginMetaDataId();
		newMetaViewData.setOriginMetaDataId(originMetaDataId);
		
		//如果是多张表，则继续处理WCMMetaRelation中的记录
		if (view.isMultiTable()) {
			// For a multi-table view the relation table is named from the view id, for example
			// view 12 gives WCMMetaRelation12, keyed by MetaDataId.
			String sTableName = "WCMMetaRelation" + view.getId();
			CMSObjDefaultImpl oRelationTablePO = new CMSObjDefaultImpl(sTableName, "MetaDataId");
			boolean bFind = oRelationTablePO.loadById(nSrcDocId, null);
			if (bFind) {
				Enumeration enPropNames = oRelationTablePO.getProperties().keys();
				while (enPropNames.hasMoreElements()){
					String sPropName = (String) enPropNames.nextElement();
					// The prefix is compared in upper case ("WCMMETATABLE") with a case-sensitive
					// startsWith, so only upper-case property names are copied onto the clone.
					if (sPropName.startsWith("WCMMetaTable".toUpperCase()))
					{
						newMetaViewData.setProperty(sPropName, oRelationTablePO.getProperty(sPropName));
					}
				}
			}
			
			IMetaDataDefCacheMgr m_oDataDefCacheMgr = (IMetaDataDefCacheMgr)DreamFactory.createObjectById("IMetaDataDefCacheMgr");
			HashMap hFields = m_oDataDefCacheMgr.getMetaViewFields(view.getId());
			
			// 清空扩展表字段
			Iterator iter = hFields.values().iterator();
			while(iter.hasNext()) {
				MetaViewField field = (MetaViewField) iter.next();
				if (field == null) continue;
				
				// Fields that are not from the main table are removed from the clone. The relation
				// columns copied above stay, so only main-table values and the table links are
				// saved.
				if (!field.isFromMainTable()) {
					newMetaViewData.removeProperty(field.getName());
				}
			}
		}
		
		// 保存
		newMetaViewData.save(loginUser);
		
		// 同步ChnlDoc表
		Document newDoc = (Document)Document.findById(newMetaViewData.getId());
		// Saving into the target channel creates the ChnlDoc that is looked up here; it is stamped
		// with the caller's action type.
		ChnlDoc chnlDoc = ChnlDoc.findByDocAndChnl(newDoc, toChannel);
		// 设置ActionType
		chnlDoc.setActionType(actionType.value);
		chnlDoc.save();
		
		if (newDoc != null) {
			// The doc level comes from the source channel link, not from the source document.
			newDoc.setDocLevel(fromChnlDoc.getDocLevleId());
			newDoc.save();
			
			/*********************  系统配置项，复制文档的时候是否自动发起流程  **********************/
			boolean bDocumentInFlowOnCopy =  "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("DOCUMENT_INFLOW_ONCOPY", "false"));
			if(bDocumentInFlowOnCopy)
			{
				WCMProcessServiceHelper.startDocumentInFlow(loginUser,  newDoc, true);
			}
			/*******************************************************************************/
			
			Report report = new Report(I18NMessage.get(MetaDataCenterServiceProvider.class, "MetaDataCenterServiceProvider.label26","成功复制记录[" )
					+ newDoc.getTitle() + I18NMessage.get(MetaDataCenterServiceProvider.class, "MetaDataCenterServiceProvider.label27","]到栏目[") + toChannel.getDispDesc() + "]！");
			
			report.setRelateObject(newDoc);
			
			// 复制附件
			if (metaViewData.getId() != newMetaViewData.getId()) {
				m_oAppendixMgr.copyAppendixes(Document.findById(metaViewData.getId()), Document.findById(newMetaViewData.getId()));
			}
			
			return report;
		}		
		else 
		{
			throw new BizError("复制的文档保存失败");
		}
	}
	
	/**
	 * Copies a quoted (non-entity) link. A missing channel, a missing document, or a null result
	 * from DocumentMgr.copyDocument each return a type-5 report instead of throwing.
	 */
	private Report copyQuote(ChnlDoc _fromChnlDoc, Channel _toChannel) throws WCMException 
	{
		Channel fromChannel = _fromChnlDoc.getChannel();
		if (null == fromChannel)
		{
			Report report = new Report(I18NMessage.get(MetaDataCenterServiceProvider.class, 
					"MetaDataCenterServiceProvider.label28","复制失败:文档的栏目[Id=") + _fromChnlDoc.getChannelId() + I18NMessage.get(MetaDataCenterServiceProvider.class, "MetaDataCenterServiceProvider.label29","]不存在!"), null);
			report.setType(5);
			return report;
		}
		Document fromDocument = _fromChnlDoc.getDocument();
		if (null == fromDocument) 
		{
			Report report = new Report(I18NMessage.get(MetaDataCenterServiceProvider.class, 
					"MetaDataCenterServiceProvider.label30","复制失败:文档[Id=") + _fromChnlDoc.getDocId() + I18NMessage.get(MetaDataCenterServiceProvider.class, "MetaDataCenterServiceProvider.label29","]不存在!"), null);
			report.setType(5);
			return report;
		}
		DocumentMgr oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
		Document newDoc = oDocumentMgr.copyDocument(fromDocument, fromChannel, _toChannel);
		// A null result from copyDocument is reported as an existing quote of the document in the
		// target channel.
		if (null == newDoc) 
		{
			Report report = new Report(fromDocument+ I18NMessage.get(MetaDataCenterServiceProvider.class, 
					"MetaDataCenterServiceProvider.label31","在") + _toChannel + I18NMessage.get(MetaDataCenterServiceProvider.class, "MetaDataCenterServiceProvider.label32","下已存在引用关系!"), null);
			report.setType(5);
			return report;
		}
		//复制附件
		if (newDoc.getId() != fromDocument.getId()) {
			m_oAppendixMgr.copyAppendixes(fromDocument, newDoc);
		}
		return new Report(I18NMessage.get(MetaDataCenterServiceProvider.class, 
				"MetaDataCenterServiceProvider.label26","成功复制记录[") + newDoc.getTitle() + I18NMessage.get(MetaDataCenterServiceProvider.class, "MetaDataCenterServiceProvider.label27","]到栏目[") + _toChannel.getDispDesc() + "]！");
	}
	
	/**
	 * 跨视图复制元数据记录<br>
	 * <ul>
	 * <li>按配置文件或同名字段把源记录的字段值复制到目标视图的新记录</li>
	 * <li>复制附件类型字段的文件</li>
	 * <li>把源文档的发布地址写入目标视图的链接字段</li>
	 * <li>复制密级和附件</li>
	 * </ul>
	 * @param _fromChannel 源栏目
	 * @param _fromDocument 源文档
	 * @param _toChannel 目标栏目
	 * @param actionType 复制的操作类型
	 * @return 复制结果
	 * @throws WCMException 栏目未配置视图时
	 */
	private Report copy2AnotherView(
			Channel _fromChannel, Document _fromDocument, 
			Channel _toChannel, ChnlDocActionTypeEnum actionType) throws WCMException
	{
		// 获得当前用户
		User loginUser = ContextHelper.getLoginUser();
		
		// Both views are looked up again because this method builds the target record from them. A
		// null view throws instead of returning a report.
		MetaView fromView = m_MetaViewEmployerMgr.getViewOfEmployer(_fromChannel);
		MetaView toView = m_MetaViewEmployerMgr.getViewOfEmployer(_toChannel);
		
		// 处理失败
		if ((fromView == null) || (toView == null))
		{
			throw new WCMException(I18NMessage.get(MetaViewDataTransmitor.class, 
					"MetaViewDataTransmitor.labe3","获取栏目所配置的视图错误!"));
		}
		
		// 从视图(fromView)获取复制数据
		MetaViewData fromMetaData = (MetaViewData)MetaViewData.findById(_fromDocument.getId());
		// 初始化新视图(toView)的记录
		MetaViewData newMetaData = new MetaViewData(toView);
		
		// 设置newMetaData的栏目ID
		newMetaData.setProperty("ChannelId", _toChannel.getId());
		
		// 原视图的字段
		HashMap mFromMetaViewFields = m_MetaDataDefCacheMgr.getMetaViewFields(fromView.getId());
		// 新视图的字段
		HashMap mNewMetaViewFields = m_MetaDataDefCacheMgr.getMetaViewFields(toView.getId());
		// 查看视图中的链接地址字段
		ArrayList oLinkFieldList = new ArrayList();
		
		// 读取字段映射配置文件
		String sConfigFilePath = getConfigFilePath(fromView, toView);
		// The cache key joins the view names; for example views News and Notice give
		// "News_Notice". The file path itself comes from the source name and the target view id.
		String sIniName = fromView.getName() + "_" + toView.getName();
		// The map is read even when no ini file exists, in which case it is empty. The file's
		// existence is checked separately by isCopyWithConfig.
		Map<String, String> mFiles2Files = readIniFile(sConfigFilePath, sIniName);
		boolean bContainsViewFiled2Copy = false;
		boolean bCopyWithConfig = isCopyWithConfig(fromView, toView);
		
		/* 先设置新字段的缺省值，再用源记录的值覆盖；
		   有配置文件时按配置的字段映射复制，否则按同名字段复制 */
		for(Iterator it = mNewMetaViewFields.entrySet().iterator(); it.hasNext();) {
			// Each target field first gets its default value. A mapped source value then
			// overwrites that default.
			Map.Entry entry = (Map.Entry) it.next();
			MetaViewField oViewField = (MetaViewField)entry.getValue();
			String sFieldName = oViewField.getName();
			
			/*新字段的缺省值赋值*/
			if(!CMyString.isEmpty(oViewField.getDefaultValue())){
				if(logger.isDebugEnabled()){
					logger.debug("------------根据默认值设置字段-------------");
					logger.debug("---key---"+sFieldName);
					logger.debug("--value--"+oViewField.getDefaultValue());
				}
				newMetaData.setProperty(sFieldName, oViewField.getDefaultValue());
			}
			
			/*复制数据到新表	--start*/
			Map tempMap = new HashMap();
			// In config mode the ini map holds the target field name as key and the source field
			// name as value, both upper case. For example "TITLE=DOCTITLE" fills target Title from
			// source DOCTITLE.
			if(bCopyWithConfig){  //如果使用配置文件
				if(logger.isDebugEnabled()){
					logger.debug("------------根据配置文件设置-------------");
				}
				tempMap = mFiles2Files;
			}else{
				if(logger.isDebugEnabled()){
					logger.debug("------------根据同名字段设置-------------");
				}
				// Without a config file a target field is filled only if the source view has a
				// field under the same map key.
				tempMap = mFromMetaViewFields;
			}
			// In config mode the ini keys are upper case, so this lookup matches only when the
			// target field-map key is upper case too.
			if (tempMap.containsKey(entry.getKey())) {
				String sFromFieldName = sFieldName;
				if(bCopyWithConfig){  //如果使用配置文件
					sFromFieldName = mFiles2Files.get(sFieldName.toUpperCase()) ;
				}
				String sFromFieldValue = (String)fromMetaData.getPropertyAsString(sFromFieldName);
				
				if(logger.isDebugEnabled()){
					logger.debug("---key---"+sFieldName+" "+sFromFieldName);
					logger.debug("--value--"+sFromFieldValue);
				}
				
				newMetaData.setProperty(sFieldName, sFromFieldValue);
				// The flag is set whenever a field is mapped, even if the copied value is empty.
				bContainsViewFiled2Copy = true;
				
                // For type-8 file fields the value just set is replaced by the names of fresh file
                // copies. This happens when the source holds a non-empty value under this field's
                // name.
                if(oViewField.getType() == 8){
                	// 复制文件字段
                	renderAppendixField(oViewField, sFieldName, newMetaData, fromMetaData);
                }
			}
			/*复制数据到新表	--end*/
			
			if(oViewField.getType() == 18) {
				// Type-18 fields are collected as link-field candidates whether or not they were
				// mapped.
				oLinkFieldList.add(oViewField);
			}
		}
		/*配置项控制是否允许复制空记录*/
		boolean bAllowNull = "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("MetaViewData_Copy_Allow_Null", "true")); 
		// When MetaViewData_Copy_Allow_Null is not "true" and no target field was mapped, nothing
		// is saved and a type-5 report is returned.
		if (!bAllowNull && !bContainsViewFiled2Copy){
			Report report = new Report(CMyString.format("复制文档[{0}]到栏目[{1}]失败!由于复制后的记录为空!", new String[]{_fromDocument.getTitle(), _toChannel.getDispDesc()}));
			report.setType(5);
			return report;
		}
		
		// 获取源文档的发布地址
		// 如果目标视图有链接字段，则将发布地址存放到链接字段中
		IPublishFolder folder = (IPublishFolder) PublishElementFactory.makeElementFrom(_fromChannel);
		// The publish URL is built from the source document inside the source channel's publish
		// folder.
		IPublishContent content = PublishElementFactory.makeContentFrom(_fromDocument, folder);
		WCMContentPublishConfig config = new WCMContentPublishConfig(loginUser, content);
		
		// 目标视图的链接字段有多个时只写入指定字段，只有一个时直接写入
		if(oLinkFieldList.size() >= 2) {
			// 如果有多个链接地址,则只复制指定的字段
			for(Iterator itLink= mNewMetaViewFields.keySet().iterator(); itLink.hasNext();)
			{
				String sLinkFieldName = (String)itLink.next();

				// Field names are compared ignoring case, but the value is stored under the
				// m_LinkFieldName spelling.
				if(m_LinkFieldName.equalsIgnoreCase(sLinkFieldName)) 
				{
					newMetaData.setProperty(m_LinkFieldName, config.getURL());
				}
			}
		}
		else if (oLinkFieldList.size() == 1)
		{
			// 如果只有一个连接地址
			MetaViewField oLinkField = (MetaViewField) oLinkFieldList.get(0);
			// A single link field receives the URL whatever its name.
			newMetaData.setProperty(oLinkField.getName(), config.getURL());
		}
		else
		{
			logger.debug("没有设置存放发布路径的Link字段！");
		}
		
		// 保存
		try{
			newMetaData.save(loginUser);
		}catch(BizError e){
			// A BizError from save propagates unchanged. Any other exception is replaced by a
			// BizError that names the document and channel.
			throw e;
		}catch(Exception e){
			throw new BizError(CMyString.format("跨视图复制记录[{0}]到栏目[{1}]失败,校验条件不满足：", new String[]{_fromDocument.getTitle(), _toChannel.getDispDesc()}));
		}
		
		Document newDoc = (Document)Document.findById(newMetaData.getId());
		ChnlDoc chnlDoc = ChnlDoc.findByDocAndChnl(newDoc, _toChannel);
		// 设置ActionType
		chnlDoc.setActionType(actionType.value);
		chnlDoc.save();
		
		Report report = new Report(CMyString.format(
				I18NMessage.get(DocumentServiceProvider.class, 
						"DocumentServiceProvider.label99","成功复制文档[{0}]到栏目[{1}]!"), new String[]{_fromDocument.getTitle(), _toChannel.getDispDesc()}));
		report.setRelateObject(newDoc);
		
		if (newDoc != null) 
		{
			// The new document records the source document id as its out-up id.
			newDoc.setOutUpId(_fromDocument.getId());
			// The doc level is read from the source document's link in the source channel.
			newDoc.setDocLevel(ChnlDoc.findByDocAndChnl(_fromDocument, _fromChannel).getDocLevleId());
			newDoc.save();
			
			/********************** 系统配置项，复制文档的时候是否自动发起流程 **********************/
			boolean bDocumentInFlowOnCopy = "true"
					.equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("DOCUMENT_INFLOW_ONCOPY",
							"false"));
			if (bDocumentInFlowOnCopy) {
				WCMProcessServiceHelper.startDocumentInFlow(loginUser, newDoc, true);
			}
			/******************************************************************************/
		}
		// 复制附件
		if (fromMetaData.getId() != newMetaData.getId()) {
			// Appendixes go from the source document to the new one, matched by the shared record
			// and document ids.
			m_oAppendixMgr.copyAppendixes(Document.findById(fromMetaData.getId()), Document.findById(newMetaData.getId()));
		}
		return report;
		
	}
	
	/**
	 * 复制附件类型字段的文件，并把新文件名写入新记录<br>
	 * <p>字段值为以分号分隔的多个附件，每个附件以逗号分隔，第一项为文件名；
	 * 有效的文件会复制一份，无效的原样保留。</p>
	 * @param _oMetaViewField 源字段
	 * @param _sNewFileName 新记录中的字段名，为空时使用源字段名
	 * @param _oNewMetaViewData 新记录
	 * @param _oFromMetaViewData 源记录
	 * @throws WCMException
	 */
	@SuppressWarnings("deprecation")
	private void renderAppendixField(MetaViewField _oMetaViewField, 
			String _sNewFileName, MetaViewData _oNewMetaViewData, 
			MetaViewData _oFromMetaViewData) throws WCMException {
		// The value is read from the source record under this field's name, and an empty value
		// leaves the new record untouched.
		String sFieldName = _oMetaViewField.getName();
		String sFieldValue = _oFromMetaViewData.getPropertyAsString(sFieldName);
		
		if(CMyString.isEmpty(sFieldValue)) return;
		String[] sAppendixFileAllNames = sFieldValue.split(";");
		StringBuffer sbNewValue = new StringBuffer();
		
		for(int i = 0; i < sAppendixFileAllNames.length; i++) {
			String sAppendixFileAllName = sAppendixFileAllNames[i];
			// Each entry is split on commas and its first part is the file name. For example
			// "a.jpg,desc;b.doc" gives a.jpg and b.doc.
			String sAppendixName = sAppendixFileAllName.split(",")[0];
			
			// 确认附件存在
			if(FilesMan.isValidFile(sAppendixName, "P0") || FilesMan.isValidFile(sAppendixName, "W0")) {
				// A file found in P0 or W0 is copied into P0. Its name in the entry is replaced
				// with the new name, so "a.jpg,desc" becomes "<new name>,desc".
				String sNewValue = FilesMan.getFilesMan().copyWCMFile(sAppendixName, "P0");
				sAppendixFileAllName = sAppendixFileAllName.replaceAll(sAppendixName, sNewValue);
				sbNewValue.append(sAppendixFileAllName).append(";");
			} else {
				// Entries whose file is not valid are kept exactly as they were.
				sbNewValue.append(sAppendixFileAllName).append(";");
			}
		}
		String sNewValues = sbNewValue.toString();
		// The trailing separator added after the last entry is cut off at the last semicolon.
		sNewValues = sNewValues.substring(0, sNewValues.lastIndexOf(";"));
		
		if (CMyString.isEmpty(_sNewFileName)) {
			// An empty target name falls back to the source field name.
			_oNewMetaViewData.setProperty(sFieldName,  sNewValues);
		} 
		else {
			_oNewMetaViewData.setProperty(_sNewFileName,  sNewValues);
		}
	}
	
	/* ---------------------------跨视图复制根据配置文件添加记录------------------------------------------- */
	private static String FILE_SUFFIX = ".ini";
	/**
	 * The static map caches ini mappings for every instance. Entries are only ever added, so this
	 * class never picks up changes to an ini file after it has first been read.
	 */
	private static Map<String, Map<String, String>> VIEW_INI_MAP = new HashMap<String, Map<String, String>>();
	
	/**
	 * 使用跨视图复制的时候判断复制配置文件是否存在
	 * @param _fromView  源视图
	 * @param _toView  目标视图
	 * @return 配置文件是否存在
	 * @throws WCMException 
	 */
	private boolean isCopyWithConfig(MetaView _fromView, MetaView _toView) throws WCMException{
		String sConfigFilePath = getConfigFilePath(_fromView, _toView);
		// Existence is checked on each call, with no caching, so this result can differ from a
		// cached empty map.
		return CMyFile.fileExists(sConfigFilePath);
	}
	
	/**
	 * 获得目标视图下的匹配规则的ini配置文件路径<br>
	 * <ul>
	 * <li>文件位于目标视图ID对应的application目录下</li>
	 * <li>文件名为源视图的名字＋后缀</li>
	 * </ul>
	 * @param _fromView 源视图
	 * @param _toView 目标视图
	 * @return 配置文件的完整路径
	 * @throws WCMException
	 */
	private String getConfigFilePath(MetaView _fromView, MetaView _toView) throws WCMException {
		// For example WCM_PATH "/wcm", the default app name, target view 5 and source view News
		// give "/wcm/app/application/5/News.ini" on a '/' separator.
		String sFileName = _fromView.getName() + MetaViewDataTransmitor.FILE_SUFFIX;
		
		String sDomain = (String) ConfigServer.getServer().getInitProperty("WCM_PATH");
		String sApp = (String) ConfigServer.getServer().getSysConfigValue("APP_PATH_NAME","app");
		// setStrEndWith makes sure exactly one separator joins the base path and the app name.
		String sUrl = CMyString.setStrEndWith(sDomain, File.separatorChar) 
						+ sApp + File.separatorChar
						+ "application" + File.separatorChar
						+ _toView.getId();
		return CMyString.setStrEndWith(sUrl, File.separatorChar) + sFileName;
	}
	
	/**
	 * 获取配置文件下的配置属性，结果按_sMapKey缓存<br>
	 * <p>由于大小写不统一,在此全部转成大写对应</p>
	 */
	@SuppressWarnings("deprecation")
	private Map<String, String> readIniFile(String _sFileFullPath, String _sMapKey) throws WCMException {
		// A cached map is returned even when empty, so a missing file is remembered as "no
		// mappings" for that view pair.
		if(null != _sMapKey && null != VIEW_INI_MAP.get(_sMapKey))
		{
			logger.debug("从cache中获取:" + VIEW_INI_MAP.get(_sMapKey));
			return VIEW_INI_MAP.get(_sMapKey);
		}
		
		Map<String, String> oIniMap = new HashMap<String, String>();
		Properties iniFile = new Properties();
		try {
			// A missing file leaves the Properties empty. An IOException is only logged, and
			// whatever was loaded is still used.
			if(CMyFile.fileExists(_sFileFullPath)) {
				iniFile.load(new FileService(_sFileFullPath).getInputStream());
			}
		} catch (IOException e) {
			logger.error("获取视图配置规则文件出现错误！", e);
		}
		// 统一转成大写
		for (Enumeration enKeys = iniFile.keys(); enKeys.hasMoreElements(); )
		{
			String sKey = enKeys.nextElement().toString();
			// Values are trimmed, and blank ones are skipped so an empty mapping never overrides a
			// field.
			String sValue = iniFile.getProperty(sKey).trim();
			
			if(sValue.length() == 0) {
				continue;
			}
			// Keys and values are upper-cased; for example "title = docTitle" is stored as TITLE
			// to DOCTITLE.
			oIniMap.put(sKey.toUpperCase(), sValue.toUpperCase());
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("---Map---" + oIniMap);
			logger.debug("filePath:" + _sFileFullPath);
		}
		VIEW_INI_MAP.put(_sMapKey, oIniMap);
		return oIniMap;
	}
}
