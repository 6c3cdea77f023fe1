/*
 * Copies, quotes or mirrors content from a source channel into target channels according to
 * ChannelSyn rules. Content reaches it through the add-listener callback, through direct
 * synContent calls for a document, a metadata-table row or a MetaViewData, or as a batch run of
 * one rule. Each entry point loads the rules whose SRCCHANNEL is the item's channel. A private
 * per-rule method then checks, in order, the validity window, the document start time, the sync
 * type, a live target channel, the status IDs for MODIFY and the optional where clause. Items that
 * pass are transmitted, recorded as DocumentSyn rows and may then be published.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMProcessServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObjDefaultImpl;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChannelSyn;
import com.calbedor.components.wcm.content.persistent.ChannelSyns;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.DocumentSyn;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class ContentSynMgr implements IContentSynMgr, IObjectLCListenerOnAdd {
	
    private static Logger logger = Logger.getLogger(ContentSynMgr.class);
    
	/**
	 * Filled lazily by getDocumentMgr on first use, then reused for every later transmit on this
	 * instance.
	 */
	private DocumentMgr cachedDocumentMgr = null;
	
	/**
	 * Used by notifyOnAddObj; it passes true for justOnDemandSync, which the per-rule method
	 * treats as a manual run, so this path never publishes after transmitting.
	 */
	public void synContent(String newOrModify, Document doc) throws com.calbedor.infra.common.WCMException {
		synContent(newOrModify, doc, true);
	}

    /**
     * Loads every ChannelSyn whose source channel is the document's channel and applies each one
     * in turn; a non-positive channel id, a missing channel or no rules end the call quietly.
     * newOrModify is upper-cased once here, so callers may pass any case.
     */
    public void synContent(String newOrModify, Document doc, boolean justOnDemandSync) throws com.calbedor.infra.common.WCMException {
    	int nChnlId = doc.getChannelId();
        if (nChnlId <= 0) return;

        Channel oSrcChnl = doc.getChannel();
        if (oSrcChnl == null) return;
        
        WCMFilter oFilter = new WCMFilter("", "SRCCHANNEL=?", "");
        oFilter.addSearchValues(nChnlId);
        ChannelSyns oSyns = ChannelSyns.openWCMObjs(null, oFilter);
        if (oSyns.isEmpty()) return;

        newOrModify = newOrModify.toUpperCase();
        int nCount = oSyns.size();
        for (int i = 0; i < nCount; i++) {
            ChannelSyn oSyn = (ChannelSyn) oSyns.getAt(i);
            synContent(newOrModify, oSrcChnl, doc, oSyn, justOnDemandSync);
        }
    }

    /**
     * Applies one rule to one document. Each failed check returns silently, so a rule that does
     * not match is skipped and the caller's loop moves on to the next rule.
     */
    private void synContent(String synType, Channel oSrcChnl, Document doc, ChannelSyn oSyn, boolean isManualSync) throws com.calbedor.infra.common.WCMException {
    	logger.debug("do syn["+doc+"] ....");
        if (oSyn == null) return;
        logger.debug("to channel[ID="+oSyn.getToChannelId()+"]");        
        // A rule applies only while now lies between its start and end time, bounds included, and
        // only to documents created at or after its document start time.
        CMyDateTime oNow = CMyDateTime.now();
        // 不在同步有效期
        if (oSyn.getStartTime().compareTo(oNow) > 0 ||
            oSyn.getEndTime().compareTo(oNow) < 0) {
            return;
        }
        logger.debug("synContent.1");
        // 不在文档有效时间内同步
        if (oSyn.getDocStartTime().compareTo(doc.getCrTime()) > 0) {
            return;
        }
        logger.debug("synContent.2");
        // SynTypes is a comma list that defaults to NEW. Both sides are wrapped in commas before
        // indexOf so that only whole tokens match: with SynTypes "NEW,MODIFY" and synType
        // "MODIFY", ",NEW,MODIFY," contains ",MODIFY,", while "MOD" would not match.
        String synTypes = oSyn.getPropertyAsString("SynTypes", "NEW").toUpperCase();
        synType = synType.toUpperCase();

        // 不在同步内容发布状态下
        if (("," + synTypes + ",").indexOf("," + synType + ",") < 0) {
            return;
        }
        logger.debug("synContent.3");
        Channel oToChnl = oSyn.getToChannel();
        if (oToChnl == null || oToChnl.isDeleted()) return;

        logger.debug("synContent.4");
        if (synType.equals("MODIFY")) {
            // MODIFY: 状态改变命中了同步内容状态ID
            String statusIds = oSyn.getStatusIds();
            // Same whole-token test on the status list: with statusIds "10,12", a document in
            // status 1 is rejected because ",1," is not in ",10,12,".
            if (("," + statusIds + ",").indexOf("," + doc.getStatusId() + ",") < 0) {
                return;
            }
        }

        // Where字串未命中
        String strWhereSql = oSyn.getWhereSql();
        if (!isMeetWith(doc.getId(), strWhereSql)) {
            return;
        }
        // transmitDocument returns the original document when the pair was already synced or when
        // the mode is quote or mirror, so the publish step below may publish the source document
        // into the target channel.
        Document oNewDoc = transmitDocument(doc, oSrcChnl, oToChnl, oSyn.getTransmitType());
        
        // Publishing needs a PUBLISH sync type and the OperAfter flag, and it is skipped for
        // manual runs; only callers that pass false for justOnDemandSync can reach it.
        if(!isManualSync && this.isDoPublish(oSyn, synType)){
        	this.publishNewContent(oToChnl, oNewDoc);
        }
    }

    /**
     * Inserts a DocumentSyn row that pairs the target channel id with the source document id; the
     * duplicate filters call isSyned with the same two ids.
     */
    private void recordTransmited(int nChnlId, int nDocId) throws WCMException {
        DocumentSyn newObj = new DocumentSyn();
        newObj.setChannelId(nChnlId);
        newObj.setDocumentId(nDocId);
        newObj.insert();
    }

    private DocumentMgr getDocumentMgr() {
    	if(cachedDocumentMgr != null)
    		return cachedDocumentMgr;
    	// Created through DreamFactory under the id "DocumentMgr" and cast to the concrete class,
    	// so the configured object must be a DocumentMgr.
    	cachedDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
    	return cachedDocumentMgr;
    }

    /**
     * Add-listener entry point. Documents of kind 0 are synced as NEW, and other document kinds
     * are ignored here. Other objects are synced only when they are CMSObjDefaultImpl rows of a
     * table whose name starts with WCMMetaTable. Any Throwable is logged and not rethrown, so a
     * sync failure does not fail the add.
     */
    public void notifyOnAddObj(BaseObj obj) throws com.calbedor.infra.common.WCMException {
    	logger.debug("do syn[Type="+obj.getWCMType()+"]......");
    	try {
	    	switch(obj.getWCMType()) {
	    	case Document.OBJ_TYPE: {
	    		Document doc = (Document) obj;
	    		if(doc.getStatusId() == 1028)
					return;//来自于归档恢复 ，不走此内容同步过程 
	    		
	    		logger.debug("KindeId="+ doc.getKindId());
	    		if(doc.getKindId() == 0)
	    			this.synContent("NEW", doc);
	    		break;
	    	}
	    	default: {
	    		if((obj instanceof CMSObjDefaultImpl) && 
	    				obj.getDbTableName().startsWith("WCMMetaTable"))
	    			this.synContent("NEW", (CMSObjDefaultImpl) obj);
	    	}
	    	}	    	
	    } catch(Throwable e){
	        logger.error("Fail to syn content", e);
	    }
    }
    
    /**
     * Metadata-table variant: the linked document is loaded through the row's MetaDataId with a
     * fixed column list, and the source channel comes from the row's ChannelId rather than from
     * the document. Rule loading and per-rule dispatch mirror the Document overload.
     */
    public void synContent(String newOrModify, CMSObjDefaultImpl obj) throws com.calbedor.infra.common.WCMException {
    	Document doc = Document.findById(obj.getPropertyAsInt("MetaDataId", 0), 
    			"DocId,DocStatus,DocType,DocKind,DocChannel,CrUser,CrTime,SiteId,DocRelTime,SrcSiteId,CRDEPT,DocVersion");
    	
		if(doc.getStatusId() == 1028)
			return;//来自于归档恢复 ，不走此内容同步过程 
    	
    	int nChnlId = obj.getPropertyAsInt("ChannelId", 0);		
    	if (nChnlId <= 0) return;

        Channel oSrcChnl = Channel.findById(nChnlId);
        if (oSrcChnl == null) return;
        
        WCMFilter oFilter = new WCMFilter("", "SRCCHANNEL=?", "");
        oFilter.addSearchValues(nChnlId);
        ChannelSyns oSyns = ChannelSyns.openWCMObjs(null, oFilter);
        if (oSyns.isEmpty()) return;

        newOrModify = newOrModify.toUpperCase();
        int nCount = oSyns.size();
        for (int i = 0; i < nCount; i++) {
            ChannelSyn oSyn = (ChannelSyn) oSyns.getAt(i);
            synContent(newOrModify, oSrcChnl, obj, doc, oSyn);
        }
    }

    /**
     * Same filters as the Document variant, except that the document start time is compared with
     * the row's creation time; unlike that variant, it publishes whenever isDoPublish allows, with
     * no manual flag.
     */
    private void synContent(String synType, Channel oSrcChnl, CMSObjDefaultImpl obj, Document doc, ChannelSyn oSyn) throws com.calbedor.infra.common.WCMException {
        if (oSyn == null) return;
        CMyDateTime oNow = CMyDateTime.now();
        // 不在同步有效期
        if (oSyn.getStartTime().compareTo(oNow) > 0 ||
            oSyn.getEndTime().compareTo(oNow) < 0) {
            return;
        }
        // 不在文档有效时间内同步
        if (oSyn.getDocStartTime().compareTo(obj.getCrTime()) > 0) {
            return;
        }
        String synTypes = oSyn.getPropertyAsString("SynTypes", "NEW").toUpperCase();
        synType = synType.toUpperCase();
        if (("," + synTypes + ",").indexOf("," + synType + ",") < 0) {
            return;
        }
        Channel oToChnl = oSyn.getToChannel();
        if (oToChnl == null || oToChnl.isDeleted()) return;

        if (synType.equals("MODIFY")) {
            String statusIds = oSyn.getStatusIds();
            if (("," + statusIds + ",").indexOf("," + doc.getStatusId() + ",") < 0) {
                return;
            }
        }
        String strWhereSql = oSyn.getWhereSql();
        if (!isMeetWith(doc.getId(), strWhereSql)) {
            return;
        }
        
        Document transmitedDoc = transmitDocument(doc, oSrcChnl, oToChnl, oSyn.getTransmitType());
        
        if(this.isDoPublish(oSyn, synType)){
        	this.publishNewContent(oToChnl, transmitedDoc);
        }
            
    }
    
    /**
     * Wraps the channel as a publish folder and the document as content inside it. An exception
     * from validation is swallowed and counts as invalid, so it only leads to the warning; the
     * publish request is made only after validation returns true.
     */
    private void publishNewContent(Channel channel, Document doc) throws WCMException{
    	IPublishFolder pFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(channel);
		IPublishContent pContent = PublishElementFactory.makeContentFrom(doc, pFolder);
		
		boolean validate = false;
    	try {
			validate = pContent.validateCanDoPub();
		} catch (Exception e) {}
		if (validate) {
    		PublishServer.getInstance().publishContent(pContent, 3);
		} else {
			logger.warn("Failed to publish on content syn.");
		}
    }
    
    /**
     * Returns true only for the PUBLISH sync type with bit 0 of the rule's OperAfter value set;
     * with the default of 0 no bit is set, so nothing is published.
     */
    private boolean isDoPublish(ChannelSyn oSyn, String synType){
    	if(!synType.equals("PUBLISH"))
    		return false;
    	
    	int nOpAfterSyn = oSyn.getPropertyAsInt("OperAfter", 0);
    	return (new CMyBitsValue(nOpAfterSyn)).getBit(0);
    }
    
    /**
     * Loads the metadata record whose id equals the given id; transmitDocument passes the document
     * id here for documents with a positive kind.
     */
    private Document copyMetaViewData(int nMetaDataId, Document doc, Channel oToChnl) throws WCMException{
        return copyMetaViewData(MetaViewData.findById(nMetaDataId), doc, oToChnl);
    }

    /**
     * Clones the record into the target channel, saves it as the login user, and then reloads it
     * as a Document under the new id.
     */
    private Document copyMetaViewData(MetaViewData srcData,Document doc, Channel oToChnl) throws WCMException{
    	User user_ = ContextHelper.getLoginUser();
    	
    	int nOldMetaDataId = srcData.getMetaDataId();
    	MetaViewData newData = (MetaViewData) srcData.cloneToNewObj();
    	MetaView metaView = srcData.getMetaView();
     	newData.setMetaView(metaView);
     	newData.setProperty("channelId", oToChnl.getId());
     	
    	// For multi-table views, values from the WCMMetaRelation row of the old id are copied in
    	// when their key starts with the upper-cased prefix; after that, every view field not from
    	// the main table is removed from the clone.
    	if(metaView.isMultiTable()){
	    	String tablename = "WCMMetaRelation" + metaView.getId();
	    	CMSObjDefaultImpl obj = new CMSObjDefaultImpl(tablename,"MetaDataId");
	    	if(obj.loadById(nOldMetaDataId, null)){
	    		Enumeration keys = obj.getProperties().keys();
				while(keys.hasMoreElements()){
					String name = (String) keys.nextElement();
					if(name.startsWith("WCMMetaTable".toUpperCase()))
						newData.setProperty(name, obj.getProperty(name));
				}
	    	}
	    	
	    	IMetaDataDefCacheMgr mgr = (IMetaDataDefCacheMgr)
	    					DreamFactory.createObjectById("IMetaDataDefCacheMgr");
	    	Map<String,MetaViewField> fields = mgr.getMetaViewFields(metaView.getId());
	    	Collection<?> fieldList = fields.values();
	    	Iterator<?> itr_ = fieldList.iterator();
	    	while(itr_.hasNext()){
	    		MetaViewField field = (MetaViewField)itr_.next();
	    		if(field != null && !field.isFromMainTable()){
	    			newData.removeProperty(field.getName());
	    		}
	    	}
    	}

    	newData.save(user_);
    	Document copy = Document.findById(newData.getId(),
	        "DocId,DocStatus,DocType,DocKind,DocChannel,DocVersion, CrUser,CrTime,SiteId");
    	
    	if(copy!=null){
    		ConfigServer cfgServer = ConfigServer.getServer();
    		// Starting the workflow on copies is opt-in: it runs only when the system setting
    		// DOCUMENT_INFLOW_ONCOPY equals true in any case, and the default is false.
    		String sConfigValue = cfgServer.getSysConfigValue("DOCUMENT_INFLOW_ONCOPY", "false");
	    	if ("true".equalsIgnoreCase(sConfigValue)) {
				//自动启动流程
	    		WCMProcessServiceHelper.startDocumentInFlow(user_, copy, true);
	    	}	
    	}
    	
    	// Appendixes are copied from the source document only when saving produced an id different
    	// from the source record's id.
    	if(srcData.getId() != newData.getId()){    		
    		AppendixMgr appendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
    		appendixMgr.copyAppendixes(doc,copy);
    	}

    	return copy;
    }
    
    /**
     * MetaViewData entry: the document comes from the record and the channel from the record's
     * channel id; dispatch otherwise matches the other overloads.
     */
    public void synContent(String newOrModify, MetaViewData metaData) throws com.calbedor.infra.common.WCMException {
    	logger.debug("synContent.MetaViewData.1");
        Document doc = metaData.getDocument();

		if(doc.getStatusId() == 1028)
			return;//来自于归档恢复 ，不走此内容同步过程 
        
        int nChnlId = metaData.getChannelId();
        if (nChnlId <= 0) return;

        Channel oSrcChnl = Channel.findById(nChnlId);
        if (oSrcChnl == null) return;
        
        logger.debug("synContent.MetaViewData.2");
        WCMFilter oFilter = new WCMFilter("", "SRCCHANNEL=?", "");
        oFilter.addSearchValues(nChnlId);
        ChannelSyns oSyns = ChannelSyns.openWCMObjs(null, oFilter);
        if (oSyns.isEmpty()) return;

        newOrModify = newOrModify.toUpperCase();
        int nCount = oSyns.size();
        for (int i = 0; i < nCount; i++) {
            ChannelSyn oSyn = (ChannelSyn) oSyns.getAt(i);
            synContent(newOrModify, oSrcChnl, metaData, doc, oSyn);
        }
    }
    
    /**
     * Unlike the other per-rule methods, this one checks for an earlier sync of the record's
     * MetaDataId property before the where clause. It also transmits inline rather than calling
     * transmitDocument, and for type 1 it always copies through copyMetaViewData, whatever the
     * document kind.
     */
    private void synContent(String synType, Channel oSrcChnl, MetaViewData metaData, Document doc, ChannelSyn oSyn) throws com.calbedor.infra.common.WCMException {
        if (oSyn == null) return;
    	logger.debug("synContent.MetaViewData.syn.1");

        CMyDateTime oNow = CMyDateTime.now();
        // 不在同步有效期
        if (oSyn.getStartTime().compareTo(oNow) > 0 ||
            oSyn.getEndTime().compareTo(oNow) < 0) {
            return;
        }
        // 不在文档有效时间内同步
        if (oSyn.getDocStartTime().compareTo(metaData.getCrTime()) > 0) {
            return;
        }
    	logger.debug("synContent.MetaViewData.syn.2");
        String synTypes = oSyn.getPropertyAsString("SynTypes", "NEW").toUpperCase();
        synType = synType.toUpperCase();
    
        if (("," + synTypes + ",").indexOf("," + synType + ",") < 0) {
            return;
        }
    	logger.debug("synContent.MetaViewData.syn.3");
        Channel oToChnl = oSyn.getToChannel();
        if (oToChnl == null || oToChnl.isDeleted()) return;
        int metaDataId = metaData.getPropertyAsInt("MetaDataId", 0);
        
        if (synType.equals("MODIFY")) {
            String statusIds = oSyn.getStatusIds();
            if (("," + statusIds + ",").indexOf("," + doc.getStatusId() + ",") < 0) {
                return;
            }
        }
        
    	logger.debug("synContent.MetaViewData.syn.4");
    	// 数据重复过滤
        if (DocumentSyn.isSyned(oToChnl.getId(), metaDataId)) {
            return;
        }
        
    	logger.debug("synContent.MetaViewData.syn.5");
        // Where字串未命中
        String whereSql = oSyn.getWhereSql();
        if (!isMeetWith(metaDataId, whereSql)) {
            return;
        }

        // For quote and mirror, the source document stays as transmitedDoc, and that document is
        // what gets published to the target.
        Document transmitedDoc = doc;
    	DocumentMgr docMgr = getDocumentMgr();
        int transType = oSyn.getTransmitType();
        // 1: 复制, 2: 引用, 3: 镜像
        switch (transType) {
            
        case 1 :{
            Document copiedOne = copyMetaViewData(metaData, doc, oToChnl);
            transmitedDoc = copiedOne;            
            break;
        }
        case 2: {
            docMgr.quoteTo(doc, oToChnl);
            break;
        }
        case 3: {
            docMgr.mirrorTo(doc, oToChnl);
            break;
        }

        default: {
            logger.error("auto transmit documents failed,caused by invalid transmit type[" + transType + "]!");
        }
        }

    	logger.debug("synContent.MetaViewData.syn.6");
        if(this.isDoPublish(oSyn, synType)){
        	this.publishNewContent(oToChnl, transmitedDoc);
        }

    	logger.debug("synContent.MetaViewData.syn.7");
        // Recorded last, after any publish, so an exception thrown earlier leaves no sync row for
        // this record.
        recordTransmited(oToChnl.getId(), metaData.getMetaDataId());
    }

    /**
     * An empty rule condition matches everything. Otherwise the condition is inserted as written
     * into a select on WCMDocument limited to the given DocId, so it must be valid SQL over that
     * table's columns; the item matches only when the query returns 1.
     */
    private boolean isMeetWith(int docId, String whereSql) throws WCMException {
        if(CMyString.isEmpty(whereSql) ) return true;
        
        String strSelect = "select 1" + " from WCMDocument where DocId=? and (" + whereSql + ")";
        return DBManager.getDBManager().sqlExecuteIntQuery(strSelect, new int[] {docId}) == 1;
    }

    /**
     * Batch run of one rule over the documents already in the source channel. A missing source or
     * target channel throws, while a deleted target ends the call quietly.
     */
    public void synContent(ChannelSyn oSyn) throws WCMException {
        Channel oSrcChnl = oSyn.getSrcChannel();
        if (oSrcChnl == null)
            throw new WCMException("被同步的栏目不存在！[栏目ID=" + oSyn.getSrcChannelId() + "]");

        Channel oDesChnl = oSyn.getToChannel();
        if (oDesChnl == null)
            throw new WCMException("同步目标栏目不存在！[栏目ID=" + oSyn.getToChannelId() + "]");
        if (oDesChnl.isDeleted()) return;
        
        CMyDateTime oDocStartTime = oSyn.getDocStartTime();

        // Status filter: MODIFY in SynTypes uses the rule's status IDs, SynTypes equal to PUBLISH
        // uses status 10, and anything else, including the default, accepts any status from 1 up.
        String synTypes = oSyn.getPropertyAsString("SynTypes", "NEW,").toUpperCase();
        String strStatusIds = null;
        if (("," + synTypes + ",").indexOf("," + "MODIFY" + ",") >= 0) {
            strStatusIds = oSyn.getStatusIds();
        } else if(synTypes.equals("PUBLISH")) {
            strStatusIds = String.valueOf(10);
        }

        String strWhereSql = oSyn.getWhereSql();

        StringBuffer buffer = new StringBuffer(256);
        buffer.append("DocChannel=? and Modal=1 and CrTime>=? and ");
        if (CMyString.isEmpty(strStatusIds)) {
            buffer.append("DocStatus>="+1);
        } else {
            buffer.append("DocStatus in (");
            buffer.append(strStatusIds);
            buffer.append(')');
        }

        // The not-exists clause leaves out documents that WCMDOCSYN already records for the target
        // channel, matched on WCMCHNLDOC.DocId.
        buffer.append(" and not exists(select 1 from ");
        buffer.append("WCMDOCSYN t where ");
        buffer.append("t.ChnlId=? and ");
        buffer.append("t.DocId=WCMCHNLDOC.DocId)");

        if (!CMyString.isEmpty(strWhereSql)) {
            buffer.append(" and (");
            buffer.append(strWhereSql);
            buffer.append(')');
        }
        WCMFilter oFilter = new WCMFilter("WCMCHNLDOC", "", "");
        oFilter.setWhere(buffer.toString());
        // Search values must be added in the order of the placeholders: source channel, then
        // document start time, then the target channel inside the not-exists clause.
        oFilter.addSearchValues(oSrcChnl.getId());
        oFilter.addSearchValues(oDocStartTime);
        oFilter.addSearchValues(oDesChnl.getId());
        oFilter.setOrder("DocOrder desc");
        oFilter.setSelect("RECID,DOCID");

        ChnlDocs oCHD = new ChnlDocs(null);
        oCHD.open(oFilter);

        if (oCHD.isEmpty()) {
            return;
        }

        int nCount = oCHD.size();
        int nTransType = oSyn.getTransmitType();
        // Copy mode loads every column; the other modes load only a fixed subset.
        String strSelect = nTransType == 1 ? "*"
            : "DOCID,DocTitle,DocType,DocKeyWords,DocStatus,DocKind,DocChannel,SiteId,SrcSiteId,CrDept,DocPeople,DocRelTime, DocSource,DocSourceName,CrUser,CrTime,ATTACHPIC";
        // Rows are sorted by DocOrder descending and walked from the end, so documents are
        // transmitted in ascending DocOrder.
        for (int i = nCount - 1; i >= 0; i--) {
            ChnlDoc oCD = (ChnlDoc) oCHD.getAt(i);
            if (oCD == null) continue;

            Document oOldDoc = Document.findById(oCD.getDocId(), strSelect);
            transmitDocument(oOldDoc, oSrcChnl, oDesChnl, nTransType);
        }
    }

    /**
     * Shared transmit step. A pair that is already synced returns the old document untouched and
     * records nothing. Copy uses the metadata path when the document has a positive kind and
     * DocumentMgr.copyDocument otherwise; quote and mirror return a Report that is only logged.
     */
    private Document transmitDocument(Document oOldDoc, Channel oSrcChnl, Channel oDesChnl, int nTransType) throws WCMException {
    	logger.debug("transmitDocument.....");

    	DocumentMgr docMgr = getDocumentMgr();
        // 数据重复过滤
        if (DocumentSyn.isSyned(oDesChnl.getId(), oOldDoc.getId())) {
            return oOldDoc;
        }
        logger.debug("transmitDocument.1");
        Document oNewDoc = oOldDoc;
        logger.debug("[TransmitType="+nTransType+"]");
        
        Report report = null;
        // 1: 复制, 2: 引用, 3: 镜像
        switch (nTransType) {
        case 1:{
        	if(oOldDoc.getKindId() > 0){
                Document copiedOne = copyMetaViewData(oOldDoc.getId(), oOldDoc, oDesChnl);
                oNewDoc = copiedOne;
        	}else
        		oNewDoc = docMgr.copyDocument(oOldDoc, oSrcChnl, oDesChnl);
            break;
            }
        case 2:
        	logger.debug("transmitDocument.2");
            report = docMgr.quoteTo(oOldDoc, oDesChnl);
            logger.debug("transmitDocument.3");
            break;
        case 3:
            report = docMgr.mirrorTo(oOldDoc, oDesChnl);
            break;
        default: {
            logger.error("auto transmit documents failed,caused by invalid transmit type[" + nTransType + "]!");
        }
        }
        if (report != null) {
        	logger.debug(report);
        }
        // The sync row is written after the switch for every type that reaches it; the method
        // returns the copy for type 1 and the original document otherwise.
        recordTransmited(oDesChnl.getId(), oOldDoc.getId());
        return oNewDoc;
    }

}
