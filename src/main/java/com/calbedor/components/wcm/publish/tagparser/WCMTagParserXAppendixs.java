/*
 * Loops over a document's attachments for TRS_XAPPENDIXS. parse finds the document, either the
 * owner taken from the upper host or one found by numeric ID. It loads that document's attachments
 * of the type chosen by MODE, optionally keeps only those tied to RELATEDCOLUMN, drops picture
 * attachments that WCMAppendixGenerator.validPic rejects and stamps each kept attachment with
 * _RECORDCOUNT. TagParseHelper.parse4List then drives the loop, and getNextRecordContext hands one
 * attachment per call to the child tags under the key APPENDIX. parse must run first, because it
 * fills m_xAppendixs, m_oCurrContent and m_nextRecordContext.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.NamesRegister;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TRS_XAPPENDIXS 标签处理类。
 * 
 * @see WCMTagParserXAppendix for XAppendixs.
 */

public class WCMTagParserXAppendixs extends BaseTagParser4List {
    
    /**
     * Attribute metadata shared by every instance, built once on the first getBeanInfo call.
     */
    protected static TagBeanInfo m_sTagBeanInfo = null;
    
    /**
     * Attachments kept after filtering; getRecordSize and getNextRecordContext read only this
     * list.
     */
    private List m_xAppendixs;
    private Document m_oDocument;
    /**
     * Publish form of m_oDocument, set as the upper host of every record context.
     */
    private IPublishContent m_oCurrContent;
    
    /**
     * The sequence number counts from 1 for each record handed out, while m_nCurrPos indexes the
     * list from 0.
     */
    protected int m_nCurrNumber = 1;
    private int m_nCurrPos = 0;
    /**
     * A single context object, created in parse and reused for every record.
     */
    private PublishTagContext m_nextRecordContext = null;

    @Override
    public TagBeanInfo getBeanInfo() {
        if (m_sTagBeanInfo == null) {
            TagBeanAttrInfo attrInfo = null;
            TagBeanInfo beanInfo = new TagBeanInfo();
            beanInfo.setName("TRS_XAPPENDIXs");
            beanInfo.setDesc("TRS_XAPPENDIXs");
            beanInfo.setType(TagBeanInfo.BodyType.IGNORE);
            
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("ID");
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            attrInfo.setDefaultValue( "OWNER");
            beanInfo.addAttrInfo(attrInfo);

            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("MODE");
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            attrInfo.setEnumValue(new String[] {"PIC",
	                      									"FILE",
	                      									"LINK",
	                      									"ALL"});
            attrInfo.setDefaultValue("FILE");
            beanInfo.addAttrInfo(attrInfo);
            
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("STARTPOS");
            attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
            attrInfo.setDefaultValue("0");
            beanInfo.addAttrInfo(attrInfo);

            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("NUM");
            attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
            beanInfo.addAttrInfo(attrInfo);

            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName("ORDER");
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);
            
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName( "WHERE");
            attrInfo.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(attrInfo);	
            
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName( "MINWIDTH");
            attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
            beanInfo.addAttrInfo(attrInfo);	
            
            attrInfo = new TagBeanAttrInfo();
            attrInfo.setName( "MINHEIGHT");
            attrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
            beanInfo.addAttrInfo(attrInfo);					

            m_sTagBeanInfo = beanInfo;
        }
        return m_sTagBeanInfo;
    }

    @Override
    public void setStartPos(int startPos) {
        m_nCurrPos = startPos;
    }

    @Override
    public int getRecordSize() {
    	// Before parse fills the list, the size is 0, so no records are produced.
    	return (this.m_xAppendixs == null)?0:this.m_xAppendixs.size();
    }

    /**
     * One map reused for every record: each call overwrites APPENDIX, so a record's context shows
     * the new attachment after the next call.
     */
    private Map hmAppendix = new HashMap();
    
	/**
	 * Maps MODE names to attachment type codes for getAppendixType.
	 */
	private static NamesRegister s_oAppendixTypeRegister = new NamesRegister();

    // 附件模式名称到附件类型标识的映射
    static{
		s_oAppendixTypeRegister.register("LINK", 40);
		s_oAppendixTypeRegister.register("FILE", 10);
		s_oAppendixTypeRegister.register("PIC", 20);
		s_oAppendixTypeRegister.register("ALL", 50);
    }
    
    @Override
    public PublishTagContext getNextRecordContext() throws WCMException {
        // Returning null marks the end of the records.
        if (m_nCurrPos >= this.getRecordSize()) return null;
        try {
    		// Reads the current index, then advances it. Example: after setStartPos(2) with five
    		// kept attachments, the calls yield indexes 2, 3 and 4 with sequence numbers 1, 2 and
    		// 3.
    		Appendix appendix =(Appendix)m_xAppendixs.get(this.m_nCurrPos++);
            IPublishContent content = this.m_oCurrContent;
            m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
            m_nextRecordContext.setUpperHost(content);
            hmAppendix.put("APPENDIX",appendix);
            m_nextRecordContext.setExtraAttributes(hmAppendix);
            return m_nextRecordContext;
        } catch (Exception ex) {
            throw new WCMException(220,
                    "Failed to get the tag context of next record at " + m_nCurrPos, ex);
        }
    }

	@Override
	public String[] parse(PublishTagContext pContext) throws WCMException {
		TagItem oTag = pContext.getTagItem();
		// With no child tags there is nothing to repeat, so the tag renders nothing.
		if (!oTag.hasChildren())
			return null;
		// isValidate rejects an ID list containing a comma, which also renders nothing.
		if (!isValidate(pContext))
			return null;

		CMSBaseObjs baseObjs = findObjects(pContext);
		m_xAppendixs = new ArrayList(baseObjs.size());
		int nLen = baseObjs.size();
		for(int i = 0;i < nLen;i++){
			Appendix appendix = (Appendix)baseObjs.getAt(i);
			if(appendix == null) continue;
			
			// 图片附件需通过尺寸等条件校验
			if(appendix.getFlag() == 20){
				if(!WCMAppendixGenerator.validPic(appendix, pContext)) continue;
			}
			m_xAppendixs.add(appendix);
		}
		// The count is taken after filtering. Example: five attachments loaded and one picture
		// rejected means each of the remaining four gets _RECORDCOUNT "4".
		nLen = m_xAppendixs.size();
		for(int i = 0;i < nLen;i++){
			Appendix appendix = (Appendix)m_xAppendixs.get(i);
			appendix.setAttribute("_RECORDCOUNT", String.valueOf(nLen));
		}
		// Created before parse4List runs, because getNextRecordContext fills in this object rather
		// than making a new one.
		m_nextRecordContext = new PublishTagContext(pContext, pContext.getTagItem(), this);
		return TagParseHelper.parse4List(pContext.getTagItem(), pContext, this);
	}

	@Override
	protected CMSBaseObjs findObjects(PublishTagContext pContext)
			throws WCMException {
		String sId = pContext.getAttribute("ID");
		// An empty ID or OWNER, in any case, means the attachments belong to the document being
		// published, so the upper host must be document content.
		if(CMyString.isEmpty(sId) || "OWNER".equalsIgnoreCase(sId)){
			IPublishElement element = pContext.getUpperHost();
			if(! (element instanceof PublishContentDocumentImpl))
				throw new WCMException(200006, "当前UpperHost不是Document！");
			m_oCurrContent = (IPublishContent)element;
			m_oDocument = (Document) m_oCurrContent.getSubstance();
		}else{
			// Integer.parseInt throws NumberFormatException when the ID is not a number.
			m_oDocument = Document.findById(Integer.parseInt(sId));
			if(m_oDocument == null)
				throw new WCMException(200006, "没有找到所属的文档！");
			m_oCurrContent = (IPublishContent)PublishElementFactory.makeElementFrom(m_oDocument);
		}
		
		return getAllAppendixes(m_oDocument,pContext);
	}

	/**
	 * Loads the attachments of one MODE type for the document, then removes every attachment whose
	 * related column differs from RELATEDCOLUMN whenever that attribute is set.
	 */
	private Appendixes getAllAppendixes(Document document,PublishTagContext pContext)throws WCMException {
		String	sRelatedColumn	= pContext.getAttribute("RELATEDCOLUMN");
		boolean bFilterByRelatedColumn = !CMyString.isEmpty(sRelatedColumn);
		int nType =  getAppendixType(pContext);		
		Appendixes apps= getAppMgr().getAppendixes(document,nType);
		
		//只保留与指定栏目关联的附件
		if(bFilterByRelatedColumn){
			// Walks from the end so that removing an entry does not shift the indexes still to be
			// visited.
			for(int nIndex=apps.size()-1;nIndex>=0;nIndex--)
			{
				Appendix appendix = (Appendix)apps.getAt(nIndex);
				if(null == appendix){
					continue;
				}
				// The comparison is exact and case-sensitive; an attachment with no related column
				// is removed.
				if(!sRelatedColumn.equals(appendix.getRelatedColumn())){
					apps.remove(appendix,false);
				}
			}			
		}
		
		return apps;  
	}
	private AppendixMgr getAppMgr()
	{
		// The manager is looked up by the id "AppendixMgr" on every call.
		return (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
	}
	
	
	
	private int getAppendixType(PublishTagContext pContext){
		// A missing MODE means FILE. Upper-casing lets "pic" match PIC, and an unknown name falls
		// back to 10, the FILE code.
		String sVal = CMyString.showNull(pContext.getAttribute("MODE"),"FILE");

		sVal = sVal.toUpperCase();
		return s_oAppendixTypeRegister.lookup(sVal,10);
	}
	
	@Override
	protected boolean isValidate(PublishTagContext pContext)
			throws WCMException {
		String strId = pContext.getAttribute("ID");
		// A comma means several IDs were given, which this tag does not accept, so parse returns
		// null.
		if(!CMyString.isEmpty(strId) && strId.indexOf(",")>-1){
			return false;
		}
		return true;
	}
}
