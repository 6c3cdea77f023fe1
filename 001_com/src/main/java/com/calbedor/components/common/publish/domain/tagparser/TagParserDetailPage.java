/*
 * Handles a detail-page tag whose host must be a DefaultObj, exposing two special fields. _RECURL
 * is read from the host's own _RECURL property and Title from its Title property.
 * registerHostSpecialProperties ties these names to ids 1 and 2 under the tag's name, and the base
 * parse maps a matching field to parseHostSpecialProperty. Its result gets span styling here and
 * DefaultValue filling in the base. Any other field falls to the base normal-property path.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.cms.content.DefaultObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

public class TagParserDetailPage extends TagParserContentBase
{
	/**
	 * Both ids must stay above zero, because the base treats ids of zero or less as not special.
	 */
	private static final int _RECURL = 1;
	private static final int Title = 2;

    private static TagBeanInfo s_TagBeanInfo = null;

    @Override
	protected String[] parseHostSpecialProperty(int _nPropertyId, PublishTagContext _context) throws WCMException {
        String[] results = null;
        try
        {
        	// A host of the wrong type adds a positioned warning and returns null, which the base
        	// turns into {DefaultValue}.
        	if (!(m_host instanceof DefaultObj))
            {
        		StringBuffer sb = new StringBuffer(256);
                sb.append(m_tagItem.getDescWithPos()).append(I18NMessage.get(
                        TagParserDetailPage.class,
                		"WCMTagParserDocument.label3","置标使用的场景不对,")) ;
                _context.addWarning(sb.toString() );
                return null;
            }
        	
        	DefaultObj doc = (DefaultObj)m_host;
             switch (_nPropertyId)
             {
             case _RECURL:
            	 results = parseUrl(doc, _context);
            	 break;
             case Title:
            	 results = parseTitle(doc, _context);
            	 break;
             default:
                 // An id with no case here throws. It is wrapped below with code 1100 and wrapped
                 // again by the base parse with code 234.
                 throw new Exception(I18NMessage.get(
                         TagParserDetailPage.class,
                 		"WCMTagParserDocument.label5","指定的属性")
                 		+ _context.getAttribute("FIELD") + I18NMessage.get(
                                 TagParserDetailPage.class,
                         		"WCMTagParserDocument.label6","没有注册!")) ;
             }

             if (results == null){
            	 return null;
             }
             return TagParseHelper.addSpanStyleIfNeeded(_context,results);
        }
        catch (Exception ex)
        {
            throw new WCMException(1100,I18NMessage
                    .get(TagParserDetailPage.class,
            		"WCMTagParserDocument.label7","解析")+m_host
                    + I18NMessage.get(TagParserDetailPage.class,
                		"WCMTagParserDocument.label8","的[") + _context.getAttribute("FIELD")
                    + I18NMessage.get(TagParserDetailPage.class,
                		"WCMTagParserDocument.label9","]属性发生异常！"), ex);
        }
    }
    
    private String[] parseTitle(DefaultObj doc , PublishTagContext _context){
    	if(doc == null){
    		return null;
    	}
    	// The host's Title property must be non-null here, unlike parseUrl, which falls back to an
    	// empty string.
    	return new String[]{doc.getProperty("Title").toString()};
    }
   
    private String[] parseUrl(DefaultObj doc , PublishTagContext _context){
    	if(doc == null){
    		return null;
    	}
    	// An empty string here is later replaced by DefaultValue through the base filter.
    	return new String[]{doc.getPropertyAsString("_RECURL","")};
    }

    @Override
	protected void registerHostSpecialProperties() {
        // Because _RECURL is registered, a matching field takes this stored property and not the
        // base branch that builds the URL from getAutoLinkUrl.
        registerHostSpecialProperty("_RECURL", _RECURL);
        registerHostSpecialProperty("Title", Title);
	}

    @Override
    public TagBeanInfo getBeanInfo()
    {
        // Built lazily once and shared through the static field. It describes one FIELD attribute
        // whose default is "Title".
        if(s_TagBeanInfo == null)
        {
            TagBeanAttrInfo tbai = null;
            TagBeanInfo tbi = new TagBeanInfo();
            tbi.setName("TRS_DetailPage");
            tbi.setDesc("TRS_DetailPage");

            tbai = new TagBeanAttrInfo();
            tbai.setName("FIELD");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setDefaultValue("Title");
            tbi.addAttrInfo(tbai);

            s_TagBeanInfo = tbi;
        }
        return s_TagBeanInfo;
    }

}
