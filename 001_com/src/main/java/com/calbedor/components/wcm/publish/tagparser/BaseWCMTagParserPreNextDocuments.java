/*
 * Finds the documents before or after the document being published, for a template tag whose
 * subclass chooses the direction and the tag name. findObjects resolves the channel from the
 * content's folder and shares one IPreNextDocuments per publishing task through the task cache. It
 * takes the part of the result chosen by getCurrMode() and attaches a select list. That list is
 * built once per tag item by makeSelectFields from default columns plus fields named in child
 * document tags, each checked against the WCMDOCUMENT table.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.publisher.PublishTaskContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.domain.IPreNextDocuments;
import com.calbedor.components.wcm.publish.domain.PreNextDocumentsImpl;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyException;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public abstract class BaseWCMTagParserPreNextDocuments
		extends BaseTagParser4List {
    private static Logger logger = Logger.getLogger(BaseWCMTagParserPreNextDocuments.class);
    
    /**
     * Index into the array returned by getPreNextDocuments: findObjects reads element
     * getCurrMode(), so a subclass returning MODE_PRE reads element 0 and one returning MODE_NEXT
     * reads element 1.
     */
    public static final int MODE_PRE = 0;
    public static final int MODE_NEXT = 1;
    
    /**
     * Columns always selected, joined in this order by makeSelectFields into
     * "DOCID,DOCCHANNEL,...,DOCVERSION"; a child field is skipped only on an exact, case-sensitive
     * match, so "DocFlag" matches but "DOCFLAG" does not.
     */
    public static ArrayList FIELDS_DEFAULT_LIST = new ArrayList(16); 
    static {
    	FIELDS_DEFAULT_LIST.add("DOCID");
        FIELDS_DEFAULT_LIST.add("DOCCHANNEL");
        FIELDS_DEFAULT_LIST.add("DOCTYPE");
        FIELDS_DEFAULT_LIST.add("DOCTITLE");
        FIELDS_DEFAULT_LIST.add("CRUSER");
        FIELDS_DEFAULT_LIST.add("CRTIME");
        FIELDS_DEFAULT_LIST.add("DocFlag");
        FIELDS_DEFAULT_LIST.add("DocKind");
        FIELDS_DEFAULT_LIST.add("TITLECOLOR");
        FIELDS_DEFAULT_LIST.add("DOCLINK");
        FIELDS_DEFAULT_LIST.add("DOCFILENAME");
        FIELDS_DEFAULT_LIST.add("DOCVERSION");      
    }
    /**
     * Maps field names used in the template to WCMDOCUMENT column names, so "DOCHTMLCON" and
     * "DOCHTMLCONTENT" both become "DOCPUBHTMLCON".
     */
    public static HashMap FIELDS_MAP = new HashMap(3); 
    static {
        FIELDS_MAP.put("DOCFROM", "DOCSOURCE");       
        FIELDS_MAP.put("DOCHTMLCON", "DOCPUBHTMLCON");
        FIELDS_MAP.put("DOCHTMLCONTENT", "DOCPUBHTMLCON");
    }

    protected static TagBeanInfo s_TagBeanInfo = null;
    public TagBeanInfo getBeanInfo() {
        TagBeanAttrInfo tbai = null;
        // Built on the first call and held in a static field shared by every subclass, so the name
        // and attributes from that first build are returned to all later callers.
        if( s_TagBeanInfo == null) {
            TagBeanInfo tbi = new TagBeanInfo();
            tbi.setName(getCurrTagName());
            tbi
                    .setDesc(I18NMessage
                            .get(com.calbedor.components.wcm.publish.tagparser.BaseWCMTagParserPreNextDocuments.class,
                                    "BaseWCMTagParserPreNextDocuments.label1",
                                    "获取前后文档"));
            tbi.setType(TagBeanInfo.BodyType.TAMPLATE);

            {
                tbai = new TagBeanAttrInfo();
                tbai.setName("STARTPOS");
                tbai.setType(TagBeanAttrInfo.Type.INTEGER);
                tbai.setDefaultValue("0");
                tbi.addAttrInfo(tbai);
            }
            {
                // No default is declared here; findObjects falls back to 1 when NUM is not set.
                tbai = new TagBeanAttrInfo();
                tbai.setName("NUM");
                tbai.setType(TagBeanAttrInfo.Type.INTEGER);
                tbi.addAttrInfo(tbai);
            }
            {
                tbai = new TagBeanAttrInfo();
                tbai.setName("SELECT");
                tbai.setType(TagBeanAttrInfo.Type.STRING);
                tbi.addAttrInfo(tbai);
            }
            {
                tbai = new TagBeanAttrInfo();
                tbai.setName("WHERE");
                tbai.setType(TagBeanAttrInfo.Type.STRING);
                tbi.addAttrInfo(tbai);
            }

            s_TagBeanInfo = tbi;
        }
        return s_TagBeanInfo;
    }

    protected abstract String getCurrTagName();
    
    protected abstract int getCurrMode();
    
    protected CMSBaseObjs findObjects(PublishTagContext _context)
		    throws WCMException {
    	// In preview, a page element that is unsaved (id 0 or less) or still in add mode has no
    	// place among documents, so an empty set is returned before any cache or query work.
    	if(_context.isPreview() && 
    			(_context.getPageElement().getId() <= 0 || _context.getPageElement().getSubstance().isAddMode()))
    		return new Documents(null);
    	
		PublishTaskContext taskContext = _context.getPageContext().getTaskContext();
		String sKey = "IPreNextDocuments"; 
		// Every tag parsed within the same publishing task reads and fills this one cache entry,
		// so all of them share one IPreNextDocuments instance.
		IPreNextDocuments oPreNextDocuments = (IPreNextDocuments) taskContext.getCachObject(sKey);
		if(oPreNextDocuments == null) {
			//缓冲中没有，创建之
			oPreNextDocuments = new PreNextDocumentsImpl();
			taskContext.putInCache(sKey, oPreNextDocuments);			
		}//endif
        IPublishContent content = (IPublishContent) _context.getUpperHost();
        
        IPublishFolder folder = content.getFolder();
        
        // For modal values other than 1 and 3 the content's original home folder replaces its
        // current folder, and that folder's channel is used for the lookup.
        if(content.getModal() != 1 && content.getModal() != 3){
            folder = content.getOriginalHome();
        }//endif
        m_oCurrFolder = folder; //用于周边的处理
        
        Channel channel = (Channel) folder.getSubstance();

        // NUM defaults to 1 when the tag does not set it.
        int nNum = _context.getAttribute("NUM", 1);
        String sWhere = _context.getAttribute("where");
        
        Documents[] pResult = oPreNextDocuments.getPreNextDocuments(
        		channel, 
    			(Document) content.getSubstance(), 
    			nNum, 
    			sWhere);

        Documents documents = null;
        // A null result becomes an empty Documents instead of null.
        if(pResult != null) {
        	documents = pResult[getCurrMode()];
        	//设置结果集中的select fields
        	documents.setSelect(getSelectFields(_context));
        } else {
        	documents = new Documents(null);
        }//end if
        return documents;
	}

    /**
     * Accepts only hosts whose substance is a Document; findObjects casts that substance to
     * Document, so other hosts would fail there.
     */
    protected boolean isValidate(PublishTagContext _context) throws WCMException {
        IPublishElement upperHost = _context.getUpperHost();
        CMSObj content = upperHost.getSubstance();
      
        if(!(content instanceof Document)) {
        	return false;
        }//endif
        return true;
    }
        
    /**
	 * 返回select字段字符串
	 */
	protected String getSelectFields(PublishTagContext _tagContext) {
		// The built list is stored on the tag item under SELECT, so it is made once per tag item;
		// the null check is repeated inside the lock on the item so two threads parsing the same
		// tag do not both build it.
		TagItem m_tagItem = _tagContext.getTagItem();
		String sSelectFields = m_tagItem.getExtraAttributeValue("SELECT");
		if(sSelectFields == null) {
			synchronized(m_tagItem) {
				sSelectFields = m_tagItem.getExtraAttributeValue("SELECT");
				if(sSelectFields == null) {
					sSelectFields = makeSelectFields(_tagContext);
					if(logger.isDebugEnabled()) {
						logger.debug("SelectFields:" + sSelectFields);
					}//end if
					m_tagItem.setExtraAttribute("SELECT", sSelectFields);
				}//end if
			}//end sync			
		}//end if
		return sSelectFields;
	}
	
	private String makeSelectFields(PublishTagContext _tagContext) {
		String sSelectFields = (String)FIELDS_DEFAULT_LIST.get(0);
		for(int i=1,nSize=FIELDS_DEFAULT_LIST.size(); i<nSize; i++) {
			sSelectFields = sSelectFields + "," + FIELDS_DEFAULT_LIST.get(i);
		}//end for
		
        //处理TRS_DOCUMENT标签指定的字段
        ArrayList listChildFields = TagParseHelper.makeSelectFields(_tagContext.getTagItem(), "TRS_DOCUMENT");
        //另外加上TRS_DOCUMENT标签指定的字段
        DBManager dbMgr = DBManager.getDBManager();
        for(int i=0,nSize=listChildFields.size(); i<nSize; i++) {
        	String sFieldName = (String)listChildFields.get(i);
        	if (FIELDS_DEFAULT_LIST.indexOf(sFieldName) >= 0) 
        		continue;
        	
        	// Mapping is applied before the column check, so the mapped name is the one verified
        	// and appended.
        	String sMapField = (String) FIELDS_MAP.get(sFieldName);
        	if(sMapField != null) {
        		sFieldName = sMapField;
        	}//end if
        	
            try {
                // A field with no column in WCMDOCUMENT produces a warning and is left out of the
                // select list.
                if(dbMgr.getFieldInfo("WCMDOCUMENT", sFieldName) == null) {
                	_tagContext.addWarning(I18NMessage
                            .get(
                                    com.calbedor.components.wcm.publish.tagparser.BaseWCMTagParserPreNextDocuments.class,
                                    "BaseWCMTagParserPreNextDocuments.label2",
                                    "TRS_DOCUMENT置标指定的Field[") + sFieldName + I18NMessage
                            .get(
                                    com.calbedor.components.wcm.publish.tagparser.BaseWCMTagParserPreNextDocuments.class,
                                    "BaseWCMTagParserPreNextDocuments.label3",
                                    "]在WCMDocument表中不存在！"));
                    continue;
                }//endif
            } catch (WCMException ex) {
                // When the column lookup itself fails, a warning with the stack text is added and
                // the field is still appended below.
                ex.printStackTrace();
                try {
                    _tagContext.addWarning(I18NMessage
                            .get(
                                    com.calbedor.components.wcm.publish.tagparser.BaseWCMTagParserPreNextDocuments.class,
                                    "BaseWCMTagParserPreNextDocuments.label4",
                                    "获取指定的Field[")
                            + sFieldName
                            + I18NMessage
                                    .get(
                                            com.calbedor.components.wcm.publish.tagparser.BaseWCMTagParserPreNextDocuments.class,
                                            "BaseWCMTagParserPreNextDocuments.label5",
                                            "]从WCMDocument表中发生异常！")
                            + CMyException.getStackTraceText(ex));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }//endtry
            
            // Example: child fields DOCTITLE and DOCFROM give DOCTITLE skipped as a default and
            // DOCFROM mapped to DOCSOURCE, so if that column exists the result ends with
            // ",DOCVERSION,DOCSOURCE".
            sSelectFields = sSelectFields + "," + sFieldName;
        }//end for
        return sSelectFields;
	}
}
