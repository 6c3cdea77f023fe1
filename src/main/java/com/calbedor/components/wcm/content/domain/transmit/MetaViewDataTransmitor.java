/*
 * Copies a document record of a metadata view from one channel to another. The overriding copy
 * compares the views that the source and destination channels employ. When both views exist and
 * differ, it maps fields across views, if the ALLOW_COPY_DIFFERENT_VIEW setting allows that.
 * Otherwise it finds the document's relation row in the source channel and either clones the
 * record or copies only the reference. Cross-view copying fills destination fields first from
 * defaults, then from an .ini mapping file under the destination view's directory or from
 * same-named source fields, and keeps each parsed mapping in a static cache. On success each path
 * copies attachments when a new id results and returns a Report with a localized message.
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
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.WCMContentPublishConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Only the three-argument copy is overridden here; every other method in the class is a private
 * helper reached from it, and the manager fields are created once per instance through
 * DreamFactory.
 */
public class MetaViewDataTransmitor extends DefaultTransmitor {
    private static Logger logger = Logger.getLogger(MetaViewDataTransmitor.class);
    
    /**
     * 视图雇佣管理类
     */
    private IMetaViewEmployerMgr m_MetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
    
    /**
     * 元数据管理类
     */
    private IMetaDataDefCacheMgr m_MetaDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");
    
    /**
     * Used by all three copy paths to duplicate attachments and images from the source document to
     * the newly created one.
     */
    private AppendixMgr m_oAppendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
    
    /**
     * Destination field that receives the source's publish URL when the destination view has two
     * or more fields of type code 18; it is matched against field names case-insensitively.
     */
    public String m_LinkFieldName = "SrcPubURL";
    
    @Override
    public Report copy (Channel chnlSrc, Document document, Channel chnlDest) throws WCMException {		
		// Either view may be null; a null on either side sends control to the relation-row branch
		// below rather than the cross-view copy.
		MetaView viewSrc = m_MetaViewEmployerMgr.getViewOfEmployer(chnlSrc);
		MetaView viewDest = m_MetaViewEmployerMgr.getViewOfEmployer(chnlDest);
		
		// The default is "true", and an empty configured value is forced back to true; any other
		// value than "true" in any case, such as "no", blocks cross-view copies.
		String config = ConfigServer.getServer().getSysConfigValue("ALLOW_COPY_DIFFERENT_VIEW","true");
		boolean allowCopyDiffView = "true".equalsIgnoreCase(config);
		if(CMyString.isEmpty(config)){
			allowCopyDiffView = true;
		}
		
		// Views are compared by id, so two channels sharing one view, or a channel without a view,
		// take the same-view branch.
		if(viewSrc!=null && viewDest!=null && viewSrc.getId()!=viewDest.getId()){
			if(allowCopyDiffView){
				return copy2AnotherView(chnlSrc, document, chnlDest);
			}else{
				Report report = new Report("复制失败！ 复制的记录["+document.getTitle()+"]所在栏目[id="+chnlSrc.getId()+"]与目标栏目[id="+chnlDest.getId()+"]的视图不匹配!");
				report.setType(4);
				return report;
			}
		}else{
			// The relation row is needed because whether the document is an entity or a reference
			// in the source channel decides between a full clone and a reference copy.
			ChnlDoc chnlDoc = ChnlDoc.findByDocAndChnl(document, chnlSrc);
			if (chnlDoc == null) {
				return new Report("复制失败！ 复制的文档["+document.getTitle()+"]不在当前栏目["+chnlSrc.getName()+"]中!");
			}
			if (chnlDoc.isEntity()) {
				return copy(chnlDoc, chnlDest);
			} else {
				return copyQuote(chnlDoc, chnlDest);
			}	
		}
	}
    
    /**
     * 复制数据到其他栏目
     * @param chnlDoc
     * @param chnlDest
     * @return
     * @throws WCMException
     */
    private Report copy(ChnlDoc chnlDoc,Channel chnlDest) throws WCMException{		
		// The metadata record is looked up with the document id, and the new Document is later
		// found by the new record's id, so this path relies on the two sharing ids.
		User loginUser = ContextHelper.getLoginUser();
		
		int documentId = chnlDoc.getDocId();
		
		MetaViewData mviewSrc = MetaViewData.findById(documentId);
		
		MetaView view =mviewSrc.getMetaView();

		// The clone gets the source view back and is pointed at the destination channel through
		// the "channelId" property before it is saved.
		MetaViewData mviewNew = (MetaViewData) mviewSrc.cloneToNewObj();
		mviewNew.setMetaView(view);
		mviewNew.setProperty("channelId", chnlDest.getId());
		
		// For a multi-table view, the relation table is named from the view id, e.g. view 12 gives
		// WCMMetaRelation12 keyed by MetaDataId, and only its properties starting with the
		// upper-cased prefix WCMMETATABLE are carried over.
		if (view.isMultiTable()) {
			String strMainTableName = "WCMMetaRelation" + view.getId();
		    CMSObjDefaultImpl csRltTable = new CMSObjDefaultImpl(strMainTableName, "MetaDataId");
		    
		    if (csRltTable.loadById(documentId, null)) {
		        Enumeration propNames = csRltTable.getProperties().keys();
		        for (;propNames.hasMoreElements();) {
			         String propName = (String) propNames.nextElement();
			         
			         if(propName.startsWith("WCMMetaTable".toUpperCase())) {
			        	 mviewNew.setProperty(propName, csRltTable.getProperty(propName));
			         }
		         }
		    }
		    
		    // Fields that do not come from the main table are stripped from the clone, so that
		    // only main-table values and the relation-table columns copied above remain.
		    IMetaDataDefCacheMgr mdDefCacheMgr = (IMetaDataDefCacheMgr)DreamFactory.createObjectById("IMetaDataDefCacheMgr");
		    HashMap hmMetaFields = mdDefCacheMgr.getMetaViewFields(view.getId());
			
		    Iterator itFields = hmMetaFields.values().iterator();
		    for(; itFields.hasNext();){
		    	MetaViewField oField = (MetaViewField)itFields.next();
		    	if(oField!=null && !oField.isFromMainTable()){
		    		mviewNew.removeProperty(oField.getName());
		    	}			    		
		    }
		}
		
		// The save assigns the new record's id, which the Document lookup below and the attachment
		// check depend on.
		mviewNew.save(loginUser);
		
		Document docNew = Document.findById(mviewNew.getId());
		if (docNew != null) {
			// The copy inherits the document level stored on the source relation row.
			docNew.setDocLevel(chnlDoc.getDocLevleId());
			docNew.save();
			
			// DOCUMENT_INFLOW_ONCOPY defaults to false; only the value "true" starts the workflow
			// for the new document.
			String usingDocPocess = ConfigServer.getServer().getSysConfigValue("DOCUMENT_INFLOW_ONCOPY","false");
			if("true".equalsIgnoreCase(usingDocPocess)){
			    WCMProcessServiceHelper.startDocumentInFlow(loginUser, docNew, true);
			}
		}
		// Attachments are copied only when the save produced a different id from the source.
		if(mviewSrc.getId() != mviewNew.getId()){
			// 复制附件和图片
			m_oAppendixMgr.copyAppendixes(Document.findById(mviewSrc.getId()), Document.findById(mviewNew.getId()));
		}
		return new Report(I18NMessage.get(MetaDataCenterServiceProvider.class, "MetaDataCenterServiceProvider.label26","成功复制记录[") +mviewSrc.getTitle()+I18NMessage.get(MetaDataCenterServiceProvider.class, "MetaDataCenterServiceProvider.label27","]到栏目[")+ chnlDest.getDispDesc() + "]！");
	}
    
    /**
     * 复制文档关系到目标栏目
     * @param oChnlDocSrc
     * @param oChnlDest
     * @return
     * @throws WCMException
     */
    private Report copyQuote(ChnlDoc oChnlDocSrc,Channel oChnlDest) throws WCMException{
		// Missing channel or document ends the copy with a failure Report instead of an exception,
		// so callers must inspect the report.
		Channel oChnlSrc = oChnlDocSrc.getChannel();
		
		if (oChnlSrc == null) {
			return new Report(I18NMessage.get(MetaDataCenterServiceProvider.class, "MetaDataCenterServiceProvider.label28","复制失败:文档的栏目[Id=")+ oChnlDocSrc.getChannelId()+I18NMessage.get(MetaDataCenterServiceProvider.class, "MetaDataCenterServiceProvider.label29","]不存在!"), null);
		}
		
		Document oDocument = oChnlDocSrc.getDocument();
		if (oDocument == null) {
			return new Report(I18NMessage.get(MetaDataCenterServiceProvider.class, "MetaDataCenterServiceProvider.label30","复制失败:文档[Id=")+ oChnlDocSrc.getDocId()+I18NMessage.get(MetaDataCenterServiceProvider.class, "MetaDataCenterServiceProvider.label29","]不存在!"), null);
		}
		DocumentMgr mgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
		// A null result is reported as an existing reference of the document in the destination
		// channel.
		Document doc = mgr.copyDocument(oDocument, oChnlSrc, oChnlDest);
		if (doc == null) {
			return new Report(oDocument+I18NMessage.get(MetaDataCenterServiceProvider.class, "MetaDataCenterServiceProvider.label31","在")+oChnlDest+I18NMessage.get(MetaDataCenterServiceProvider.class, "MetaDataCenterServiceProvider.label32","下已存在引用关系!"), null);
		}
		
		// 复制附件和图片
		if(doc.getId() != oDocument.getId()){
			m_oAppendixMgr.copyAppendixes(oDocument, doc);
		}
		return new Report(I18NMessage.get(MetaDataCenterServiceProvider.class, "MetaDataCenterServiceProvider.label26","成功复制记录[") +doc.getTitle()+I18NMessage.get(MetaDataCenterServiceProvider.class, "MetaDataCenterServiceProvider.label27","]到栏目[")+ oChnlDest.getDispDesc() + "]！");
	}
    
    /**
     * 跨视图复制元数据
     * @param oChnlSrc
     * @param oDoc
     * @param oChnlDest
     * @return
     * @throws WCMException
     */
    private Report copy2AnotherView(Channel oChnlSrc,Document oDoc,Channel oChnlDest) throws WCMException{
    	// Both views are looked up again here; if either is null, the else branch at the end
    	// throws a WCMException.
    	User loginUser = ContextHelper.getLoginUser();
    	
    	MetaView oViewSrc = m_MetaViewEmployerMgr.getViewOfEmployer(oChnlSrc);
		MetaView oViewDest = m_MetaViewEmployerMgr.getViewOfEmployer(oChnlDest);
		
		if(oViewSrc!=null && oViewDest!=null){
			//复制过来的元数据对象
			MetaViewData oMetaDataSrc = MetaViewData.findById(oDoc.getId());
			// The new record starts empty for the destination view and is filled by the two passes
			// below.
			MetaViewData oMDataDest = new MetaViewData(oViewDest);
			
			//设置所在的栏目Id到目标对象上，让跨视图复制后的记录指向到目标栏目中
			oMDataDest.setProperty("ChannelId", oChnlDest.getId());
			
			//参见IMetaDataDefCacheMgr接口
			Map mapFieldsSrc = m_MetaDataDefCacheMgr.getMetaViewFields(oViewSrc.getId());
			// Destination fields are iterated in both passes, and their map keys are what is
			// looked up in the chosen source map.
			HashMap mapFieldsDest = m_MetaDataDefCacheMgr.getMetaViewFields(oViewDest.getId());
			
			//存放发布路径的Link字段集合
			ArrayList listAppendixField = new ArrayList();
			// The mapping is read on every call, even when no file exists; then an empty map is
			// returned and cached under the key, e.g. views "News" and "Article" give
			// "News_Article".
			Map configMap = readIniFile(getConfigFilePath(oViewSrc,oViewDest),oViewSrc.getName()+"_"+oViewDest.getName());
			
			boolean isHavingRecord = false;// 标记是否有字段被复制
			// Config mode depends only on whether the file exists now, checked on each call even
			// when the cache already holds a map.
			boolean copyWithConfig = isCopyWithConfig(oViewSrc, oViewDest);
			
			/**
			 * 复制规则;
			 * 1.首先根据字段的默认值,给元数据对象的相应字段进行设置,所以说默认值的优先级是最低的.
			 * 2.如果存在配置文件,则根据配置文件给目标视图字段进行设置.
			 * 3.配置文件根据不同的视图进行配置,路径由getConfigFilePath()获取.
			 * 	   文件的内容格式为 目标字段=源字段;(如SRCURL=SrcPubURL;)
			 * 4.如果不存在配置文件,则根据元数据字段名称将那些匹配的字段进行设置
			 * 5.附件字段,根据不同的配置方式,对附带的每个附件进行物理复制,再对元数据字段进行设置
			 */
			//根据字段是否有默认值，先赋默认值到目标元数据对象上
			Iterator itDest = mapFieldsDest.entrySet().iterator();
			// First pass: defaults go in first so that any value copied in the second pass
			// overwrites them.
			for(;itDest.hasNext();){
				Entry entry = (Entry)itDest.next();
				
				MetaViewField oMDFieldDest = (MetaViewField)entry.getValue();
				String strFieldNameDest = oMDFieldDest.getName();
				// 如果该字段有默认值,则设置默认值
				if(!CMyString.isEmpty(oMDFieldDest.getDefaultValue())){
					if(logger.isDebugEnabled()) {
						logger.debug("------------根据默认值设置字段-------------");
						logger.debug("---key---"+strFieldNameDest);
						logger.debug("--value--"+oMDFieldDest.getDefaultValue());
					}
					
					oMDataDest.setProperty(strFieldNameDest, oMDFieldDest.getDefaultValue());
				}
			}
			
			//设置其它的元数据字段信息
			itDest = mapFieldsDest.entrySet().iterator();
			// Second pass: each destination field takes a source value when its key is found in
			// the config map or in the source view's field map.
			for(;itDest.hasNext();){
				Entry entry = (Entry)itDest.next();
				
				MetaViewField oMDFieldDest = (MetaViewField)entry.getValue();
				String strFieldNameDest = oMDFieldDest.getName();
				
				/**
				 * 如果有配置文件,则根据配置文件设置目标字段对象信息	
				 * 如果没有配置文件,则根据同名字段,设置目标字段对象信息
				 */
				Map curMetaField = new HashMap();
				// The chosen map only decides which destination fields match; the value is always
				// read from the source record.
				if (copyWithConfig) {
					if(logger.isDebugEnabled()) {
						logger.debug("------------根据配置文件设置-------------");
					}
					curMetaField = configMap;
				} else {
					if(logger.isDebugEnabled()) {
						logger.debug("------------根据同名字段设置-------------");
					}					
					curMetaField = mapFieldsSrc;
				}
				
				//目标字段名称为Key去Map中找是否存在对应的源字段名称
				if (curMetaField.containsKey(entry.getKey())) {
					//取出源字段值
					String strFieldNameSrc = strFieldNameDest;
					
					// In config mode, the source name is the value stored under the upper-cased
					// destination name, e.g. line SRCURL=SrcPubURL maps destination SrcUrl to
					// source property SRCPUBURL.
					if (copyWithConfig) {
						strFieldNameSrc = (String)configMap.get(strFieldNameDest.toUpperCase());
					}
					String strValue = oMetaDataSrc.getPropertyAsString(strFieldNameSrc);
					
					if(logger.isDebugEnabled()) {
						logger.debug("---key---"+strFieldNameDest + " " + strFieldNameSrc);
						logger.debug("--value--"+strValue);
					}					
					
					//设置到目标字段对象中
					oMDataDest.setProperty(strFieldNameDest, strValue);
					// 存在需要将字段值复制到目标对象中
					isHavingRecord = true;
					
					// For fields of type code 8, the value just set is passed on so that its file
					// references are replaced by fresh physical copies.
					if(oMDFieldDest.getType()==8){
						//处理附件字段,将相应的附件进行复制并设置到元数据对象中
						renderAppendixField(oMDFieldDest, strFieldNameDest,oMDataDest, oMDataDest);
					}
				}					
				
				// Fields of type code 18 are collected whether or not they matched, and their
				// count decides below where the publish URL is written.
				if(oMDFieldDest.getType()== 18){
					listAppendixField.add(oMDFieldDest);
				}
			}
			
			// MetaViewData_Copy_Allow_Null defaults to true; only when it is set otherwise does a
			// copy with no matched field abort, and defaults alone do not count as a match.
			if(!"true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("MetaViewData_Copy_Allow_Null", "true"))){
				if(!isHavingRecord){
					return new Report(CMyString.format("复制文档[{0}]到栏目[{1}]失败!由于复制后的记录为空!", new String[] { oDoc.getTitle(), oChnlDest.getDispDesc()}));
				}
			}
			
			//内容文档模型对象
			IPublishContent oContent = PublishElementFactory.makeContentFrom(oDoc,(IPublishFolder)PublishElementFactory.makeElementFrom(oChnlSrc));
			// The URL comes from the source document published in the source channel, not from the
			// new record.
			WCMContentPublishConfig oConfig = new WCMContentPublishConfig(loginUser,oContent);
			// With two or more type-18 fields, only a field named like m_LinkFieldName gets the
			// URL; with exactly one, that field gets it; with none, nothing is set.
			if(listAppendixField.size()>=2){
				itDest = mapFieldsDest.keySet().iterator();
				for(;itDest.hasNext();){
					String strFieldNameDest = (String)itDest.next();
					
					if(m_LinkFieldName.equalsIgnoreCase(strFieldNameDest)){
						oMDataDest.setProperty(m_LinkFieldName, oConfig.getURL());
					}
				}
			}else if(listAppendixField.size()==1){
				MetaViewField metaViewField = (MetaViewField)listAppendixField.get(0);
				oMDataDest.setProperty(metaViewField.getName(), oConfig.getURL());
			}else{
				logger.debug("没有设置存放发布路径的Link字段！");
			}
			
			try {
				// Any save failure is rethrown as a WCMException carrying the title, the channel
				// and the cause's message.
				oMDataDest.save(loginUser);
			} catch (Exception e) {
				throw new WCMException(CMyString.format("跨视图复制记录[{0}]到栏目[{1}]失败,校验条件不满足：", new String[]{oDoc.getTitle(),oChnlDest.getDispDesc()}) +e.getMessage(),e);
			}
			
			Document docDest = Document.findById(oMDataDest.getId());
			if (docDest != null) {
				// The copy records the source document id as its out-up id, and the document level
				// is taken from the source relation row if that row exists.
				docDest.setOutUpId(oDoc.getId());
				// The document level is inherited only when the source document still has a
				// relation row in the source channel.
				ChnlDoc oChnlDocSrc = ChnlDoc.findByDocAndChnl(oDoc, oChnlSrc);
				if (oChnlDocSrc != null) {
					docDest.setDocLevel(oChnlDocSrc.getDocLevleId());
				}
				docDest.save();
				
				// As in the same-view copy, the workflow starts only when DOCUMENT_INFLOW_ONCOPY
				// is "true".
				String usingDocPocess = ConfigServer.getServer().getSysConfigValue("DOCUMENT_INFLOW_ONCOPY","false");
				if("true".equalsIgnoreCase(usingDocPocess)){
					WCMProcessServiceHelper.startDocumentInFlow(loginUser, docDest, true);
				}
			}
			// Attachments are duplicated only when the saved record got an id different from the
			// source's.
			if(oMetaDataSrc.getId() != oMDataDest.getId()){
				//复制附件和图片
				m_oAppendixMgr.copyAppendixes(Document.findById(oMetaDataSrc.getId()), Document.findById(oMDataDest.getId()));
			}
			return new Report(CMyString.format(I18NMessage.get(DocumentServiceProvider.class,"DocumentServiceProvider.label99","成功复制文档[{0}]到栏目[{1}]!")
						,new String[]{oDoc.getTitle(), oChnlDest.getDispDesc()}));
		} else {
			throw new WCMException(I18NMessage.get(MetaViewDataTransmitor.class,"MetaViewDataTransmitor.labe3","获取栏目所配置的视图错误!"));
		}
	}
    
    /**
     * 更新附件字段的附件,主要是做物理复制
     * @param oMDField
     * @param strDestFieldName
     * @param oMDataDest
     * @param oMetaDataSrc
     * @throws WCMException
     */
    private void renderAppendixField(MetaViewField oMDField,String strDestFieldName,MetaViewData oMDataDest,MetaViewData oMetaDataSrc) throws WCMException{
		// The value is read under the field's own name and written under strDestFieldName when
		// that is non-empty; an empty value leaves the target untouched.
		String strFieldName = oMDField.getName();
		
		String oldValue = oMetaDataSrc.getPropertyAsString(strFieldName);
		if ( CMyString.isEmpty(oldValue)){
			return;
		}	
		
			
		//根据分隔符拆分后存储到一个数组中
		String newValue = "";
		StringBuffer newValueEx = new StringBuffer();
		// Entries are separated by ";", and in each entry the text before the first "," is taken
		// as a file path, e.g. "a.jpg,Cover;b.doc" yields the paths a.jpg and b.doc.
		String[] appendixes = oldValue.split(";");	
		for (int i=0;i<appendixes.length;i++) {
			String strAppendix = appendixes[i];		
			String arr[] =strAppendix.split(",");
			String strFilePath = arr[0];
			//					如果是文件池中的有效文件,将其物理复制成新文件
			if(FilesMan.isValidFile(strFilePath, "P0")||FilesMan.isValidFile(strFilePath, "W0")){
			    String strNewValueAppendixer = FilesMan.getFilesMan().copyWCMFile(strFilePath,"P0");
			    strAppendix = strAppendix.replaceAll(strFilePath, strNewValueAppendixer);
			}
						
			newValueEx.append(strAppendix).append(";");		
		}
		
		newValue = newValueEx.toString();
		// Strips the final ";" that the loop appended after the last entry.
		newValue = newValue.substring(0, newValue.lastIndexOf(";"));			
		
		if(CMyString.isEmpty(strDestFieldName)){
			oMDataDest.setProperty(strFieldName, newValue);
		}else{
			oMDataDest.setProperty(strDestFieldName, newValue);
		}
	}
    
    /**
     * Suffix of the mapping file, which is named after the source view.
     */
    private static String FILE_SUFFIX = ".ini";
    
    /**
     * Static cache shared by all instances and keyed by source and destination view names; nothing
     * here removes entries, so later edits to an .ini file are not seen once its key is cached.
     */
    private static Map<String,Map<String,String>> VIEW_INI_MAP = new HashMap<String,Map<String,String>>();
    
    /**
     * 是否根据配置文件进行复制
     * true是根据配置文件进行复制到目标视图字段对象中,否则根据同名字段集合复制
     * @param sourceView
     * @param destView
     * @return
     * @throws WCMException
     */
    private boolean isCopyWithConfig(MetaView sourceView,MetaView destView) throws WCMException{
    	// True exactly when the mapping file for this pair of views exists on disk.
    	return CMyFile.fileExists(getConfigFilePath(sourceView,destView));
    }
    
    /**
     * 文件名规则：
     * 目录结构：{WCM_PATH}\{APP_PATH_NAME}\application\{目标视图ID}\{源视图名称}.ini
     * @param sourceView
     * @param destView
     * @return
     * @throws WCMException
     */
    private String getConfigFilePath(MetaView sourceView,MetaView destView) throws WCMException {
		// Example: WCM_PATH /opt/wcm, default APP_PATH_NAME app, destination view id 7 and source
		// view News give /opt/wcm/app/application/7/News.ini on Unix.
		String fileName = sourceView.getName() + FILE_SUFFIX;
		String filePrefix = ConfigServer.getServer().getInitProperty("WCM_PATH");
		String appPathName = ConfigServer.getServer().getSysConfigValue("APP_PATH_NAME", "app");
		String filePath = CMyString.setStrEndWith(filePrefix, File.separatorChar)+appPathName
				+ File.separatorChar + "application" + File.separatorChar + destView.getId()
				+ File.separatorChar;
		filePath = CMyString.setStrEndWith(filePath, File.separatorChar);
		return  filePath  + fileName;
	}
    
    /**
     * A cached map is returned whenever the key is non-null and cached; otherwise the file is
     * parsed as Java Properties, and a missing file or an IOException yields an empty map.
     */
    private Map<String,String> readIniFile(String file,String key) throws WCMException {
		if (key != null && VIEW_INI_MAP.get(key) != null) {
			logger.debug("从cache中获取:" + VIEW_INI_MAP.get(key));
			return VIEW_INI_MAP.get(key);
		}
		
		Map configMap = new HashMap();  
		Properties pps = new Properties();  
		try {
			if (CMyFile.fileExists(file))
				pps.load(new FileInputStream(file));  
		} catch (IOException e) {
			logger.error("获取视图配置规则文件出现错误！", e);
		}  
	    Enumeration enum1 = pps.keys();//得到配置项的键
	    while(enum1.hasMoreElements()) {  
	       String strKey = enum1.nextElement().toString();  
	       String strValue = pps.getProperty(strKey);  
	       // Values are trimmed and blank ones are skipped; keys and values are upper-cased, which
	       // is why lookups use the upper-cased destination name.
	       strValue = strValue.trim();
	       if(strValue.length() == 0){
	       	continue;
	       }
	       configMap.put(strKey.toUpperCase(), strValue.toUpperCase());  
      	}  
	    
	    if(logger.isDebugEnabled()) {
	    	logger.debug("---Map---"+configMap);
	    	logger.debug("filePath:" + file);
	    }
	    
	    // Whatever was read, even an empty map, is cached under the key, so a file added later is
	    // not read for that key.
	    VIEW_INI_MAP.put(key, configMap);
	    
	    return configMap;
	}
}
