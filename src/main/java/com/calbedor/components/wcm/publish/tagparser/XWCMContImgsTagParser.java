/*
 * Drives the TRS_CONTIMGS list tag, which repeats its child content for each image of a document.
 * parse checks the tag, resolves the document from ID, loads up to NUM non-null images and creates
 * a single record context, then hands iteration to TagParseHelper.parse4List. Each
 * getNextRecordContext call advances m_nCurrPos and reuses that same context. It points the
 * context at the document and puts the current image under "IMAGE", where
 * XWCMContImgTagParser.findObject reads it. Before parse runs, no records are available.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.DefaultObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class XWCMContImgsTagParser extends BaseTagParser4List{

	private static Logger logger = Logger.getLogger(XWCMContImgsTagParser.class);
	
	/**
	 * Shared tag description, built once by getBeanInfo.
	 */
	protected static TagBeanInfo m_sTagBeanInfo = null;
    
	public TagBeanInfo getBeanInfo() {
		if (m_sTagBeanInfo == null) {
	        TagBeanAttrInfo oAttrInfo = null;     
	        TagBeanInfo tagBeanInfo = new TagBeanInfo();
	        tagBeanInfo.setName("TRS_CONTIMGS"); //$NON-NLS-1$
	        tagBeanInfo.setDesc("TRS_CONTIMGS"); //$NON-NLS-1$
	        tagBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);
	        
	        oAttrInfo = new TagBeanAttrInfo();
	        oAttrInfo.setName("ID"); //$NON-NLS-1$
	        oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
	        // OWNER or an empty ID means the document hosting the tag; see findObjects.
	        oAttrInfo.setDefaultValue("OWNER");
	        tagBeanInfo.addAttrInfo(oAttrInfo);

	        oAttrInfo = new TagBeanAttrInfo();
	        oAttrInfo.setName("STARTPOS"); //$NON-NLS-1$
	        oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
	        oAttrInfo.setDefaultValue("0");
	        tagBeanInfo.addAttrInfo(oAttrInfo);
	        
	        oAttrInfo = new TagBeanAttrInfo();
	        // No declared default; findObjects falls back to 20.
	        oAttrInfo.setName("NUM"); //$NON-NLS-1$
	        oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
	        tagBeanInfo.addAttrInfo(oAttrInfo);

	        oAttrInfo = new TagBeanAttrInfo();
	        oAttrInfo.setName("MINWIDTH");//$NON-NLS-1$
	        oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
	        tagBeanInfo.addAttrInfo(oAttrInfo);
	        
	        oAttrInfo = new TagBeanAttrInfo();
	        oAttrInfo.setName("MINHEIGHT");//$NON-NLS-1$
	        oAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
	        tagBeanInfo.addAttrInfo(oAttrInfo);
	        
	        oAttrInfo = new TagBeanAttrInfo();
            oAttrInfo.setName("ONLYFROM"); //$NON-NLS-1$
            oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
            oAttrInfo.setEnumValue(new String[]{"content", "appendix"});
            oAttrInfo.setDefaultValue("content");
            tagBeanInfo.addAttrInfo(oAttrInfo);
        
	        oAttrInfo = new TagBeanAttrInfo();
            oAttrInfo.setName("FIRSTFROM"); //$NON-NLS-1$
            oAttrInfo.setType(TagBeanAttrInfo.Type.STRING);
            oAttrInfo.setEnumValue(new String[]{"content", "appendix"});
            oAttrInfo.setDefaultValue("");
            tagBeanInfo.addAttrInfo(oAttrInfo);
	        
	        m_sTagBeanInfo = tagBeanInfo;
	    }
		
		return m_sTagBeanInfo;
	}
	
	
	/**
	 * 当前文档下的图片集合
	 */
	private List m_ContentImages;
	
	private Document m_oDocument;
	
	/**
	 * Next index into m_ContentImages. setStartPos sets it and getNextRecordContext advances it;
	 * parse does not reset it.
	 */
	private int m_nCurrPos = 0;
	
	/**
	 * Created in parse and handed out again for every record, so each record overwrites the values
	 * of the one before.
	 */
	private PublishTagContext m_nextRecordContext = null;
	
	public void setStartPos(int nPos) {
		this.m_nCurrPos = nPos;
	}
	
	public int getRecordSize() {
		return m_ContentImages == null ? 0 : m_ContentImages.size();
	}
	/**
	 * The same map is reused for every record; each call replaces its "IMAGE" entry.
	 */
	private Map hmImages = new HashMap();
	public PublishTagContext getNextRecordContext() throws WCMException {
        // Null marks the end. For example, with 3 images and a start of 0, the calls return images
        // 0, 1 and 2, and the fourth call returns null.
        if (m_nCurrPos >= getRecordSize()) {
            return null;
        }
        try {
            DefaultObj oResource = (DefaultObj) m_ContentImages.get(m_nCurrPos++);
            PublishContentDocumentImpl oHost = new PublishContentDocumentImpl(m_oDocument);
            m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
            m_nextRecordContext.setUpperHost(oHost);
            hmImages.put("IMAGE", oResource);
            m_nextRecordContext.setExtraAttributes(hmImages);
            return m_nextRecordContext;
        } catch (Exception oException) {
            throw new WCMException(220, "Failed to get the tag context of next record at "+ m_nCurrPos, oException);
        }
	}
	/**
	 * <p>
	 * 解析当前列表循环.
	 * @param context
	 * @return
	 * @throws WCMException
	 */
	public String[] parse(PublishTagContext context) throws WCMException {
		// A tag with no children, or an ID containing a comma, renders null rather than raising an
		// error.
		if(!context.getTagItem().hasChildren()){
			return null;
		}
		if(!this.isValidate(context)){
			return null;
		}
		CMSBaseObjs oContentImages = this.findObjects(context);
		// Null entries are dropped, so getRecordSize can be smaller than the query result.
		m_ContentImages = new ArrayList(oContentImages.size());
		int nImgsNum = oContentImages.size();
		for(int i=0;i<nImgsNum;i++){
			DefaultObj oImage = (DefaultObj)oContentImages.getAt(i);
			if(oImage == null)
        		continue;
			m_ContentImages.add(oImage);
		}
		
		// Created from the outer context with this parser, before parse4List runs, so it exists
		// when records are requested.
		m_nextRecordContext = new PublishTagContext(context, context.getTagItem(),this);
		return TagParseHelper.parse4List(context.getTagItem(), context,this);
	}
    /**
     * 从关系表中获取相应的图片.
     * 
     * <p>解析当前置标<CODE>TRS_CONIMGS</CODE>并根据指定数量得到对应的文章图片集合.</p>
     * 
     * @param context --  发布上下文
     * @see WCMDocumentImagesGenerator#getDocumentImages(PublishTagContext, com.calbedor.components.wcm.content.persistent.Document, int)
     * @return com.calbedor.cms.content.CMSBaseObjs 对象集数量为查询得到的图片集合个数
     */
    protected CMSBaseObjs findObjects(PublishTagContext context)
    throws WCMException {
        String sDocId = context.getAttribute("ID");
        int nNum = context.getAttribute("NUM", 20);
        //解析<ID>
        if (CMyString.isEmpty(sDocId) || "OWNER".equalsIgnoreCase(sDocId)){
        	m_oDocument = WCMTagParserHelper.findDocumentHost(context);
        }
        else {
           	m_oDocument = Document.findById(Integer.parseInt(sDocId));
        }      
        if(m_oDocument == null)
        {
        	throw new WCMException(200006 ,"没有找到所属的文档！");
        }
        return WCMDocumentImagesGenerator.getDocumentImages(context, m_oDocument, nNum);
    }

    
    /**
     * Only a comma in ID is rejected here; other values are checked by findObjects.
     */
    protected boolean isValidate(PublishTagContext context) throws WCMException
    {
    	String sId = context.getAttribute("ID");
    	//判断是否有多于一个的主键存在                 
        if (!CMyString.isEmpty(sId) && sId.indexOf(",") > -1)
        {
            return false;
        }
        return true;
    }

}
