package com.calbedor.gov.editorcenter.document;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.enums.ChnlDocActionTypeEnum;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;

/**
 * The editor centre's document manager (IGovDocumentMgr, bean IGovDocumentMgr): the data of a channel document (its view
 * data, or the document where the channel has no view), the published documents of a site or channel, the pushings,
 * distributions and copies of a document, and the picture mark of a document after its appendixes are saved.
 */
public class GovDocumentMgr implements IGovDocumentMgr {
	private static Logger logger = Logger.getLogger(GovDocumentMgr.class);

	/** 已发布的文档状态 */
	private static final int STATUS_PUBLISHED = 10;

	public boolean updateThumbAndAttachField(MetaViewData _oViewData) throws WCMException {
		return updateThumbAndAttachField(_oViewData.getDocument());
	}

	/** 文档有图片附件时记为带图片（AttachPic），否则清除 */
	public boolean updateThumbAndAttachField(Document _oDocument) throws WCMException {
		if (_oDocument == null)
			return false;
		WCMFilter filter = new WCMFilter("", "APPDOCID=? and APPFLAG=?", "");
		filter.addSearchValues(_oDocument.getId());
		filter.addSearchValues(Appendix.FLAG_DOCPIC);
		// nPic is 1 when at least one appendix with FLAG_DOCPIC exists and 0 otherwise; no other
		// value is ever written.
		int nPic = Appendixes.openWCMObjs(User.getSystem(), filter).isEmpty() ? 0 : 1;
		// When the mark already matches, nothing is saved and false is returned. True always means
		// the document was saved.
		if (_oDocument.getAttachPic() == nPic)
			return false;
		_oDocument.setAttachPic(nPic);
		_oDocument.save();
		return true;
	}

	public CMSBaseObjs queryDatas(MetaView _oMetaView, ChnlDoc _oChnlDoc) throws Exception {
		MetaViewDatas datas = new MetaViewDatas(_oMetaView);
		// Selects the view rows whose id field equals the channel document's DOCID.
		WCMFilter filter = new WCMFilter("", datas.getIdFieldName() + "=?", "");
		filter.addSearchValues(_oChnlDoc.getDocId());
		datas.open(filter);
		return datas;
	}

	public CMSBaseObjs queryDatas(ChnlDoc _oChnlDoc) throws Exception {
		return Documents.findByIds(User.getSystem(), String.valueOf(_oChnlDoc.getDocId()));
	}

	/** 站点或栏目下已发布的栏目文档（附加条件取自_filter） */
	public ChnlDocs queryAllPublishedDocs(User _oUser, BaseChannel _oHost, WCMFilter _filter) throws WCMException {
		// A filter passed in is changed in place, through setWhere and two more search values, so
		// passing the same filter twice stacks the host and status conditions.
		WCMFilter filter = _filter == null ? new WCMFilter("", "", "") : _filter;
		String sWhere = (_oHost.isSite() ? "SITEID=?" : "CHNLID=?") + " and DOCSTATUS=?";
		// The caller's condition is wrapped in parentheses so an "or" inside it cannot escape the
		// host and status conditions. Its search values must already be in the filter, because
		// placeholders bind in order. Example: "A=? or B=?" becomes "(A=? or B=?) and CHNLID=? and
		// DOCSTATUS=?" with values [a, b, hostId, 10].
		if (filter.getWhere() != null && filter.getWhere().trim().length() > 0)
			sWhere = "(" + filter.getWhere() + ") and " + sWhere;
		filter.setWhere(sWhere);
		filter.addSearchValues(_oHost.getId());
		filter.addSearchValues(STATUS_PUBLISHED);
		return ChnlDocs.openWCMObjs(_oUser, filter);
	}

	public ChnlDocs queryPushings(Channel _oChannel, Document _oDocument) throws WCMException {
		return queryByAction(_oChannel, _oDocument, ChnlDocActionTypeEnum.PUSH);
	}

	public ChnlDocs queryDistributions(Channel _oChannel, Document _oDocument) throws WCMException {
		return queryByAction(_oChannel, _oDocument, ChnlDocActionTypeEnum.DISTRIBUTE);
	}

	public ChnlDocs findCopyChnlDocBydocAndChnl(Document _oDocument, Channel _oChannel) throws WCMException {
		// The arguments are passed as (channel, document), the reverse of this method's own order.
		return queryByAction(_oChannel, _oDocument, ChnlDocActionTypeEnum.COPY);
	}

	/** 文档（引用的本文档，或以本文档为来源DOCOUTUPID复制出的文档）在其它栏目中以指定方式（上报、下达、复制）进入的栏目文档 */
	private ChnlDocs queryByAction(Channel _oChannel, Document _oDocument, ChnlDocActionTypeEnum _action) throws WCMException {
		// Values bind in this order: document id twice (the document itself and its copies by
		// DOCOUTUPID), then the excluded channel, then the action type. CHNLID<>? keeps the given
		// channel out of the result.
		WCMFilter filter = new WCMFilter("", "(DOCID=? or DOCID in (select DOCID from WCMDOCUMENT where DOCOUTUPID=?)) and CHNLID<>? and ACTIONTYPE=?", "");
		filter.addSearchValues(_oDocument.getId());
		filter.addSearchValues(_oDocument.getId());
		filter.addSearchValues(_oChannel.getId());
		filter.addSearchValues(_action.value);
		if (logger.isDebugEnabled())
			logger.debug("query " + _action + " of document " + _oDocument.getId());
		return ChnlDocs.openWCMObjs(User.getSystem(), filter);
	}
}
