/*
 * Declares the document-manager operations this package calls: refreshing a record's thumbnail and
 * attachment fields, reading metadata rows for a channel-document link, and finding the published,
 * pushed, distributed or copied channel-document links of a channel or document. It is a contract
 * only, and every method can fail with a checked exception.
 */
package com.calbedor.gov.editorcenter.document;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public abstract interface IGovDocumentMgr
{
  /**
   * Both update overloads report the outcome as a boolean and signal failure through WCMException;
   * one takes a metadata view record, the other a plain document.
   */
  public abstract boolean updateThumbAndAttachField(MetaViewData document)
    throws WCMException;

  public abstract boolean updateThumbAndAttachField(Document document)
    throws WCMException;

  /**
   * The two queryDatas variants differ only in whether the caller supplies the metadata view
   * explicitly.
   */
  public abstract CMSBaseObjs queryDatas(MetaView oMetaView,ChnlDoc oChnlDoc) throws Exception;

  public abstract CMSBaseObjs queryDatas(ChnlDoc oChnlDoc) throws Exception;

  public abstract ChnlDocs queryAllPublishedDocs(User user, BaseChannel channel, WCMFilter filter)
    throws WCMException;

  public abstract ChnlDocs queryPushings(Channel channel, Document document)
    throws WCMException;

  public abstract ChnlDocs queryDistributions(Channel channel, Document document)
    throws WCMException;

  public abstract ChnlDocs findCopyChnlDocBydocAndChnl(Document oDoc, Channel oChl)
    throws WCMException;
}
