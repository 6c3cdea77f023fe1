/*
 * Defines the TRS_DOCREPLY publishing tag, whose host object is a reply to the document the base
 * class resolves. getBeanInfo describes the tag's six attributes and their defaults, building that
 * description once and caching it in a static field shared by every instance. findHost queries the
 * replies to the base class's document and returns the oldest one, or null if there is none.
 * Special properties and the auto link URL are not implemented here and yield null.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParserCMSObjBase;
import com.calbedor.components.wcm.content.persistent.DocReply;
import com.calbedor.components.wcm.content.persistent.DocReplys;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class WCMTagParserDocReply
  extends TagParserCMSObjBase
{
  /**
   * Null until the first getBeanInfo call; after that it holds the single description that every
   * parser instance returns.
   */
  private static TagBeanInfo s_TagBeanInfo = null;
  
  protected void registerHostSpecialProperties() {}
  
  /**
   * Always returns null, because registerHostSpecialProperties registers no special property ids.
   */
  protected String[] parseHostSpecialProperty(int p_iSpecialPropertyId, PublishTagContext p_pontext)
    throws WCMException
  {
    return null;
  }
  
  public TagBeanInfo getBeanInfo()
  {
    if (s_TagBeanInfo != null) {
      return s_TagBeanInfo;
    }
    TagBeanInfo beanInfo = new TagBeanInfo();
    beanInfo.setName("TRS_DOCREPLY");
    beanInfo.setDesc("TRS_DOCREPLY");
    beanInfo.setType(TagBeanInfo.BodyType.IGNORE);
    Object actualRepeat = null;
    
    TagBeanAttrInfo attrField = new TagBeanAttrInfo();
    attrField.setName("FIELD");
    attrField.setType(TagBeanAttrInfo.Type.STRING);
    // A tag that omits FIELD reads RETITLE.
    attrField.setDefaultValue("RETITLE");
    beanInfo.addAttrInfo(attrField);
    
    TagBeanAttrInfo attrSource = new TagBeanAttrInfo();
    attrSource.setName("NUM");
    attrSource.setType(TagBeanAttrInfo.Type.INTEGER);
    attrSource.setDefaultValue("0");
    beanInfo.addAttrInfo(attrSource);
    
    TagBeanAttrInfo attrFormat = new TagBeanAttrInfo();
    attrFormat.setName("DATEFORMAT");
    attrFormat.setType(TagBeanAttrInfo.Type.STRING);
    attrFormat.setDefaultValue("yyyy-MM-dd HH:mm:ss");
    beanInfo.addAttrInfo(attrFormat);
    
    TagBeanAttrInfo autoFormat = new TagBeanAttrInfo();
    autoFormat.setName("AUTOFORMAT");
    autoFormat.setEnumValue(new String[] { "true", "false" });
    autoFormat.setDefaultValue("true");
    beanInfo.addAttrInfo(autoFormat);
    
    TagBeanAttrInfo autoFormatType = new TagBeanAttrInfo();
    autoFormatType.setName("AUTOFORMATTYPE");
    autoFormatType.setType(TagBeanAttrInfo.Type.STRING);
    // Allowed formats for AUTOFORMATTYPE; HTML applies when the tag omits it.
    autoFormatType.setEnumValue(new String[] { "HTML", "HTMLValue", "JAVASCRIPT", "JS", "XML", "JSON" });
    autoFormatType.setDefaultValue("HTML");
    beanInfo.addAttrInfo(autoFormatType);
    
    TagBeanAttrInfo attrTruncatedFlag = new TagBeanAttrInfo();
    attrTruncatedFlag.setName("TRUNCATEDFLAG");
    attrTruncatedFlag.setType(TagBeanAttrInfo.Type.STRING);
    attrTruncatedFlag.setDefaultValue("...");
    beanInfo.addAttrInfo(attrTruncatedFlag);
    // The description is cached only once all six attributes have been added, so later calls skip
    // the whole build.
    s_TagBeanInfo = beanInfo;
    return beanInfo;
  }
  
  public static void main(String[] args) {}
  
  protected String getAutoLinkUrl(PublishTagContext p_pontext)
    throws WCMException
  {
    // Null means this tag supplies no automatic link URL.
    return null;
  }
  
  // The host is the earliest reply to the document found by the base class.
  protected CMSObj findHost(PublishTagContext p_pontext)
    throws WCMException
  {
    CMSObj obj = super.findHost(p_pontext);
    // Matches replies whose ReDocId equals the host document id, ordered by CrTime ascending, so
    // the first row is the oldest reply.
    WCMFilter filter = new WCMFilter("", "ReDocId=" + obj.getId(), "CrTime asc");
    // Limits the query to that first row.
    filter.setMaxRowNumber(1);
    // The replies are loaded as the system user.
    DocReplys replys = new DocReplys(User.getSystem());
    replys.open(filter);
    // A document with no replies gives no host.
    if (replys.isEmpty()) {
      return null;
    }
    return (DocReply)replys.getAt(0);
  }
}
