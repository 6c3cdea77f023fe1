/*
 * Renders one attachment of a newspaper's main page as a publishing tag. parse takes the content
 * element being published and reads its channel and publish date. getMainId then looks up the
 * document in that same channel and date that is flagged as the page image (ISPAGEIMG=1). The
 * first attachment of that document, chosen by MODE, is handed to WCMAppendixGenerator to produce
 * the single output string. getBeanInfo describes the tag's attributes and keeps the description
 * in a static field; whenever a lookup step finds nothing, parse returns null and the tag emits
 * nothing.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.publish.tagparser.WCMAppendixGenerator;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * 用于报纸发布
 * 
 */

public class WCMTagEPressMainResParser implements ITagParser {
    private static final Logger LOG = Logger.getLogger(WCMTagEPressMainResParser.class);

    public void clear() {
    }
    
    // 缓存TagBeanInfo的实例
    private static TagBeanInfo s_TagBeanInfo = null;
    /**
     * 获取TagParser的信息，用于设置此TagParser的参数信息
     * 
     * @return TagParser信息
     **/
    public TagBeanInfo getBeanInfo() {
        // Built on the first call only; every later call and every instance gets the same shared
        // object, so a change to these attribute definitions affects all uses of the tag.
        if (s_TagBeanInfo == null) {
            Object map = null;
            TagBeanInfo tagBeanInfo_ = new TagBeanInfo();
            tagBeanInfo_.setName("TRS_EPRESSMAINRES");
            tagBeanInfo_.setDesc("TRS_EPRESSMAINRES");
            tagBeanInfo_.setType(TagBeanInfo.BodyType.IGNORE);
            TagBeanAttrInfo attr_;

            attr_ = new TagBeanAttrInfo();
            // parse only compares MODE with "pdf", ignoring case; any other value, including the
            // declared default, selects the attachment with flag 20.
            attr_.setName("MODE");
            attr_.setType(TagBeanAttrInfo.Type.STRING);
            attr_.setEnumValue(new String[] { "PIC", "PDF" });
            attr_.setDefaultValue("FILE");
            tagBeanInfo_.addAttrInfo(attr_);

            // parse itself reads only MODE and NAMEONLY directly; the remaining attributes stay on
            // the context that is passed whole to WCMAppendixGenerator.
            attr_ = new TagBeanAttrInfo();
            attr_.setName("INDEX");
            attr_.setType(TagBeanAttrInfo.Type.INTEGER);
            attr_.setDefaultValue("-1");
            tagBeanInfo_.addAttrInfo(attr_);

            attr_ = new TagBeanAttrInfo();
            attr_.setName("AUTOLINK");
            attr_.setType(TagBeanAttrInfo.Type.STRING);
            attr_.setEnumValue(new String[] { "true", "false" });
            attr_.setDefaultValue("true");
            tagBeanInfo_.addAttrInfo(attr_);

            attr_ = new TagBeanAttrInfo();
            attr_.setName("TARGET");
            attr_.setType(TagBeanAttrInfo.Type.STRING);
            attr_.setDefaultValue("_blank");
            tagBeanInfo_.addAttrInfo(attr_);

            attr_ = new TagBeanAttrInfo();
            attr_.setName("EXTRA");
            attr_.setType(TagBeanAttrInfo.Type.STRING);
            tagBeanInfo_.addAttrInfo(attr_);

            attr_ = new TagBeanAttrInfo();
            attr_.setName("BEGINHTML");
            attr_.setType(TagBeanAttrInfo.Type.STRING);
            tagBeanInfo_.addAttrInfo(attr_);
            
            attr_ = new TagBeanAttrInfo();
            attr_.setName("ENDHTML");
            attr_.setType(TagBeanAttrInfo.Type.STRING);
            tagBeanInfo_.addAttrInfo(attr_);
            
            attr_ = new TagBeanAttrInfo();
            attr_.setName("MEMO");
            attr_.setType(TagBeanAttrInfo.Type.STRING);
            attr_.setEnumValue(new String[] { "true", "false" });
            attr_.setDefaultValue("true");
            tagBeanInfo_.addAttrInfo(attr_);

            attr_ = new TagBeanAttrInfo();
            attr_.setName("BEGINMEMO");
            attr_.setType(TagBeanAttrInfo.Type.STRING);
            tagBeanInfo_.addAttrInfo(attr_);
            
            attr_ = new TagBeanAttrInfo();
            attr_.setName("ENDMEMO");
            attr_.setType(TagBeanAttrInfo.Type.STRING);
            tagBeanInfo_.addAttrInfo(attr_);
            
            attr_ = new TagBeanAttrInfo();
            attr_.setName("SEPERATOR");
            attr_.setType(TagBeanAttrInfo.Type.STRING);
            tagBeanInfo_.addAttrInfo(attr_);
            
            attr_ = new TagBeanAttrInfo();
            attr_.setName("FIELD");
            attr_.setType(TagBeanAttrInfo.Type.STRING);
            tagBeanInfo_.addAttrInfo(attr_);
            
            attr_ = new TagBeanAttrInfo();
            attr_.setName("UPLOAD");
            attr_.setType(TagBeanAttrInfo.Type.STRING);
            tagBeanInfo_.addAttrInfo(attr_);
            
            attr_ = new TagBeanAttrInfo();
            // parse reads NAMEONLY as a boolean and passes 1 to WCMAppendixGenerator when it is
            // true, 2 otherwise.
            attr_.setName("NAMEONLY");
            attr_.setType(TagBeanAttrInfo.Type.STRING);
            attr_.setEnumValue(new String[] { "true", "false" });
            attr_.setDefaultValue("false");
            tagBeanInfo_.addAttrInfo(attr_);
            
            attr_ = new TagBeanAttrInfo();
            attr_.setName("WIDTH");
            attr_.setType(TagBeanAttrInfo.Type.INTEGER);
            tagBeanInfo_.addAttrInfo(attr_);
            
            attr_ = new TagBeanAttrInfo();
            attr_.setName("HEIGHT");
            attr_.setType(TagBeanAttrInfo.Type.INTEGER);
            tagBeanInfo_.addAttrInfo(attr_);
            
            attr_ = new TagBeanAttrInfo();
            attr_.setName("WHERE");
            attr_.setType(TagBeanAttrInfo.Type.STRING);
            tagBeanInfo_.addAttrInfo(attr_);
            
            attr_ = new TagBeanAttrInfo();
            attr_.setName("RELATEDCOLUMN");
            attr_.setType(TagBeanAttrInfo.Type.STRING);
            tagBeanInfo_.addAttrInfo(attr_);
            
            s_TagBeanInfo = tagBeanInfo_;
        }
        return s_TagBeanInfo;
    }

    public void setTagItem(TagItem tagItem) {   
    }
    
	public TemplateQuote[] analyzeQuotes(IPublishFolder parentFolder) throws WCMException {
		return null;
	}
    
    public String[] parse(PublishTagContext publishTagContext) throws WCMException {
        // Only a content element as the upper host has a document to look up; a folder host or a
        // missing host yields null.
        IPublishElement host = publishTagContext.getUpperHost();
        if (host == null)
            return null;
        if (!(host instanceof IPublishContent))
            return null;
        IPublishContent current = (IPublishContent) host;
        CMSObj doc = current.getSubstance();
        if (doc == null)
            return null;
        // The channel defaults to 0 when missing; the publish date is bound to the query as the
        // same string, so only a page-image document with an identical PUBLISHDATE value matches.
        int docChannel = doc.getPropertyAsInt("DOCCHANNEL", 0);
        String pubdate = doc.getPropertyAsString("PUBLISHDATE");
        int mainDocId = getMainId(docChannel, pubdate);
        // 0 covers both "no page-image document for this channel and date" and a failed lookup.
        if(mainDocId==0) return null;
        // The placeholders are filled in order: first the main document ID, then the attachment
        // flag.
        WCMFilter filter = new WCMFilter("", "APPDOCID=? and APPFLAG=?", "");
        filter.addSearchValues(mainDocId);
        // For example, MODE="PDF" queries APPFLAG=10, while MODE="PIC" or an unset MODE queries
        // APPFLAG=20.
        if("pdf".equalsIgnoreCase(publishTagContext.getAttribute("MODE"))){
            filter.addSearchValues(10);
        }else{
            filter.addSearchValues(20);
        }
        // Only the first matching attachment is loaded, and only that one is rendered.
        filter.setMaxRowNumber(1);
        Appendixes appendixes = new Appendixes(null);
        appendixes.open(filter);
        if(appendixes.isEmpty()) return null;
        boolean boolNameOnly = publishTagContext.getAttribute("NAMEONLY", false);
        int index = boolNameOnly ? 1 : 2;
        return new String[]{WCMAppendixGenerator.generateAppendix((Appendix)appendixes.getAt(0), (IPublishContent)host, publishTagContext,index)};
    }
    
    // 查找同栏目同发布日期的主版面文档ID，找不到时返回0
    private int getMainId(int docChannel, String pubdate) {
		// Runs a plain JDBC query on a pooled connection and fetches at most one row; if several
		// page-image documents share the channel and date, the database decides which one comes
		// back.
		Connection con = null;
		PreparedStatement pStat = null;
		ResultSet results = null;
		int mainId;
		String sql = "select DOCID from WCMDOCUMENT where DOCCHANNEL=? and PUBLISHDATE=? and ISPAGEIMG=1";
		DBManager dbMan = DBManager.getDBManager();
		try {        
			con = dbMan.getConnection();
			pStat = con.prepareStatement(sql);
			pStat.setInt(1, docChannel);
			pStat.setString(2, pubdate);
			pStat.setFetchSize(1);
			pStat.setMaxRows(1);
			results = pStat.executeQuery();    
			// Returning 0 here still runs the finally block, so the result set, statement and
			// connection are released.
			if (!results.next())
				return 0;
			mainId = results.getInt(1);
		} catch (Exception e) {
			// Any failure is logged and mapped to 0, the same value as "not found", so parse
			// quietly emits nothing.
			LOG.error("failed to get main page docid.", e);
			mainId = 0;
		} finally {
			// Close errors are swallowed so that a failed close does not keep the connection from
			// going back to the pool.
			if (results != null) {
				try {
					results.close();
				} catch (Exception e) {
				}
			}
			if (pStat != null) {
				try {
					pStat.close();
				} catch (Exception e) {
				}
			}
			if (con != null) {
				// The connection is handed back through DBManager instead of being closed
				// directly.
				dbMan.freeConnection(con);
			}
		}
		return mainId;
	}

}
