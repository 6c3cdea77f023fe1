/*
 * Lists the news documents of one newspaper page for the TRS_EPRESSNEWS tag. It reuses the
 * document-list tag it extends, but narrows the query to the current channel and a single publish
 * date. Both content-fetching overrides first store the publish date of the hosting content in the
 * page context as HISTORYDATE. They then either call getWithChnlDoc, which queries
 * channel-document records and loads the documents by ID, or build a joined document query with
 * makeFilter. Both query builders prefer HISTORYDATE over the PUBLISHDATE attribute and fall back
 * to the current time. MAINPAGE switches between the page-image document and the ordinary
 * articles, and DOCNUM caps how many are returned.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserDocuments;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.Iterator;

/**
 * 标签标示文章
 */
public class WCMTagParserEPressNews extends WCMTagParserDocuments {

	/**
	 * Cached tag description shared by all instances, filled once by getBeanInfo.
	 */
	private static TagBeanInfo s_tagBeanInfo = null;

    public TagBeanInfo getBeanInfo() {
        if (s_tagBeanInfo == null) {
            TagBeanInfo tempBeanInfo = new TagBeanInfo();
            tempBeanInfo.setName("TRS_EPRESSNEWS");
            tempBeanInfo.setDesc("TRS_EPRESSNEWS");
            TagBeanAttrInfo attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("ID");
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            attrInfo.setDefaultValue("OWNER");
            tempBeanInfo.addAttrInfo(attrInfo);
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("PUBLISHDATE");
            attrInfo.setDesc("PUBLISHDATE");
            attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
            attrInfo.setDefaultValue("0");
            attrInfo.setRequired(false);
            tempBeanInfo.addAttrInfo(attrInfo);
            attrInfo = new TagBeanAttrInfo();
            // Both query builders compare MAINPAGE with "true" case-sensitively, so a value such
            // as "TRUE" counts as false.
            attrInfo.setName("MAINPAGE");
            attrInfo.setDefaultValue("是否为主版面");
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            attrInfo.setDefaultValue("false");
            tempBeanInfo.addAttrInfo(attrInfo);
            attrInfo = new TagBeanAttrInfo();
            // Read as chnldocsynced by the content-fetching overrides; when true, documents are
            // found through getWithChnlDoc instead of the joined query.
            attrInfo.setName("CHNLDOCSYNCED");
            attrInfo.setDefaultValue("基本属性同步到chnldoc");
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            attrInfo.setDefaultValue("false");
            tempBeanInfo.addAttrInfo(attrInfo);
            
            // The parent's attributes are copied one by one after this tag's own ID, PUBLISHDATE,
            // MAINPAGE and CHNLDOCSYNCED, and DOCNUM is added last.
            for (Iterator it = super.getBeanInfo().getAttrInfos(); it.hasNext();) {
                tempBeanInfo.addAttrInfo((TagBeanAttrInfo) it.next());
            }
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("DOCNUM");
            attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
            tempBeanInfo.addAttrInfo(attrInfo);
            
            s_tagBeanInfo = tempBeanInfo;
        }

        return s_tagBeanInfo;
    }

	protected IPublishElements getPublishedContentsInCurrentFolder(
			PublishTagContext publishTagContext, WCMFilter filter)
			throws WCMException {
        try {
			IPublishFolder folder = this.getCurrFolder(publishTagContext);
			if (folder == null)
				return null;

            // The host's publish date is saved as HISTORYDATE and read back by both query
            // builders, which prefer it over the PUBLISHDATE attribute. A tag placed on an article
            // page therefore lists that article's issue rather than today's.
            IPublishElement upperHost = publishTagContext.getUpperHost();
            if (upperHost != null && upperHost instanceof IPublishContent) {            
                Document doc = (Document) ((IPublishContent) upperHost).getSubstance();
                publishTagContext.getPageContext().setExtraAttribute("HISTORYDATE", doc.getPropertyAsString("PublishDate"));            
            }
            // Synced mode queries the channel-document records directly; getAllDocs is false here,
            // so only status 10 is accepted.
            if (publishTagContext.getAttribute("chnldocsynced", false))
                return this.getWithChnlDoc(publishTagContext, filter, folder, false);
			WCMFilter realFilter = makeFilter(publishTagContext, filter, folder,
					false);
			Documents docs = new Documents(null);
			docs.open(realFilter);
            // Trims from the end, so the first DOCNUM documents in query order remain. For
            // example, 8 documents with DOCNUM=5 removes indexes 7, 6 and 5; a DOCNUM of 0 or less
            // keeps everything.
            int docnum = publishTagContext.getAttribute("DOCNUM", 0);
            if (docnum > 0 && docs.size() > docnum) {
                int size = docs.size();
                while (size > docnum) {
                    size--;                 
                    docs.removeAt(size, false);
                }
            }
			return PublishElementFactory.makeElementsFrom(docs);
		} catch (Exception e) {
			throw new WCMException("获取[" + this.getCurrFolder(publishTagContext).getInfo()
					+ "]的数据失败!", e);
		}
	}

	/**
	 * Follows the same steps as the published-only variant but passes getAllDocs=true, so any
	 * status the root site may publish is accepted. A WCMException raised below is rethrown
	 * unchanged rather than wrapped.
	 */
	protected IPublishElements getAllContentsInCurrentFolder(
			PublishTagContext publishTagContext, WCMFilter filter)
			throws WCMException {
		try {
			IPublishFolder folder = this.getCurrFolder(publishTagContext);
			if (folder == null)
				return null;
            IPublishElement upperHost = publishTagContext.getUpperHost();
            if (upperHost != null && upperHost instanceof IPublishContent) {            
                Document doc = (Document) ((IPublishContent) upperHost).getSubstance();
                publishTagContext.getPageContext().setExtraAttribute("HISTORYDATE", doc.getPropertyAsString("PublishDate"));            
            }
                
            if (publishTagContext.getAttribute("chnldocsynced", false))
                return this.getWithChnlDoc(publishTagContext, filter, folder, true);
			WCMFilter realFilter = makeFilter(publishTagContext, filter, folder,
					true);
			Documents docs = new Documents(null);
			docs.open(realFilter);
            int docnum = publishTagContext.getAttribute("DOCNUM", 0);
            if (docnum > 0 && docs.size() > docnum) {
                int size = docs.size();
                while (size > docnum) {
                    size--;                 
                    docs.removeAt(size, false);
                }
            }
			return PublishElementFactory.makeElementsFrom(docs);
		} catch (WCMException e) {
			throw e;
		} catch (Exception e) {
			throw new WCMException("获取[" + this.getCurrFolder(publishTagContext).getInfo()
					+ "]的数据失败!", e);
		}
	}
    
    /**
     * Two-step lookup. It first selects RECID and DOCID from the channel-document records that
     * match the channel, page-image flag, date and status. It then loads the matching documents
     * through an ID list, and returns null when no record or no ID is found.
     */
    private IPublishElements getWithChnlDoc(PublishTagContext publishTagContext,
            WCMFilter filter, IPublishFolder currFolder, boolean getAllDocs)throws WCMException{           
        WCMFilter realFilter = new WCMFilter("", "", "DOCORDERPRI desc,DOCORDER desc");
        StringBuffer sItem = new StringBuffer(64);
        sItem.append("DOCCHANNEL").append("=? AND ");
        // Search values are placed by index, 0 for the channel and 1 for the date, matching the
        // order of the ? marks; status values added later are appended after them.
        realFilter.addSearchValues(0, currFolder.getId());  
        
        sItem.append("ISPAGEIMG").append("=");
        boolean bMainPage = "true".equals(publishTagContext.getAttribute("MAINPAGE"));//是否为主版面
        // The main page is the record with ISPAGEIMG=1 and is limited to one row; ordinary
        // articles have ISPAGEIMG=0.
        if(bMainPage){
            sItem.append(1);
            realFilter.setMaxRowNumber(1); //只获取一条
        }else{
            sItem.append(0);
        }
        realFilter.setSelect("RECID,DOCID"); 
        
        String publishDate = publishTagContext.getAttribute("PUBLISHDATE");//本版的发布日期
        
        String historyDate = publishTagContext.getPageContext().getExtraAttribute("HISTORYDATE");    
        // Date priority is HISTORYDATE from the host content, then the PUBLISHDATE attribute, then
        // the current time; a value that fails to parse is ignored without logging.
        CMyDateTime date = CMyDateTime.now();    
        if (!CMyString.isEmpty(historyDate)) {
            try {
                date.setDateTimeWithString(historyDate);                                
            } catch (Exception error) {}
        } else if (!CMyString.isEmpty(publishDate)){
            try {
                date.setDateTimeWithString(publishDate);                            
            } catch (Exception error) {}
        }
      //文章发布日期
        sItem.append(" AND ");
        sItem.append("PUBLISHDATE").append("=?");                
        // Only the day is compared, bound as text in the yyyy.MM.dd pattern.
        realFilter.addSearchValues(1, date.toString("yyyy.MM.dd"));        

        if (getAllDocs) {       
            IPublishFolder rootSite = currFolder.getRoot();
            // Publishable statuses come from the cache manager for the root site of the current
            // folder. For example, states {10, 12} yields " AND DOCSTATUS in(?,?)" with 10 and 12
            // appended as search values; a null or empty list falls back to status 10.
            int[] states = ((IFolderPubStatusCacheMgr) DreamFactory.createObjectById("IFolderPubStatusCacheMgr")).findStatusesCanDoPub(rootSite.getType(), rootSite.getId());
            if(states == null || states.length == 0 ){
                sItem.append(" AND ").append("DOCSTATUS");
                sItem.append("=").append(10);
            }
            else{ 
                sItem.append(" AND ").append("DOCSTATUS").append(" in(?");
                realFilter.addSearchValues(states[0]);
                int i = 1;
                for(int len=states.length;i<len;i++){
                    sItem.append(",?");
                    realFilter.addSearchValues(states[i]);
                }
                sItem.append(")");
             }
        }else{
            sItem.append(" AND ").append("DOCSTATUS");
            sItem.append("=").append(10);
        }
        realFilter.setWhere(sItem.toString());            
        int docnum = publishTagContext.getAttribute("DOCNUM", 0);        
        // A positive DOCNUM replaces the row limit, including the limit of 1 set for MAINPAGE.
        if (docnum > 0 ){
            realFilter.setMaxRowNumber(docnum);
        }           
        
        ChnlDocs docs = new ChnlDocs(null);
        docs.open(realFilter);
        if (docs.isEmpty())
            return null;
        // The buffer is reused to build a comma-separated ID list. Each ID is prefixed with a
        // comma and substring(1) drops the first one, so IDs 5 and 9 give "5,9"; null entries are
        // skipped.
        sItem.setLength(0);
        for (int i = 0, size = docs.size(); i < size; i++) {
            ChnlDoc doc = (ChnlDoc) docs.getAt(i);
            if (doc == null)
                continue;
            sItem.append(',').append(doc.getDocId());
        }  
        if (sItem.length() == 0)
            return null;
        Documents cmsObjs = Documents.findByIds(null, sItem.substring(1));  
        //    按照基本库的字段显示                
        if(filter != null && !CMyString.isEmpty(filter.getSelect())){
            cmsObjs.setSelect(filter.getSelect());          
        }
        return PublishElementFactory.makeElementsFrom(cmsObjs);
    }

	/**
	 * Builds a join of WCMDOCUMENT and WCMCHNLDOC, ordered by the channel-document order fields,
	 * then merges the caller's filter into it. With MAINPAGE unset and getAllDocs false, the where
	 * clause reads "wcmchnldoc.DocChannel=? AND ISPAGEIMG=0 AND PublishDate=? AND
	 * WCMDocument.DocStatus=10 AND modal=1 and WCMCHNLDOC.DOCID=WCMDOCUMENT.DOCID".
	 */
	private WCMFilter makeFilter(PublishTagContext publishTagContext,
			WCMFilter filter, IPublishFolder currFolder,boolean getAllDocs) throws WCMException {
		WCMFilter realFilter = new WCMFilter("WCMDOCUMENT,WCMCHNLDOC", "",
				"WCMCHNLDOC.DOCORDERPRI desc,WCMCHNLDOC.DOCORDER desc");
		StringBuffer sItem = new StringBuffer(64);
		sItem.append("wcmchnldoc.DocChannel").append("=? AND ");
		realFilter.addSearchValues(0, currFolder.getId());		
        
        sItem.append("ISPAGEIMG").append("=");
        boolean bMainPage = "true".equals(publishTagContext.getAttribute("MAINPAGE"));//是否为主版面
        if(bMainPage){
            sItem.append(1);            
            realFilter.setMaxRowNumber(1); //只获取一条            
            realFilter.setSelect("PublishDate,Attribute");
        }else{
            sItem.append(0);
        }        

        String publishDate = publishTagContext.getAttribute("PUBLISHDATE");//本版的发布日期
        
        String historyDate = publishTagContext.getPageContext().getExtraAttribute("HISTORYDATE");    
        CMyDateTime date = CMyDateTime.now();    
        if (!CMyString.isEmpty(historyDate)) {
            try {
                date.setDateTimeWithString(historyDate);                                
            } catch (Exception error) {}
        } else if (!CMyString.isEmpty(publishDate)){
            try {
                date.setDateTimeWithString(publishDate);                            
            } catch (Exception error) {}
        }
        
		sItem.append(" AND ");
		sItem.append("PublishDate").append("=?");				
		realFilter.addSearchValues(1, date.toString("yyyy.MM.dd"));
        // Every status branch ends with " AND " because the modal condition is appended right
        // after it.
        if (getAllDocs) {
            IPublishFolder rootSite = currFolder.getRoot();
            int[] states = ((IFolderPubStatusCacheMgr) DreamFactory.createObjectById("IFolderPubStatusCacheMgr")).findStatusesCanDoPub(rootSite.getType(), rootSite.getId());            
            if(states == null || states.length == 0 ){
                sItem.append(" AND ").append("WCMDocument").append(".").append("DocStatus");
                sItem.append("=").append(10).append(" AND ");
            }else{
                sItem.append(" AND ").append("WCMDocument").append(".").append("DocStatus").append(" in(?");
                realFilter.addSearchValues(states[0]);
                int i = 1;
                for(int len=states.length;i<len;i++){
                    sItem.append(",?");
                    realFilter.addSearchValues(states[i]);
                }
                sItem.append(") AND ");
            }
		} else{            
			sItem.append(" AND ").append("WCMDocument").append(".").append("DocStatus");
			sItem.append("=").append(10).append(" AND ");
		}
		// The final clause joins the two tables on DOCID; without it, each document would pair
		// with every channel-document record.
		sItem.append("modal").append("=1").append(" ");
		sItem.append("and ").append("WCMCHNLDOC").append(".")
				.append("DOCID").append("=")
				.append("WCMDOCUMENT").append(".")
				.append("DOCID");		
		realFilter.setWhere(sItem.toString());		
		realFilter.mergeWith(filter);        
		return realFilter;
	}
}
